package dev.zenvitro.auction;

import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.CurrencyRegistry;
import dev.zenvitro.economy.RateLimiter;
import dev.zenvitro.economy.TransactionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The server side auction house: listing items at a fixed price, buying them,
 * cancelling, removing and expiring listings, and the collection box. Money
 * moves go through {@link Bank}; this class moves item bytes around and keeps
 * its own bookkeeping consistent.
 */
public final class AuctionService {

    /** What a command or a menu action should tell the caller. */
    public enum Result {
        OK,
        CURRENCY_NOT_ALLOWED,
        UNKNOWN_CURRENCY,
        PRICE_TOO_LOW,
        PRICE_TOO_HIGH,
        EMPTY_HAND,
        INVALID_AMOUNT,
        BLACKLISTED,
        LORE_BLOCKED,
        LIMIT_REACHED,
        CANCELLED,
        STORAGE_ERROR,
        NOT_FOUND,
        NOT_AVAILABLE,
        OWN_LISTING,
        NOT_OWNER,
        RATE_LIMITED,
        PAYMENT_FAILED,
        EMPTY,
        INVENTORY_FULL
    }

    /** The result plus, where there is one, the listing and the money move. */
    public record Outcome(Result result, Listing listing, TransactionResult payment, int count, int remaining) {
        public static Outcome of(Result result) {
            return new Outcome(result, null, null, 0, 0);
        }

        public static Outcome of(Result result, Listing listing) {
            return new Outcome(result, listing, null, 0, 0);
        }

        public boolean ok() {
            return result == Result.OK;
        }
    }

    /** Persistence. Methods are called off the server thread. */
    public interface Storage {
        /** All active listings, for a restart. */
        List<Listing> loadActive() throws Exception;
        void insert(Listing listing) throws Exception;
        /** Changes the status if nothing else did first. */
        boolean transition(String listingId, ListingStatus expected, ListingStatus changed, UUID buyer) throws Exception;
        /** Ends a listing and parks its item in the owner's collection box. */
        boolean transitionToCollect(String listingId, ListingStatus changed, UUID owner, String reason,
                                    long timestamp) throws Exception;
        boolean updatePrice(String listingId, long price) throws Exception;

        long addCollect(UUID playerId, byte[] item, String reason, long timestamp) throws Exception;
        List<CollectEntry> collectBox(UUID playerId) throws Exception;
        int collectCount(UUID playerId) throws Exception;
        /** Removes one item from the box if it still lies there. */
        CollectEntry takeCollect(long entryId, UUID playerId) throws Exception;
        /** Empties the box and returns what was in it. */
        List<CollectEntry> takeAllCollect(UUID playerId) throws Exception;
    }

    /** The money operations. */
    public interface Bank {
        /** Removes the payment from the buyer; the tax part is not passed on to the seller. */
        TransactionResult charge(UUID playerId, Currency currency, long amount, long tax, String note);
        TransactionResult credit(UUID playerId, Currency currency, long amount, String description);
        TransactionResult refund(UUID playerId, Currency currency, long amount, String description);
    }

    /** Everything the service needs from the server and the framework. */
    public interface Platform {
        /** Runs off the server thread. */
        void io(Runnable task);
        /** Runs the first task if the player is online, the second otherwise. */
        void onPlayer(UUID playerId, Runnable online, Runnable offline);
        /** Gives the item to an online player. Returns false if their inventory is full. */
        boolean give(UUID playerId, byte[] item);
        /** Gives the item to an online player or drops it at their location. */
        void giveOrDrop(UUID playerId, byte[] item);
        /** Sends a message to the player. */
        void notify(UUID playerId, String key, Map<String, String> values, boolean mail);
        /** Announces something to every online player. */
        void broadcast(String key, Map<String, String> values);
        /** Fills in the display data of a new listing. */
        void describe(Listing listing);
        /** Fires the cancellable listing event; false if it was cancelled. */
        boolean callList(SellRequest request);
        /** Fires the cancellable purchase event; false if it was cancelled. */
        boolean callPurchase(Listing listing, UUID buyer);
        /** Fires the cancellable cancel event; false if it was cancelled. */
        boolean callCancel(Listing listing, UUID actor, boolean admin);
        /** Fires the expire event for reporting. */
        void callExpire(Listing listing);
    }

