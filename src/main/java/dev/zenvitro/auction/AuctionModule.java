/*
 * Connects the auction service to the server. The constructor loads the active listings and the
 * last listing id from storage on the io thread and waits for them. It rebuilds display data for
 * each listing, applies the settings, and registers the player and admin commands. The nested Bank
 * turns auction payments into economy transactions. The nested Server gives the service threads,
 * inventories, messages and events. reload swaps the settings and restarts the expiry sweep, which
 * is always handed to the io thread. The staff helpers and failure report results back to command
 * senders.
 */
package dev.zenvitro.auction;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.command.AdminSubcommand;
import dev.zenvitro.command.Commands;
import dev.zenvitro.economy.Account;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.economy.TransactionResult;
import dev.zenvitro.storage.ItemCodec;
import dev.zenvitro.util.CommandWords;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.scheduler.BukkitTask;

/**
 * The auction house wired to the server: storage, money, settings from config.yml, the
 * {@code /auction} command and the expiry timer.
 */
public final class AuctionModule {

    private final ZenviTro plugin;
    private final AuctionStore store;
    private final AuctionService service;
    private final AuctionAdminCommand adminCommand;

    /**
     * Volatile because reload writes them while windows on other threads read them.
     */
    private volatile int rows = 6;
    private volatile String defaultSort = "newest";
    /**
     * Replaced on each reload; the old timer is cancelled first, so only one sweep timer runs.
     */
    private BukkitTask sweeper;

    public AuctionModule(ZenviTro plugin) {
        this.plugin = plugin;
        this.store = new AuctionStore(plugin.store());
        Server server = new Server();
        this.service = new AuctionService(store, new Bank(), server, plugin.rateLimiter(),
                plugin::currencies, System::currentTimeMillis, plugin.getLogger());
        List<Listing> active;
        long lastId;
        try {
            // prepare runs before loadActive inside the same io task, and both calls wait for
            // their results.
            active = plugin.io().call(() -> {
                store.prepare();
                return store.loadActive();
            });
            lastId = plugin.io().call(store::maxListingId);
        } catch (Exception e) {
            // Thrown as an IllegalStateException, a RuntimeException, so ZenviTro logs it and runs
            // without the auction module.
            throw new IllegalStateException("Could not load the auction listings", e);
        }
        // Stored listings carry no display data, so it is rebuilt from the item bytes.
        active.forEach(server::describe);
        service.load(active);
        // Seeds the id counter with the highest stored listing id.
        service.seedIds(lastId);
        // Runs before the commands are registered, so the service has settings before any command
        // can use it.
        reload();
        this.adminCommand = new AuctionAdminCommand(plugin, this);
        Commands.register(plugin, new AuctionCommand(plugin, this), "auction");
    }

    /** Re-reads the settings from config.yml; restarts the sweep timer. */
    public synchronized void reload() {
        FileConfiguration config = plugin.getConfig();
        // Clamped to 2..6: a configured 1 becomes 2, and 9 becomes 6.
        rows = Math.max(2, Math.min(6, config.getInt("auction.gui-rows", 6)));
        defaultSort = config.getString("auction.default-sort", "newest").toLowerCase(Locale.ROOT);
        List<String> allowed = new ArrayList<>();
        // When the path is not a list, money and credits are allowed; ids are lowercased, while
        // blacklisted materials are uppercased to match Material names.
        for (String id : config.isList("auction.allowed-currencies")
                ? config.getStringList("auction.allowed-currencies") : List.of("money", "credits")) {
            allowed.add(id.toLowerCase(Locale.ROOT));
        }
        Set<String> blacklist = new HashSet<>();
        for (String material : config.getStringList("auction.blacklist")) {
            blacklist.add(material.toUpperCase(Locale.ROOT));
        }
        // Hours become milliseconds: 48 gives 172,800,000 and 1.5 gives 5,400,000.
        service.settings(new AuctionService.Settings(
                Math.round(config.getDouble("auction.duration-hours", 48) * 3_600_000L),
                config.getDouble("auction.tax-percent", 5.0),
                config.getDouble("auction.min-price", 1),
                config.getDouble("auction.max-price", 100_000_000),
                config.getInt("auction.max-listings", 7),
                config.getString("auction.default-currency", "money").toLowerCase(Locale.ROOT),
                List.copyOf(allowed),
                Set.copyOf(blacklist),
                List.copyOf(config.getStringList("auction.lore-blocks")),
                config.getBoolean("auction.confirm-purchase", true),
                config.getBoolean("auction.broadcast-sales", false),
                config.getInt("auction.buy-per-minute", 20)));
        // At least one second; the timer takes ticks, so 60 seconds becomes 1200.
        long seconds = Math.max(1L, config.getLong("auction.sweep-seconds", 60));
        if (sweeper != null) {
            sweeper.cancel();
        }
        // Storage work belongs on the io thread, so the timer only hands the sweep over.
        sweeper = plugin.scheduler().timerAsync(() -> plugin.io().execute(this::sweep), seconds * 20L, seconds * 20L);
    }

