/*
 * Runs a market for single chunks: owners list land for sale or rent, players buy or lease it,
 * tenants and owners change or end leases, and a timed sweep expires listings and renews, warns or
 * ends leases. Requests are checked on the caller's thread, then storage writes and money moves
 * run on the io thread through Platform.io, and every result reaches the caller through a
 * Consumer<Outcome>. Each change first claims the listing in memory with a status flip under its
 * monitor, then confirms it in storage with a compare-and-set transition, then moves money through
 * Bank; when a later step fails, the earlier steps are undone in reverse. Three concurrent maps
 * hold the shared state (open listings, listings still being inserted, running leases); load fills
 * them, and seedIds raises the id counter so ids created later stay above those already stored.
 */
package dev.zenvitro.estate;

import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.CurrencyRegistry;
import dev.zenvitro.economy.TransactionResult;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Land on the market: listing chunks for sale or rent, buying, leasing, renewing and ending leases,
 * and the timer sweep. Money moves go through {@link Bank}; storage has the final say on every
 * status change.
 */
public final class EstateService {

    /** What a command or a menu action should tell the caller. */
    public enum Result {
        OK,
        CURRENCY_NOT_ALLOWED,
        UNKNOWN_CURRENCY,
        PRICE_TOO_LOW,
        PRICE_TOO_HIGH,
        INVALID_DAYS,
        LIMIT_REACHED,
        ALREADY_LISTED,
        WRONG_TYPE,
        OWN_LISTING,
        NOT_FOUND,
        NOT_AVAILABLE,
        NOT_OWNER,
        NOT_TENANT,
        /**
         * Comes with the failed TransactionResult in Outcome.payment, so the caller can show why
         * the bank refused.
         */
        PAYMENT_FAILED,
        /**
         * Returned when a storage call throws; the code puts the in-memory state back where it can
         * before reporting.
         */
        STORAGE_ERROR
    }

    /** The result plus, where there is one, the listing, the lease, the money move and an amount. */
    public record Outcome(Result result, EstateListing listing, Lease lease, TransactionResult payment, long amount) {
        /**
         * For rejections found before any listing or lease is involved; every reference field is
         * null and the amount is 0.
         */
        public static Outcome of(Result result) {
            return new Outcome(result, null, null, null, 0);
        }

        public static Outcome of(Result result, EstateListing listing) {
            return new Outcome(result, listing, null, null, 0);
        }

        public static Outcome of(Result result, Lease lease) {
            return new Outcome(result, null, lease, null, 0);
        }

        /**
         * Only OK counts as success; every other Result is a refusal or a failure.
         */
        public boolean ok() {
            return result == Result.OK;
        }
    }

    /** Persistence. Methods are called off the server thread. */
    public interface Storage {
        /** The open (ACTIVE and LEASED) listings, for a restart. */
        List<EstateListing> loadListings() throws Exception;
        /**
         * Called on the io thread by list before the listing enters the live map, so a failed
         * insert never shows up in lookups.
         */
        void insertListing(EstateListing listing) throws Exception;
        /** Changes the status if nothing else did first. */
        boolean transitionListing(String id, EstateListing.Status from, EstateListing.Status to) throws Exception;
        /** The running (ACTIVE and GRACE) leases, for a restart. */
        List<Lease> loadLeases() throws Exception;
        /**
         * Called by start after the listing is marked LEASED and before any rent is charged.
         */
        void insertLease(Lease lease) throws Exception;
        /** Writes paid-until, autorenew, evicted and status. */
        void updateLease(Lease lease) throws Exception;
    }

    /** The money operations. */
    public interface Bank {
        /** Takes a purchase price (rent false) or a rent (rent true) from the payer. */
        TransactionResult charge(UUID playerId, Currency currency, long amount, boolean rent, String note);
        /** Pays the owner a sale (rent false) or a rent (rent true), tax already taken off. */
        TransactionResult credit(UUID playerId, Currency currency, long amount, boolean rent, String note);
        /** Gives money back. */
        TransactionResult refund(UUID playerId, Currency currency, long amount, String note);
        /** Takes back from an owner what a tenant is refunded. */
        TransactionResult repay(UUID playerId, Currency currency, long amount, String note);
    }

    /** Everything the service needs from the server. */
    public interface Platform {
        /** Runs on the io thread. */
        void io(Runnable task);
        /** Sends a message to the player; when offline and mail is true, keeps it for the next join. */
        void notify(UUID playerId, String key, Map<String, String> values, boolean mail);
    }

    /**
     * Live tuning values, replaced with {@link #settings(Settings)}. Prices are in whole currency
     * units; listingMillis 0 means listings never expire.
     */
    public record Settings(String defaultCurrency, List<String> allowedCurrencies, double minPrice, double maxPrice,
                           double minRent, double maxRent, int minDays, int maxDays, long listingMillis,
                           long graceMillis, long dayMillis) {
        /**
         * The prices here are whole units; minPrice and maxPrice turn them into each currency's
         * minor units when a request is checked.
         */
        public static Settings defaults() {
            // 168 hours of listing time, 24 hours of grace, 86400 seconds a day.
            return new Settings("money", List.of("money", "credits"), 1, 100_000_000, 1, 1_000_000, 1, 90,
                    604_800_000L, 86_400_000L, 86_400_000L);
        }
    }

    /** A request to list the chunk the owner stands in. */
    public record ListRequest(UUID owner, String ownerName, String world, int x, int z, EstateListing.Type type,
                              String currency, long price, int days, boolean here, int limit, int taxBasisPoints) {}

    /**
     * One counter feeds both listing and lease ids, so a listing id never equals a lease id;
     * lease(String) relies on this to accept either kind.
     */
    private final AtomicLong lastId = new AtomicLong();
    private final Storage storage;
    private final Bank bank;
    private final Platform platform;
    /**
     * Read again on every use rather than kept, so a replaced registry is seen by later requests.
     */
    private final Supplier<CurrencyRegistry> currencies;
    /**
     * Its value is added to and compared with the millisecond spans in Settings, so it must tick
     * in milliseconds.
     */
    private final LongSupplier clock;
    private final Logger logger;