    /** Live tuning values, replaced with {@link #settings(Settings)}. */
    public record Settings(long durationMillis, double taxPercent, double minPrice, double maxPrice,
                           int maxListings, String defaultCurrency, List<String> allowedCurrencies,
                           Set<String> blacklist, List<String> loreBlocks, boolean confirmPurchase,
                           boolean broadcastSales, int buyPerMinute) {
        public static Settings defaults() {
            // The duration of 172800000 ms is 48 hours.
            return new Settings(172800000L, 5.0, 1.0, 100_000_000.0, 7, "money",
                    List.of("money", "credits"), Set.of(), List.of(), true, false, 20);
        }
    }

    /** A request to list an item, already read from the player's inventory. */
    public record SellRequest(UUID seller, String sellerName, String currency, long price, int amount,
            int handAmount, String material, List<String> lore, int limit, int taxBasisPoints, Object preview,
            Supplier<byte[]> take) {}

    private final AtomicLong lastId = new AtomicLong();
    private final Storage storage;
    private final Bank bank;
    private final Platform platform;
    private final RateLimiter rateLimiter;
    private final LongSupplier clock;
    private final Logger logger;
    private final Supplier<CurrencyRegistry> currencies;

    private volatile Settings settings = Settings.defaults();

    private final Map<String, Listing> listings = new ConcurrentHashMap<>();
    /** Pending storage writes per player, counted towards the listing limit. */
    private final Map<UUID, AtomicInteger> pending = new ConcurrentHashMap<>();

    public AuctionService(Storage storage, Bank bank, Platform platform, RateLimiter rateLimiter,
                          Supplier<CurrencyRegistry> currencies, LongSupplier clock, Logger logger) {
        this.storage = storage;
        this.bank = bank;
        this.platform = platform;
        this.rateLimiter = rateLimiter;
        this.currencies = currencies;
        this.clock = clock;
        this.logger = logger;
    }

    public Settings settings() {
        return settings;
    }

    public void settings(Settings settings) {
        this.settings = settings;
    }

    public long now() {
        return clock.getAsLong();
    }

    /** Loads the listings read at startup into the live map. */
    public void load(List<Listing> active) {
        // Only ACTIVE listings are kept; anything else passed in is dropped.
        listings.clear();
        for (Listing listing : active) {
            if (listing.status() == ListingStatus.ACTIVE) {
                listings.put(listing.id(), listing);
            }
        }
    }

    public Listing get(String id) {
        // Keys are looked up in lower case, so only IDs stored in lower case can be found here.
        return id == null ? null : listings.get(id.toLowerCase(Locale.ROOT));
    }

    public List<Listing> active() {
        return new ArrayList<>(listings.values());
    }

    public List<Listing> bySeller(UUID seller) {
        List<Listing> result = new ArrayList<>();
        for (Listing listing : listings.values()) {
            if (listing.seller().equals(seller)) {
                result.add(listing);
            }
        }
        return result;
    }

    public int activeCount() {
        return listings.size();
    }

    /** Active listings of one player, plus those still being written to storage. */
    public int count(UUID seller) {
        AtomicInteger inFlight = pending.get(seller);
        // This scans every live listing, so the cost grows with the size of the auction house.
        return bySeller(seller).size() + (inFlight == null ? 0 : inFlight.get());
    }

    // ---------------------------------------------------------------------
    // Checks shared by the commands and the GUIs
    // ---------------------------------------------------------------------

