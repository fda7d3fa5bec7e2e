/*
 * Builds the main auction browser: a paged grid of active, unexpired listings with a row of
 * buttons in the last inventory row. open fetches the viewer's collect-box count through a service
 * callback, then builds and shows the window inside the plugin scheduler for that player. show
 * computes base and pages and opens the inventory; fill and click read those fields to place
 * listings and to map clicked slots back to them through slots. Each button reopens a new window
 * with a changed page, sort or search instead of changing this one.
 */
package dev.zenvitro.auction.gui;

import dev.zenvitro.auction.AuctionModule;
import dev.zenvitro.auction.AuctionService;
import dev.zenvitro.auction.Listing;
import dev.zenvitro.command.Commands;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.util.CommandWords;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.ItemStack;

public final class AuctionGui extends AuctionWindow {

    /**
     * The order here is the cycle the sort button walks through. Any sort name not in the list is
     * replaced by newest in the constructor.
     */
    public static final List<String> SORTS = List.of("newest", "price-asc", "price-desc");

    private final int page;
    private final String sort;
    private final String search;
    private final int collectCount;
    /** Slot a listinghez. */
    private final Map<Integer, Listing> slots = new HashMap<>();
    /**
     * Set in show. fill and click clamp the requested page to pages - 1, so an out-of-range page
     * shows the last one.
     */
    private int pages = 1;
    /** Az els alapsv indexe ((rows-1)*9), a fill s a click kzsen olvassa. */
    private int base;

    public AuctionGui(AuctionModule module, Player viewer, int page, String sort, String search,
            int collectCount) {
        super(module, viewer);
        this.page = page;
        this.sort = SORTS.contains(sort) ? sort : "newest";
        // A blank search counts as no search, so the unfiltered title and buttons appear.
        this.search = (search == null || search.isBlank()) ? null : search;
        this.collectCount = collectCount;
    }

    public static void open(AuctionModule module, Player player, int page, String sort, String search) {
        // The count is only known inside the callback, so the window is created there, inside
        // scheduler().run for this player.
        module.service().collectCount(player.getUniqueId(), count ->
                module.plugin().scheduler().run(player, () ->
                        new AuctionGui(module, player, page, sort, search, count).show()));
    }

    public void show() {
        // A kilenc oszlop rgztett, a sorok szma hatrozza meg. Az utols sor a mkd.
        int rows = module.rows();
        // For example, 6 rows give base 45, with listings in slots 0–44. rows must be at least 2:
        // with 1 row, base is 0 and the next line divides by zero.
        base = (rows - 1) * 9;
        List<Listing> shown = listings();
        // Ceiling division: 46 listings at base 45 give 2 pages. An empty list still gives 1
        // page.
        pages = Math.max(1, (shown.size() + base - 1) / base);
        String title = search == null
                ? text("auction-gui.title", Commands.values("{page}", String.valueOf(Math.min(page, pages - 1) + 1),
                        "{pages}", String.valueOf(pages)))
                : text("auction-gui.title-search", Commands.values("{text}", search));
        open(rows * 9, title);
    }

    /** Keresve, rendezve, csak az aktvak. */
    List<Listing> listings() {
        long now = module.service().now();
        // The search text and seller names are normalised with CommandWords.plain;
        // listing.search() is compared as stored, without that step.
        String key = search == null ? null : CommandWords.plain(search);
        List<Listing> list = new ArrayList<>();
        for (Listing listing : module.service().active()) {
            // Listings past their expires time are skipped even if active() still includes them.
            if (listing.expired(now)) {
                continue;
            }
            if (key != null && !listing.search().contains(key)
                    && !CommandWords.plain(listing.sellerName()).contains(key)) {
                continue;
            }
            list.add(listing);
        }
        list.sort(comparator(sort));
        return list;
    }

