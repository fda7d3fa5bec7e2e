/*
 * Plays the estate commands as scripts through ServerTest. Each run line is a console or player
 * step: join, move with "at", a slash command, a window click, tab completion or a wait. has
 * checks that the collected output contains the expected lines. The tests cover listing a chunk
 * with its limits, buying and leasing by window and by confirmed command, finding a lease by id,
 * by position or as the only one, refunds on unlisting, the timed sweep, merges across a restart
 * and completion, in English and Turkish. configure changes a setting mid-test.
 */
package dev.zenvitro.estate;

import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.zenvitro.ServerTest;

import org.junit.jupiter.api.Test;

/** The estate jobs, played through the stand-in server. */
class EstateCommandTest extends ServerTest {

    @Test
    void sellAndRentListTheChunkOrRefuse() throws Exception {
        configure("estate.max-listings", 2);
        // Standing at block 5, 64, 5 puts bob in chunk 0,0, which becomes plot #1 with 5% tax.
        run("join bob", "bob at world 5 64 5");
        has(run("bob /estate sell 100"), "Plot #1 is for sale for 100.00 Dollars (tax 5%).");
        has(run("bob /estate rent 10 2 here"), "This plot is already on offer or rented.");
        // Block x 20, z −3 lies in chunk 1, −1: chunks are 16 blocks wide and negative coordinates
        // round down, as the info line for plot 2 shows.
        run("bob at world 20 64 -3");
        // 200 days is refused, 0.5 is below the 1.00 minimum and 200000000 is above the
        // 100000000.00 maximum.
        has(run("bob /estate rent 10 200"), "Invalid number of days.");
        has(run("bob /estate rent 0.5 2"), "The price is too low. Minimum: 1.00");
        has(run("bob /estate sell 200000000"), "The price is too high. Maximum: 100000000.00");
        has(run("bob /estate rent 10 2 gold"), "Unknown currency: gold", "Usage: /estate rent <price> <days>");
        // Credits have no decimals, so the price is shown as 10 with no fraction.
        has(run("bob /estate rent 10 2 credits here"), "Plot #2 is for rent for 10 Credits per 2 days (tax 5%).");
        has(run("console /estate info 2"), "Place: world chunk 1, -1");
        // A third listing goes past the limit of 2. After the language change the reply is
        // Turkish, and sat is accepted as sell.
        run("bob at world 40 64 5", "bob /zenvitro language tr");
        has(run("bob /estate sat 5"), "Arsa sınırına ulaştın (2).");
        // Raising the limit to 3 lets the third listing through. A 60-second listing cooldown then
        // makes the next attempt, on a new chunk, wait.
        configure("estate.max-listings", 3);
        configure("cooldowns.estate-list", 60);
        has(run("bob /estate kirala 5 3 burası"), "#3 numaralı arsa 3 günlüğü 5.00 Dollars fiyatla kiraya çıktı");
        has(run("bob at world 90 64 5", "bob /estate sat 5"), "beklemelisin");
    }

    @Test
    void browsingWindowBuysAndLeases() {
        // Sets up plot #1 for sale at 30 in chunk 0,0 and plot #2 for rent at 10 for 2 days in
        // chunk 1,0.
        run("join bob", "join carol", "bob at world 5 64 5", "bob /estate sell 30", "bob at world 20 64 5",
                "bob /estate rent 10 2");
        String text = run("console /estate list");
        // The newest listing is shown first.
        has(text, "Plots (page 1/1)", "#2 world 1,0 - 10.00 Dollars/2 days by bob", "#1 world 0,0 - 30.00 Dollars by bob");
        has(run("console /estate list 2"), "That page does not exist. Pages: 1-1");
        // The window keeps the same order, so slot 0 is #2 and slot 1 is #1.
        has(run("carol /estate list 3"), "window \"Plots 1/1\"", "  0 OAK_DOOR x1 \"#2 for rent\"",
                "  1 GRASS_BLOCK x1 \"#1 for sale\" | #1 for sale | Place: world 0, 0 | Price: 30.00 Dollars");
        has(run("carol click 1"), "window \"Buy this plot?\"", "11 LIME_STAINED_GLASS_PANE x1 \"Buy\"");
        // Slot 11 of the confirmation window buys. The seller gets 30.00 less 5% tax, which is
        // 28.50.
        has(run("carol click 11"), "[carol] You bought plot #1 for 30.00 Dollars.",
                "[bob] carol bought your plot #1 for 30.00 Dollars; you got 28.50 Dollars.");
        has(run("carol /estate", "carol click 0"), "window \"Rent this plot?\"");
        has(run("carol click 11"), "[carol] You rented plot #2 for 10.00 Dollars.",
                "[bob] carol rented your plot #2 for 2 days; you got 9.50 Dollars.");
        // Paying 30.00 and 10.00 has left carol 60.00, and with both plots taken nothing is on
        // offer.
        has(run("carol /balance", "carol /estate"), "Dollars: 60.00", "No plots on offer");
    }