    public Result check(SellRequest request) {
        // One Settings instance is kept for the checks below, because the field can be replaced at
        // any time.
        Settings current = settings;
        if (request.material() == null || request.handAmount() <= 0) {
            return Result.EMPTY_HAND;
        }
        // The amount must be between 1 and the number of items in hand.
        if (request.amount() <= 0 || request.amount() > request.handAmount()) {
            return Result.INVALID_AMOUNT;
        }
        Currency currency = currencies.get().get(request.currency());
        if (currency == null) {
            return Result.UNKNOWN_CURRENCY;
        }
        if (!current.allowedCurrencies().contains(currency.id())) {
            return Result.CURRENCY_NOT_ALLOWED;
        }
        if (request.price() < minPrice(currency)) {
            return Result.PRICE_TOO_LOW;
        }
        if (request.price() > maxPrice(currency)) {
            return Result.PRICE_TOO_HIGH;
        }
        // The material is upper-cased before the lookup, so blacklist entries only match when
        // written in upper case.
        if (current.blacklist().contains(request.material().toUpperCase(Locale.ROOT))) {
            return Result.BLACKLISTED;
        }
        for (String line : request.lore()) {
            String folded = line.toLowerCase(Locale.ROOT);
            for (String phrase : current.loreBlocks()) {
                // Empty phrases are skipped because every line contains the empty string and would
                // block all items. Matching ignores case on both sides.
                if (!phrase.isEmpty() && folded.contains(phrase.toLowerCase(Locale.ROOT))) {
                    return Result.LORE_BLOCKED;
                }
            }
        }
        // A negative limit means no limit. The count includes listings still being written (see
        // pending).
        if (request.limit() >= 0 && count(request.seller()) >= request.limit()) {
            return Result.LIMIT_REACHED;
        }
        return Result.OK;
    }

    /** The lowest price allowed in a currency, in minor units. */
    public long minPrice(Currency currency) {
        // At least one minor unit, even if the configured minimum rounds to zero.
        return Math.max(1L, currency.toMinor(settings.minPrice()));
    }

    /** The highest price allowed in a currency, in minor units. */
    public long maxPrice(Currency currency) {
        // The configured maximum is capped so that a price never exceeds what a balance in this
        // currency can hold.
        return Math.min(currency.maxBalance(), currency.toMinor(settings.maxPrice()));
    }

    // ---------------------------------------------------------------------
    // Listing items
    // ---------------------------------------------------------------------

    /** Lists an item from the player's inventory. */
    public void list(SellRequest request, Consumer<Outcome> done) {
        Result check = check(request);
        if (check != Result.OK) {
            done.accept(Outcome.of(check));
            return;
        }
        if (!platform.callList(request)) {
            done.accept(Outcome.of(Result.CANCELLED));
            return;
        }
        byte[] item = request.take().get();
        if (item == null) {
            done.accept(Outcome.of(Result.EMPTY_HAND));
            return;
        }
        long now = clock.getAsLong();
        Listing listing = new Listing(newId(), request.seller(), request.sellerName(), item, request.amount(),
                request.price(), request.currency(), now, now + settings.durationMillis(), request.taxBasisPoints(),
                ListingStatus.ACTIVE, null);
        platform.describe(listing);

        // The reservation is counted before the asynchronous insert, so count() and the limit
        // check in check() see listings that are not in the live map yet. It is released on both
        // the success path and the failure path.
        AtomicInteger reserved = pending.computeIfAbsent(request.seller(), id -> new AtomicInteger());
        reserved.incrementAndGet();
        platform.io(() -> {
            try {
                storage.insert(listing);
                // The listing becomes visible for buying only after storage holds it.
                listings.put(listing.id(), listing);
                reserved.decrementAndGet();
                done.accept(Outcome.of(Result.OK, listing));
            } catch (Exception e) {
                reserved.decrementAndGet();
                logger.log(Level.WARNING, "Could not store auction listing " + listing.id()
                        + "; the item goes back to " + listing.sellerName(), e);
                // On a failed insert the item already taken from the inventory goes back. An
                // online seller gets it in hand or dropped at their location; an offline seller
                // gets it in the collection box.
                listing.status(ListingStatus.CANCELLED);
                platform.onPlayer(request.seller(), () -> platform.giveOrDrop(request.seller(), item),
                        () -> platform.io(() -> toCollect(request.seller(), item, "CANCELLED", listing)));
                done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
            }
        });
    }

