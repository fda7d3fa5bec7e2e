/*
 * Shared helpers that the command handlers call. They cover registering a handler that is both
 * executor and tab completer, prefix matching for completion, config-driven cooldowns, readable
 * durations, turning typed text into a player id and name, placeholder maps and localized replies.
 * A command checks waiting before it acts and calls used only after a successful transaction, so a
 * failed attempt starts no cooldown. Replies to players go through reply and replyLines, which
 * send on the player's scheduler and so can be called from plugin.io() tasks. failure maps a
 * TransactionResult status to a message key and fills in balance, max and currency placeholders.
 */
package dev.zenvitro.command;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.TransactionResult;
import dev.zenvitro.lang.Language;
import dev.zenvitro.storage.SqliteStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Shared mechanics used by every command, keeping the command classes focused on
 * their own words and layout.
 */
public final class Commands {

    private Commands() {}

    /**
     * A name with no matching plugin command is skipped silently, so that name stays unbound
     * instead of throwing.
     */
    public static <T extends CommandExecutor & TabCompleter> void register(ZenviTro plugin, T handler, String... names) {
        for (String name : names) {
            PluginCommand command = plugin.getCommand(name);
            if (command != null) {
                command.setExecutor(handler);
                command.setTabCompleter(handler);
            }
        }
    }

    /**
     * True only when the messages layer picks Language.TR for this sender; callers use it to
     * choose which command words to display.
     */
    public static boolean turkish(ZenviTro plugin, CommandSender sender) {
        return plugin.messages().language(sender) == Language.TR;
    }

