/*
 * Plays the auction house through typed commands, window clicks and chat lines. It covers selling
 * from the main hand, browsing, sorting, searching, buying, cancelling, staff actions, expiry,
 * account merging and tab completion. Items that are bought, cancelled, removed or expired go to
 * the owner's collection box when they cannot go straight into the inventory. A seller who was
 * offline is told about a sale on join, and a 5% tax is taken from the seller's proceeds. In the
 * default window, slot 48 searches, 49 returns to the house, 50 opens my listings and 51 the
 * collection box.
 */
package dev.zenvitro.auction;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenvitro.ServerTest;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

/** The auction jobs, played through the stand-in server. */
class AuctionCommandTest extends ServerTest {

    /** Fills every inventory slot of the player with full stone stacks, or empties the first slots. */
    private void stuff(String name, int free) {
        // Slots below free are emptied and every other slot holds 64 stone, so free is exactly the
        // number of empty slots left; zero means the inventory is full.
        Inventory inventory = server.getPlayerExact(name).getInventory();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, slot < free ? null : new ItemStack(Material.STONE, 64));
        }
    }

    @Test
    void browsingWindowPagesAndSorts() throws Exception {
        // With two rows, slots 9 and 17 turn the page and 11 cycles the sort, and nine listings
        // fit on a page, so ten listings need two pages.
        configure("auction.gui-rows", 2);
        run("join alice op", "join bob", "alice hand DIAMOND 64");
        for (int price = 1; price <= 10; price++) {
            run("alice /ah sell " + price + " money 1");
        }
        has(run("bob /ah"), "window \"Auction house 1/2\"", "  0 DIAMOND x1 | Price: 10.00 Dollars",
                "Now: Newest first", "17 ARROW x1 \"Next page\"");
        has(run("bob click 11"), "Now: Cheapest first", "  0 DIAMOND x1 | Price: 1.00 Dollars");
        has(run("bob click 11"), "Now: Most expensive first", "  0 DIAMOND x1 | Price: 10.00 Dollars");
        // Sorted most expensive first, page 1 holds 10.00 down to 2.00, so page 2 holds only the
        // 1.00 listing.
        has(run("bob click 17"), "Auction house 2/2", "  0 DIAMOND x1 | Price: 1.00 Dollars", "9 ARROW x1 \"Previous page\"");
        has(run("bob click 9"), "Auction house 1/2");
    }

    @Test
    void windowSearchMyListingsAndCollectionBox() {
        run("join bob", "join carol", "bob hand DIAMOND_SWORD 1 Epic Blade", "bob /ah sell 5", "bob hand DIAMOND 3",
                "bob /ah sell 7", "carol /ah");
        // After the search click, the next chat line becomes the search word instead of a chat
        // message.
        has(run("carol click 48"), "Type a search word in chat");
        String found = run("carol chat epic");
        has(found, "window \"Search: epic\"", "\"Epic Blade\"");
        assertFalse(found.contains("DIAMOND x3"), found);
        // A right click on the search slot clears the search and shows every listing again.
        has(run("carol click 48 right"), "window \"Auction house 1/1\"", "DIAMOND x3");
        has(run("bob /ah", "bob click 50"), "window \"My listings 1/1\"", "Click to cancel");
        has(run("bob click 49", "bob click 51"), "window \"Auction house 1/1\"", "window \"Collection box 1/1\"",
                "Your collection box is empty");
    }

    @Test
    void textListMineInfoSearchAndHelp() {
        // A sell with no currency or amount lists the whole held stack for money.
        run("join bob", "bob hand DIAMOND 3", "bob /ah sell 7", "bob hand STONE 1", "bob /ah sell 2");
        String list = run("console /ah list");
        has(list, "Auction house (page 1/1)", "#2 Stone - 2.00 Dollars by bob (2 days)", "#1 Diamond x3 - 7.00");
        // The list shows the newest listings first, so #2 comes before #1.
        assertTrue(list.indexOf("#2 Stone") < list.indexOf("#1 Diamond"), list);
        has(run("console /ah list 2"), "That page does not exist. Pages: 1-1");
        // The mine view counts open listings against the limit, which is 7 here.
        has(run("bob /ah mine"), "Your listings (2/7)", "#1 Diamond x3");
        has(run("console /ah info 1"), "Listing #1", "Item: Diamond x3", "Price: 7.00 Dollars (tax 5%)", "Seller: bob",
                "Expires in: 2 days");
        has(run("console /ah info 9"), "Listing #9 was not found.");
        String search = run("console /ah search dia");
        has(search, "#1 Diamond x3");
        assertFalse(search.contains("Stone"), search);
        // For a player, search opens the window; for the console it prints a text list.
        has(run("bob /ah search stone"), "window \"Search: stone\"", "STONE x1");
        has(run("bob /ah search"), "Type a search word in chat");
        has(run("bob chat dia"), "window \"Search: dia\"", "DIAMOND x3");
        has(run("console /ah help"), "Usage: /ah [sell|list|mine|collect|cancel|buy|search|info]");
        has(run("bob /zenvitro language tr", "bob /ah liste"), "Açık artırma (sayfa 1/1)");
    }

    @Test
    void sellTakesTheHandOrRefuses() throws Exception {
        configure("auction.max-listings", 1);
        run("join bob");
        has(run("bob /ah sell 5"), "Hold the item you want to sell in your main hand.");
        has(run("bob hand BARRIER 1", "bob /ah sell 5"), "This item cannot be sold in the auction house.");
        run("bob hand DIAMOND 5");
        // The price must lie between 1.00 and 100000000.00 Dollars, and the item amount may not
        // exceed what is held.
        has(run("bob /ah sell 0.5"), "The price is too low. Minimum: 1.00 Dollars");
        has(run("bob /ah sell 200000000"), "The price is too high. Maximum: 100000000.00 Dollars");
        has(run("bob /ah sell 5 gold"), "Unknown currency: gold");
        has(run("bob /ah sell 5 money 9"), "Invalid item amount. You hold 5.");
        // Selling 2 of the 5 diamonds leaves 3 in the hand.
        has(run("bob /ah sell 5 money 2", "bob inv"), "Listed Diamond x2 for 5.00 Dollars (#1, tax 5%).", "DIAMOND x3");
        has(run("bob /ah sell 5"), "You have reached your listing limit (1).");
        run("bob /zenvitro language tr");
        has(run("bob /ah sat 5"), "İlan sınırına ulaştın (1).");
        // Each configure reloads: the higher limit lets sale #2 through, and the 60 second sell
        // cooldown then blocks the sale right after it.
        configure("auction.max-listings", 7);
        configure("cooldowns.ah-sell", 60);
        has(run("bob /ah sat 5 money 1"), "satışa çıktı (#2, vergi %5)");
        has(run("bob /ah sat 5 money 1"), "beklemelisin");
    }

    @Test
    void buyByCommandPaysTheSellerLessTaxAndTellsHimOnJoin() {
        // bob quits after listing, so the sale notice waits for his next join.
        run("join bob", "join carol", "bob hand DIAMOND 2", "bob /ah sell 40", "quit bob");
        has(run("carol /ah buy 1"), "Buy Diamond x2 for 40.00 Dollars? Type /ah buy 1 confirm to confirm.");
        has(run("carol /ah buy 1 confirm"), "You bought Diamond x2 for 40.00 Dollars.");
        // carol has 100 - 40 = 60.00; bob gets 40.00 minus the 5% tax, which is 38.00, for a total
        // of 138.00.
        has(run("carol /balance", "carol inv"), "Dollars: 60.00", "DIAMOND x2");
        has(run("join bob"), "carol bought your Diamond x2 for 40.00 Dollars. You got 38.00 Dollars.");
        has(run("bob /balance"), "Dollars: 138.00");
        run("bob hand GOLD_INGOT 1", "bob /ah sell 3", "carol /zenvitro language tr");
        has(run("carol /ah satınal 2"), "/ah satınal 2 onayla");
        has(run("carol /ah satınal 2 onayla"), "satın aldın");
    }

    @Test
    void windowPurchaseIntoAFullInventoryGoesToTheBox() {
        run("join bob", "join carol", "bob hand DIAMOND 2", "bob /ah sell 40");
        // carol has no free slot, so the purchase confirmed in the window lands in her collection
        // box, and the seller is still told about the sale.
        stuff("carol", 0);
        has(run("carol /ah", "carol click 0"), "window \"Confirm purchase\"", "11 LIME_STAINED_GLASS_PANE x1 \"Confirm\"");
        has(run("carol click 11"), "[carol] You bought Diamond x2", "[carol] Your purchase Diamond x2 is in your collection box",
                "[bob] carol bought your Diamond x2");
        // Freeing slot 0 lets collect put the diamonds there.
        stuff("carol", 1);
        has(run("carol /ah collect", "carol inv"), "Collected 1 item(s).", "0 DIAMOND x2");
    }

    @Test
    void cancelOwnOrAsStaffAndFromMyListings() {
        run("join alice op", "join bob", "join carol", "bob hand DIAMOND 2", "bob /ah sell 5", "bob hand GOLD_INGOT 4",
                "bob /ah sell 6", "bob hand EMERALD 1", "bob /ah sell 7");
        // Only the seller or staff may cancel a listing; alice is an operator and cancels bob's
        // #2.
        has(run("carol /ah cancel 1"), "That is not your listing.");
        has(run("bob /ah cancel 1"), "Listing #1 (Diamond x2) was cancelled.");
        has(run("alice /ah cancel 2"), "[alice] Listing #2 (Gold Ingot x4) was cancelled.");
        has(run("bob /ah", "bob click 50"), "window \"My listings 1/1\"", "  0 EMERALD x1");
        // A click in my listings cancels that listing and redraws the same window; bob's inventory
        // has room, so the items return to it directly.
        has(run("bob click 0"), "Listing #3 (Emerald) was cancelled.", "window \"My listings 1/1\"");
        has(run("bob inv"), "DIAMOND x2", "GOLD_INGOT x4", "EMERALD x1");
    }

    @Test
    void collectionBoxKeepsWhatDoesNotFit() {
        run("join bob", "bob hand DIAMOND 2", "bob /ah sell 5", "bob hand GOLD_INGOT 4", "bob /ah sell 6",
                "bob hand EMERALD 1", "bob /ah sell 7");
        // With no free slot, all three cancelled items go to the box.
        stuff("bob", 0);
        has(run("bob /ah cancel 1", "bob /ah cancel 2", "bob /ah cancel 3"),
                "Your cancelled Diamond x2 is in your collection box");
        has(run("bob /ah collect"), "Your inventory is full.");
        stuff("bob", 1);
        // One free slot takes one of the three items, so two remain in the box.
        has(run("bob /ah collect"), "Collected 1 item(s); 2 still wait (inventory full).");
        stuff("bob", 3);
        has(run("bob /ah", "bob click 51"), "window \"Collection box 1/1\"", "Reason: Cancelled", "50 HOPPER x1 \"Take all\"");
        // Clicking a box entry takes only that item, and the hopper at 50 takes the rest.
        has(run("bob click 0"), "Collected 1 item(s).", "\"Take all\" | Move every item");
        has(run("bob click 50"), "Collected 1 item(s).", "Your collection box is empty");
    }

    @Test
    void staffRemovesRepricesAndPurges() {
        run("join alice op", "join bob", "bob hand DIAMOND 2", "bob /ah sell 5", "bob hand GOLD_INGOT 4",
                "bob /ah sell 6", "bob hand EMERALD 1", "bob /ah sell 7", "bob hand IRON_INGOT 1", "bob /ah sell 8");
        // The removed item goes to the seller's box, and the seller is told about it.
        has(run("alice /dyma ah remove 1"), "[alice] Removed listing #1 (Diamond x2) of bob.",
                "[bob] Staff removed your listing #1 (Diamond x2). The item is in your collection box.");
        has(run("alice /dyma ah price 2 9"), "[alice] The price of #2 (Gold Ingot x4) changed from 6.00 to 9.00 Dollars.",
                "[bob] Staff changed the price of Gold Ingot x4 (#2) from 6.00 to 9.00 Dollars.");
        // For staff, a shift right click removes a listing and a shift left click asks for a new
        // price in chat; slot 0 holds the newest open listing, first #4 and then #3.
        has(run("alice /ah", "alice click 0 shift_right"), "Shift + right click: remove", "Removed listing #4 (Iron Ingot)");
        has(run("alice click 0 shift_left"), "Type the new price for #3 (Emerald) in chat");
        has(run("alice chat 12"), "The price of #3 (Emerald) changed from 7.00 to 12.00 Dollars.", "window \"Auction house");
        run("alice /zenvitro language tr");
        // Purge removes all of bob's open listings, #2 and #3, so a second purge finds none.
        has(run("alice /dyma ah temizle bob"), "bob adlı oyuncunun 2 ilanı kaldırıldı.");
        has(run("alice /dyma ah purge bob"), "bob adlı oyuncunun aktif ilanı yok.");
        // The box now holds four items: #1 and #4 were removed and #2 and #3 were purged.
        has(run("bob /ah collect"), "Collected 4 item(s).");
    }

    @Test
    void expiredListingGoesToTheSellersBox() throws Exception {
        // 0.0003 hours is 1.08 seconds and the sweep runs every second, so waiting 2.5 seconds
        // leaves room for expiry and at least one sweep after it.
        configure("auction.duration-hours", 0.0003);
        configure("auction.sweep-seconds", 1);
        run("join bob", "bob hand DIAMOND 2");
        has(run("bob /ah sell 5", "wait 2.5"), "Your listing #1 (Diamond x2) expired. The item is in your collection box.");
        has(run("bob /ah list", "bob /ah collect", "bob inv"), "There are no listings.", "Collected 1 item(s).", "DIAMOND x2");
    }

    @Test
    void mergeMovesOpenListingsInMemoryAndStorage() {
        run("join bob", "join carol", "bob hand DIAMOND 2", "bob /ah sell 5");
        has(run("console /dyma merge bob carol"), "Merged bob into carol");
        has(run("bob /ah mine"), "You have no active listings.");
        has(run("carol /ah mine"), "Your listings (1/7)", "#1 Diamond x2 - 5.00 Dollars by carol");
        // The restart shows the new owner was written to storage and not only kept in memory.
        restart();
        has(run("join carol", "carol /ah mine"), "#1 Diamond x2 - 5.00 Dollars by carol");
    }

    @Test
    void tabCompletion() {
        run("join alice op", "join bob", "bob hand DIAMOND 2", "bob /ah sell 5");
        has(run("bob tab /ah "), "tab: sell, list, mine, collect, cancel, buy, search, info");
        has(run("bob tab /ah sell 5 "), "tab: money, credits");
        // buy completes with the ids of open listings, here the only one, #1.
        has(run("bob tab /ah buy "), "tab: 1");
        has(run("bob tab /ah buy 1 "), "tab: confirm");
        // The staff subcommands under /dyma ah are offered to alice, who is an operator.
        has(run("alice tab /dyma ah "), "tab: remove, price, purge");
        has(run("alice tab /dyma ah remove "), "tab: 1");
        has(run("bob /zenvitro language tr", "bob tab /ah "), "tab: sat, liste, benim, topla, iptal, satınal, ara, bilgi");
    }
}
