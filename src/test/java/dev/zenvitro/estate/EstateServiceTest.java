/*
 * Drives EstateService's listing, leasing, renewal, grace, eviction, unlisting and expiry rules.
 * The test class acts as storage, bank and platform, and each call is added to a shared log.
 * Settings are applied before every test, now is the clock, and every outcome callback stores its
 * result in last. io runs inline, so each call has finished before the assertions that follow it.
 */
package dev.zenvitro.estate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyRegistry;
import dev.zenvitro.economy.TransactionResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** EstateService's rules with in-memory storage, bank and server and a controlled clock. */
class EstateServiceTest implements EstateService.Storage, EstateService.Bank, EstateService.Platform {

    private static final Currency MONEY = new Currency("money", 2, "Dollar", "Dollars", "$", 0, Long.MAX_VALUE, true, false);
    private static final UUID BOB = UUID.randomUUID();
    private static final UUID CAROL = UUID.randomUUID();

    private long now;
    private boolean canPay = true;
    /** What happened, in order: "charge 1000", "credit 950", "notify estate.grace-notice"... */
    private final List<String> log = new ArrayList<>();
    /**
     * The clock lambda reads now on every call, so tests move time simply by assigning it.
     */
    private final EstateService service = new EstateService(this, this, this,
            () -> new CurrencyRegistry(List.of(MONEY), MONEY), () -> now, Logger.getLogger("test"));
    private EstateService.Outcome last;

    @BeforeEach
    void settings() {
        // A day is one second, the grace time half a day and a listing is on offer for ten days.
        service.settings(new EstateService.Settings("money", List.of("money"), 1, 1000, 1, 1000, 1, 5, 10_000, 500, 1000));
    }

    /**
     * Bob lists chunk x, 0 at price 1000: a rent offer runs 2 days, a sale has 0. The outcome
     * arrives through last.
     */
    private EstateService.Outcome list(EstateListing.Type type, int x) {
        service.list(new EstateService.ListRequest(BOB, "bob", "world", x, 0, type, "money", 1000,
                type == EstateListing.Type.RENT ? 2 : 0, true, 3, 500), outcome -> last = outcome);
        return last;
    }

    /** Bob rents out chunk 0,0 for two days and Carol takes it at time 0. */
    private Lease leased() {
        // The listing gets id "1", and listings made later in the tests get id "3".
        list(EstateListing.Type.RENT, 0);
        service.lease("1", CAROL, "carol", outcome -> last = outcome);
        assertTrue(last.ok(), last::toString);
        // Clearing the log here leaves each test only the calls it makes itself.
        log.clear();
        return last.lease();
    }

    @Test
    void sweepRenewsWhenAutoRenewIsOnAndTheTenantCanPay() {
        Lease lease = leased();
        // Turning auto-renew on is reported as amount 1 and logs one "update".
        service.autorenew("1", CAROL, outcome -> last = outcome);
        assertEquals(1, last.amount());
        // At 1999 the paid time, which lasts until 2000, is still running, so the sweep adds
        // nothing to the log.
        now = 1999;
        service.sweep();
        assertEquals(List.of("update"), log);
        // At 2000 the rent of 1000 is charged and the lease is extended by two 1000 ms days to
        // 4000. Bob is then credited 950 after 5% tax, and both sides are notified.
        now = 2000;
        service.sweep();
        assertEquals(4000, lease.paidUntil());
        assertEquals(List.of("update", "charge 1000", "update", "credit 950", "notify estate.renewed-notice",
                "notify estate.rent-notice"), log);
    }

    @Test
    void unpaidLeaseGetsGraceThenEndsAndTheListingOpensAgain() {
        Lease lease = leased();
        service.autorenew("1", CAROL, outcome -> last = outcome);
        // At 2000 the charge fails, so the lease enters GRACE and the tenant gets a grace notice.
        canPay = false;
        now = 2000;
        service.sweep();
        assertEquals(Lease.Status.GRACE, lease.status());
        // The charge is retried on every sweep. Grace is 500, so at 2499 the lease is still in
        // grace, and at 2500 it ends and its listing goes back from LEASED to ACTIVE.
        now = 2499;
        service.sweep();
        assertEquals(Lease.Status.GRACE, lease.status());
        now = 2500;
        service.sweep();
        assertEquals(Lease.Status.ENDED, lease.status());
        assertEquals(EstateListing.Status.ACTIVE, service.get("1").status());
        assertNull(service.leaseOf(service.get("1")));
        assertEquals(List.of("update", "charge 1000", "update", "notify estate.grace-notice", "charge 1000",
                "charge 1000", "update", "listing LEASED ACTIVE", "notify estate.lease-ended-notice",
                "notify estate.lease-ended-notice"), log);
    }

    @Test
    void unlistRefundsTheUnusedPaidTime() {
        leased();
        // At 500, 1500 of the 2000 paid ms are unused: 1000 × 1500 / 2000 = 750 is paid back.
        now = 500;
        service.unlist("1", BOB, false, outcome -> last = outcome);
        assertEquals(750, last.amount());
        assertEquals(EstateListing.Status.UNLISTED, last.listing().status());
        assertEquals(Lease.Status.ENDED, last.lease().status());
        // The owner repays the 750 first, then the listing and lease are updated, and only then is
        // the tenant refunded.
        assertEquals(List.of("repay 750", "listing LEASED UNLISTED", "update", "refund 750",
                "notify estate.unlisted-notice"), log);
        list(EstateListing.Type.SALE, 1);
        // A staff removal, with a null actor and the admin flag set, ends as REMOVED rather than
        // UNLISTED.
        service.unlist("3", null, true, outcome -> last = outcome);
        assertEquals(EstateListing.Status.REMOVED, last.listing().status());
    }