    private void sweep() {
        try {
            // A failure is logged here, so it never reaches the io executor.
            service.sweep();
        } catch (RuntimeException e) {
            plugin.getLogger().log(Level.WARNING, "The auction expiry sweep failed", e);
        }
    }

    public AuctionService service() {
        return service;
    }

    public ZenviTro plugin() {
        return plugin;
    }

    public String defaultSort() {
        return defaultSort;
    }

    /** Rows of the auction windows, 2 to 6. */
    public int rows() {
        return rows;
    }

    /** How many listings the player may have at once; -1 for no limit. */
    public int limit(Player player) {
        // The permission is checked first; without it, the configured maxListings applies.
        return player.hasPermission("zenvitro.ah.limit.unlimited") ? -1 : service.settings().maxListings();
    }

    public int taxBasisPoints(Player player) {
        // A percent times 100, rounded: 5.0 gives 500 and 0.125 gives 13.
        return player.hasPermission("zenvitro.ah.notax") ? 0 : (int) Math.round(service.settings().taxPercent() * 100.0);
    }

    /** The handler of {@code /zenvitro ah ...}. */
    public AdminSubcommand adminCommand() {
        return adminCommand;
    }

    public void merged(UUID from, UUID to) {
        // The name comes from the cached account of the surviving id, or null when that account is
        // not cached.
        Account account = plugin.economy().cached(to);
        service.merged(from, to, account == null ? null : account.name());
    }

    /** The item's lore lines, or an empty list. */
    public static List<String> lore(ItemStack stack) {
        if (stack == null || !stack.hasItemMeta()) {
            return List.of();
        }
        ItemMeta meta = stack.getItemMeta();
        // A new list, so callers can change it without touching the item meta.
        return meta != null && meta.hasLore() && meta.getLore() != null ? new ArrayList<>(meta.getLore()) : List.of();
    }

