/*
 * Wires the estate feature into the plugin. The constructor builds the store and the service, with
 * adapters for money and server messages. It loads open listings and leases through the io
 * executor, then applies settings and registers the command. reload turns config.yml into service
 * settings and restarts a repeating timer that hands each sweep to the io executor. The other
 * methods give commands per-player limits and tax rates, placeholder maps, and one place that
 * turns a failed outcome into a reply.
 */
package dev.zenvitro.estate;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.command.AdminSubcommand;
import dev.zenvitro.command.Commands;
import dev.zenvitro.economy.Account;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.economy.TransactionResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/** The estate module: its store, service, settings, command and sweep timer. */
public final class EstateModule {

    private final ZenviTro plugin;
    private final EstateService service;
    private final AdminSubcommand adminCommand;
    /**
     * Written by the synchronized reload and read without locking by limit and taxBasisPoints, so
     * volatile lets readers see the latest values.
     */
    private volatile int maxListings = 3;
    private volatile double taxPercent = 5.0;
    /**
     * Touched only inside the synchronized reload, which cancels the old timer before it starts a
     * new one.
     */
    private BukkitTask sweeper;

    /** Reads the open listings and leases; an IllegalStateException when storage cannot. */
    public EstateModule(ZenviTro plugin) {
        this.plugin = plugin;
        EstateStore store = new EstateStore(plugin.store());
        this.service = new EstateService(store, new Bank(), new Server(), plugin::currencies, System::currentTimeMillis,
                plugin.getLogger());
        try {
            // prepare runs before anything is read; the listings and leases are then loaded into
            // the service, and its ids are seeded from the store's maxId. Any exception surfaces
            // as the IllegalStateException below.
            plugin.io().call(() -> {
                store.prepare();
                service.load(store.loadListings(), store.loadLeases());
                service.seedIds(store.maxId());
                return null;
            });
        } catch (Exception failure) {
            throw new IllegalStateException("The estate tables could not be read", failure);
        }
        // Settings and the sweep timer are set only after the load call returns, and the command
        // is registered last, once the service has settings.
        reload();
        this.adminCommand = new EstateAdminCommand(plugin, this);
        Commands.register(plugin, new EstateCommand(plugin, this), "estate");
    }

    public EstateService service() {
        return service;
    }

    public ZenviTro plugin() {
        return plugin;
    }

    public AdminSubcommand adminCommand() {
        return adminCommand;
    }

    /** Re-reads the settings from config.yml; restarts the sweep timer. */
    public synchronized void reload() {
        FileConfiguration config = plugin.getConfig();
        List<String> allowed = new ArrayList<>();
        // A missing or non-list allowed-currencies entry falls back to money and credits; ids are
        // lower-cased, like the default currency.
        for (String id : config.isList("estate.allowed-currencies")
                ? config.getStringList("estate.allowed-currencies") : List.of("money", "credits")) {
            allowed.add(id.toLowerCase(Locale.ROOT));
        }
        // Day length in milliseconds, at least one second: day-seconds 0 or less gives 1000, and
        // the default 86400 gives 86,400,000.
        long dayMillis = Math.max(1, config.getLong("estate.day-seconds", 86400)) * 1000;
        // Listing hours become milliseconds, so the default 168 gives 604,800,000, and negative
        // values clamp to 0. Grace hours scale with the day length: 24 hours at a 600-second day
        // give 24 × 600,000 / 24 = 600,000 ms.
        service.settings(new EstateService.Settings(
                config.getString("estate.default-currency", "money").toLowerCase(Locale.ROOT),
                List.copyOf(allowed),
                config.getDouble("estate.min-price", 1),
                config.getDouble("estate.max-price", 100_000_000),
                config.getDouble("estate.min-rent", 1),
                config.getDouble("estate.max-rent", 1_000_000),
                config.getInt("estate.min-days", 1),
                config.getInt("estate.max-days", 90),
                Math.max(0, config.getLong("estate.listing-hours", 168)) * 3_600_000L,
                // Grace hours are hours of a rent day, so a short day-seconds shortens the grace too.
                Math.max(0, config.getLong("estate.grace-hours", 24)) * dayMillis / 24,
                dayMillis));
        maxListings = config.getInt("estate.max-listings", 3);
        taxPercent = config.getDouble("estate.tax-percent", 5.0);
        // The sweep period is at least 1 second and is turned into ticks at 20 per second, so 60
        // seconds gives a first delay and repeat of 1200 ticks.
        long seconds = Math.max(1L, config.getLong("estate.sweep-seconds", 60));
        if (sweeper != null) {
            sweeper.cancel();
        }
        // Storage work belongs on the io thread, so the timer only hands the sweep over.
        sweeper = plugin.scheduler().timerAsync(() -> plugin.io().execute(this::sweep), seconds * 20L, seconds * 20L);
    }