    @Test
    void buyAndLeaseByCommandAskForConfirmation() {
        run("join bob", "join carol", "bob at world 5 64 5", "bob /estate sell 30", "bob at world 20 64 5",
                "bob /estate rent 10 2");
        // #2 is for rent, so buy refuses it; an owner cannot take his own plot; without confirm
        // the command only asks.
        has(run("carol /estate buy 2"), "That plot is not offered that way.");
        has(run("bob /estate buy 1"), "You cannot buy or rent your own plot.");
        has(run("carol /estate buy 1"), "Buy plot #1 for 30.00 Dollars? Type /estate buy 1 confirm to confirm.");
        has(run("carol /estate buy 1 confirm"), "You bought plot #1 for 30.00 Dollars.");
        run("carol at world 20 64 5", "carol /zenvitro language tr");
        // Standing on plot #2, the Turkish lease command with no id picks the plot underfoot and
        // asks for confirmation with that id.
        has(run("carol /estate tut"), "Onaylamak için /estate tut 2 onayla yaz.");
        has(run("carol /estate tut onayla"), "#2 numaralı arsayı 10.00 Dollars karşılığında kiraladın.");
        has(run("carol /estate bilgi"), "Arsa #2", "Kiracı: carol (ödenen süre: 2 gün)");
        has(run("carol /estate benim"), "#2 world 1,0 - kiradasın, 2 gün kaldı");
        has(run("bob /estate mine"), "Your plots (1/3)", "#2 world 1,0 - rented by carol (2 days left)");
        has(run("bob at world 90 64 5", "bob /estate info"), "There is no plot listing where you stand.");
        has(run("console /estate help"), "Usage: /estate [sell|rent|unlist|list|info|buy|lease|autorenew|leave|evict|mine]");
    }

    @Test
    void leaseChangesFindTheLeaseByIdPlaceOrAlone() {
        // Carol gets extra money and leases both rent plots, #1 and #2.
        run("join bob", "join carol", "console /dyma give carol 100", "bob at world 5 64 5", "bob /estate rent 10 2",
                "bob at world 20 64 5", "bob /estate rent 10 2", "carol /estate lease 1 confirm", "carol /estate lease 2 confirm");
        // Standing on neither plot, autorenew cannot choose and lists the ids. On plot #1 it uses
        // that plot, and with an id it switches on, then off.
        has(run("carol at world 90 64 5", "carol /estate autorenew"), "You have several leases. Give one of these ids:", "1", "2");
        has(run("carol at world 5 64 5", "carol /estate autorenew"), "Auto-renew is now on for plot #1.");
        has(run("carol /estate autorenew 2", "carol /estate autorenew 2"), "Auto-renew is now on for plot #2.",
                "Auto-renew is now off for plot #2.");
        // Bob's last position is on #2, so evict targets it. An active lease is not cut short; it
        // ends when its paid time runs out, and the tenant is told.
        has(run("bob /estate evict"), "The lease of plot #2 ends when its paid time runs out (2 days).",
                "[carol] The owner of plot #2 is evicting you");
        has(run("bob /estate leave 1"), "You do not rent that plot.");
        has(run("carol /estate leave 2"), "Leave plot #2? Paid time is not refunded. Type /estate leave 2 confirm to confirm.");
        has(run("carol /estate leave 2 confirm"), "[carol] You left plot #2.", "[bob] carol left your plot #2; it is on offer again.");
        // After leaving #2 carol has one lease, so leave without an id picks #1. Bob stands on #2,
        // which now has no lease, so his evict falls back to his only leased plot, #1.
        has(run("carol at world 90 64 5", "carol /estate leave"), "Type /estate leave 1 confirm");
        has(run("bob /estate evict"), "The lease of plot #1 ends");
        has(run("carol /estate evict"), "No matching lease was found.");
    }

