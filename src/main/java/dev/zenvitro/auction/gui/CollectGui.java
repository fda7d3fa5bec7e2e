/*
 * Shows a player's collection box one page at a time. open reads the box through the service, then
 * builds the window on the player's thread. show works out the page layout, and fill lays out the
 * items and the bottom row of buttons. Clicks collect one item or all items, or change page, and
 * each result reopens the window, so it is read again from storage.
 */
package dev.zenvitro.auction.gui;

import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.auction.AuctionService;
import dev.zenvitro.auction.CollectEntry;
import dev.zenvitro.command.Commands;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

/** The collection box: a click takes one item, the button takes them all. */
public final class CollectGui extends AuctionWindow {

    private final int page;
    private final List<CollectEntry> entries;
    /**
     * Maps slot offsets on this page to entries, so a click finds the item it hit.
     */
    private final Map<Integer, CollectEntry> slots = new HashMap<>();
    private int pages = 1;
    private int current;
    private int base;

    private CollectGui(AuctionModule module, Player viewer, int page, List<CollectEntry> entries) {
        super(module, viewer);
        this.page = page;
        this.entries = entries;
    }

    /** Reads the box off the server thread, then opens the window on the player's thread. */
    public static void open(AuctionModule module, Player viewer, int page) {
        module.service().collectBox(viewer.getUniqueId(), entries ->
                module.plugin().scheduler().run(viewer, () -> {
                    // Null entries mean the box could not be read, so the window is closed and a
                    // storage error is sent.
                    if (entries == null) {
                        viewer.closeInventory();
                        module.plugin().messages().send(viewer, "general.storage-error");
                    } else {
                        new CollectGui(module, viewer, page, entries).show();
                    }
                }));
    }

    private void show() {
        int rows = module.rows();
        // The last row holds buttons. With 6 rows, base is 45 item slots; 46 entries make 2 pages,
        // and an empty box still has 1 page.
        base = (rows - 1) * 9;
        pages = Math.max(1, (entries.size() + base - 1) / base);
        // A page past the end is clamped to the last page, and a negative page to 0.
        current = Math.max(0, Math.min(page, pages - 1));
        open(rows * 9, text("auction-gui.title-collect", Commands.values("{page}", String.valueOf(current + 1),
                "{pages}", String.valueOf(pages), "{count}", String.valueOf(entries.size()))));
    }

    @Override
    protected void fill() {
        int from = current * base;
        for (int offset = 0; offset < base && from + offset < entries.size(); offset++) {
            CollectEntry entry = entries.get(from + offset);
            ItemStack stack = AuctionModule.item(entry.item());
            if (stack == null) {
                stack = new ItemStack(Material.BARRIER);
            }
            // The reason becomes a message key, for example CANCELLED gives
            // auction.reason-cancelled.
            String reason = entry.reason() == null ? "" : text("auction.reason-"
                    + entry.reason().toLowerCase(Locale.ROOT).replace('_', '-'), Map.of());
            inventory.setItem(offset, decorate(stack, null, lines("auction-gui.collect-item-lore",
                    Commands.values("{reason}", reason, "{item}", AuctionModule.name(stack),
                            "{count}", String.valueOf(stack.getAmount()))), true));
            slots.put(offset, entry);
        }
        if (entries.isEmpty()) {
            // Centres the placeholder: with base 45, 45 / 9 / 2 * 9 + 4 = 22, the middle of the
            // third row.
            inventory.setItem(base / 9 / 2 * 9 + 4,
                    button(Material.PAPER, "auction-gui.collect-empty", null, Map.of()));
        }
        pageButtons("auction-gui", base, current, pages);
        inventory.setItem(base + 3, button(Material.OAK_DOOR, "auction-gui.back", null, Map.of()));
        if (!entries.isEmpty()) {
            inventory.setItem(base + 5, button(Material.HOPPER, "auction-gui.collect-all",
                    "auction-gui.collect-all-lore", Commands.values("{count}", String.valueOf(entries.size()))));
        }
        fillBottom(base);
    }

    @Override
    public void click(int slot, ClickType type) {
        if (slot < base) {
            CollectEntry entry = slots.get(slot);
            // Only acts when claim() returns true.
            if (entry != null && claim()) {
                module.service().collect(viewer.getUniqueId(), entry.id(), outcome -> {
                    if (outcome.result() == AuctionService.Result.OK) {
                        Commands.reply(module.plugin(), viewer, "auction.collected", Commands.values(
                                "{count}", String.valueOf(outcome.count()), "{remaining}", "0"));
                    } else {
                        module.failure(viewer, outcome, Map.of());
                    }
                    // Reopens the same page, which reads the box again, so the collected entry is
                    // gone.
                    open(module, viewer, current);
                });
            }
            return;
        }
        // Bottom-row offsets: 0 is previous page, 3 is back, 5 is collect all and 8 is next page.
        switch (slot - base) {
            case 0 -> {
                if (current > 0 && claim()) {
                    open(module, viewer, current - 1);
                }
            }
            case 3 -> {
                if (claim()) {
                    AuctionGui.open(module, viewer, 0, module.defaultSort(), null);
                }
            }
            case 5 -> {
                if (!entries.isEmpty() && claim()) {
                    collectAll();
                }
            }
            case 8 -> {
                if (current + 1 < pages && claim()) {
                    open(module, viewer, current + 1);
                }
            }
            default -> {
            }
        }
    }

    private void collectAll() {
        module.service().collectAll(viewer.getUniqueId(), outcome -> {
            if (outcome.result() == AuctionService.Result.OK) {
                // A non-zero remaining count means some items were left in the box, and the
                // partial message reports how many.
                Commands.reply(module.plugin(), viewer,
                        outcome.remaining() > 0 ? "auction.collect-partial" : "auction.collected",
                        Commands.values("{count}", String.valueOf(outcome.count()),
                                "{remaining}", String.valueOf(outcome.remaining())));
            } else {
                module.failure(viewer, outcome, Map.of());
            }
            open(module, viewer, 0);
        });
    }
}