    private void sweep() {
        // A runtime failure is logged as a warning instead of escaping into the io executor; the
        // timer keeps handing over later sweeps.
        try {
            service.sweep();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "The estate sweep failed", e);
        }
    }

    /** Hands an account merge to the live listings and leases (storage is moved by the core). */
    public void merged(UUID from, UUID to) {
        // The new owner's name comes from the economy's cache; an account that is not cached gives
        // null, and listings then keep their stored name.
        Account account = plugin.economy().cached(to);
        service.merged(from, to, account == null ? null : account.name());
    }

    /** Open listings a player may hold; -1 for no limit. */
    public int limit(Player player) {
        // Players with the unlimited permission get -1; everyone else gets the configured
        // max-listings, which defaults to 3.
        return player.hasPermission("zenvitro.estate.limit.unlimited") ? -1 : maxListings;
    }

    public int taxBasisPoints(Player player) {
        if (player.hasPermission("zenvitro.estate.notax")) {
            return 0;
        }
        // The percent becomes basis points, rounded and clamped to 0..10,000: 5.0 gives 500, 2.5
        // gives 250, 150 gives 10,000 and -1 gives 0.
        return (int) Math.max(0, Math.min(10_000, Math.round(taxPercent * 100)));
    }

    /** Tells the sender why a job failed; values are added to the listing's or lease's own. */
    public void failure(CommandSender sender, EstateService.Outcome outcome, Map<String, String> values) {
        // Values describing the listing or lease go in first so the caller's values override them;
        // settings-based placeholders are filled only where nothing set them.
        Map<String, String> merged = new HashMap<>();
        if (outcome.listing() != null) {
            merged.putAll(describe(sender, outcome.listing()));
        } else if (outcome.lease() != null) {
            merged.putAll(describe(sender, outcome.lease()));
        }
        merged.putAll(values);
        EstateService.Settings settings = service.settings();
        merged.putIfAbsent("{currencies}", String.join(", ", settings.allowedCurrencies()));
        merged.putIfAbsent("{min}", String.valueOf(settings.minDays()));
        merged.putIfAbsent("{max}", String.valueOf(settings.maxDays()));
        merged.putIfAbsent("{id}", "");
        String key = switch (outcome.result()) {
            case OK -> null;
            case CURRENCY_NOT_ALLOWED -> "estate.currency-not-allowed";
            case UNKNOWN_CURRENCY -> "general.unknown-currency";
            case PRICE_TOO_LOW -> "estate.price-too-low";
            case PRICE_TOO_HIGH -> "estate.price-too-high";
            case INVALID_DAYS -> "estate.invalid-days";
            case LIMIT_REACHED -> "estate.limit-reached";
            case ALREADY_LISTED -> "estate.chunk-taken";
            case WRONG_TYPE -> "estate.wrong-type";
            case OWN_LISTING -> "estate.own-listing";
            // Listing jobs name the id they looked for; lease jobs name none.
            case NOT_FOUND -> values.containsKey("{id}") ? "estate.not-found" : "estate.no-lease";
            case NOT_AVAILABLE -> "estate.not-available";
            case NOT_OWNER -> "estate.not-owner";
            case NOT_TENANT -> "estate.not-tenant";
            // A payment failure that has a payment result gets no key here, so the economy's own
            // failure message is sent below; without one it counts as a storage error.
            case PAYMENT_FAILED -> outcome.payment() == null ? "general.storage-error" : null;
            case STORAGE_ERROR -> "general.storage-error";
        };
        if (key != null) {
            Commands.reply(plugin, sender, key, merged);
        } else if (outcome.payment() != null) {
            String currencyId = outcome.listing() != null ? outcome.listing().currency()
                    : outcome.lease() != null ? outcome.lease().currency() : null;
            Commands.failure(plugin, sender, outcome.payment(),
                    currencyId == null ? null : plugin.currencies().get(currencyId), merged);
        }
    }

    /** Placeholders for a listing, in the sender's language; a new mutable map. */
    public Map<String, String> describe(CommandSender sender, EstateListing listing) {
        Map<String, String> values = service.values(listing, plugin.currencies().get(listing.currency()));
        values.put("{type}", type(sender, listing.type()));
        // Remaining time is counted from the service's clock; a listing that never expires shows
        // the infinity sign.
        values.put("{time}", listing.expires() > 0 ? Commands.remaining(plugin, sender, listing.expires() - service.now()) : "∞");
        return values;
    }

    /** Placeholders for a lease, in the sender's language; a new mutable map. */
    public Map<String, String> describe(CommandSender sender, Lease lease) {
        Map<String, String> values = service.values(lease, plugin.currencies().get(lease.currency()));
        values.put("{type}", type(sender, EstateListing.Type.RENT));
        // A lease in grace that has not been evicted runs to paidUntil plus the grace period, so
        // paid until 10,000 with 5,000 grace shows the time to 15,000; any other lease shows the
        // time to paidUntil.
        long end = lease.status() == Lease.Status.GRACE && !lease.evicted()
                ? lease.paidUntil() + service.settings().graceMillis() : lease.paidUntil();
        values.put("{time}", Commands.remaining(plugin, sender, end - service.now()));
        return values;
    }

    private String type(CommandSender sender, EstateListing.Type type) {
        return plugin.messages().get(sender, type == EstateListing.Type.SALE ? "estate.type-sale" : "estate.type-rent");
    }

    /** Money through the economy; the tax part is kept by nobody. */
    private final class Bank implements EstateService.Bank {
        @Override
        public TransactionResult charge(UUID playerId, Currency currency, long amount, boolean rent, String note) {
            return plugin.economy().withdraw(playerId, currency, amount,
                    rent ? TransactionKind.ESTATE_RENT : TransactionKind.ESTATE_BUY, note);
        }

        @Override
        public TransactionResult credit(UUID playerId, Currency currency, long amount, boolean rent, String note) {
            return plugin.economy().give(playerId, currency, amount,
                    rent ? TransactionKind.ESTATE_INCOME : TransactionKind.ESTATE_SALE, note, null);
        }

        @Override
        public TransactionResult refund(UUID playerId, Currency currency, long amount, String note) {
            return plugin.economy().give(playerId, currency, amount, TransactionKind.ESTATE_REFUND, note, null);
        }

        @Override
        public TransactionResult repay(UUID playerId, Currency currency, long amount, String note) {
            return plugin.economy().withdraw(playerId, currency, amount, TransactionKind.ESTATE_REFUND, note);
        }
    }

    /** The server side of the service: the io thread and messages. */
    private final class Server implements EstateService.Platform {
        @Override
        public void io(Runnable task) {
            plugin.io().execute(task);
        }

        @Override
        public void notify(UUID playerId, String key, Map<String, String> values, boolean mail) {
            plugin.messages().notify(playerId, key, values, mail);
        }
    }
}