    /**
     * Volatile so a swap from another thread is seen at once; list reads it once into a local so
     * one request is checked against one consistent record.
     */
    private volatile Settings settings = Settings.defaults();

    /** Open listings by id. */
    private final Map<String, EstateListing> listings = new ConcurrentHashMap<>();
    /** Listings being written to storage, counted for the limit and the chunk check. */
    private final Map<String, EstateListing> pending = new ConcurrentHashMap<>();
    /** Running (ACTIVE and GRACE) leases by lease id. */
    private final Map<String, Lease> leases = new ConcurrentHashMap<>();

    /**
     * Starts with empty maps and default settings; nothing is known until load and seedIds are
     * called.
     */
    public EstateService(Storage storage, Bank bank, Platform platform, Supplier<CurrencyRegistry> currencies,
                         LongSupplier clock, Logger logger) {
        this.storage = storage;
        this.bank = bank;
        this.platform = platform;
        this.currencies = currencies;
        this.clock = clock;
        this.logger = logger;
    }

    public Settings settings() {
        return settings;
    }

    /**
     * Takes effect for later requests only: listings keep the expiry they got when listed, but
     * lease periods are computed from dayMillis each time, so a change alters later renewals and
     * refunds of leases already running.
     */
    public void settings(Settings settings) {
        this.settings = settings;
    }

    public long now() {
        return clock.getAsLong();
    }