    private Comparator<Listing> comparator(String mode) {
        // Newest means created descending; it also breaks ties in both price orders.
        Comparator<Listing> newest = Comparator.comparingLong(Listing::created).reversed();
        // Prices are compared in major currency units through each listing's own currency. If the
        // currency is not found, the raw stored price is used.
        Comparator<Listing> price = Comparator.comparingDouble(this::majorPrice);
        return switch (mode) {
            case "price-asc" -> price.thenComparing(newest);
            // Only the price part is reversed, so equal prices still list newest first.
            case "price-desc" -> price.reversed().thenComparing(newest);
            default -> newest;
        };
    }

    private double majorPrice(Listing listing) {
        Currency currency = module.plugin().currencies().get(listing.currency());
        return currency == null ? listing.price() : currency.toDouble(listing.price());
    }

    @Override
    protected void fill() {
        List<Listing> shown = listings();
        // With base 45, page 1 shows entries 45 to 89 in slots 0 to 44; on a last, partly filled
        // page the loop stops early.
        int current = Math.min(page, pages - 1);
        int from = current * base;

        for (int offset = 0; offset < base && from + offset < shown.size(); offset++) {
            Listing listing = shown.get(from + offset);
            boolean own = listing.seller().equals(viewer.getUniqueId());
            ItemStack stack = listingItem(listing, own ? "auction-gui.item-lore-own" : "auction-gui.item-lore");
            if (staff()) {
                stack = decorate(stack, null, lines("auction-gui.admin-lore", Map.of()), true);
            }
            inventory.setItem(offset, stack);
            slots.put(offset, listing);
        }

        if (shown.isEmpty()) {
            // Placed in the middle column of the middle listing row: base 45 gives 45 / 9 / 2 * 9
            // + 4 = 22.
            inventory.setItem(base / 9 / 2 * 9 + 4, button(Material.PAPER,
                    search == null ? "auction-gui.empty" : "auction-gui.search-empty",
                    search == null ? "auction-gui.empty-lore" : null,
                    Commands.values("{text}", search == null ? "" : search)));
        }

        // Button row layout: base is previous, +2 sort, +3 search, +4 guide, +5 own listings, +6
        // collect box, +8 next. click switches on the same offsets.
        if (current > 0) {
            inventory.setItem(base, button(Material.ARROW, "auction-gui.previous", "auction-gui.page-lore",
                    Commands.values("{page}", String.valueOf(current), "{pages}", String.valueOf(pages))));
        }
        inventory.setItem(base + 2, button(Material.HOPPER, "auction-gui.sort", "auction-gui.sort-lore",
                Commands.values("{sort}", text("auction-gui.sort-" + sort, Map.of()))));
        inventory.setItem(base + 3, search == null
                ? button(Material.OAK_SIGN, "auction-gui.search", "auction-gui.search-lore", Map.of())
                : button(Material.NAME_TAG, "auction-gui.search-active", "auction-gui.search-active-lore",
                        Commands.values("{text}", search)));
        inventory.setItem(base + 4, button(Material.BOOK, "auction-gui.guide", "auction-gui.guide-lore",
                Commands.values("{count}", String.valueOf(shown.size()))));
        inventory.setItem(base + 5, button(Material.CHEST, "auction-gui.mine", "auction-gui.mine-lore",
                Commands.values("{count}", String.valueOf(module.service().bySeller(viewer.getUniqueId()).size()))));
        inventory.setItem(base + 6, button(Material.ENDER_CHEST, "auction-gui.collect", "auction-gui.collect-lore",
                Commands.values("{count}", String.valueOf(collectCount))));

        if (current + 1 < pages) {
            inventory.setItem(base + 8, button(Material.ARROW, "auction-gui.next", "auction-gui.page-lore",
                    Commands.values("{page}", String.valueOf(current + 2), "{pages}", String.valueOf(pages))));
        }
        fillBottom(base);
    }

