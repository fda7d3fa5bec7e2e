/*
 * Shows a three-row confirmation window for buying one listing and carries out the purchase. The
 * listing sits in slot 13, the centre of the middle row, with confirm to its left and cancel to
 * its right. Cancel reopens the browser at the page, sort and search the window was opened from.
 * The static buy is also used by AuctionGui's direct purchase when confirmation is off.
 */
package dev.zenvitro.auction.gui;

import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.auction.AuctionService;
import dev.zenvitro.auction.Listing;
import dev.zenvitro.command.Commands;

import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/** Megerősítő oldal. Visszatéréskor megmarad a lista oldala, rendezése és keresése. */
public final class ConfirmGui extends AuctionWindow {

    private static final int ITEM = 13;
    private static final int CONFIRM = 11;
    private static final int CANCEL = 15;

    private final Listing listing;
    private final int page;
    private final String sort;
    private final String search;

    public ConfirmGui(AuctionModule module, Player viewer, Listing listing, int page, String sort, String search) {
        super(module, viewer);
        this.listing = listing;
        this.page = page;
        this.sort = sort;
        this.search = search;
    }

    public void show() {
        open(27, text("auction-gui.title-confirm", Map.of()));
    }

    @Override
    protected void fill() {
        // Built from the listing object this window was opened with, not reloaded from storage.
        Map<String, String> values = module.service().values(listing,
                module.plugin().currencies().get(listing.currency()));
        inventory.setItem(ITEM, listingItem(listing, "auction-gui.confirm-item-lore"));
        inventory.setItem(CONFIRM, button(Material.LIME_STAINED_GLASS_PANE, "auction-gui.confirm",
                "auction-gui.confirm-lore", values));
        inventory.setItem(CANCEL, button(Material.RED_STAINED_GLASS_PANE, "auction-gui.deny", null, Map.of()));
        fillBottom(0);
    }

    @Override
    public void click(int slot, ClickType type) {
        if (slot == CONFIRM && claim()) {
            later(() -> {
                viewer.closeInventory();
                buy(module, viewer, listing);
            });
        } else if (slot == CANCEL && claim()) {
            later(() -> AuctionGui.open(module, viewer, page, sort, search));
        }
    }

    /** Vásárlás. */
    public static void buy(AuctionModule module, Player player, Listing listing) {
        // Commands.waiting decides whether the player must wait before ah-buy. Commands.used is
        // called only on an OK result, so failed purchases are not counted.
        if (Commands.waiting(module.plugin(), player, "ah-buy")) {
            return;
        }
        // Players with this permission pass bypass = true to the service purchase.
        boolean bypass = player.hasPermission("zenvitro.bypass.ratelimit");
        module.service().buy(listing.id(), player.getUniqueId(), player.getName(), bypass, outcome -> {
            if (outcome.result() == AuctionService.Result.OK) {
                Map<String, String> values = module.service().values(listing,
                        module.plugin().currencies().get(listing.currency()));
                Commands.used(module.plugin(), player, "ah-buy");
                Commands.reply(module.plugin(), player, "auction.bought", values);
            } else {
                // Any result other than OK goes to module.failure, with the listing id available
                // as {id}.
                module.failure(player, outcome, Commands.values("{id}", listing.id()));
            }
        });
    }
}