    /** Loads what storage read at startup; closed listings and ended leases are dropped. */
    public void load(List<EstateListing> open, List<Lease> running) {
        // Replaces the live maps rather than merging; pending is left as it is.
        listings.clear();
        leases.clear();
        for (EstateListing listing : open) {
            // A listing with no type or status, or a closed status, is skipped so lookups and
            // values() never meet a null type.
            if (listing.type() != null && listing.status() != null && listing.status().open()) {
                listings.put(listing.id(), listing);
            }
        }
        for (Lease lease : running) {
            if (lease.status() != null && lease.status() != Lease.Status.ENDED) {
                leases.put(lease.id(), lease);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Lookups (each list is new)
    // ---------------------------------------------------------------------

    /** An open listing, or null. */
    public EstateListing get(String id) {
        // ConcurrentHashMap.get throws on a null key, so a null id is answered with null here
        // instead.
        return id == null ? null : listings.get(id);
    }

    /**
     * A copy, so callers may hold or change it while the live map keeps changing.
     */
    public List<EstateListing> active() {
        return new ArrayList<>(listings.values());
    }

    /**
     * Linear scan of the open listings; the same scan is reused by count for the per-owner limit.
     */
    public List<EstateListing> byOwner(UUID owner) {
        List<EstateListing> result = new ArrayList<>();
        for (EstateListing listing : listings.values()) {
            if (listing.owner().equals(owner)) {
                result.add(listing);
            }
        }
        return result;
    }

    /** The open listing covering a chunk, or null. */
    public EstateListing listingAt(String world, int x, int z) {
        // Returns the first match; list refuses a chunk that is already covered, so more than one
        // match is not created by this class.
        for (EstateListing listing : listings.values()) {
            if (listing.covers(world, x, z)) {
                return listing;
            }
        }
        return null;
    }

    /** The running lease of a listing, or null. */
    public Lease leaseOf(EstateListing listing) {
        // Linear scan; a lease that was created but whose payment has not gone through yet is not
        // in the map, so it is not found.
        for (Lease lease : leases.values()) {
            if (lease.listingId().equals(listing.id())) {
                return lease;
            }
        }
        return null;
    }

    /** A running lease by its own id or by its listing's id (ids are shared, so they never clash). */
    public Lease lease(String id) {
        // Null ids return null for the same reason as in get.
        if (id == null) {
            return null;
        }
        // Tried as a lease id first, then matched against listing ids, since the shared counter
        // keeps the two kinds of id apart.
        Lease lease = leases.get(id);
        if (lease != null) {
            return lease;
        }
        for (Lease running : leases.values()) {
            if (running.listingId().equals(id)) {
                return running;
            }
        }
        return null;
    }

    /**
     * First running lease covering the chunk, used by taken so a leased chunk cannot be listed
     * again.
     */
    public Lease leaseAt(String world, int x, int z) {
        for (Lease lease : leases.values()) {
            if (lease.covers(world, x, z)) {
                return lease;
            }
        }
        return null;
    }

    /**
     * Linear scan returning a fresh list; empty when the player rents nothing.
     */
    public List<Lease> leasesAsTenant(UUID tenant) {
        List<Lease> result = new ArrayList<>();
        for (Lease lease : leases.values()) {
            if (lease.tenant().equals(tenant)) {
                result.add(lease);
            }
        }
        return result;
    }

    public List<Lease> leasesAsOwner(UUID owner) {
        List<Lease> result = new ArrayList<>();
        for (Lease lease : leases.values()) {
            if (lease.owner().equals(owner)) {
                result.add(lease);
            }
        }
        return result;
    }

    /** The lowest price (SALE) or rent (RENT) in a currency, in minor units; at least 1. */
    public long minPrice(Currency currency, EstateListing.Type type) {
        // If toMinor turns one unit into 100 minor units, a minRent of 1 gives a floor of 100; a
        // rounding result of 0 still becomes 1, so a price of 0 is always too low.
        return Math.max(1L, minor(currency, type == EstateListing.Type.RENT ? settings.minRent() : settings.minPrice()));
    }

    /** The highest price or rent in a currency, in minor units, never above the currency's max balance. */
    public long maxPrice(Currency currency, EstateListing.Type type) {
        // A settings maximum that overflows in minor() comes back as Long.MAX_VALUE and is then
        // capped by the currency's max balance.
        return Math.min(currency.maxBalance(),
                minor(currency, type == EstateListing.Type.RENT ? settings.maxRent() : settings.maxPrice()));
    }

    /**
     * Overflow is turned into Long.MAX_VALUE rather than an exception, so maxPrice falls back to
     * the balance cap; in minPrice the same value rejects every price.
     */
    private static long minor(Currency currency, double amount) {
        try {
            return currency.toMinor(amount);
        } catch (ArithmeticException tooLarge) {
            return Long.MAX_VALUE;
        }
    }

    // ---------------------------------------------------------------------
    // Listing
    // ---------------------------------------------------------------------

    /**
     * Lists the chunk the owner stands in. Nothing records wider land, so "here" or not, the listing
     * covers that one chunk.
     */
    public void list(ListRequest request, Consumer<Outcome> done) {
        // The checks below run in this order, and the first one that fails is the only result
        // reported.
        Settings current = settings;
        Currency currency = currencies.get().get(request.currency());
        if (currency == null) {
            done.accept(Outcome.of(Result.UNKNOWN_CURRENCY));
            return;
        }
        // Checked against the registry entry's id, not the requested string, so the allowed list
        // must hold registry ids.
        if (!current.allowedCurrencies().contains(currency.id())) {
            done.accept(Outcome.of(Result.CURRENCY_NOT_ALLOWED));
            return;
        }
        // Both bounds are in minor units, the same unit as the request's long price.
        if (request.price() < minPrice(currency, request.type())) {
            done.accept(Outcome.of(Result.PRICE_TOO_LOW));
            return;
        }
        if (request.price() > maxPrice(currency, request.type())) {
            done.accept(Outcome.of(Result.PRICE_TOO_HIGH));
            return;
        }
        boolean rent = request.type() == EstateListing.Type.RENT;
        // Days are checked only for RENT; a SALE listing stores 0 days.
        if (rent && (request.days() < current.minDays() || request.days() > current.maxDays())) {
            done.accept(Outcome.of(Result.INVALID_DAYS));
            return;
        }
        long now = clock.getAsLong();
        EstateListing listing;
        // The limit and the chunk check see listings still being written, and one lock keeps two
        // requests for the same chunk from both passing.
        synchronized (pending) {
            // A negative limit means no limit. Example: limit 3, two open listings and one still
            // being written gives 3 >= 3, so LIMIT_REACHED.
            if (request.limit() >= 0 && count(request.owner()) >= request.limit()) {
                done.accept(Outcome.of(Result.LIMIT_REACHED));
                return;
            }
            // Looks at open listings, running leases and pending inserts, all inside the same lock
            // as the limit check.
            if (taken(request.world(), request.x(), request.z())) {
                done.accept(Outcome.of(Result.ALREADY_LISTED));
                return;
            }
            // The expiry is now plus listingMillis, or 0 (never) when listingMillis is 0; the
            // listing covers exactly the requested chunk.
            listing = new EstateListing(newId(), request.owner(), request.ownerName(), request.world(),
                    List.of(new ChunkPos(request.x(), request.z())), request.type(), request.price(), currency.id(),
                    rent ? request.days() : 0, now, current.listingMillis() > 0 ? now + current.listingMillis() : 0,
                    request.taxBasisPoints(), EstateListing.Status.ACTIVE);
            // Entering pending inside the lock is what makes a second request for this chunk see
            // it as taken before storage has answered.
            pending.put(listing.id(), listing);
        }
        // The lock is released before the storage write, so slow storage does not block other
        // listing requests.
        platform.io(() -> {
            try {
                // Stored first, then added to the live map, then dropped from pending; putting
                // before removing leaves no moment when neither map holds it, which would let
                // another request claim the chunk.
                storage.insertListing(listing);
                listings.put(listing.id(), listing);
                pending.remove(listing.id());
                done.accept(Outcome.of(Result.OK, listing));
            } catch (Exception e) {
                // Dropped from pending and marked REMOVED, so the object handed back is never
                // taken for an open listing.
                pending.remove(listing.id());
                logger.log(Level.WARNING, "Could not store estate listing " + listing.id(), e);
                listing.status(EstateListing.Status.REMOVED);
                done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
            }
        });
    }

    /** Open listings of one owner, plus those still being written. */
    private int count(UUID owner) {
        // Counts the same listings the chunk check sees, so a burst of requests cannot exceed the
        // limit while inserts are still running.
        int count = byOwner(owner).size();
        for (EstateListing listing : pending.values()) {
            if (listing.owner().equals(owner)) {
                count++;
            }
        }
        return count;
    }

    /**
     * A leased listing keeps LEASED status in the live map, and running leases are checked too.
     */
    private boolean taken(String world, int x, int z) {
        if (listingAt(world, x, z) != null || leaseAt(world, x, z) != null) {
            return true;
        }
        for (EstateListing listing : pending.values()) {
            if (listing.covers(world, x, z)) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // Buying and leasing
    // ---------------------------------------------------------------------

    /** Buys a SALE listing: the price goes from the buyer to the owner, less tax. */
    public void buy(String id, UUID buyer, String buyerName, Consumer<Outcome> done) {
        // Only the id is trusted from the caller; type, ownership and currency are checked against
        // the live listing.
        EstateListing listing = get(id);
        Result check = check(listing, EstateListing.Type.SALE, buyer);
        if (check != Result.OK) {
            done.accept(Outcome.of(check, listing));
            return;
        }
        Currency currency = currencies.get().get(listing.currency());
        // Expiry is checked here because the sweep may not have run yet; the in-memory flip to
        // SOLD claims the listing, so a second buyer gets NOT_AVAILABLE, and SOLD takes it out of
        // the live map.
        if (listing.expired(clock.getAsLong()) || !flip(listing, EstateListing.Status.ACTIVE, EstateListing.Status.SOLD)) {
            done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
            return;
        }
        // Storage and money are handled on the io thread; the caller hears the result only through
        // done.
        platform.io(() -> settle(listing, buyer, buyerName, currency, done));
    }

    /**
     * Checks run in order: missing, wrong type, buying your own, unknown currency; the first
     * failure is returned.
     */
    private Result check(EstateListing listing, EstateListing.Type type, UUID player) {
        if (listing == null) {
            return Result.NOT_FOUND;
        }
        if (listing.type() != type) {
            return Result.WRONG_TYPE;
        }
        if (listing.owner().equals(player)) {
            return Result.OWN_LISTING;
        }
        return currencies.get().get(listing.currency()) == null ? Result.UNKNOWN_CURRENCY : Result.OK;
    }

    private void settle(EstateListing listing, UUID buyer, String buyerName, Currency currency, Consumer<Outcome> done) {
        try {
            // The compare-and-set in storage has the last word; false means another process
            // already changed the row.
            if (!storage.transitionListing(listing.id(), EstateListing.Status.ACTIVE, EstateListing.Status.SOLD)) {
                done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                return;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not mark estate listing " + listing.id() + " as sold", e);
            // stored is false because storage was never changed, so only memory goes back to
            // ACTIVE.
            reopen(listing, EstateListing.Status.SOLD, false);
            done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
            return;
        }
        String note = "estate " + listing.id();
        // The buyer pays the full price; tax is only taken off what the owner receives.
        TransactionResult taken = bank.charge(buyer, currency, listing.price(), false, note);
        if (!taken.success()) {
            // stored is true because storage already says SOLD and must be moved back to ACTIVE.
            reopen(listing, EstateListing.Status.SOLD, true);
            done.accept(new Outcome(Result.PAYMENT_FAILED, listing, null, taken, 0));
            return;
        }
        // Tax is capped at the price so net is never negative: price 1000 and tax 50 give 950; a
        // tax above the price gives 0 and no credit is made.
        long net = listing.price() - Math.min(listing.tax(), listing.price());
        // With nothing to credit, the charge result stands in for the credit so the check below
        // passes.
        TransactionResult paid = net > 0 ? bank.credit(listing.owner(), currency, net, false, note) : taken;
        if (!paid.success()) {
            // The buyer gets the whole price back, not just the net, because nothing reached the
            // owner.
            giveBack(buyer, currency, listing.price(), note);
            reopen(listing, EstateListing.Status.SOLD, true);
            done.accept(new Outcome(Result.PAYMENT_FAILED, listing, null, paid, 0));
            return;
        }
        // The caller hears success before the owner's notice is sent.
        done.accept(Outcome.of(Result.OK, listing));
        Map<String, String> values = values(listing, currency);
        // With no name known, the first 8 characters of the buyer's UUID string are shown.
        values.put("{buyer}", buyerName == null ? buyer.toString().substring(0, 8) : buyerName);
        values.put("{net}", CurrencyFormat.format(currency, net));
        platform.notify(listing.owner(), "estate.sold-notice", values, true);
    }

    /** Leases a RENT listing: the first period is paid now and the lease runs for its days. */
    public void lease(String id, UUID tenant, String tenantName, Consumer<Outcome> done) {
        // Same checks as buy, but against a RENT listing and the tenant.
        EstateListing listing = get(id);
        Result check = check(listing, EstateListing.Type.RENT, tenant);
        if (check != Result.OK) {
            done.accept(Outcome.of(check, listing));
            return;
        }
        Currency currency = currencies.get().get(listing.currency());
        // LEASED counts as open, so unlike SOLD the listing stays in the live map while it is
        // rented.
        if (listing.expired(clock.getAsLong())
                || !flip(listing, EstateListing.Status.ACTIVE, EstateListing.Status.LEASED)) {
            done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
            return;
        }
        platform.io(() -> start(listing, tenant, tenantName, currency, done));
    }

    private void start(EstateListing listing, UUID tenant, String tenantName, Currency currency, Consumer<Outcome> done) {
        try {
            // A false answer leaves the lease uncreated and reports NOT_AVAILABLE to the caller.
            if (!storage.transitionListing(listing.id(), EstateListing.Status.ACTIVE, EstateListing.Status.LEASED)) {
                done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                return;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not mark estate listing " + listing.id() + " as leased", e);
            reopen(listing, EstateListing.Status.LEASED, false);
            done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
            return;
        }
        long now = clock.getAsLong();
        // A new id from the shared counter; paidUntil is one period ahead, e.g. 7 days at
        // 86,400,000 ms a day is now + 604,800,000.
        Lease lease = new Lease(newId(), listing.id(), listing.owner(), listing.ownerName(), tenant, tenantName,
                listing.world(), listing.chunks(), listing.price(), listing.currency(), listing.days(), now,
                now + period(listing.days()), false, false, listing.taxBasisPoints(), Lease.Status.ACTIVE);
        try {
            storage.insertLease(lease);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not store the lease of estate listing " + listing.id(), e);
            // Storage already says LEASED, so reopen moves it back as well as memory.
            reopen(listing, EstateListing.Status.LEASED, true);
            done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
            return;
        }
        // The lease row exists before any money moves; a failed payment marks it ENDED.
        String note = "estate " + listing.id() + " rent";
        TransactionResult taken = bank.charge(tenant, currency, lease.price(), true, note);
        if (!taken.success()) {
            // The lease row is marked ENDED so a restart does not load it as running.
            close(lease);
            reopen(listing, EstateListing.Status.LEASED, true);
            done.accept(new Outcome(Result.PAYMENT_FAILED, listing, null, taken, 0));
            return;
        }
        // Tax is taken from the owner's share in basis points, not from what the tenant pays.
        long net = lease.price() - tax(lease);
        TransactionResult paid = net > 0 ? bank.credit(lease.owner(), currency, net, true, note) : taken;
        if (!paid.success()) {
            giveBack(tenant, currency, lease.price(), note);
            close(lease);
            reopen(listing, EstateListing.Status.LEASED, true);
            done.accept(new Outcome(Result.PAYMENT_FAILED, listing, null, paid, 0));
            return;
        }
        // The lease becomes visible to lookups and the sweep only after both money moves succeed.
        leases.put(lease.id(), lease);
        done.accept(new Outcome(Result.OK, listing, lease, null, 0));
        Map<String, String> values = values(lease, currency);
        values.put("{net}", CurrencyFormat.format(currency, net));
        platform.notify(lease.owner(), "estate.leased-notice", values, true);
    }

    // ---------------------------------------------------------------------
    // Lease changes
    // ---------------------------------------------------------------------

    /** Turns auto-renew on or off (tenant only); amount 1 means it is now on. */
    public void autorenew(String leaseId, UUID tenant, Consumer<Outcome> done) {
        // Accepts a lease id or a listing id; only the tenant may change the flag.
        Lease lease = lease(leaseId);
        if (lease == null) {
            done.accept(Outcome.of(Result.NOT_FOUND));
            return;
        }
        if (!lease.tenant().equals(tenant)) {
            done.accept(Outcome.of(Result.NOT_TENANT, lease));
            return;
        }
        boolean on;
        // Checked and toggled under the lease's lock so it cannot interleave with end marking the
        // lease ENDED.
        synchronized (lease) {
            if (lease.status() == Lease.Status.ENDED) {
                done.accept(Outcome.of(Result.NOT_AVAILABLE, lease));
                return;
            }
            on = !lease.autorenew();
            lease.autorenew(on);
        }
        // The new flag is stored on the io thread; amount in the Outcome is 1 when it is now on.
        platform.io(() -> {
            try {
                storage.updateLease(lease);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not change auto-renew of lease " + lease.id(), e);
                synchronized (lease) {
                    // Turned back only if no later toggle has changed it in the meantime, so a
                    // newer change is not undone.
                    if (lease.autorenew() == on) {
                        lease.autorenew(!on);
                    }
                }
                done.accept(Outcome.of(Result.STORAGE_ERROR, lease));
                return;
            }
            done.accept(new Outcome(Result.OK, null, lease, null, on ? 1 : 0));
        });
    }

    /** Ends the lease now (tenant only); the listing is open again unless its offer time has passed. */
    public void leave(String leaseId, UUID tenant, Consumer<Outcome> done) {
        // Accepts a lease id or a listing id; only the tenant may leave, and no rent is refunded.
        Lease lease = lease(leaseId);
        if (lease == null) {
            done.accept(Outcome.of(Result.NOT_FOUND));
            return;
        }
        if (!lease.tenant().equals(tenant)) {
            done.accept(Outcome.of(Result.NOT_TENANT, lease));
            return;
        }
        platform.io(() -> {
            // end marks the lease ENDED, stores it, and puts the listing back on offer or expires
            // it.
            Result result = end(lease);
            done.accept(Outcome.of(result, lease));
            // An expired listing is not on offer again; end has sent the expiry notice instead.
            if (result == Result.OK && listings.containsKey(lease.listingId())) {
                platform.notify(lease.owner(), "estate.tenant-left-notice", values(lease), true);
            }
        });
    }

    /**
     * Evicts the tenant (owner only). A lease in GRACE ends now (amount 1); otherwise it is marked
     * and ends when the paid time runs out (amount 0).
     */
    public void evict(String leaseId, UUID owner, Consumer<Outcome> done) {
        // Accepts a lease id or a listing id; only the owner may evict.
        Lease lease = lease(leaseId);
        if (lease == null) {
            done.accept(Outcome.of(Result.NOT_FOUND));
            return;
        }
        if (!lease.owner().equals(owner)) {
            done.accept(Outcome.of(Result.NOT_OWNER, lease));
            return;
        }
        platform.io(() -> {
            // A lease already in GRACE has no paid time left, so it ends now instead of being
            // marked.
            if (lease.status() == Lease.Status.GRACE) {
                Result result = end(lease);
                done.accept(new Outcome(result, null, lease, null, 1));
                if (result == Result.OK) {
                    platform.notify(lease.tenant(), "estate.lease-ended-notice", values(lease), true);
                }
                return;
            }
            boolean before;
            synchronized (lease) {
                if (lease.status() == Lease.Status.ENDED) {
                    done.accept(Outcome.of(Result.NOT_AVAILABLE, lease));
                    return;
                }
                // The old flag is kept so a storage failure can put it back.
                before = lease.evicted();
                lease.evicted(true);
            }
            try {
                storage.updateLease(lease);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not mark lease " + lease.id() + " as evicted", e);
                // Set back without checking for a change in between.
                lease.evicted(before);
                done.accept(Outcome.of(Result.STORAGE_ERROR, lease));
                return;
            }
            done.accept(new Outcome(Result.OK, null, lease, null, 0));
            // The tenant is told now; the sweep ends the lease when paidUntil passes instead of
            // granting grace.
            platform.notify(lease.tenant(), "estate.evicted-notice", values(lease), true);
        });
    }

    // ---------------------------------------------------------------------
    // Unlisting
    // ---------------------------------------------------------------------

    /**
     * Takes an open listing off the market: by its owner (UNLISTED) or by an admin (REMOVED). A
     * running lease ends and the tenant gets the unused part of the paid period back (in amount),
     * taken back from the owner; an owner who cannot pay it cannot unlist, an admin removes anyway.
     */
    public void unlist(String id, UUID actor, boolean admin, Consumer<Outcome> done) {
        // Only listings still in the live map can be unlisted; sold or pending ones return
        // NOT_FOUND.
        EstateListing listing = get(id);
        if (listing == null) {
            done.accept(Outcome.of(Result.NOT_FOUND));
            return;
        }
        // A null actor never matches an owner, so it can only act as an admin.
        boolean owner = actor != null && listing.owner().equals(actor);
        if (!owner && !admin) {
            done.accept(Outcome.of(Result.NOT_OWNER, listing));
            return;
        }
        // Who acts decides the final status: the owner gives UNLISTED, an admin REMOVED.
        EstateListing.Status target = owner ? EstateListing.Status.UNLISTED : EstateListing.Status.REMOVED;
        EstateListing.Status from;
        // The status change and the removal happen under the listing's lock, so a buy or lease
        // arriving now finds it no longer ACTIVE.
        synchronized (listing) {
            from = listing.status();
            if (!from.open()) {
                done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                return;
            }
            listing.status(target);
            // The two-argument remove drops the entry only if it is still this object.
            listings.remove(listing.id(), listing);
        }
        platform.io(() -> takeDown(listing, from, target, owner, done));
    }

    private void takeDown(EstateListing listing, EstateListing.Status from, EstateListing.Status target,
                          boolean owner, Consumer<Outcome> done) {
        // Only a LEASED listing has a lease to end and refund.
        Lease lease = from == EstateListing.Status.LEASED ? leaseOf(listing) : null;
        Currency currency = currencies.get().get(listing.currency());
        // No lease or an unknown currency means no refund at all.
        long refund = lease == null || currency == null ? 0 : unused(lease, clock.getAsLong());
        String note = "estate " + listing.id() + " refund";
        boolean repaid = false;
        if (refund > 0) {
            // The refund is taken from the owner first; when that fails the owner's unlisting is
            // undone, but an admin's carries on and the tenant is still refunded.
            TransactionResult back = bank.repay(listing.owner(), currency, refund, note);
            repaid = back.success();
            if (!repaid && owner) {
                back(listing, from);
                done.accept(new Outcome(Result.PAYMENT_FAILED, listing, lease, back, refund));
                return;
            }
        }
        try {
            // When storage refuses, whatever was taken from the owner is given back before
            // NOT_AVAILABLE is reported.
            if (!storage.transitionListing(listing.id(), from, target)) {
                if (repaid) {
                    giveBack(listing.owner(), currency, refund, note);
                }
                done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                return;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not unlist estate listing " + listing.id(), e);
            if (repaid) {
                giveBack(listing.owner(), currency, refund, note);
            }
            back(listing, from);
            done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
            return;
        }
        // The lease is ended and the tenant refunded only after storage has confirmed the new
        // listing status.
        if (lease != null) {
            close(lease);
            leases.remove(lease.id(), lease);
            if (refund > 0) {
                giveBack(lease.tenant(), currency, refund, note);
            }
        }
        // amount carries the refund given to the tenant, 0 when there was none.
        done.accept(new Outcome(Result.OK, listing, lease, null, refund));
        Map<String, String> values = values(listing, currency);
        if (lease != null) {
            values.put("{refund}", currency == null ? "0" : CurrencyFormat.format(currency, refund));
            platform.notify(lease.tenant(), "estate.unlisted-notice", values, true);
        }
        // An admin removal tells the owner; an owner unlisting does not notify the owner.
        if (!owner) {
            platform.notify(listing.owner(), "estate.removed-notice", values, true);
        }
    }

    /** The unpaid-for rest of an ACTIVE lease's paid period, as a share of its price. */
    private long unused(Lease lease, long now) {
        // Example: price 700 for 7 days and 3.5 days left gives 700 × 302,400,000 / 604,800,000 =
        // 350.
        long period = period(lease.days());
        long left = lease.paidUntil() - now;
        // A lease in GRACE, a lease past its paid time, or a zero-length period refunds nothing.
        if (lease.status() != Lease.Status.ACTIVE || left <= 0 || period <= 0) {
            return 0;
        }
        // BigInteger keeps price times remaining milliseconds from overflowing a long, and the min
        // keeps the refund at or below one period's price.
        return Math.min(lease.price(), BigInteger.valueOf(lease.price()).multiply(BigInteger.valueOf(left))
                .divide(BigInteger.valueOf(period)).longValue());
    }

    /** Puts a listing taken down in memory back as it was. */
    private void back(EstateListing listing, EstateListing.Status from) {
        // Status and map entry are restored together under the listing's lock, mirroring unlist.
        synchronized (listing) {
            listing.status(from);
            listings.put(listing.id(), listing);
        }
    }

    // ---------------------------------------------------------------------
    // Sweep
    // ---------------------------------------------------------------------

    /**
     * Expires listings past their time, renews leases past their paid time (auto-renew, not
     * evicted, the tenant can pay), else gives them the grace time, then ends them. Call on the io
     * thread.
     */
    public void sweep() {
        // One timestamp is used for the whole pass, so all expiry and grace decisions agree.
        long now = clock.getAsLong();
        // Works on a copy because flips remove entries from the live map during the loop.
        for (EstateListing listing : active()) {
            // The memory flip claims the listing first, so a buy arriving at the same time finds
            // it no longer ACTIVE.
            if (listing.expired(now) && flip(listing, EstateListing.Status.ACTIVE, EstateListing.Status.EXPIRED)) {
                try {
                    if (!storage.transitionListing(listing.id(), EstateListing.Status.ACTIVE,
                            EstateListing.Status.EXPIRED)) {
                        // Storage says someone else already changed it, so no expiry notice is
                        // sent.
                        continue;
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Could not expire estate listing " + listing.id(), e);
                    // stored is false because storage never changed; the listing is tried again on
                    // the next sweep.
                    reopen(listing, EstateListing.Status.EXPIRED, false);
                    continue;
                }
                platform.notify(listing.owner(), "estate.expired-notice",
                        values(listing, currencies.get().get(listing.currency())), true);
            }
        }
        long grace = settings.graceMillis();
        // Copied because end removes leases from the map during the loop.
        for (Lease lease : new ArrayList<>(leases.values())) {
            // Leases still paid for, or already ended by another path, are left alone.
            if (now < lease.paidUntil() || lease.status() == Lease.Status.ENDED) {
                continue;
            }
            Currency currency = currencies.get().get(lease.currency());
            // A renewal is tried only when auto-renew is on, the lease is not marked evicted and
            // the currency exists; a failed renewal falls through to grace or ending.
            if (lease.autorenew() && !lease.evicted() && currency != null && renew(lease, currency)) {
                continue;
            }
            // An evicted lease ends as soon as its paid time runs out; others end once grace has
            // passed too. Example: paidUntil T and graceMillis 86,400,000 gives GRACE at T and
            // ENDED at T + 86,400,000.
            if (lease.evicted() || now >= lease.paidUntil() + grace) {
                if (end(lease) == Result.OK) {
                    Map<String, String> values = values(lease);
                    platform.notify(lease.tenant(), "estate.lease-ended-notice", values, true);
                    platform.notify(lease.owner(), "estate.lease-ended-notice", values, true);
                }
            } else if (lease.status() == Lease.Status.ACTIVE) {
                // Only an ACTIVE lease moves into GRACE, so the grace notice is sent once per
                // lapse.
                lease.status(Lease.Status.GRACE);
                try {
                    storage.updateLease(lease);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Could not start the grace time of lease " + lease.id(), e);
                    // Memory goes back to ACTIVE so the next sweep tries again.
                    lease.status(Lease.Status.ACTIVE);
                    continue;
                }
                platform.notify(lease.tenant(), "estate.grace-notice", values(lease), true);
            }
        }
    }

    /** Charges the next period; false when the tenant could not pay or storage failed. */
    private boolean renew(Lease lease, Currency currency) {
        // The tenant is charged before storage is touched, so an unpaid renewal never extends the
        // lease.
        String note = "estate " + lease.listingId() + " rent";
        TransactionResult taken = bank.charge(lease.tenant(), currency, lease.price(), true, note);
        if (!taken.success()) {
            return false;
        }
        long paidUntil = lease.paidUntil();
        Lease.Status status = lease.status();
        // The new period starts at the old paidUntil rather than at now, so a late sweep does not
        // add free time; from GRACE the lease becomes ACTIVE again.
        lease.paidUntil(paidUntil + period(lease.days()));
        lease.status(Lease.Status.ACTIVE);
        try {
            storage.updateLease(lease);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not renew lease " + lease.id(), e);
            lease.paidUntil(paidUntil);
            lease.status(status);
            // The rent just taken is given back because the renewal could not be stored.
            giveBack(lease.tenant(), currency, lease.price(), note);
            return false;
        }
        long net = lease.price() - tax(lease);
        if (net > 0) {
            TransactionResult paid = bank.credit(lease.owner(), currency, net, true, note);
            if (!paid.success()) {
                // The renewal still stands when the owner cannot be credited; the shortfall is
                // only logged for manual payment.
                logger.severe("Lease " + lease.id() + ": the owner " + lease.owner() + " could not be credited ("
                        + paid.status() + "); pay " + CurrencyFormat.format(currency, net) + " by hand.");
            }
        }
        Map<String, String> values = values(lease, currency);
        values.put("{net}", CurrencyFormat.format(currency, net));
        platform.notify(lease.tenant(), "estate.renewed-notice", values, true);
        platform.notify(lease.owner(), "estate.rent-notice", values, true);
        return true;
    }

    // ---------------------------------------------------------------------
    // Shared mechanics
    // ---------------------------------------------------------------------

    /**
     * Ends a running lease and opens its listing again; a listing whose offer time has passed
     * expires instead and its owner is told. Call on the io thread.
     */
    private Result end(Lease lease) {
        // Callable from leave, evict and the sweep; only the first caller gets OK.
        Lease.Status previous;
        // Claiming ENDED under the lock makes a second caller get NOT_AVAILABLE instead of ending
        // the lease twice.
        synchronized (lease) {
            previous = lease.status();
            if (previous == Lease.Status.ENDED) {
                return Result.NOT_AVAILABLE;
            }
            lease.status(Lease.Status.ENDED);
        }
        try {
            storage.updateLease(lease);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not end lease " + lease.id(), e);
            // Status goes back so a later sweep or request can try again.
            lease.status(previous);
            return Result.STORAGE_ERROR;
        }
        // Removed from the running map only after storage has the ENDED status.
        leases.remove(lease.id(), lease);
        EstateListing listing = listings.get(lease.listingId());
        // A listing whose own offer time has passed does not go back on the market.
        EstateListing.Status next = listing != null && listing.expired(clock.getAsLong())
                ? EstateListing.Status.EXPIRED : EstateListing.Status.ACTIVE;
        // No listing in the live map (for example one already taken down) means only the lease
        // ends.
        if (listing != null && flip(listing, EstateListing.Status.LEASED, next)) {
            try {
                if (!storage.transitionListing(listing.id(), EstateListing.Status.LEASED, next)) {
                    // Only logged; memory keeps the new status even when storage disagrees.
                    logger.warning("Estate listing " + listing.id() + " was not leased any more in storage.");
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not move estate listing " + listing.id() + " to " + next, e);
            }
            if (next == EstateListing.Status.EXPIRED) {
                platform.notify(listing.owner(), "estate.expired-notice",
                        values(listing, currencies.get().get(listing.currency())), true);
            }
        }
        return Result.OK;
    }

    /** Marks a lease that never got going as ENDED. */
    private void close(Lease lease) {
        // No rollback here: the lease stays ENDED in memory even when the write fails, and the
        // failure is only logged.
        lease.status(Lease.Status.ENDED);
        try {
            storage.updateLease(lease);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not mark lease " + lease.id() + " as ended", e);
        }
    }

    /**
     * Gives a listing a new status in memory if it still has the expected one; a closed status
     * takes it out of the live map.
     */
    private boolean flip(EstateListing listing, EstateListing.Status expected, EstateListing.Status changed) {
        // All in-memory status claims go through this lock, so only one of several racing actions
        // can move a listing out of a given status.
        synchronized (listing) {
            if (listing.status() != expected) {
                return false;
            }
            listing.status(changed);
            // SOLD, EXPIRED and the other closed statuses leave the live map; LEASED stays.
            if (!changed.open()) {
                listings.remove(listing.id(), listing);
            }
            return true;
        }
    }

    /** Puts a listing back on offer after its follow-up did not happen; stored: storage moves back too. */
    private void reopen(EstateListing listing, EstateListing.Status from, boolean stored) {
        try {
            // With stored false, storage never left ACTIVE and only memory is reset.
            if (stored && !storage.transitionListing(listing.id(), from, EstateListing.Status.ACTIVE)) {
                logger.warning("Estate listing " + listing.id() + " was not " + from + " any more in storage.");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Estate listing " + listing.id() + " could not be put back on offer", e);
            // When storage cannot be reset, memory keeps the closed status so the two do not
            // disagree further.
            return;
        }
        synchronized (listing) {
            listing.status(EstateListing.Status.ACTIVE);
            listings.put(listing.id(), listing);
        }
    }

    private void giveBack(UUID player, Currency currency, long amount, String note) {
        // Failures are logged with the amount for manual handling and are not reported to the
        // caller.
        TransactionResult back = bank.refund(player, currency, amount, note);
        if (!back.success()) {
            logger.severe("Estate: refunding " + player + " failed (" + back.status() + "); refund "
                    + CurrencyFormat.format(currency, amount) + " by hand (" + note + ").");
        }
    }

    private long period(int days) {
        // days is promoted to long before multiplying, so large day counts do not overflow an int.
        return days * settings.dayMillis();
    }

    private static long tax(Lease lease) {
        // Example: price 1000 at 250 basis points gives 1000 × 250 / 10,000 = 25 tax; BigInteger
        // avoids overflow and the min keeps tax at or below the price.
        return Math.min(lease.price(), BigInteger.valueOf(lease.price())
                .multiply(BigInteger.valueOf(lease.taxBasisPoints())).divide(BigInteger.valueOf(10_000)).longValue());
    }

    /** Moves the listings and leases of one player account to another (storage is moved by the core). */
    public void merged(UUID from, UUID to, String toName) {
        // Only in-memory objects change here; each listing or lease applies the move itself.
        for (EstateListing listing : listings.values()) {
            listing.merged(from, to, toName);
        }
        // Pending listings move too, so an insert finishing later carries the new account.
        for (EstateListing listing : pending.values()) {
            listing.merged(from, to, toName);
        }
        for (Lease lease : leases.values()) {
            lease.merged(from, to, toName);
        }
    }

    // ---------------------------------------------------------------------
    // Shared presentation data
    // ---------------------------------------------------------------------

    /** Placeholders for a listing, shared by messages and lore; a new mutable map. */
    public Map<String, String> values(EstateListing listing, Currency currency) {
        // A fresh HashMap each call, so callers may add keys such as {buyer} or {net}.
        Map<String, String> values = place(listing.world(), listing.chunks());
        values.put("{id}", listing.id());
        // With an unknown currency the raw minor-unit number and the stored currency id are shown.
        values.put("{amount}", currency == null ? String.valueOf(listing.price())
                : CurrencyFormat.format(currency, listing.price()));
        values.put("{currency}", currency == null ? listing.currency() : currency.plural());
        values.put("{player}", listing.ownerName());
        values.put("{days}", String.valueOf(listing.days()));
        // The type name in lower case, taken from the enum constant.
        values.put("{type}", listing.type().name().toLowerCase(Locale.ROOT));
        return values;
    }

    /** Placeholders for a lease; {id} is its listing's id and {player} the tenant. */
    public Map<String, String> values(Lease lease, Currency currency) {
        Map<String, String> values = place(lease.world(), lease.chunks());
        // The listing id is shown rather than the lease id; lease(String) accepts it.
        values.put("{id}", lease.listingId());
        values.put("{amount}", currency == null ? String.valueOf(lease.price())
                : CurrencyFormat.format(currency, lease.price()));
        values.put("{currency}", currency == null ? lease.currency() : currency.plural());
        // {player} names the tenant here, unlike the listing variant where it names the owner.
        values.put("{player}", lease.tenantName());
        values.put("{tenant}", lease.tenantName());
        values.put("{days}", String.valueOf(lease.days()));
        return values;
    }

    /**
     * Looks the currency up now; a null currency falls back to raw values.
     */
    private Map<String, String> values(Lease lease) {
        return values(lease, currencies.get().get(lease.currency()));
    }

    /**
     * Only the first chunk is shown; an empty chunk list gives empty {x} and {z}.
     */
    private static Map<String, String> place(String world, List<ChunkPos> chunks) {
        Map<String, String> values = new HashMap<>();
        values.put("{world}", world);
        values.put("{x}", chunks.isEmpty() ? "" : String.valueOf(chunks.get(0).x()));
        values.put("{z}", chunks.isEmpty() ? "" : String.valueOf(chunks.get(0).z()));
        return values;
    }

    /** Keeps generated ids above the highest id already in use (listings and leases share them). */
    public void seedIds(long last) {
        // Takes the larger of the current and given value, so calling it again never lowers the
        // counter.
        lastId.accumulateAndGet(last, Math::max);
    }

    private String newId() {
        // EstateStore.maxId ignores six-character ids without a 0 or a 1, so none is handed out:
        // a restart could otherwise hand out the same id again.
        String id;
        do {
            // Incremented before use, so the first id after seeding is last + 1.
            id = Long.toString(lastId.incrementAndGet());
        } while (id.length() == 6 && id.indexOf('0') < 0 && id.indexOf('1') < 0);
        return id;
    }
}
