/*
 * Pages the viewer's active listings, newest first, into every row but the last, and cancels a
 * listing when its slot is clicked. show() must run first: it loads and sorts the listings, counts
 * the pages, clamps the page and opens the window. fill() then draws the items and records each
 * slot's listing in slots, which click() reads. Page changes and refreshes never reuse this
 * window; they build and show a new one.
 */
package dev.zenvitro.auction.gui;

import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.auction.AuctionService;
import dev.zenvitro.auction.Listing;
import dev.zenvitro.command.Commands;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/** The viewer's own active listings, newest first; a click cancels one. */
public final class MyListingsGui extends AuctionWindow {

    private final int page;
    private final Map<Integer, Listing> slots = new HashMap<>();
    private List<Listing> shown;
    private int pages = 1;
    private int current;
    private int base;

    public MyListingsGui(AuctionModule module, Player viewer, int page) {
        super(module, viewer);
        this.page = page;
    }

    public void show() {
        int rows = module.rows();
        // The last row holds the controls, so with 6 rows there are 45 listing slots per page.
        base = (rows - 1) * 9;
        shown = module.service().bySeller(viewer.getUniqueId());
        shown.sort(Comparator.comparingLong(Listing::created).reversed());
        // Ceiling division with at least one page: 46 listings at 45 per page give (46 + 44) / 45
        // = 2 pages, and 0 listings give 1.
        pages = Math.max(1, (shown.size() + base - 1) / base);
        // Clamps the requested page to 0..pages-1, so a page number left over from a longer list
        // opens the last page.
        current = Math.max(0, Math.min(page, pages - 1));
        open(rows * 9, text("auction-gui.title-mine", Commands.values("{page}", String.valueOf(current + 1),
                "{pages}", String.valueOf(pages), "{count}", String.valueOf(shown.size()))));
    }

    @Override
    protected void fill() {
        int from = current * base;
        for (int offset = 0; offset < base && from + offset < shown.size(); offset++) {
            Listing listing = shown.get(from + offset);
            inventory.setItem(offset, listingItem(listing, "auction-gui.mine-item-lore"));
            slots.put(offset, listing);
        }
        if (shown.isEmpty()) {
            // Puts the marker in the middle column of the middle listing row: base 45 gives 45 / 9
            // / 2 * 9 + 4 = 22.
            inventory.setItem(base / 9 / 2 * 9 + 4, button(Material.PAPER, "auction-gui.mine-empty", null, Map.of()));
        }
        pageButtons("auction-gui", base, current, pages);
        inventory.setItem(base + 4, button(Material.OAK_DOOR, "auction-gui.back", null, Map.of()));
        fillBottom(base);
    }

    @Override
    public void click(int slot, ClickType type) {
        // Only slots recorded by fill() hold a listing; clicks on empty listing slots do nothing,
        // and cancel() runs only when claim() returns true.
        if (slot < base) {
            Listing listing = slots.get(slot);
            if (listing != null && claim()) {
                cancel(listing);
            }
            return;
        }
        // The bottom row is read by offset: 0 is the previous page, 4 is back to the auction
        // browser and 8 is the next page.
        switch (slot - base) {
            case 0 -> {
                if (current > 0 && claim()) {
                    later(() -> new MyListingsGui(module, viewer, current - 1).show());
                }
            }
            case 4 -> {
                if (claim()) {
                    AuctionGui.open(module, viewer, 0, module.defaultSort(), null);
                }
            }
            case 8 -> {
                if (current + 1 < pages && claim()) {
                    later(() -> new MyListingsGui(module, viewer, current + 1).show());
                }
            }
            default -> {
            }
        }
    }

    private void cancel(Listing listing) {
        module.service().cancel(listing.id(), viewer.getUniqueId(), false, outcome -> {
            if (outcome.result() == AuctionService.Result.OK) {
                Commands.reply(module.plugin(), viewer, "auction.cancelled", Commands.values(
                        "{id}", outcome.listing().id(), "{item}", AuctionService.label(outcome.listing())));
            } else {
                module.failure(viewer, outcome, Commands.values("{id}", listing.id()));
            }
            // Reopens on the same page whatever the outcome, so the list shows the cancel; show()
            // clamps the page if this page is now empty.
            later(() -> new MyListingsGui(module, viewer, current).show());
        });
    }
}