    // ---------------------------------------------------------------------
    // Buying
    // ---------------------------------------------------------------------

    /** Buys a listing; the payment and the delivery run off the server thread. */
    public void buy(String id, UUID buyer, String buyerName, boolean bypassRateLimit, Consumer<Outcome> done) {
        Listing listing = get(id);
        if (listing == null) {
            done.accept(Outcome.of(Result.NOT_FOUND));
            return;
        }
        if (listing.seller().equals(buyer)) {
            done.accept(Outcome.of(Result.OWN_LISTING, listing));
            return;
        }
        Currency currency = currencies.get().get(listing.currency());
        if (currency == null) {
            done.accept(Outcome.of(Result.UNKNOWN_CURRENCY, listing));
            return;
        }
        if (listing.status() != ListingStatus.ACTIVE || listing.expired(clock.getAsLong())) {
            done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
            return;
        }
        // The rate limit is applied only after the availability checks, so attempts on missing or
        // sold listings do not use up the buyer's allowance.
        if (!bypassRateLimit && !rateLimiter.tryAcquire(buyer, "ah-buy", settings.buyPerMinute())) {
            done.accept(Outcome.of(Result.RATE_LIMITED, listing));
            return;
        }
        if (!platform.callPurchase(listing, buyer)) {
            done.accept(Outcome.of(Result.CANCELLED, listing));
            return;
        }

        // The checks above ran without the lock, so another buyer, a cancel or the sweep may have
        // taken the listing since. Marking it SOLD and pulling it from the live map under the lock
        // means only one buyer reaches settle. The two-argument remove drops the entry only while
        // it still maps to this instance.
        synchronized (listing) {
            // Re-check under the lock: someone else may have bought it in the meantime.
            if (listing.status() != ListingStatus.ACTIVE) {
                done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                return;
            }
            listing.status(ListingStatus.SOLD);
            listing.buyer(buyer);
            listings.remove(listing.id(), listing);
        }
        platform.io(() -> settle(listing, buyer, buyerName, currency, done));
    }

    // ---------------------------------------------------------------------
    // Cancelling and removing
    // ---------------------------------------------------------------------

    /** Cancels an active listing and returns the item to the seller. */
    public void cancel(String id, UUID actor, boolean admin, Consumer<Outcome> done) {
        Listing listing = get(id);
        if (listing == null) {
            done.accept(Outcome.of(Result.NOT_FOUND));
            return;
        }
        if (!admin && !listing.seller().equals(actor)) {
            done.accept(Outcome.of(Result.NOT_OWNER, listing));
            return;
        }
        if (!platform.callCancel(listing, actor, admin)) {
            done.accept(Outcome.of(Result.CANCELLED, listing));
            return;
        }
        // The listing leaves the live map before the storage write, so it cannot be bought while
        // the cancel is in flight. A storage exception puts it back on sale. A refused transition
        // leaves it CANCELLED in memory.
        if (!flip(listing, ListingStatus.CANCELLED)) {
            done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
            return;
        }

        platform.io(() -> {
            try {
                if (!storage.transition(listing.id(), ListingStatus.ACTIVE, ListingStatus.CANCELLED, null)) {
                    done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                    return;
                }
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not cancel auction listing " + listing.id(), e);
                reactivate(listing, false);
                done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
                return;
            }
            done.accept(Outcome.of(Result.OK, listing));

            UUID seller = listing.seller();
            Map<String, String> values = values(listing, currencies.get().get(listing.currency()));
            Runnable safeKeeping = () -> platform.io(() -> {
                if (toCollect(seller, listing.item(), "CANCELLED", listing)) {
                    platform.notify(seller, "auction.returned-collect", values, true);
                }
            });
            // An online seller with room gets the item directly. A full inventory or an offline
            // seller sends it to the collection box on an I/O thread, with a mailed notice only if
            // that write succeeded.
            platform.onPlayer(seller,
                    () -> { if (!platform.give(seller, listing.item())) safeKeeping.run(); },
                    safeKeeping);
        });
    }