    /** The display name, else the material as words: DIAMOND_SWORD gives "Diamond Sword". */
    public static String name(ItemStack stack) {
        if (stack.hasItemMeta()) {
            ItemMeta meta = stack.getItemMeta();
            if (meta != null && meta.hasDisplayName()) {
                return meta.getDisplayName();
            }
        }
        StringBuilder name = new StringBuilder();
        for (String word : stack.getType().name().toLowerCase(Locale.ROOT).split("_")) {
            // Skips empty pieces, so doubled underscores add no extra spaces.
            if (!word.isEmpty()) {
                name.append(name.length() == 0 ? "" : " ")
                        .append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return name.toString();
    }

    /** The stored item, or null when the bytes cannot be read. */
    public static ItemStack item(byte[] bytes) {
        try {
            // Null bytes or any decoding error give null; callers then show a fallback item.
            return bytes == null ? null : ItemCodec.decode(bytes);
        } catch (Exception unreadable) {
            return null;
        }
    }

    /** Tells the sender why an auction action failed. */
    public void failure(CommandSender sender, AuctionService.Outcome outcome, Map<String, String> values) {
        // The caller's values take precedence, because the listing's values are only added under
        // keys that are still missing.
        Map<String, String> merged = new HashMap<>(values);
        Currency currency = null;
        if (outcome.listing() != null) {
            currency = plugin.currencies().get(outcome.listing().currency());
            service.values(outcome.listing(), currency).forEach(merged::putIfAbsent);
        }
        if (outcome.result() == AuctionService.Result.PAYMENT_FAILED && outcome.payment() != null) {
            // A failed payment is reported by Commands.failure from the transaction result;
            // currency is null when the outcome has no listing.
            Commands.failure(plugin, sender, outcome.payment(), currency, merged);
            return;
        }
        merged.putIfAbsent("{currencies}", String.join(", ", service.settings().allowedCurrencies()));
        // A switch expression over every Result, so a new Result value must get a case here before
        // this compiles.
        String key = switch (outcome.result()) {
            case OK -> null;
            case CURRENCY_NOT_ALLOWED -> "auction.currency-not-allowed";
            case UNKNOWN_CURRENCY -> "general.unknown-currency";
            case PRICE_TOO_LOW -> "auction.price-too-low";
            case PRICE_TOO_HIGH -> "auction.price-too-high";
            case EMPTY_HAND -> "auction.empty-hand";
            case INVALID_AMOUNT -> "auction.invalid-amount";
            case BLACKLISTED -> "auction.blacklisted";
            case LORE_BLOCKED -> "auction.lore-blocked";
            case LIMIT_REACHED -> "auction.limit-reached";
            case CANCELLED -> "auction.event-cancelled";
            case STORAGE_ERROR, PAYMENT_FAILED -> "general.storage-error";
            case NOT_FOUND -> "auction.not-found";
            case NOT_AVAILABLE -> "auction.not-available";
            case OWN_LISTING -> "auction.own-listing";
            case NOT_OWNER -> "auction.not-owner";
            case RATE_LIMITED -> "general.rate-limited";
            case EMPTY -> "auction.collect-empty";
            case INVENTORY_FULL -> "auction.inventory-full";
        };
        // Only OK maps to null, and then nothing is sent.
        if (key != null) {
            Commands.reply(plugin, sender, key, merged);
        }
    }

    public String remaining(CommandSender sender, long millis) {
        return Commands.remaining(plugin, sender, millis);
    }

    /** Staff removal: the item goes to the seller's collection box. */
    public void staffRemove(CommandSender sender, String id, Runnable after) {
        // after always runs once, after the reply, whether the removal worked or not.
        Runnable then = after == null ? () -> { } : after;
        service.remove(id, outcome -> {
            if (outcome.ok()) {
                Commands.reply(plugin, sender, "auction.removed", Commands.values(
                        "{id}", outcome.listing().id(), "{item}", AuctionService.label(outcome.listing()),
                        "{player}", outcome.listing().sellerName()));
            } else {
                failure(sender, outcome, Commands.values("{id}", id));
            }
            then.run();
        });
    }

    /** Staff repricing; the text is read in the listing's own currency. */
    public void staffPrice(CommandSender sender, String id, String text, Runnable after) {
        Runnable then = after == null ? () -> { } : after;
        Listing listing = service.get(id);
        if (listing == null) {
            failure(sender, AuctionService.Outcome.of(AuctionService.Result.NOT_FOUND), Commands.values("{id}", id));
            then.run();
            return;
        }
        Currency currency = plugin.currencies().get(listing.currency());
        // The text is parsed only when the listing's currency still exists; an unknown currency,
        // unreadable text or a price of zero or less gets the invalid-amount reply.
        OptionalLong price = currency == null ? OptionalLong.empty() : CurrencyFormat.parse(currency, text);
        if (currency == null || price.isEmpty() || price.getAsLong() <= 0) {
            Commands.reply(plugin, sender, "general.invalid-amount", Commands.values("{amount}", text));
            then.run();
            return;
        }
        // The old price is read before the change, so the reply can show both prices.
        long old = listing.price();
        service.changePrice(listing.id(), price.getAsLong(), outcome -> {
            if (outcome.ok()) {
                Map<String, String> values = service.values(listing, currency);
                values.put("{old}", CurrencyFormat.format(currency, old));
                Commands.reply(plugin, sender, "auction.price-changed", values);
            } else {
                // The allowed range is given in the listing's currency, so a price that is too low
                // or too high can be explained.
                failure(sender, outcome, Commands.values("{id}", id,
                        "{min}", CurrencyFormat.format(currency, service.minPrice(currency)),
                        "{max}", CurrencyFormat.format(currency, service.maxPrice(currency))));
            }
            then.run();
        });
    }

    /** Money through the economy; the tax part of a purchase is kept by nobody. */
    private final class Bank implements AuctionService.Bank {
        @Override
        public TransactionResult charge(UUID playerId, Currency currency, long amount, long tax, String note) {
            // A purchase withdraws the whole amount from the buyer.
            return plugin.economy().withdraw(playerId, currency, amount, TransactionKind.AUCTION_BUY, note);
        }

        @Override
        public TransactionResult credit(UUID playerId, Currency currency, long amount, String description) {
            return plugin.economy().give(playerId, currency, amount, TransactionKind.AUCTION_SALE, description, null);
        }

        @Override
        public TransactionResult refund(UUID playerId, Currency currency, long amount, String description) {
            return plugin.economy().give(playerId, currency, amount, TransactionKind.AUCTION_REFUND, description,
                    null);
        }
    }

    /** The server side of the service: threads, inventories, messages and events. */
    private final class Server implements AuctionService.Platform {
        @Override
        public void io(Runnable task) {
            plugin.io().execute(task);
        }

        @Override
        public void onPlayer(UUID playerId, Runnable online, Runnable offline) {
            // A player who is online has online scheduled on that player's thread; otherwise
            // offline runs at once on the caller's thread.
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                plugin.scheduler().run(player, online);
            } else {
                offline.run();
            }
        }

        @Override
        public boolean give(UUID playerId, byte[] item) {
            Player player = Bukkit.getPlayer(playerId);
            ItemStack stack = item(item);
            // Nothing is added unless the whole stack fits, so a false result never leaves part of
            // the item in the inventory.
            if (player == null || stack == null || !fits(player.getInventory(), stack)) {
                return false;
            }
            player.getInventory().addItem(stack);
            return true;
        }

        /** Free room for the whole stack: empty slots and similar stacks that are not full. */
        private boolean fits(PlayerInventory inventory, ItemStack stack) {
            // Adds up space in the main storage slots: an empty slot holds a full stack, and a
            // similar stack holds what it lacks. A 64-stack with two similar stacks of 40 and no
            // empty slot finds 24 + 24 = 48, so it does not fit.
            int room = 0;
            for (ItemStack slot : inventory.getStorageContents()) {
                if (slot == null || slot.getType().isAir()) {
                    room += stack.getMaxStackSize();
                } else if (slot.isSimilar(stack)) {
                    room += Math.max(0, slot.getMaxStackSize() - slot.getAmount());
                }
            }
            return room >= stack.getAmount();
        }

        @Override
        public void giveOrDrop(UUID playerId, byte[] item) {
            Player player = Bukkit.getPlayer(playerId);
            ItemStack stack = item(item);
            if (player == null || stack == null) {
                // Gone or unreadable: the bytes are kept in the collection box.
                plugin.io().execute(() -> {
                    try {
                        // Stored with reason CANCELLED; the collection window shows that reason
                        // under the key auction.reason-cancelled.
                        store.addCollect(playerId, item, "CANCELLED", System.currentTimeMillis());
                    } catch (Exception e) {
                        plugin.getLogger().log(Level.SEVERE, "Could not return an auction item to " + playerId, e);
                    }
                });
                return;
            }
            // addItem returns what did not fit, and that is dropped at the player's feet.
            for (ItemStack left : player.getInventory().addItem(stack).values()) {
                player.getWorld().dropItemNaturally(player.getLocation(), left);
            }
        }

        @Override
        public void notify(UUID playerId, String key, Map<String, String> values, boolean mail) {
            plugin.messages().notify(playerId, key, values, mail);
        }

        @Override
        public void broadcast(String key, Map<String, String> values) {
            plugin.messages().broadcast(null, key, values);
        }

        @Override
        public void describe(Listing listing) {
            ItemStack stack = item(listing.item());
            // An unreadable item leaves the listing without a name, material or icon.
            if (stack == null) {
                return;
            }
            String name = name(stack);
            String material = stack.getType().name();
            listing.describe(material, name, CommandWords.plain(name + " " + material));
            // The decoded stack is kept, so windows clone it instead of decoding the bytes again.
            listing.icon(stack);
        }

        @Override
        public boolean callList(AuctionService.SellRequest request) {
            // True means no listener cancelled the event and the action may go on.
            return call(new AuctionEvent(AuctionEvent.Kind.LIST, null, request, request.seller()));
        }

        @Override
        public boolean callPurchase(Listing listing, UUID buyer) {
            return call(new AuctionEvent(AuctionEvent.Kind.PURCHASE, listing, null, buyer));
        }

        @Override
        public boolean callCancel(Listing listing, UUID actor, boolean admin) {
            return call(new AuctionEvent(AuctionEvent.Kind.CANCEL, listing, null, actor));
        }

        @Override
        public void callExpire(Listing listing) {
            // The sweep runs on the io thread; the event is fired on the server thread.
            plugin.scheduler().runGlobal(() -> call(new AuctionEvent(AuctionEvent.Kind.EXPIRE, listing, null, null)));
        }

        private boolean call(AuctionEvent event) {
            Bukkit.getPluginManager().callEvent(event);
            return !event.isCancelled();
        }
    }
}
