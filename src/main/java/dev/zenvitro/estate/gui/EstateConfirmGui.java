/*
 * Shows a three-row confirm window for one listing, with the listing in the centre slot between a
 * confirm and a cancel button. Confirm closes the window and runs take, which checks permission
 * and cooldown before asking the service to buy or lease. Cancel reopens the estate list at the
 * saved page.
 */
package dev.zenvitro.estate.gui;

import dev.zenvitro.command.Commands;
import dev.zenvitro.estate.EstateListing;
import dev.zenvitro.estate.EstateModule;
import dev.zenvitro.estate.EstateService;

import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Asks the viewer to confirm buying or leasing a listing.
 */
public final class EstateConfirmGui extends EstateWindow {

    /**
     * Slots in the 27-slot window: 13 is the middle of the second row, with confirm and cancel two
     * slots to either side.
     */
    private static final int ITEM = 13;
    private static final int CONFIRM = 11;
    private static final int CANCEL = 15;

    private final EstateListing listing;
    /**
     * Page of the estate list to return to on cancel.
     */
    private final int page;

    public EstateConfirmGui(EstateModule module, Player viewer, EstateListing listing, int page) {
        super(module, viewer);
        this.listing = listing;
        this.page = page;
    }

    /**
     * Any type other than SALE is treated as a lease for titles, buttons and the service call.
     */
    private boolean sale() {
        return listing.type() == EstateListing.Type.SALE;
    }

    public void show() {
        open(27, text(sale() ? "estate-gui.title-confirm-buy" : "estate-gui.title-confirm-lease", Map.of()));
    }

    @Override
    protected void fill() {
        // Values from describe fill the placeholders in the confirm button's lore.
        Map<String, String> values = module.describe(viewer, listing);
        inventory.setItem(ITEM, listingItem(listing, null));
        inventory.setItem(CONFIRM, button(
                Material.LIME_STAINED_GLASS_PANE,
                sale() ? "estate-gui.confirm-buy" : "estate-gui.confirm-lease",
                sale() ? "estate-gui.confirm-buy-lore" : "estate-gui.confirm-lease-lore",
                values));
        inventory.setItem(CANCEL, button(Material.RED_STAINED_GLASS_PANE, "estate-gui.deny", null, Map.of()));
        fillBottom(0);
    }

    @Override
    public void click(int slot, ClickType click) {
        // Each action runs only when claim() returns true and is deferred through later; on
        // confirm the inventory is closed before take runs.
        if (slot == CONFIRM && claim()) {
            later(() -> {
                viewer.closeInventory();
                take(module, viewer, listing);
            });
        } else if (slot == CANCEL && claim()) {
            later(() -> EstateGui.open(module, viewer, page));
        }
    }

    /**
     * Buys or leases the listing for the player after checking the permission and the cooldown.
     */
    public static void take(EstateModule module, Player player, EstateListing listing) {
        boolean sale = listing.type() == EstateListing.Type.SALE;
        if (!player.hasPermission("zenvitro.estate")) {
            module.plugin().messages().send(player, "general.no-permission");
            return;
        }
        // A pending cooldown stops here with no service call.
        if (Commands.waiting(module.plugin(), player, "estate-buy")) {
            return;
        }
        // The cooldown is recorded only on success, so a failed purchase does not start it;
        // failures are reported with the listing id as {id}.
        Consumer<EstateService.Outcome> done = outcome -> {
            if (outcome.ok()) {
                Commands.used(module.plugin(), player, "estate-buy");
                Map<String, String> values = module.service().values(listing,
                        module.plugin().currencies().get(listing.currency()));
                Commands.reply(module.plugin(), player,
                        sale ? "estate.bought" : "estate.leased", values);
            } else {
                module.failure(player, outcome, Commands.values("{id}", listing.id()));
            }
        };
        // Both service calls receive the same callback, which picks its success message from sale.
        if (sale) {
            module.service().buy(listing.id(), player.getUniqueId(), player.getName(), done);
        } else {
            module.service().lease(listing.id(), player.getUniqueId(), player.getName(), done);
        }
    }
}