    /** Removes an active listing immediately; the item goes to the seller's collection box. */
    public void remove(String id, Consumer<Outcome> done) {
        Listing listing = get(id);
        if (listing == null) {
            done.accept(Outcome.of(Result.NOT_FOUND));
            return;
        }
        if (!flip(listing, ListingStatus.REMOVED)) {
            done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
            return;
        }
        // retire does storage work, so it runs on an I/O thread. An OK result means storage moved
        // the listing and its item to the box.
        platform.io(() -> done.accept(Outcome.of(
                retire(listing, ListingStatus.REMOVED, "REMOVED", "auction.removed-notice")
                        ? Result.OK : Result.STORAGE_ERROR, listing)));
    }

    // ---------------------------------------------------------------------
    // Repricing
    // ---------------------------------------------------------------------

    /** Changes the price of an active listing. */
    public void changePrice(String id, long price, Consumer<Outcome> done) {
        Listing listing = get(id);
        if (listing == null) {
            done.accept(Outcome.of(Result.NOT_FOUND));
            return;
        }
        Currency currency = currencies.get().get(listing.currency());
        if (currency == null) {
            done.accept(Outcome.of(Result.UNKNOWN_CURRENCY, listing));
            return;
        }
        if (price < minPrice(currency)) {
            done.accept(Outcome.of(Result.PRICE_TOO_LOW, listing));
            return;
        }
        if (price > maxPrice(currency)) {
            done.accept(Outcome.of(Result.PRICE_TOO_HIGH, listing));
            return;
        }
        long old;
        synchronized (listing) {
            if (listing.status() != ListingStatus.ACTIVE) {
                done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                return;
            }
            // The old price is read under the same lock as the change, so the notice and the
            // rollback use the value this call replaced.
            old = listing.price();
            listing.changePrice(price);
        }
        platform.io(() -> {
            boolean stored;
            try {
                stored = storage.updatePrice(listing.id(), price);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not change the price of auction listing " + listing.id(), e);
                stored = false;
            }
            // The in-memory price was changed before the write. A failed or refused write rolls it
            // back.
            if (!stored) {
                synchronized (listing) {
                    // Only undo our own change.
                    if (listing.price() == price) {
                        listing.changePrice(old);
                    }
                }
                done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
                return;
            }
            Map<String, String> values = values(listing, currency);
            values.put("{old}", CurrencyFormat.format(currency, old));
            platform.notify(listing.seller(), "auction.price-changed-notice", values, true);
            done.accept(Outcome.of(Result.OK, listing));
        });
    }

    /** Removes every listing of a player; the seller gets the items in the box. */
    public void purge(UUID seller, Consumer<Outcome> done) {
        List<Listing> retired = new ArrayList<>();
        for (Listing listing : bySeller(seller)) {
            // All listings leave the live map at once on the calling thread. The storage work
            // follows in one I/O task.
            if (flip(listing, ListingStatus.REMOVED)) {
                retired.add(listing);
            }
        }
        if (retired.isEmpty()) {
            done.accept(Outcome.of(Result.EMPTY));
            return;
        }
        platform.io(() -> {
            int removed = 0;
            for (Listing listing : retired) {
                if (retire(listing, ListingStatus.REMOVED, "REMOVED", "auction.removed-notice")) {
                    removed++;
                }
            }
            // count is the number of listings retired in storage; remaining is the number flipped
            // in memory whose storage move failed or was refused.
            done.accept(new Outcome(Result.OK, null, null, removed, retired.size() - removed));
        });
    }

    /** Expires every active listing whose time ran out and returns how many. */
    public int sweep() {
        long now = clock.getAsLong();
        int expired = 0;
        // This iterates over a copy of the live map, so flip can remove entries while the loop
        // runs. retire does storage work directly, so call sweep off the server thread.
        for (Listing listing : active()) {
            // Evaluation stops early: a listing someone else already flipped is skipped, and the
            // expire event fires only after storage accepted the move.
            if (listing.expired(now) && flip(listing, ListingStatus.EXPIRED)
                    && retire(listing, ListingStatus.EXPIRED, "EXPIRED", "auction.expired")) {
                expired++;
                platform.callExpire(listing);
            }
        }
        return expired;
    }