    @Override
    public void click(int slot, ClickType type) {
        int current = Math.min(page, pages - 1);
        if (slot < base) {
            // Empty listing slots have no map entry and are ignored.
            Listing listing = slots.get(slot);
            if (listing == null) {
                return;
            }
            // Admin shift-jobbklikk: trls; shift-balklikk: r mdostsa.
            if (staff() && (type == ClickType.SHIFT_RIGHT || type == ClickType.SHIFT_LEFT)) {
                // The staff branch is tested before the own-listing check, so staff can also
                // remove or reprice their own listings.
                if (!claim()) {
                    return;
                }
                if (type == ClickType.SHIFT_RIGHT) {
                    module.staffRemove(viewer, listing.id(),
                            () -> later(() -> open(module, viewer, current, sort, search)));
                } else {
                    later(() -> askPrice(listing, current));
                }
                return;
            }
            // A sajt listit nem lehet megvsrolni.
            if (listing.seller().equals(viewer.getUniqueId()) || !claim()) {
                return;
            }
            // With confirmation on, ConfirmGui keeps page, sort and search for its cancel button.
            // Otherwise the purchase runs at once through the same ConfirmGui.buy path.
            if (module.service().settings().confirmPurchase()) {
                later(() -> new ConfirmGui(module, viewer, listing, current, sort, search).show());
            } else {
                later(() -> {
                    viewer.closeInventory();
                    ConfirmGui.buy(module, viewer, listing);
                });
            }
            return;
        }
        int button = slot - base;
        switch (button) {
            case 0 -> {
                if (current > 0 && claim()) {
                    later(() -> open(module, viewer, current - 1, sort, search));
                }
            }
            case 2 -> {
                if (claim()) {
                    // Cycles newest, price-asc, price-desc and back to newest, and restarts at the
                    // first page.
                    String next = SORTS.get((SORTS.indexOf(sort) + 1) % SORTS.size());
                    later(() -> open(module, viewer, 0, next, search));
                }
            }
            case 3 -> {
                if (!claim()) {
                    return;
                }
                // Jobbklikk lekapcsolja a keresst.
                if (search != null && type.isRightClick()) {
                    later(() -> open(module, viewer, 0, sort, null));
                } else {
                    later(this::askSearch);
                }
            }
            case 5 -> {
                if (claim()) {
                    later(() -> new MyListingsGui(module, viewer, 0).show());
                }
            }
            case 6 -> {
                if (claim()) {
                    // Opened directly rather than through later(), unlike the other buttons.
                    CollectGui.open(module, viewer, 0);
                }
            }
            case 8 -> {
                if (current + 1 < pages && claim()) {
                    later(() -> open(module, viewer, current + 1, sort, search));
                }
            }
            // The guide book at base + 4 and the unused slots do nothing.
            default -> {
            }
        }
    }

    private boolean staff() {
        return viewer.hasPermission("zenvitro.admin.ah");
    }

    private void askPrice(Listing listing, int current) {
        viewer.closeInventory();
        module.plugin().messages().send(viewer, "auction.admin-price-prompt",
                Commands.values("{id}", listing.id(), "{item}", AuctionService.label(listing)));
        module.plugin().prompts().ask(viewer, 60, text -> {
            // Empty input or the word cancel reopens the same page. Any other text goes unparsed
            // to staffPrice, together with a callback that reopens the window.
            if (text.isEmpty() || CommandWords.is(text, "cancel")) {
                module.plugin().messages().send(viewer, "auction.admin-price-cancelled");
                open(module, viewer, current, sort, search);
                return;
            }
            module.staffPrice(viewer, listing.id(), text,
                    () -> later(() -> open(module, viewer, current, sort, search)));
        });
    }

    private void askSearch() {
        viewer.closeInventory();
        module.plugin().messages().send(viewer, "auction.search-prompt");
        module.plugin().prompts().ask(viewer, 60, text -> {
            // Cancelling drops the search; any other text starts a new search on the first page
            // with the current sort.
            if (text.isEmpty() || CommandWords.is(text, "cancel")) {
                module.plugin().messages().send(viewer, "auction.search-cancelled");
                open(module, viewer, 0, sort, null);
                return;
            }
            open(module, viewer, 0, sort, text);
        });
    }
}
