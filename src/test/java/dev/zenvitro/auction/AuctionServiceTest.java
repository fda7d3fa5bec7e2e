/*
 * Drives AuctionService through buying, the expiry sweep, price changes and the sell check. The
 * test class itself acts as storage, bank and server, and each call it receives is added to one
 * shared log. Tests steer the outcome by flipping canPay, room and priceStored and by moving now,
 * which the service reads as its clock, then compare the log with the exact order of calls
 * expected. io and onPlayer run their tasks at once, so every service call and its outcome
 * callback have finished before the next assertion.
 */
package dev.zenvitro.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyRegistry;
import dev.zenvitro.economy.RateLimiter;
import dev.zenvitro.economy.TransactionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

/** AuctionService's rules with in-memory storage, bank and server and a controlled clock. */
class AuctionServiceTest implements AuctionService.Storage, AuctionService.Bank, AuctionService.Platform {

    private static final Currency MONEY = new Currency("money", 2, "Dollar", "Dollars", "$", 0, Long.MAX_VALUE, true, false);
    private static final UUID SELLER = UUID.randomUUID();
    private static final UUID BUYER = UUID.randomUUID();

    /**
     * Starts at 1_000, so a listing made at once runs from 1_000 to 1_100; tests move it forward
     * by hand.
     */
    private long now = 1_000;
    /**
     * canPay makes charge fail with INSUFFICIENT_FUNDS, room is what give reports, and priceStored
     * is what updatePrice returns.
     */
    private boolean canPay = true;
    private boolean room = true;
    private boolean priceStored = true;
    /** What happened, in order: "charge 1000", "credit 950", "box FULL_INVENTORY", "notify auction.sold"... */
    private final List<String> log = new ArrayList<>();
    /**
     * The clock lambda reads now on every call, so changing the field mid-test moves the service's
     * time. The registry holds only MONEY, which is also its default.
     */
    private final AuctionService service = new AuctionService(this, this, this, new RateLimiter(),
            () -> new CurrencyRegistry(List.of(MONEY), MONEY), () -> now, Logger.getLogger("test"));

    /**
     * Builds listing "1" sold by SELLER, ending 100 after now, and loads it so the service holds
     * it as active. taxBasisPoints of 500 is 5%.
     */
    private Listing listing(long price, int taxBasisPoints) {
        Listing listing = new Listing("1", SELLER, "bob", new byte[] {1}, 1, price, "money", now, now + 100,
                taxBasisPoints, ListingStatus.ACTIVE, null);
        listing.describe("DIAMOND", "Diamond", "diamond");
        service.load(List.of(listing));
        return listing;
    }

    /**
     * buy answers through a callback. Because io runs inline the array slot is filled by the time
     * buy returns; if it were not, reading it would throw NullPointerException.
     */
    private AuctionService.Result buy() {
        AuctionService.Outcome[] outcome = new AuctionService.Outcome[1];
        service.buy("1", BUYER, "carol", true, done -> outcome[0] = done);
        return outcome[0].result();
    }

    @Test
    void saleChargesThePriceAndPaysTheSellerLessTax() {
        // Price 1000 at 500 basis points: the tax is 1000 × 500 / 10000 = 50, so the seller is
        // credited 950.
        listing(1000, 500);
        assertEquals(AuctionService.Result.OK, buy());
        // The listing is marked sold before any money moves, and the item is handed over only
        // after payment and the seller's notice.
        assertEquals(List.of("sold 1", "charge 1000", "credit 950", "notify auction.sold", "give"), log);
        assertTrue(service.active().isEmpty());
    }

    @Test
    void failedPaymentPutsTheListingBackOnSale() {
        Listing listing = listing(1000, 500);
        // When the charge fails the listing goes back to active with its buyer cleared, the same
        // object stays under id "1", and no credit or item follows.
        canPay = false;
        assertEquals(AuctionService.Result.PAYMENT_FAILED, buy());
        assertEquals(List.of("sold 1", "charge 1000", "active 1"), log);
        assertEquals(ListingStatus.ACTIVE, listing.status());
        assertNull(listing.buyer());
        assertSame(listing, service.get("1"));
    }

    @Test
    void fullInventorySendsThePurchaseToTheBox() {
        listing(1000, 0);
        // With no tax the seller gets the full 1000. give returns false, so the item goes to the
        // collection box with reason FULL_INVENTORY and the buyer is told to collect it, yet the
        // sale still reports OK.
        room = false;
        assertEquals(AuctionService.Result.OK, buy());
        assertEquals(List.of("sold 1", "charge 1000", "credit 1000", "notify auction.sold", "give",
                "box FULL_INVENTORY", "notify auction.delivered-collect"), log);
    }

    @Test
    void sweepExpiresOnlyListingsPastTheirTime() {
        listing(1000, 0);
        // The listing ends at 1_100. At 1_099 nothing expires and at exactly 1_100 it does, so the
        // end time itself counts as expired.
        now += 99;
        assertEquals(0, service.sweep());
        now += 1;
        assertEquals(1, service.sweep());
        // Expiry moves the listing to the collection box, notifies the seller and then fires the
        // expire event, in that order.
        assertEquals(List.of("retire 1 EXPIRED", "notify auction.expired", "expire event"), log);
        assertTrue(service.active().isEmpty());
    }