    // ---------------------------------------------------------------------
    // Sale mechanics
    // ---------------------------------------------------------------------

    /** Settles a sale: marks it sold in storage, moves the money and delivers the item. */
    private void settle(Listing listing, UUID buyer, String buyerName, Currency currency, Consumer<Outcome> done) {
        try {
            // Storage has the final say on a sale. If it reports the listing was no longer ACTIVE,
            // the in-memory SOLD state set in buy is left as it is.
            if (!storage.transition(listing.id(), ListingStatus.ACTIVE, ListingStatus.SOLD, buyer)) {
                done.accept(Outcome.of(Result.NOT_AVAILABLE, listing));
                return;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not mark auction listing " + listing.id() + " as sold", e);
            // Storage threw, so nothing there is assumed to have changed; only the in-memory state
            // is undone.
            reactivate(listing, false);
            done.accept(Outcome.of(Result.STORAGE_ERROR, listing));
            return;
        }

        String reason = "auction " + listing.id();
        // The fee is capped at the price, so the seller's share is never negative. For example, a
        // price of 1000 with a tax of 50 credits 950; a tax of 1500 becomes a fee of 1000 and
        // credits 0.
        long fee = Math.min(listing.tax(), listing.price());
        TransactionResult taken = bank.charge(buyer, currency, listing.price(), fee, reason);
        if (!taken.success()) {
            // Storage already says SOLD at this point, so reactivate must also move it back there
            // (stored = true).
            reactivate(listing, true);
            done.accept(new Outcome(Result.PAYMENT_FAILED, listing, taken, 0, 0));
            return;
        }
        long credited = listing.price() - fee;
        // When nothing is left for the seller, no credit is made, and the successful charge stands
        // in as the credit result.
        TransactionResult paid = credited > 0L
                ? bank.credit(listing.seller(), currency, credited, reason) : taken;
        if (!paid.success()) {
            // The buyer gets the full price back, fee included, because the sale is undone as a
            // whole and the listing goes back on sale below.
            TransactionResult back = bank.refund(buyer, currency, listing.price(), reason + " refund");
            if (!back.success()) {
                logger.severe("Auction " + listing.id() + ": the seller could not be credited and refunding "
                        + buyer + " failed (" + back.status() + "); refund "
                        + CurrencyFormat.format(currency, listing.price()) + " by hand.");
            }
            reactivate(listing, true);
            done.accept(new Outcome(Result.PAYMENT_FAILED, listing, paid, 0, 0));
            return;
        }

        // The caller learns of success before the seller is notified and before the item is handed
        // over. Delivery problems after this point go to the collection box, not into the outcome.
        done.accept(Outcome.of(Result.OK, listing));
        Map<String, String> values = values(listing, currency);
        values.put("{net}", CurrencyFormat.format(currency, credited));
        values.put("{seller}", listing.sellerName());
        // Without a name, the first eight characters of the UUID text are shown, for example
        // "123e4567".
        values.put("{player}", buyerName == null ? buyer.toString().substring(0, 8) : buyerName);
        platform.notify(listing.seller(), "auction.sold", values, true);
        if (settings.broadcastSales()) {
            platform.broadcast("auction.sold-broadcast", values);
        }
        deliver(buyer, listing, values);
    }

    /** Hands the bought item to the buyer or, if that fails, puts it in the collection box. */
    private void deliver(UUID buyer, Listing listing, Map<String, String> values) {
        // Online with room: the item goes straight into the inventory. Online but full: it goes to
        // the box with reason FULL_INVENTORY. Offline: it goes to the box with reason PURCHASE.
        // The notice is sent only when the box write succeeded.
        platform.onPlayer(buyer, () -> {
            if (platform.give(buyer, listing.item())) {
                return;
            }
            platform.io(() -> {
                if (toCollect(buyer, listing.item(), "FULL_INVENTORY", listing)) {
                    platform.notify(buyer, "auction.delivered-collect", values, true);
                }
            });
        }, () -> platform.io(() -> {
            if (toCollect(buyer, listing.item(), "PURCHASE", listing)) {
                platform.notify(buyer, "auction.delivered-collect", values, true);
            }
        }));
    }

    /** Puts a listing back on sale after its follow-up (storage or payment) did not happen. */
    private void reactivate(Listing listing, boolean stored) {
        try {
            // When stored is true, storage was already moved to SOLD and is moved back first. A
            // false result only logs a warning, and the listing is still put back on sale in
            // memory.
            if (stored && !storage.transition(listing.id(), ListingStatus.SOLD, ListingStatus.ACTIVE, null)) {
                logger.warning("Auction listing " + listing.id()
                        + " was not marked sold any more while putting it back on sale.");
            }
        } catch (Exception e) {
            // Without storage the listing stays off sale in memory as well.
            logger.log(Level.SEVERE, "Auction listing " + listing.id() + " could not be put back on sale in storage",
                    e);
            // Returning here leaves the listing out of the live map and in its non-active status,
            // so memory does not claim it is on sale when storage could not be updated.
            return;
        }
        synchronized (listing) {
            listing.status(ListingStatus.ACTIVE);
            listing.buyer(null);
            listings.put(listing.id(), listing);
        }
    }

    /**
     * Gives an active listing a new status in memory and pulls it out of the
     * live map; false if it was no longer active.
     */
    private boolean flip(Listing listing, ListingStatus changed) {
        synchronized (listing) {
            if (listing.status() != ListingStatus.ACTIVE) {
                return false;
            }
            listing.status(changed);
            listings.remove(listing.id(), listing);
            return true;
        }
    }

    /**
     * Moves a flipped listing to its final status and its item into the
     * seller's collection box, then notifies the seller. On a storage error
     * the listing is put back on sale. Call off the server thread.
     */
    private boolean retire(Listing listing, ListingStatus status, String reason, String noticeKey) {
        try {
            // A false result means storage no longer held the listing as active. The listing is
            // then left flipped in memory and is not put back on sale.
            if (!storage.transitionToCollect(listing.id(), status, listing.seller(), reason, clock.getAsLong())) {
                logger.warning("Auction listing " + listing.id() + " was no longer active in storage.");
                return false;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Could not move auction listing " + listing.id() + " to the collection box",
                    e);
            // Storage threw, so the listing goes back on sale in memory only.
            reactivate(listing, false);
            return false;
        }
        platform.notify(listing.seller(), noticeKey, values(listing, currencies.get().get(listing.currency())), true);
        return true;
    }

    /** Puts an item into the collection box; logs and returns false if that fails. */
    private boolean toCollect(UUID owner, byte[] item, String reason, Listing listing) {
        try {
            storage.addCollect(owner, item, reason, clock.getAsLong());
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not put the item of auction listing " + listing.id()
                    + " into the collection box of " + owner + "; the item is still stored with that listing", e);
            return false;
        }
    }

