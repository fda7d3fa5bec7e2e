/*
 * Shows the listings on offer as pages of 45 icons in a six-row chest, with arrows in the bottom
 * row. The constructor snapshots and sorts the offers once. fill lays out one page and records
 * which listing sits in which slot, and click uses that map to open the confirm window or to
 * reopen this window on a neighbouring page. Each page change builds a fresh window.
 */
package dev.zenvitro.estate.gui;

import dev.zenvitro.command.Commands;
import dev.zenvitro.estate.EstateListing;
import dev.zenvitro.estate.EstateModule;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/** Browsing window: five rows of listings on offer, newest first, and a bottom row of controls. */
public final class EstateGui extends EstateWindow {

    /** First slot of the control row; slots 0 to 44 hold listings. */
    private static final int BASE = 45;

    /**
     * Maps slots to listings for the current page only; fill writes it and click reads it, so an
     * empty slot maps to nothing.
     */
    private final Map<Integer, EstateListing> slots = new HashMap<>();
    private final List<EstateListing> shown;
    private final int pages;
    private final int page;

    private EstateGui(EstateModule module, Player viewer, int page) {
        super(module, viewer);
        shown = listings(module);
        // Ceiling division with at least one page: 91 offers give (91 + 44) / 45 = 3 pages, and no
        // offers still give 1.
        pages = Math.max(1, (shown.size() + BASE - 1) / BASE);
        // Clamped, so a page past the end shows the last one.
        this.page = Math.max(0, Math.min(page, pages - 1));
    }

    /** Opens the given page (0-based, clamped). */
    public static void open(EstateModule module, Player player, int page) {
        EstateGui gui = new EstateGui(module, player, page);
        // Size 54 is five listing rows plus the control row; the title shows the page counting
        // from 1.
        gui.open(BASE + 9, gui.text("estate-gui.title", Commands.values(
                "{page}", String.valueOf(gui.page + 1), "{pages}", String.valueOf(gui.pages))));
    }

    /** Listings on offer (not leased, not past their time), newest first. */
    private static List<EstateListing> listings(EstateModule module) {
        long now = module.service().now();
        List<EstateListing> list = new ArrayList<>();
        for (EstateListing listing : module.service().active()) {
            if (listing.status() == EstateListing.Status.ACTIVE && !listing.expired(now)) {
                list.add(listing);
            }
        }
        // Sorted by creation time, descending, so the newest offer lands in slot 0 of page 0.
        list.sort(Comparator.comparingLong(EstateListing::created).reversed());
        return list;
    }

    @Override
    protected void fill() {
        // With 91 offers, page 2 starts at index 90, so only slot 0 is used and the rest of the
        // listing area stays empty.
        int from = page * BASE;
        for (int offset = 0; offset < BASE && from + offset < shown.size(); offset++) {
            EstateListing listing = shown.get(from + offset);
            inventory.setItem(offset, listingItem(listing, null));
            slots.put(offset, listing);
        }
        if (shown.isEmpty()) {
            // Slot 22 is the centre of the five listing rows.
            inventory.setItem(22, button(Material.PAPER, "estate-gui.empty", null, Map.of()));
        }
        // The arrows go in before fillBottom, which fills only the slots that are still empty.
        pageButtons("estate-gui", BASE, page, pages);
        fillBottom(BASE);
    }

    @Override
    public void click(int slot, ClickType type) {
        if (slot < BASE) {
            EstateListing listing = slots.get(slot);
            // claim lets only the first accepted click in this window act, and the new window
            // opens on the next tick.
            if (listing != null && claim()) {
                later(() -> new EstateConfirmGui(module, viewer, listing, page).show());
            }
        } else if (slot == BASE && page > 0 && claim()) {
            later(() -> open(module, viewer, page - 1));
        } else if (slot == BASE + 8 && page + 1 < pages && claim()) {
            later(() -> open(module, viewer, page + 1));
        }
    }
}