    @Test
    void evictEndsALeaseInGraceNowElseWhenPaidTimeRunsOut() {
        Lease lease = leased();
        // Only the owner may evict; the tenant gets NOT_OWNER.
        service.evict("1", CAROL, outcome -> last = outcome);
        assertEquals(EstateService.Result.NOT_OWNER, last.result());
        // Evicting an active lease returns amount 0 and keeps it ACTIVE. At its paid end, 2000,
        // the sweep ends it outright with no grace.
        service.evict("1", BOB, outcome -> last = outcome);
        assertEquals(0, last.amount());
        assertEquals(Lease.Status.ACTIVE, lease.status());
        now = 2000;
        service.sweep();
        assertEquals(Lease.Status.ENDED, lease.status());

        // Listing "3" is leased at 2000 and paid until 4000. Without auto-renew, the sweep at 4000
        // still puts it into GRACE.
        list(EstateListing.Type.RENT, 1);
        service.lease("3", CAROL, "carol", outcome -> last = outcome);
        Lease other = last.lease();
        now = 4000;
        service.sweep();
        assertEquals(Lease.Status.GRACE, other.status());
        // Evicting during grace returns amount 1 and ends the lease at once, reopening the
        // listing.
        service.evict("3", BOB, outcome -> last = outcome);
        assertEquals(1, last.amount());
        assertEquals(Lease.Status.ENDED, other.status());
        assertEquals(EstateListing.Status.ACTIVE, service.get("3").status());
    }

    @Test
    void aChunkOnOfferOrRentedIsRefusedAndOldListingsExpire() {
        leased();
        // Chunk 0 is under lease, so a second offer there is refused, while chunk 1 is accepted as
        // "3".
        assertEquals(EstateService.Result.ALREADY_LISTED, list(EstateListing.Type.SALE, 0).result());
        assertTrue(list(EstateListing.Type.SALE, 1).ok());
        // At 10_000, ten days after listing, the unsold "3" expires and leaves the service.
        now = 10_000;
        log.clear();
        service.sweep();
        assertNull(service.get("3"));
        assertTrue(log.contains("listing ACTIVE EXPIRED") && log.contains("notify estate.expired-notice"), log::toString);
        // The lease ended past the offer time of its listing, so that listing expired too.
        assertNull(service.get("1"));
        assertTrue(log.contains("listing LEASED EXPIRED"), log::toString);
    }

    @Test
    void aLeaseEndingAfterTheOfferTimeExpiresItsListing() {
        leased();
        // Leaving at 9_999, still inside the offer time, puts the listing back on offer.
        now = 9_999;
        service.leave("1", CAROL, outcome -> last = outcome);
        assertEquals(EstateListing.Status.ACTIVE, service.get("1").status());
        assertEquals(List.of("update", "listing LEASED ACTIVE", "notify estate.tenant-left-notice"), log);

        service.lease("1", CAROL, "carol", outcome -> last = outcome);
        log.clear();
        now = 10_000;
        // Leaving at 10_000 expires the listing instead of reopening it, and it leaves the
        // service.
        service.leave("1", CAROL, outcome -> last = outcome);
        assertTrue(last.ok(), last::toString);
        assertNull(service.get("1"));
        assertEquals(List.of("update", "listing LEASED EXPIRED", "notify estate.expired-notice"), log);
        // With nothing left, a later sweep adds no entries, so the log stays at three.
        now = 20_000;
        service.sweep();
        assertEquals(3, log.size());
    }

    // ---- Storage ----

    @Override
    public List<EstateListing> loadListings() {
        return List.of();
    }

    @Override
    public void insertListing(EstateListing listing) {
    }

    @Override
    public boolean transitionListing(String id, EstateListing.Status from, EstateListing.Status to) {
        // Records the status move, such as "listing LEASED ACTIVE", and always reports success.
        log.add("listing " + from + " " + to);
        return true;
    }

    @Override
    public List<Lease> loadLeases() {
        return List.of();
    }

    @Override
    public void insertLease(Lease lease) {
    }

    @Override
    public void updateLease(Lease lease) {
        log.add("update");
    }

    // ---- Bank ----

    private TransactionResult money(String what, long amount, boolean ok) {
        // Logs the operation with its amount, then succeeds or reports INSUFFICIENT_FUNDS. Only
        // charge passes canPay, so only charges can fail.
        log.add(what + " " + amount);
        return ok ? TransactionResult.ok(0, List.of()) : TransactionResult.failed(TransactionResult.Status.INSUFFICIENT_FUNDS);
    }

    @Override
    public TransactionResult charge(UUID player, Currency currency, long amount, boolean rent, String note) {
        return money("charge", amount, canPay);
    }

    @Override
    public TransactionResult credit(UUID player, Currency currency, long amount, boolean rent, String note) {
        return money("credit", amount, true);
    }

    @Override
    public TransactionResult refund(UUID player, Currency currency, long amount, String note) {
        return money("refund", amount, true);
    }

    @Override
    public TransactionResult repay(UUID player, Currency currency, long amount, String note) {
        return money("repay", amount, true);
    }

    // ---- Platform ----

    @Override
    public void io(Runnable task) {
        task.run();
    }

    @Override
    public void notify(UUID player, String key, Map<String, String> values, boolean mail) {
        log.add("notify " + key);
    }
}