    // ---------------------------------------------------------------------
    // Collection box
    // ---------------------------------------------------------------------

    /** The collection box content, read on an I/O thread; null if it could not be read. */
    public void collectBox(UUID owner, Consumer<List<CollectEntry>> done) {
        platform.io(() -> {
            try {
                done.accept(storage.collectBox(owner));
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not read a collection box", e);
                // Callers must handle null separately from an empty list.
                done.accept(null);
            }
        });
    }

    /** The collection box entry count. */
    public void collectCount(UUID owner, Consumer<Integer> done) {
        platform.io(() -> {
            try {
                done.accept(storage.collectCount(owner));
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not count a collection box", e);
                // A read error is reported as an empty box.
                done.accept(0);
            }
        });
    }

    /** Takes one item out of the box and gives it to the player. */
    public void collect(UUID player, long entryId, Consumer<Outcome> done) {
        platform.io(() -> {
            final CollectEntry entry;
            try {
                // The entry leaves storage before it is handed over, so two concurrent collects
                // cannot both get it. If it cannot be given, putBack writes it in again with its
                // original reason and timestamp.
                entry = storage.takeCollect(entryId, player);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not take from a collection box", e);
                done.accept(Outcome.of(Result.STORAGE_ERROR));
                return;
            }
            if (entry == null) {
                done.accept(Outcome.of(Result.NOT_FOUND));
                return;
            }
            platform.onPlayer(player, () -> {
                if (platform.give(player, entry.item())) {
                    done.accept(new Outcome(Result.OK, null, null, 1, 0));
                    return;
                }
                platform.io(() -> putBack(entry));
                done.accept(new Outcome(Result.INVENTORY_FULL, null, null, 0, 1));
            }, () -> platform.io(() -> putBack(entry)));
        });
    }