    /** Options starting with what has been typed, ignoring case. */
    public static List<String> complete(String typed, Collection<String> options) {
        String lower = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                out.add(option);
            }
        }
        return out;
    }

    /** A few sensible amounts for tab completion, best-effort since each currency differs. */
    public static List<String> amountHints(String typed) {
        return complete(typed, List.of("10", "100", "1000"));
    }

    /** An error, followed immediately by how the command is actually used. */
    public static void problem(ZenviTro plugin, CommandSender sender, String key, Map<String, String> values, String usageKey) {
        plugin.messages().send(sender, key, values);
        plugin.messages().send(sender, usageKey);
    }

    /** Per-action cooldown. Returns true (after informing) when the player must wait. */
    public static boolean waiting(ZenviTro plugin, Player player, String action) {
        // Holders of this permission skip the check entirely; used still records their actions,
        // but the record is never consulted for them.
        if (player.hasPermission("zenvitro.bypass.cooldown")) {
            return false;
        }
        // left is the milliseconds still to wait for this action against the currently configured
        // length; zero or less lets the player act.
        long left = plugin.cooldowns().remaining(player.getUniqueId(), action, cooldownMillis(plugin, action));
        if (left <= 0) {
            return false;
        }
        plugin.messages().send(player, "general.cooldown", values("{time}", seconds(plugin, player, left)));
        return true;
    }

    /** Starts the player's cooldown for an action once it has succeeded. */
    public static void used(ZenviTro plugin, Player player, String action) {
        // An action with no cooldown (missing or zero in config) is not recorded at all.
        if (cooldownMillis(plugin, action) > 0) {
            plugin.cooldowns().used(player.getUniqueId(), action);
        }
    }

    static long cooldownMillis(ZenviTro plugin, String action) {
        // Config holds seconds as a decimal: 2.5 becomes Math.round(2500.0) = 2500 ms, a missing
        // key gives 0, and a negative value is clamped to 0.
        return Math.max(0L, Math.round(plugin.getConfig().getDouble("cooldowns." + action, 0) * 1000.0));
    }

    /** Every action that can have a configured cooldown. */
    public static final List<String> COOLDOWNS =
            List.of("pay", "credits-send", "credits-exchange", "ah-sell", "ah-buy", "estate-list", "estate-buy");

    /** The longest configured cooldown. */
    public static long longestCooldownMillis(ZenviTro plugin) {
        // Only the actions listed in COOLDOWNS are considered; with none configured the result is
        // 0.
        long max = 0;
        for (String action : COOLDOWNS) {
            max = Math.max(max, cooldownMillis(plugin, action));
        }
        return max;
    }

    /** Whole seconds for short waits, otherwise minutes followed by the remaining seconds. */
    public static String seconds(ZenviTro plugin, CommandSender sender, long millis) {
        // Rounds up to whole seconds and never shows fewer than one, so 0 or 1 ms gives 1 second.
        // For 60000 ms, total is 60, which is 1 minute and 0 seconds, so only the minute text is
        // returned. For 61500 ms, (61500 + 999) / 1000 = 62, which is 1 minute 2 seconds.
        long total = Math.max(1, (millis + 999) / 1000);
        long minutes = total / 60;
        long secs = total % 60;

        // The singular or plural key is chosen from the count, and {n} is filled with it.
        String sec = plugin.messages().get(sender,
                secs == 1 ? "value.second" : "value.seconds", values("{n}", String.valueOf(secs)));
        if (minutes == 0) {
            return sec;
        }
        String min = plugin.messages().get(sender,
                minutes == 1 ? "value.minute" : "value.minutes", values("{n}", String.valueOf(minutes)));
        return secs == 0 ? min : min + " " + sec;
    }

    /** Days, hours and minutes left, e.g. "1 day 3 hours", rounded up to whole minutes; at least "0 minutes". */
    public static String remaining(ZenviTro plugin, CommandSender sender, long millis) {
        // Rounds up to whole minutes, so 90001 ms gives 2 and negatives give 0. For example, 1620
        // minutes splits into 1620 / 1440 = 1 day, 27 % 24 = 3 hours and 0 minutes.
        long minutes = Math.max(0L, (millis + 59_999L) / 60_000L);
        List<String> parts = new ArrayList<>();
        long[] counts = {minutes / 1440, minutes / 60 % 24, minutes % 60};
        String[] units = {"day", "hour", "minute"};
        for (int i = 0; i < units.length; i++) {
            // && binds tighter than ||, so a unit is shown when its count is positive, or when it
            // is minutes and nothing was added yet. That is how 0 ms still yields the plural
            // minutes text with {n} = 0.
            if (counts[i] > 0 || i == 2 && parts.isEmpty()) {
                parts.add(plugin.messages().get(sender, "value." + units[i] + (counts[i] == 1 ? "" : "s"),
                        values("{n}", String.valueOf(counts[i]))));
            }
        }
        return String.join(" ", parts);
    }

    public static Currency currency(ZenviTro plugin, String id) {
        return plugin.currencies().get(id);
    }

    /**
     * id is always set; name can be null, for example for a UUID with no known name.
     */
    public record Target(UUID id, String name) {
        public String display() {
            // Without a name, the first 8 characters of the UUID string, its first hex group, are
            // shown.
            return name != null ? name : id.toString().substring(0, 8);
        }
    }

    /**
     * Resolves an online player, then a UUID, then the name cache, the store and
     * finally offline players seen before; never invents a UUID.
     */
    public static Target resolve(ZenviTro plugin, String input) {
        // An online player wins, matched exactly first and then ignoring case.
        Player online = online(input);
        if (online != null) {
            return new Target(online.getUniqueId(), online.getName());
        }

        try {
            // Text that parses as a UUID is accepted as-is, even if no player has that id. Its
            // name comes from the economy cache, else from Bukkit's offline record, and may be
            // null.
            UUID id = UUID.fromString(input);
            String name = plugin.economy().cached(id) != null
                    ? plugin.economy().cached(id).name()
                    : Bukkit.getOfflinePlayer(id).getName();
            return new Target(id, name);
        } catch (IllegalArgumentException notAUuid) {
            // a player name
        }

        // For a name, the economy cache is tried first, preferring the cached spelling over the
        // typed one.
        UUID cached = plugin.economy().cachedByName(input);
        if (cached != null) {
            return new Target(cached, plugin.economy().cached(cached) == null
                    ? input : plugin.economy().cached(cached).name());
        }
        try {
            // The store query runs through plugin.io().call and its result is used directly. Any
            // exception is logged and the search goes on with Bukkit's offline players instead of
            // aborting.
            SqliteStore.PlayerRow row = plugin.io().call(() -> plugin.store().playerByName(input));
            if (row != null) {
                return new Target(row.id(), row.name());
            }
        } catch (Exception failure) {
            plugin.getLogger().warning("Player lookup failed: " + failure.getMessage());
        }
        // As a last resort, every offline player Bukkit knows is scanned with a case-insensitive
        // name match, skipping entries without a name.
        for (OfflinePlayer offline : Bukkit.getOfflinePlayers()) {
            if (offline.getName() != null && offline.getName().equalsIgnoreCase(input)) {
                return new Target(offline.getUniqueId(), offline.getName());
            }
        }
        // Null means no source matched; the shown callers then report player-not-found.
        return null;
    }

    public static Player online(String name) {
        Player exact = Bukkit.getPlayerExact(name);
        if (exact != null) {
            return exact;
        }
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /** Names of online players matching what has been typed. */
    public static List<String> onlineNames(String typed) {
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            names.add(player.getName());
        }
        return complete(typed, names);
    }

    /** Builds a placeholder map from alternating keys and values; an odd last key is ignored. */
    public static Map<String, String> values(String... pairs) {
        Map<String, String> map = new HashMap<>();
        // Stopping at i + 1 < length drops a lone trailing key, and a repeated key keeps its last
        // value. The map is a mutable HashMap, which callers rely on when they put extra entries
        // such as {player}.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            map.put(pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /** A positive page number, or the fallback when the text is missing, not a number or not positive. */
    public static int page(String text, int fallback) {
        // Examples: "3" gives 3, while "0", "-2" and "abc" each give the fallback.
        try {
            int page = Integer.parseInt(text);
            return page > 0 ? page : fallback;
        } catch (NumberFormatException | NullPointerException notNumber) {
            return fallback;
        }
    }

    /** Sends to a player through the player's scheduler; to the console directly. */
    public static void reply(ZenviTro plugin, CommandSender sender, String key, Map<String, String> values) {
        if (sender instanceof Player player) {
            // A player who has gone offline by the time a task replies gets nothing.
            if (!player.isOnline()) {
                return;
            }
            // The send is handed to the player's scheduler, so callers inside plugin.io() tasks
            // can reply to players through this method.
            plugin.scheduler().run(player, () -> plugin.messages().send(player, key, values));
        } else {
            plugin.messages().send(sender, key, values);
        }
    }

    public static void reply(ZenviTro plugin, CommandSender sender, String key) {
        reply(plugin, sender, key, Map.of());
    }

    public static void replyLines(ZenviTro plugin, CommandSender sender, List<String> lines) {
        if (sender instanceof Player player) {
            // All lines are sent inside one scheduled task, so they arrive together and in order.
            plugin.scheduler().run(player, () -> lines.forEach(player::sendMessage));
        } else {
            lines.forEach(sender::sendMessage);
        }
    }

    /**
     * Returns a mutable map of the usual money placeholders: the formatted amount, the currency's
     * display name for that amount, its id and its symbol.
     */
    public static Map<String, String> money(Currency currency, long minor) {
        return values("{amount}", CurrencyFormat.format(currency, minor),
                "{currency}", currency.displayName(minor),
                "{currency_id}", currency.id(),
                "{symbol}", currency.symbol());
    }

    public static void failure(ZenviTro plugin, CommandSender sender, TransactionResult result,
                               Currency currency, Map<String, String> values) {
        // Copies the caller's map so it is left unchanged. putIfAbsent keeps any {currency} or
        // {amount} the caller supplied, while {balance} and {max} are always overwritten.
        Map<String, String> merged = new HashMap<>(values);
        if (currency != null) {
            merged.putIfAbsent("{currency}", currency.plural());
            // result.balance() is formatted in the given currency, so callers pass the currency
            // that balance belongs to.
            merged.put("{balance}", CurrencyFormat.format(currency, result.balance()));
            merged.put("{max}", CurrencyFormat.format(currency, currency.maxBalance()));
        }
        // Hint at valid ids for any status that names a currency, not just the one we were given.
        merged.putIfAbsent("{currencies}", String.join(", ", plugin.currencies().ids()));

        String key = switch (result.status()) {
            case INSUFFICIENT_FUNDS -> "economy.insufficient-funds";
            case MAX_BALANCE -> "economy.max-balance";
            case NOT_TRANSFERABLE -> "economy.not-transferable";
            case CANCELLED -> "economy.cancelled";
            case UNKNOWN_CURRENCY -> "general.unknown-currency";
            case INVALID_AMOUNT -> "general.invalid-amount";
            case SAME_ACCOUNT -> "pay.self";
            case RATE_LIMITED -> "general.rate-limited";
            case ALREADY_APPLIED -> "admin.already-applied";
            case NOT_FOUND -> "admin.rollback-not-found";
            case ALREADY_REVERSED -> "admin.rollback-already";
            // Any status not listed above falls back to the storage error message.
            default -> "general.storage-error";
        };
        // Keys whose text uses {amount} still get a value, possibly empty, when the caller
        // supplied none.
        merged.putIfAbsent("{amount}", "");
        Commands.reply(plugin, sender, key, merged);
    }
}