    @Test
    void refusedPriceChangeRollsBack() {
        Listing listing = listing(1000, 0);
        priceStored = false;
        AuctionService.Outcome[] outcome = new AuctionService.Outcome[1];
        service.changePrice("1", 2500, done -> outcome[0] = done);
        assertEquals(AuctionService.Result.STORAGE_ERROR, outcome[0].result());
        // When storage refuses the update the in-memory price goes back to 1000, so memory and
        // storage agree.
        assertEquals(1000, listing.price());
        priceStored = true;
        service.changePrice("1", 2500, done -> outcome[0] = done);
        assertEquals(2500, listing.price());
        // Only the stored change sends a notice; the refused one left nothing in the log.
        assertEquals(List.of("notify auction.price-changed-notice"), log);
    }

    @Test
    void priceChangeKeepsTheListingLimits() {
        // Under these settings 99 is below the allowed minimum and 100_001 is above the maximum.
        service.settings(new AuctionService.Settings(1000, 5, 1, 1000, 7, "money", List.of("money"), Set.of(),
                List.of(), true, false, 20));
        Listing listing = listing(1000, 0);
        AuctionService.Outcome[] outcome = new AuctionService.Outcome[1];
        service.changePrice("1", 99, done -> outcome[0] = done);
        assertEquals(AuctionService.Result.PRICE_TOO_LOW, outcome[0].result());
        service.changePrice("1", 100_001, done -> outcome[0] = done);
        assertEquals(AuctionService.Result.PRICE_TOO_HIGH, outcome[0].result());
        // Both refusals happen before storage or notices are touched, so the price and the log
        // stay as they were.
        assertEquals(1000, listing.price());
        assertTrue(log.isEmpty());
    }

    @Test
    void loreBlocksIgnoreCase() {
        service.settings(new AuctionService.Settings(1000, 5, 1, 1000, 7, "money", List.of("money"), Set.of(),
                List.of("soulbound"), true, false, 20));
        // The lore line holds "SoulBound" while the blocked word is "soulbound", so LORE_BLOCKED
        // proves the match ignores case; check rules on the request without listing anything.
        AuctionService.SellRequest request = new AuctionService.SellRequest(SELLER, "bob", "money", 500, 1, 1, "DIAMOND",
                List.of("&7SoulBound item"), 7, 0, null, () -> new byte[0]);
        assertEquals(AuctionService.Result.LORE_BLOCKED, service.check(request));
    }

    // ---- Storage ----

    @Override
    public List<Listing> loadActive() {
        return List.of();
    }

    @Override
    public void insert(Listing listing) {
    }

    @Override
    public boolean transition(String id, ListingStatus expected, ListingStatus changed, UUID buyer) {
        // Logs the new status in lower case followed by the id, such as "sold 1" or "active 1",
        // and always reports success.
        log.add(changed.name().toLowerCase() + " " + id);
        return true;
    }

    @Override
    public boolean transitionToCollect(String id, ListingStatus changed, UUID owner, String reason, long time) {
        // Logs the final status in capitals, such as "retire 1 EXPIRED".
        log.add("retire " + id + " " + changed);
        return true;
    }

    @Override
    public boolean updatePrice(String id, long price) {
        return priceStored;
    }

    @Override
    public long addCollect(UUID player, byte[] item, String reason, long time) {
        // Returns a fixed box entry id; only the reason is recorded.
        log.add("box " + reason);
        return 1;
    }

    @Override
    public List<CollectEntry> collectBox(UUID player) {
        return List.of();
    }

    @Override
    public int collectCount(UUID player) {
        return 0;
    }

    @Override
    public CollectEntry takeCollect(long id, UUID player) {
        return null;
    }

    @Override
    public List<CollectEntry> takeAllCollect(UUID player) {
        return List.of();
    }

    // ---- Bank ----

    @Override
    public TransactionResult charge(UUID player, Currency currency, long amount, long tax, String note) {
        // Only the amount is logged; the tax argument is ignored here.
        log.add("charge " + amount);
        return canPay ? TransactionResult.ok(0, List.of()) : TransactionResult.failed(TransactionResult.Status.INSUFFICIENT_FUNDS);
    }

    @Override
    public TransactionResult credit(UUID player, Currency currency, long amount, String note) {
        log.add("credit " + amount);
        return TransactionResult.ok(0, List.of());
    }

    @Override
    public TransactionResult refund(UUID player, Currency currency, long amount, String note) {
        log.add("refund " + amount);
        return TransactionResult.ok(0, List.of());
    }

    // ---- Platform ----

    @Override
    public void io(Runnable task) {
        task.run();
    }

    @Override
    public void onPlayer(UUID player, Runnable online, Runnable offline) {
        // Always takes the online branch, so online handling is the only path tested.
        online.run();
    }

    @Override
    public boolean give(UUID player, byte[] item) {
        log.add("give");
        // Logs the attempt before returning room, so a failed hand-over still shows "give".
        return room;
    }

    @Override
    public void giveOrDrop(UUID player, byte[] item) {
        log.add("giveOrDrop");
    }

    @Override
    public void notify(UUID player, String key, Map<String, String> values, boolean mail) {
        log.add("notify " + key);
    }

    @Override
    public void broadcast(String key, Map<String, String> values) {
    }

    @Override
    public void describe(Listing listing) {
    }

    @Override
    public boolean callList(AuctionService.SellRequest request) {
        return true;
    }

    @Override
    public boolean callPurchase(Listing listing, UUID buyer) {
        return true;
    }

    @Override
    public boolean callCancel(Listing listing, UUID actor, boolean admin) {
        return true;
    }

    @Override
    public void callExpire(Listing listing) {
        log.add("expire event");
    }
}