    /** Takes every item out of the box and gives it to the player. */
    public void collectAll(UUID player, Consumer<Outcome> done) {
        platform.io(() -> {
            final List<CollectEntry> entries;
            try {
                entries = storage.takeAllCollect(player);
            } catch (Exception e) {
                logger.log(Level.WARNING, "Could not take from a collection box", e);
                done.accept(Outcome.of(Result.STORAGE_ERROR));
                return;
            }
            if (entries.isEmpty()) {
                done.accept(Outcome.of(Result.EMPTY));
                return;
            }
            platform.onPlayer(player, () -> {
                int given = 0;
                List<CollectEntry> full = new ArrayList<>();
                for (CollectEntry entry : entries) {
                    if (platform.give(player, entry.item())) {
                        given++;
                    } else {
                        full.add(entry);
                    }
                }
                if (!full.isEmpty()) {
                    platform.io(() -> full.forEach(this::putBack));
                }
                // OK as soon as at least one item was given. count is the number handed over;
                // remaining is the number written back to the box.
                done.accept(new Outcome(given > 0 ? Result.OK : Result.INVENTORY_FULL,
                        null, null, given, full.size()));
            }, () -> platform.io(() -> entries.forEach(this::putBack)));
        });
    }

    private void putBack(CollectEntry entry) {
        try {
            storage.addCollect(entry.owner(), entry.item(), entry.reason(), entry.timestamp());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not put an item back into the collection box of "
                    + entry.owner(), e);
        }
    }

    /** Moves the active listings of one player account to another. */
    public void merged(UUID from, UUID to, String toName) {
        // Only the in-memory listings are changed here; no storage call is made.
        for (Listing listing : listings.values()) {
            if (listing.seller().equals(from)) {
                listing.seller(to, toName);
            }
        }
    }

    // ---------------------------------------------------------------------
    // Shared presentation data
    // ---------------------------------------------------------------------

    /** Placeholders for a listing, shared by messages and lore. */
    public Map<String, String> values(Listing listing, Currency currency) {
        Map<String, String> values = new HashMap<>();
        values.put("{item}", label(listing));
        values.put("{id}", listing.id());
        // Without a known currency, the raw minor-unit price and the currency ID are shown.
        values.put("{amount}", currency == null ? String.valueOf(listing.price())
                : CurrencyFormat.format(currency, listing.price()));
        values.put("{currency}", currency == null ? listing.currency() : currency.plural());
        values.put("{player}", listing.sellerName());
        values.put("{count}", String.valueOf(listing.amount()));
        return values;
    }

    /** The item name including the amount, as messages show it. */
    public static String label(Listing listing) {
        // For example, an amount of 16 gives "Diamond x16"; an amount of 1 shows the name alone.
        return listing.amount() > 1
                ? listing.itemName() + " x" + listing.amount()
                : listing.itemName();
    }

    /** Keeps generated IDs above the highest ID already in use. */
    public void seedIds(long last) {
        // The counter never moves backwards. Seeding with 41 makes the next ID "42", but seeding
        // 41 after the counter is at 50 keeps it at 50.
        lastId.accumulateAndGet(last, Math::max);
    }

    private String newId() {
        // IDs are increasing decimal strings, so lower-casing them in get has no effect.
        return Long.toString(lastId.incrementAndGet());
    }
}