    @Test
    void unlistRefundsTheTenantAndStaffRemoves() {
        run("join alice op", "join bob", "join carol", "bob at world 5 64 5", "bob /estate rent 10 2",
                "bob at world 20 64 5", "bob /estate sell 50", "carol /estate lease 1 confirm");
        has(run("carol /estate unlist 1"), "That is not your plot.");
        // Carol paid 10.00 for the lease, and the 9.99 refund takes her to 99.99.
        has(run("bob /estate unlist 1"), "[bob] Plot #1 was taken off the market. carol was refunded 9.99 Dollars.",
                "[carol] Plot #1 was taken off the market and your lease ended. Refunded: 9.99 Dollars.");
        has(run("carol /balance"), "Dollars: 99.99");
        has(run("alice /dyma estate unlist 2"), "[alice] Plot listing #2 was removed.", "[bob] Staff removed your plot listing #2.");
        has(run("console /estate list", "bob /estate unlist"), "There are no plots on offer.",
                "There is no plot listing where you stand.");
    }

    @Test
    void sweepRenewsThenGivesGraceThenEndsTheLease() throws Exception {
        // Making a day and the sweep period one second each lets wait move leases through renewal
        // and expiry.
        configure("estate.day-seconds", 1);
        configure("estate.sweep-seconds", 1);
        run("join bob", "join carol", "bob at world 5 64 5", "bob /estate rent 10 1");
        // With auto-renew on, the one-day lease is renewed within 1.5 seconds, and bob gets 10.00
        // less 5%, which is 9.50.
        has(run("carol /estate lease 1 confirm", "carol /estate autorenew", "wait 1.5"),
                "[carol] Your lease of plot #1 was renewed for 1 days (10.00 Dollars).",
                "[bob] carol paid the rent of plot #1; you got 9.50 Dollars.");
        // With auto-renew off, the paid time runs out, then the lease ends and both sides are
        // told; the plot is on offer again afterwards.
        has(run("carol /estate autorenew", "wait 3.5"), "[carol] The paid time of plot #1 has run out.",
                "[carol] The lease of plot #1 (world 0, 0) has ended.", "[bob] The lease of plot #1 (world 0, 0) has ended.");
        has(run("console /estate list"), "#1 world 0,0 - 10.00 Dollars/1 days by bob");
    }

    @Test
    void mergeMovesListingsAndLeases() {
        run("join bob", "join carol", "join dave", "bob at world 5 64 5", "bob /estate rent 10 2",
                "carol /estate lease 1 confirm");
        // Merging tenant carol and then owner bob into dave makes dave both owner and tenant of
        // #1.
        has(run("console /dyma merge carol dave"), "Merged carol into dave");
        has(run("console /dyma merge bob dave"), "Merged bob into dave");
        has(run("dave /estate mine"), "Your plots (1/3)", "#1 world 0,0 - rented by dave", "#1 world 0,0 - you rent it");
        // restart reloads from storage, so the merged ownership and lease have to survive it.
        restart();
        has(run("join dave", "dave /estate mine"), "#1 world 0,0 - rented by dave", "#1 world 0,0 - you rent it");
    }

    @Test
    void tabCompletion() {
        run("join alice op", "join bob", "bob at world 5 64 5", "bob /estate sell 10");
        // After a price, sell completes currencies and "here", and rent completes day counts.
        has(run("bob tab /estate "), "tab: sell, rent, unlist, list, info, buy, lease, autorenew, leave, evict, mine");
        has(run("bob tab /estate sell 10 "), "tab: money, credits, here");
        has(run("bob tab /estate rent 10 "), "tab: 1, 7, 30");
        // buy completes the sale plot #1, but lease leaves it out because it is not for rent.
        has(run("alice tab /estate buy "), "tab: 1");
        String lease = run("alice tab /estate lease ");
        assertFalse(lease.contains("1"), lease);
        has(run("alice tab /dyma estate "), "tab: unlist");
        has(run("alice tab /dyma estate unlist "), "tab: 1");
        has(run("bob /zenvitro language tr", "bob tab /estate "),
                "tab: sat, kirala, kaldır, liste, bilgi, satınal, tut, otoyenile, ayrıl, tahliye, benim");
    }
}
