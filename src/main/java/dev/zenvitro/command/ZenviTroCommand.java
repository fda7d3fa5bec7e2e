/*
 * Routes the plugin's three command roots ("dyma", "economy" and the main one) to help pages,
 * language switching, economy admin actions and the auction and estate admin handlers, and offers
 * tab completion that follows the same routing. Permission checks happen in layers: a broad admin
 * gate first, then one check per action inside adminAction, economyAdmin or module. Balance
 * changes, log reads and merges go to plugin.io(), and their results come back through
 * Commands.reply. Imports run on the scheduler's async pool, and the importing flag lets only one
 * run at a time. Help rows are message keys filtered by permission and loaded modules, then split
 * into pages.
 */
package dev.zenvitro.command;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.credits.CreditsService;
import dev.zenvitro.economy.Account;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.Transaction;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.economy.TransactionResult;
import dev.zenvitro.importer.EssentialsImporter;
import dev.zenvitro.importer.ImportEntry;
import dev.zenvitro.importer.VaultImporter;
import dev.zenvitro.lang.Language;
import dev.zenvitro.util.CommandWords;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One instance serves both execution and completion. It owns the importing flag, so the
 * one-import-at-a-time rule covers every sender that goes through this instance.
 */
public final class ZenviTroCommand implements CommandExecutor, TabCompleter {

    /**
     * Transactions shown per log page. Page n reads from offset (n - 1) * 10, so page 3 starts at
     * offset 20.
     */
    private static final int LOG_PAGE = 10;

    private final ZenviTro plugin;
    /**
     * Set by compareAndSet only after an import request passes validation, and cleared in the
     * async task's finally block. A second import is refused while one runs, and a failed import
     * still releases the flag.
     */
    private final AtomicBoolean importing = new AtomicBoolean();

    public ZenviTroCommand(ZenviTro plugin) {
        this.plugin = plugin;
    }

    /**
     * Rows per help page for players. Consoles get all rows on one page. With 17 allowed player
     * rows, (17 + 7) / 8 gives 3 pages.
     */
    static final int HELP_PAGE_SIZE = 8;

    /**
     * Each word becomes the key "help-v2.<word>" if helpRows allows it for the sender. The list
     * order is the display order.
     */
    static final List<String> PLAYER_HELP = List.of(
        "balance", "balance-others", "pay", "baltop", "credits", "credits-send", "credits-exchange",
        "ah", "ah-sell", "ah-search", "ah-collect",
        "estate", "estate-sell", "estate-rent", "estate-mine", "language", "short"
    );

    /**
     * Each word becomes "admin-help.<word>" when permitted. Words not matched by a case in
     * helpRows need the economy permission.
     */
    static final List<String> ADMIN_HELP = List.of(
        "give", "take", "set", "reset", "log", "rollback", "merge", "import",
        "ah-remove", "ah-price", "ah-purge",
        "estate-unlist", "lang", "reload", "dyma", "eco"
    );

    /**
     * The only subcommands the "economy" root accepts, and also its help rows. Eight words fill
     * exactly one page of HELP_PAGE_SIZE, so its tab completion offers page 1 only.
     */
    static final List<String> ECONOMY_WORDS = List.of(
        "give", "take", "set", "reset", "log", "rollback", "merge", "import"
    );

    /**
     * Admin words the main command accepts directly, without the "admin" word in front. Each still
     * passes through adminAction's own permission checks.
     */
    private static final List<String> LEGACY_ADMIN_WORDS = List.of(
        "give", "take", "set", "reset", "log", "rollback", "merge", "import",
        "ah", "auction", "estate", "reload"
    );

    /**
     * Returns true on every path, so Bukkit never prints the plugin.yml usage text. Every error is
     * sent as a message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Drops a namespace prefix so help links use the bare label. "zenvitro:market" becomes
        // "market". Without a colon, indexOf gives -1 and the label stays whole.
        label = label.substring(label.indexOf(':') + 1);
        // Routing uses the command's registered name, so any alias lands here. The root passed on
        // uses the label the sender typed, so help links repeat that alias.
        if (command.getName().equalsIgnoreCase("dyma")) { admin(sender, "/" + label, args); return true; }
        if (command.getName().equalsIgnoreCase("economy")) { economy(sender, "/" + label, args); return true; }
        // No arguments means help. CommandWords.canonical maps the typed word to the form the
        // switch compares against.
        String sub = args.length == 0 ? "help" : CommandWords.canonical(args[0]);
        switch (sub) {
            case "help" -> help(sender, false, args.length > 1 ? args[1] : null, "/" + label);
            case "language" -> language(sender, args);
            // The admin word is stripped so admin() sees its own subcommand at index 0. The root
            // keeps the typed admin word, so links read like "/market admin help 2".
            case "admin" -> admin(sender, "/" + label + " " + args[0], Arrays.copyOfRange(args, 1, args.length));
            default -> {
                // Words outside the list get unknown-command without reaching adminAction. A
                // permission failure inside adminAction sends its own no-permission message and
                // counts as handled.
                if (!LEGACY_ADMIN_WORDS.contains(sub) || !adminAction(sender, sub, args))
                    plugin.messages().send(sender, "general.unknown-command");
            }
        }
        return true;
    }

    /**
     * Any one of the four admin permissions opens this root. Each action then checks its own
     * permission, so a sender with only zenvitro.admin.ah reaches here but is refused for give.
     */
    private void admin(CommandSender sender, String root, String[] args) {
        if (!anyAdmin(sender)) { plugin.messages().send(sender, "general.no-permission"); return; }
        String sub = args.length == 0 ? "help" : CommandWords.canonical(args[0]);
        if (sub.equals("help")) { help(sender, true, args.length > 1 ? args[1] : null, root); return; }
        // Under the admin root, "language" always changes the server default, even for players.
        // Under the main command a player changes only their own setting.
        if (sub.equals("language")) { serverLanguage(sender, args); return; }
        if (!adminAction(sender, sub, args))
            plugin.messages().send(sender, "admin.unknown", Commands.values("{command}",
                root + " " + helpWord(sender)));
    }

    /**
     * Needs the economy permission before anything else and accepts only ECONOMY_WORDS. Reload, ah
     * or estate typed here get admin.unknown even though adminAction handles them.
     */
    private void economy(CommandSender sender, String root, String[] args) {
        if (!sender.hasPermission("zenvitro.admin.economy")) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        String sub = args.length == 0 ? "help" : CommandWords.canonical(args[0]);
        if (sub.equals("help")) {
            List<String> rows = new ArrayList<>();
            // Rows come straight from ECONOMY_WORDS, not from helpRows, because the root gate
            // above already proves the economy permission that every one of these rows needs.
            for (String word : ECONOMY_WORDS) rows.add("admin-help." + word);
            // The "/dyma " prefix inside each row's text is replaced with this root. For example,
            // "/dyma give ..." shows as "/eco give ..." when the sender typed /eco.
            help(sender, rows, "economy-help.header", "admin-help.footer",
                args.length > 1 ? args[1] : null, root, "/dyma ");
            return;
        }
        if (!ECONOMY_WORDS.contains(sub) || !adminAction(sender, sub, args))
            plugin.messages().send(sender, "admin.unknown", Commands.values("{command}",
                root + " " + helpWord(sender)));
    }

    /**
     * True if the sender holds the full admin permission or any one of the three module-specific
     * ones.
     */
    private boolean anyAdmin(CommandSender sender) {
        return sender.hasPermission("zenvitro.admin") || sender.hasPermission("zenvitro.admin.economy")
                || sender.hasPermission("zenvitro.admin.ah") || sender.hasPermission("zenvitro.admin.estate");
    }

    /**
     * Returns false only for words it has no case for, so callers can print their own unknown
     * message. It returns true even when a permission check refused the action, because that check
     * has already replied.
     */
    private boolean adminAction(CommandSender sender, String sub, String[] args) {
        switch (sub) {
            case "give" -> { if (economyAdmin(sender)) give(sender, args); }
            // reload checks zenvitro.admin itself rather than the economy permission.
            case "reload" -> reload(sender);
            case "take" -> { if (economyAdmin(sender)) take(sender, args); }
            case "set" -> { if (economyAdmin(sender)) set(sender, args); }
            case "reset" -> { if (economyAdmin(sender)) reset(sender, args); }
            case "log" -> { if (economyAdmin(sender)) log(sender, args); }
            case "rollback" -> { if (economyAdmin(sender)) rollback(sender, args); }
            case "merge" -> { if (economyAdmin(sender)) merge(sender, args); }
            case "import" -> { if (economyAdmin(sender)) importBalances(sender, args); }
            // Both the short and the long word reach the same auction handler.
            case "ah", "auction" -> module(sender, "auction", "zenvitro.admin.ah", args);
            case "estate" -> module(sender, "estate", "zenvitro.admin.estate", args);
            default -> { return false; }
        }
        return true;
    }

    /**
     * Sends the refusal itself, so each caller only needs to skip the action on false.
     */
    private boolean economyAdmin(CommandSender sender) {
        if (sender.hasPermission("zenvitro.admin.economy")) return true;
        plugin.messages().send(sender, "general.no-permission");
        return false;
    }

    /**
     * Gives the display form of "help" chosen by the flag from Commands.turkish, used when
     * building page links such as "/dyma help 2".
     */
    private String helpWord(CommandSender sender) { return CommandWords.display("help", Commands.turkish(plugin, sender)); }

    /**
     * Returns message keys, not text. Admin mode filters ADMIN_HELP by permission and, for the
     * module rows, by whether the module is loaded. Player mode filters PLAYER_HELP and then
     * appends the admin pointer row for anyone passing anyAdmin. The pages method uses the same
     * list, so its page count matches what help shows.
     */
    List<String> helpRows(CommandSender sender, boolean admin) {
        List<String> rows = new ArrayList<>();
        boolean player = sender instanceof Player;
        if (admin) {
            for (String row : ADMIN_HELP) {
                boolean allowed = switch (row) {
                    case "dyma" -> anyAdmin(sender);
                    case "eco" -> sender.hasPermission("zenvitro.admin.economy");
                    case "reload", "lang" -> sender.hasPermission("zenvitro.admin");
                    case "ah-remove", "ah-price", "ah-purge" -> plugin.moduleLoaded("auction")
                            && sender.hasPermission("zenvitro.admin.ah");
                    case "estate-unlist" -> plugin.moduleLoaded("estate")
                            && sender.hasPermission("zenvitro.admin.estate");
                    // Covers give, take, set, reset, log, rollback, merge and import.
                    default -> sender.hasPermission("zenvitro.admin.economy");
                };
                if (allowed) rows.add("admin-help." + row);
            }
            return rows;
        }
        // Read once before the loop, so every row sees the same module and credits state.
        boolean credits = plugin.credits().enabled();
        boolean auction = plugin.moduleLoaded("auction");
        boolean estate = plugin.moduleLoaded("estate");
        for (String row : PLAYER_HELP) {
            boolean allowed = switch (row) {
                // Rows that act on the sender's own account require a Player. A console sees only
                // the rows that take a target or need no account.
                case "balance" -> player && sender.hasPermission("zenvitro.balance");
                case "balance-others" -> sender.hasPermission("zenvitro.balance.others");
                case "pay" -> player && plugin.getConfig().getBoolean("pay.enabled", true)
                        && sender.hasPermission("zenvitro.pay");
                case "baltop" -> sender.hasPermission("zenvitro.baltop");
                case "credits" -> player && credits && sender.hasPermission("zenvitro.credits");
                case "credits-send" -> player && credits && sender.hasPermission("zenvitro.credits.send");
                case "credits-exchange" -> player && credits
                        && plugin.getConfig().getBoolean("credits.exchange.enabled", true)
                        && sender.hasPermission("zenvitro.credits.exchange");
                case "ah", "ah-search" -> auction && sender.hasPermission("zenvitro.ah");
                case "ah-sell" -> player && auction && sender.hasPermission("zenvitro.ah.sell");
                case "ah-collect" -> player && auction && sender.hasPermission("zenvitro.ah");
                case "estate" -> estate && sender.hasPermission("zenvitro.estate");
                case "estate-sell" -> player && estate && sender.hasPermission("zenvitro.estate.sell");
                case "estate-rent" -> player && estate && sender.hasPermission("zenvitro.estate.rent");
                case "estate-mine" -> player && estate && sender.hasPermission("zenvitro.estate");
                // Language and short have no permission check.
                default -> true;
            };
            if (allowed) rows.add("help-v2." + row);
        }
        if (anyAdmin(sender)) rows.add("help-v2.admin");
        return rows;
    }

    /**
     * The command argument is null, so each row is sent as its message with no prefix rewriting.
     */
    private void help(CommandSender sender, boolean admin, String requestedPage, String root) {
        help(sender, helpRows(sender, admin), admin ? "admin-help.header" : "help-v2.header",
            admin ? "admin-help.footer" : "help-v2.footer", requestedPage, root, null);
    }

    private void help(CommandSender sender, List<String> rows, String header, String footer,
                      String requestedPage, String root, String command) {
        // Consoles get every row on a single page.
        int size = sender instanceof Player ? HELP_PAGE_SIZE : Math.max(1, rows.size());
        // Ceiling division: 9 rows at size 8 gives (9 + 7) / 8 = 2 pages. With no rows, size is 1
        // and pages is 1, so only the header and footer are sent.
        int pages = Math.max(1, (rows.size() + size - 1) / size);
        // A requested page past the end is clamped to the last page. For example, asking for page
        // 5 of 3 shows page 3.
        int page = Math.min(Commands.page(requestedPage, 1), pages);
        plugin.messages().send(sender, header);
        // Page 2 of 9 rows at size 8 takes subList(8, 9), a single row. The min keeps the last
        // page from running past the list.
        for (String key : rows.subList((page - 1) * size, Math.min(rows.size(), page * size))) {
            // When a command prefix is given, the raw text is fetched and that prefix is replaced
            // with the typed root, then sent directly.
            if (command == null) plugin.messages().send(sender, key);
            else sender.sendMessage(plugin.messages().get(sender, key).replace(command, root + " "));
        }
        // The paging line appears only when there is more than one page. On the last page the
        // help-v2.page key is used, though the {command} value still holds page + 1.
        if (pages > 1) {
            String next = root + " " + helpWord(sender) + " " + (page + 1);
            plugin.messages().send(sender, page < pages ? "help-v2.page-next" : "help-v2.page",
                    Commands.values("{page}", String.valueOf(page), "{pages}", String.valueOf(pages), "{command}", next));
        }
        plugin.messages().send(sender, footer);
    }

    /**
     * Sends general.reload or general.reload-failed depending on whether tryReloadPlugin reports
     * success.
     */
    private void reload(CommandSender sender) {
        if (!sender.hasPermission("zenvitro.admin")) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        plugin.messages().send(sender, plugin.tryReloadPlugin() ? "general.reload" : "general.reload-failed");
    }

    /**
     * Missing argument gives null. A word matching "auto" through CommandWords.is is stored as the
     * literal "auto", and anything else is normalized by CommandWords.plain and must appear in
     * Language.codes.
     */
    private void serverLanguage(CommandSender sender, String[] args) {
        if (!sender.hasPermission("zenvitro.admin")) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        String code = args.length < 2 ? null : CommandWords.is(args[1], "auto") ? "auto" : CommandWords.plain(args[1]);
        if (code == null || !(code.equals("auto") || Language.codes().contains(code))) {
            Commands.problem(plugin, sender, "general.invalid-language", Map.of(), "admin.language-usage");
            return;
        }
        // Writes language.default through applyConfigChanges. On false, the sender gets
        // reload-failed and no success message.
        if (!plugin.applyConfigChanges(Map.of("language.default", code))) {
            plugin.messages().send(sender, "general.reload-failed");
            return;
        }
        plugin.messages().send(sender, "general.server-language-changed",
                Map.of("{language}", plugin.messages().get(sender, "value.language-" + code)));
    }

    /**
     * Players set only their own language and need no permission. Any other sender changes the
     * server default and needs zenvitro.admin.
     */
    private void language(CommandSender sender, String[] args) {
        String code = args.length < 2 ? null : CommandWords.is(args[1], "auto") ? "auto" : CommandWords.plain(args[1]);
        if (code == null || !(code.equals("auto") || Language.codes().contains(code))) {
            Commands.problem(plugin, sender, "general.invalid-language", Map.of(),
                    "general.language-usage");
            return;
        }
        // Players store a per-UUID choice in the message service. The code reaches the permission
        // check below only for non-player senders.
        if (sender instanceof Player player) {
            plugin.messages().setPlayerLanguage(player.getUniqueId(), code);
            plugin.messages().send(sender, "general.language-changed",
                    Map.of("{language}", plugin.messages().get(sender, "value.language-" + code)));
            return;
        }
        if (!sender.hasPermission("zenvitro.admin")) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        if (!plugin.applyConfigChanges(Map.of("language.default", code))) {
            plugin.messages().send(sender, "general.reload-failed");
            return;
        }
        plugin.messages().send(sender, "general.server-language-changed",
                Map.of("{language}", plugin.messages().get(sender, "value.language-" + code)));
    }

    /**
     * player is the name as typed, resolved later on the io thread. minor is the amount in minor
     * units. next is the index of the first argument after the amount and any currency word.
     */
    private record Amount(String player, Currency currency, long minor, int next) {}

    /**
     * Accepts "<player> <amount>", "<player> <currency> <amount>" and "<player> <amount>
     * <currency>". For ["give","p1","gems","5"], the currency is gems, amountText is "5" and next
     * is 4. For ["give","p1","5","gems"], the currency comes from args[3] and next is 4. For
     * ["give","p1","5","t1"], the currency stays primary and next is 3.
     */
    private Amount amount(CommandSender sender, String[] args, String usage, boolean allowZero) {
        if (args.length < 3) {
            plugin.messages().send(sender, usage);
            return null;
        }
        Currency currency = plugin.currencies().primary();
        String amountText = args[2];
        int next = 3;
        // A currency id in args[2] takes precedence. Only when args[2] is not a currency is
        // args[3] tried as one.
        Currency first = plugin.currencies().get(args[2]);
        if (first != null && args.length > 3) {
            currency = first;
            amountText = args[3];
            next = 4;
        } else if (args.length > 3 && plugin.currencies().get(args[3]) != null) {
            currency = plugin.currencies().get(args[3]);
            next = 4;
        } else if (first != null) {
            Map<String, String> values = Commands.money(first, 0);
            values.put("{currency}", first.plural());
            Commands.problem(plugin, sender, "admin.amount-missing", values, usage);
            return null;
        }
        // Rejects unparsable or negative input, and zero unless allowZero is set. Only set passes
        // true, so "set p1 0" works but "give p1 0" is refused.
        OptionalLong minor = CurrencyFormat.parse(currency, amountText);
        if (minor.isEmpty() || minor.getAsLong() < 0 || !allowZero && minor.getAsLong() == 0) {
            Commands.problem(plugin, sender, "general.invalid-amount",
                    Map.of("{amount}", amountText), usage);
            return null;
        }
        return new Amount(args[1], currency, minor.getAsLong(), next);
    }

    /**
     * Validates the optional currency before any async work, so a bad id is reported with the list
     * of configured ids and nothing is changed.
     */
    private void reset(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "admin.reset-usage");
            return;
        }
        Currency only = args.length > 2 ? plugin.currencies().get(args[2]) : null;
        if (args.length > 2 && only == null) {
            Commands.problem(plugin, sender, "general.unknown-currency", Commands.values(
                    "{currency}", args[2], "{currencies}", String.join(", ", plugin.currencies().ids())),
                    "admin.reset-usage");
            return;
        }
        // Name resolution runs inside the io task, together with the balance writes.
        plugin.io().execute(() -> {
            Commands.Target target = Commands.resolve(plugin, args[1]);
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found",
                        Commands.values("{player}", args[1]));
                return;
            }
            // One reply per currency. On the first failure the loop returns, so currencies already
            // reset stay reset and later ones are left untouched.
            for (Currency currency : only != null ? List.of(only) : plugin.currencies().all()) {
                // External currencies are never set here.
                if (currency.external()) continue;
                TransactionResult result = plugin.economy().set(target.id(), currency,
                        currency.startingBalance(), note(sender));
                Map<String, String> values = Commands.money(currency, currency.startingBalance());
                values.put("{player}", target.display());
                if (!result.success()) {
                    Commands.failure(plugin, sender, result, currency, values);
                    return;
                }
                values.put("{balance}", CurrencyFormat.format(currency, result.balance()));
                values.put("{currency}", currency.plural());
                Commands.reply(plugin, sender, "admin.reset", values);
            }
        });
    }

    /**
     * An optional transaction id follows the amount, for example "give p1 5 order-7". It must be 1
     * to 128 characters from letters, digits, underscore, dot, colon and hyphen, checked before
     * any async work.
     */
    private void give(CommandSender sender, String[] args) {
        Amount parsed = amount(sender, args, "admin.give-usage", false);
        if (parsed == null) return;
        String txid = args.length > parsed.next() ? args[parsed.next()] : null;
        if (txid != null && !txid.matches("[A-Za-z0-9_.:\\-]{1,128}")) {
            Commands.problem(plugin, sender, "admin.invalid-txid", Map.of("{txid}", txid), "admin.give-usage");
            return;
        }
        Currency currency = parsed.currency();
        plugin.io().execute(() -> {
            Commands.Target target = Commands.resolve(plugin, parsed.player());
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found",
                        Commands.values("{player}", parsed.player()));
                return;
            }
            // A transaction id on the credits currency marks a top-up delivery.
            boolean topUp = txid != null && plugin.credits().credits() != null
                    && currency.id().equals(plugin.credits().credits().id());
            long bonus = 0;
            TransactionResult result;
            if (topUp) {
                // The top-up path returns both the delivery result and a separately computed
                // bonus, which feed the reply below.
                CreditsService.TopUp done = plugin.credits().topUp(target.id(), parsed.minor(), txid);
                result = done.delivery();
                bonus = done.bonusAmount();
            } else {
                result = plugin.economy().give(target.id(), currency, parsed.minor(),
                        TransactionKind.GIVE, note(sender), txid);
            }
            Map<String, String> values = Commands.money(currency, parsed.minor());
            values.put("{player}", target.display());
            values.put("{txid}", txid == null ? "-" : txid);
            // A reused transaction id gets its own reply. This check runs before the generic
            // success test, so it wins whatever success() reports for that status.
            if (result.status() == TransactionResult.Status.ALREADY_APPLIED) {
                Commands.reply(plugin, sender, "admin.already-applied", values);
                return;
            }
            if (!result.success()) {
                Commands.failure(plugin, sender, result, currency, values);
                return;
            }
            // The shown balance is the delivery result's balance plus the bonus. For a plain give
            // the bonus is 0, so it equals result.balance().
            values.put("{balance}", CurrencyFormat.format(currency, result.balance() + bonus));
            values.put("{id}", result.transaction().id());
            values.put("{bonus}", CurrencyFormat.format(currency, bonus));
            Commands.reply(plugin, sender, bonus > 0 ? "admin.given-bonus" : "admin.given", values);
            // Called only after the admin reply, and only for the top-up path that succeeded.
            if (topUp) announceTopUp(target, currency, parsed.minor(), bonus);
        });
    }

    /**
     * Runs on the io thread that called it. The recipient is told only if online, and the
     * server-wide broadcast is handed to runGlobal and happens only when credits.announce-topups
     * is true, which defaults to false.
     */
    private void announceTopUp(Commands.Target target, Currency currency, long amount, long bonus) {
        Player online = Bukkit.getPlayer(target.id());
        if (online != null) {
            Map<String, String> values = Commands.money(currency, amount);
            Commands.reply(plugin, online, "credits.topup-received", values);
            if (bonus > 0) Commands.reply(plugin, online, "credits.bonus-received", Commands.money(currency, bonus));
        }
        // Builds its own value map, so the map captured by the scheduled broadcast is not shared
        // with the direct message above.
        if (plugin.getConfig().getBoolean("credits.announce-topups", false)) {
            Map<String, String> values = Commands.money(currency, amount);
            values.put("{player}", target.display());
            plugin.scheduler().runGlobal(() ->
                    plugin.messages().broadcast(null, "credits.topup-announce", values));
        }
    }

    /**
     * Same argument forms as give, but with no transaction id. Zero is refused, and failures such
     * as a short balance are worded by Commands.failure.
     */
    private void take(CommandSender sender, String[] args) {
        Amount parsed = amount(sender, args, "admin.take-usage", false);
        if (parsed == null) return;
        plugin.io().execute(() -> {
            Commands.Target target = Commands.resolve(plugin, parsed.player());
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found",
                        Commands.values("{player}", parsed.player()));
                return;
            }
            // The note records which sender made the withdrawal, and the kind is TAKE.
            TransactionResult result = plugin.economy().withdraw(target.id(), parsed.currency(), parsed.minor(),
                    TransactionKind.TAKE, note(sender));
            Map<String, String> values = Commands.money(parsed.currency(), parsed.minor());
            values.put("{player}", target.display());
            if (!result.success()) {
                Commands.failure(plugin, sender, result, parsed.currency(), values);
                return;
            }
            values.put("{balance}", CurrencyFormat.format(parsed.currency(), result.balance()));
            values.put("{id}", result.transaction().id());
            Commands.reply(plugin, sender, "admin.taken", values);
        });
    }

    private void set(CommandSender sender, String[] args) {
        // Passes allowZero as true, so a balance can be set to exactly zero. Negative input is
        // still refused by amount().
        Amount parsed = amount(sender, args, "admin.set-usage", true);
        if (parsed == null) return;
        plugin.io().execute(() -> {
            Commands.Target target = Commands.resolve(plugin, parsed.player());
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found",
                        Commands.values("{player}", parsed.player()));
                return;
            }
            TransactionResult result = plugin.economy().set(target.id(), parsed.currency(),
                    parsed.minor(), note(sender));
            Map<String, String> values = Commands.money(parsed.currency(), parsed.minor());
            values.put("{player}", target.display());
            if (!result.success()) {
                Commands.failure(plugin, sender, result, parsed.currency(), values);
                return;
            }
            values.put("{balance}", CurrencyFormat.format(parsed.currency(), result.balance()));
            Commands.reply(plugin, sender, "admin.set", values);
        });
    }

    /**
     * Stored with each admin transaction, so the log line shows "by" plus the sender's name.
     */
    private static String note(CommandSender sender) {
        return "by " + sender.getName();
    }

    /**
     * The page number is parsed on the command thread, while the target lookup and storage reads
     * run on the io executor.
     */
    private void log(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "admin.log-usage");
            return;
        }
        int page = args.length > 2 ? Commands.page(args[2], 1) : 1;
        plugin.io().execute(() -> {
            Commands.Target target = Commands.resolve(plugin, args[1]);
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found",
                        Commands.values("{player}", args[1]));
                return;
            }
            try {
                // Flushes pending economy writes first, so the count and page read from the store
                // include recent changes.
                plugin.economy().flush();
                int total = plugin.store().transactionCount(target.id());
                List<Transaction> list = plugin.store().transactions(target.id(), (page - 1) * LOG_PAGE, LOG_PAGE);
                // An empty page means either no history at all (log-empty) or a page past the end
                // (invalid-page). With 23 transactions, asking for page 4 reports 3 pages.
                if (list.isEmpty()) {
                    Commands.reply(plugin, sender, total == 0 ? "admin.log-empty" : "general.invalid-page",
                            Commands.values("{player}", target.display(),
                                    "{pages}", String.valueOf(Math.max(1, (total + LOG_PAGE - 1) / LOG_PAGE))));
                    return;
                }
                // A new formatter per run means no formatter instance is shared between io tasks.
                // Times use the JVM default time zone.
                SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                List<String> lines = new ArrayList<>();
                lines.add(plugin.messages().get(sender, "admin.log-header", Commands.values(
                        "{player}", target.display(), "{page}", String.valueOf(page),
                        "{pages}", String.valueOf(Math.max(1, (total + LOG_PAGE - 1) / LOG_PAGE)))));
                for (Transaction transaction : list) {
                    // If a transaction's currency is no longer configured, the raw minor amount is
                    // shown with its stored currency id.
                    Currency currency = plugin.currencies().get(transaction.currency());
                    String amount = currency == null ? transaction.amount() + " " + transaction.currency()
                            : CurrencyFormat.format(currency, transaction.amount());
                    boolean incoming = target.id().equals(transaction.to());
                    UUID other = incoming ? transaction.from() : transaction.to();
                    // The sign is "+" when the target is the recipient. The other party is the
                    // opposite side, and "-" when that side is null.
                    lines.add(plugin.messages().get(sender, "admin.log-line", Commands.values(
                            "{time}", time.format(new Date(transaction.timestamp())),
                            "{id}", transaction.id(),
                            "{kind}", transaction.kind().name(),
                            "{sign}", incoming ? "+" : "-",
                            "{amount}", amount,
                            "{other}", other == null ? "-" : name(other),
                            "{note}", transaction.note() == null ? "" : transaction.note(),
                            "{reversed}", transaction.reversedBy() == null ? "" : plugin.messages().get(
                                    sender, "admin.log-reversed", Commands.values("{id}", transaction.reversedBy())))));
                }
                Commands.replyLines(plugin, sender, lines);
            } catch (Exception failure) {
                plugin.getLogger().warning("Could not read the transaction log: " + failure.getMessage());
                Commands.reply(plugin, sender, "general.storage-error");
            }
        });
    }

    /**
     * Tries the cached account name, then the server's offline-player name, and falls back to the
     * first 8 characters of the UUID string, its first hex group.
     */
    private String name(UUID id) {
        Account account = plugin.economy().cached(id);
        if (account != null && account.name() != null) return account.name();
        String name = Bukkit.getOfflinePlayer(id).getName();
        return name == null ? id.toString().substring(0, 8) : name;
    }

    /**
     * The transaction id is passed through as typed. A third argument matching "force" sets the
     * force flag handed to the economy's rollback.
     */
    private void rollback(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "admin.rollback-usage");
            return;
        }
        boolean force = args.length > 2 && CommandWords.is(args[2], "force");
        String id = args[1];
        plugin.io().execute(() -> {
            TransactionResult result = plugin.economy().rollback(id, force);
            Map<String, String> values = Commands.values("{id}", id);
            // A rollback that would push a balance below zero gets its own message. This check
            // comes before the generic failure path.
            if (result.status() == TransactionResult.Status.INSUFFICIENT_FUNDS) {
                Commands.reply(plugin, sender, "admin.rollback-negative", values);
                return;
            }
            if (!result.success()) {
                Commands.failure(plugin, sender, result, null, values);
                return;
            }
            // The reply describes the reversal transaction the rollback created, including its id
            // and amount.
            Transaction reversal = result.transaction();
            Currency currency = plugin.currencies().get(reversal.currency());
            values.putAll(Commands.money(currency, reversal.amount()));
            values.put("{reversal}", reversal.id());
            Commands.reply(plugin, sender, "admin.rollback-done", values);
        });
    }

    /**
     * Both names are resolved on the io thread. The not-found reply names the first name that
     * failed to resolve.
     */
    private void merge(CommandSender sender, String[] args) {
        if (args.length < 3) {
            plugin.messages().send(sender, "admin.merge-usage");
            return;
        }
        plugin.io().execute(() -> {
            Commands.Target from = Commands.resolve(plugin, args[1]);
            Commands.Target to = Commands.resolve(plugin, args[2]);
            if (from == null || to == null) {
                Commands.reply(plugin, sender, "general.player-not-found",
                        Commands.values("{player}", from == null ? args[1] : args[2]));
                return;
            }
            if (from.id().equals(to.id())) {
                Commands.reply(plugin, sender, "admin.merge-same");
                return;
            }
            // Balances merge first. If moving ownership below then throws, the balance merge is
            // not undone and only a storage error is reported.
            TransactionResult result = plugin.economy().merge(from.id(), to.id());
            Map<String, String> values = Commands.values("{from}", from.display(), "{to}", to.display());
            if (!result.success()) {
                Commands.failure(plugin, sender, result, null, values);
                return;
            }
            // Moves stored ownership records to the target id and name after the balances have
            // moved.
            try {
                plugin.store().mergeOwnership(from.id(), to.id(), to.name());
            } catch (Exception failure) {
                plugin.getLogger().warning("Balances were merged, but moving listings and leases failed: "
                        + failure.getMessage());
                Commands.reply(plugin, sender, "general.storage-error");
                return;
            }
            // Runs only after both steps succeed. The count is the number of transactions in the
            // merge result.
            plugin.fireMerge(from.id(), to.id());
            values.put("{count}", String.valueOf(result.transactions().size()));
            Commands.reply(plugin, sender, "admin.merge-done", values);
        });
    }

    /**
     * Accepts "vault" or any word starting with "essentials". All validation, including the source
     * check, happens before the importing flag is taken, so a refused request never holds it.
     */
    private void importBalances(CommandSender sender, String[] args) {
        boolean vault = args.length >= 2 && CommandWords.plain(args[1]).equals("vault");
        boolean essentials = args.length >= 2 && CommandWords.plain(args[1]).startsWith("essentials");
        if (!vault && !essentials) {
            plugin.messages().send(sender, "admin.import-usage");
            return;
        }
        Currency currency = plugin.currencies().primary();
        // Imports write into the primary currency, which must exist and not be external.
        if (currency == null || currency.external()) {
            plugin.messages().send(sender, "admin.import-external");
            return;
        }
        // Goes two levels up from the data folder's absolute path. The config path is relative to
        // that folder and defaults to plugins/Essentials/userdata.
        File serverFolder = plugin.getDataFolder().getAbsoluteFile().getParentFile().getParentFile();
        File userdata = new File(serverFolder,
                plugin.getConfig().getString("import.essentials-userdata", "plugins/Essentials/userdata"));
        EssentialsImporter essentialsImporter = new EssentialsImporter(userdata, plugin.getLogger());
        Economy source = null;
        if (vault) {
            source = plugin.otherVaultEconomy();
            if (source == null) {
                plugin.messages().send(sender, "admin.import-no-vault");
                return;
            }
        } else if (!essentialsImporter.present()) {
            plugin.messages().send(sender, "admin.import-not-found", Map.of("{path}", userdata.getPath()));
            return;
        }
        // Atomic test-and-set. If another import holds the flag, this one stops here without
        // touching it.
        if (!importing.compareAndSet(false, true)) {
            plugin.messages().send(sender, "admin.import-running");
            return;
        }
        plugin.messages().send(sender, "admin.import-started");
        // Copied into a local that is never reassigned, because source is reassigned above and a
        // lambda can only capture effectively final locals.
        Economy vaultSource = source;
        plugin.scheduler().runAsync(() -> {
            try {
                int skipped = 0;
                List<ImportEntry> entries;
                if (vault) {
                    entries = new VaultImporter(vaultSource, plugin.getLogger())
                            .read(Bukkit.getOfflinePlayers());
                } else {
                    // The Essentials reader reports its own skipped count, which seeds the total.
                    // Entries that fail conversion below are added to it.
                    EssentialsImporter.Result read = essentialsImporter.read();
                    entries = read.entries;
                    skipped = read.skipped;
                }
                int imported = 0;
                int kept = 0;
                int done = 0;
                for (ImportEntry entry : entries) {
                    long minor;
                    // toMinor throwing ArithmeticException marks an amount too large for the
                    // currency. That entry is skipped, not failed.
                    try {
                        minor = currency.toMinor(entry.amount());
                    } catch (ArithmeticException tooLarge) {
                        skipped++;
                        continue;
                    }
                    // A true result counts as imported and false counts as kept.
                    if (plugin.economy().importBalance(entry.id(), entry.name(), currency, minor)) imported++;
                    else kept++;
                    // Every 1000 entries, progress is logged and pending writes are flushed. With
                    // 2500 entries that happens at 1000 and 2000, and the rest goes in the final
                    // flush.
                    if (++done % 1000 == 0) {
                        plugin.getLogger().info("Import: " + done + " of " + entries.size() + " balances processed.");
                        plugin.economy().flush();
                    }
                }
                plugin.economy().flush();
                // Runs after the final flush. Cached accounts of online players are kept, as the
                // predicate shows.
                plugin.economy().evictIdle(id -> Bukkit.getPlayer(id) != null, 10_000);
                plugin.getLogger().info("Import finished: " + imported + " imported, "
                        + kept + " kept, " + skipped + " skipped.");
                Commands.reply(plugin, sender, "admin.import-done", Commands.values(
                        "{imported}", String.valueOf(imported),
                        "{kept}", String.valueOf(kept),
                        "{skipped}", String.valueOf(skipped)));
            } catch (Exception failure) {
                plugin.getLogger().warning("Import failed: " + failure);
                Commands.reply(plugin, sender, "admin.import-failed");
            } finally {
                importing.set(false);
            }
        });
    }

    /**
     * Permission comes first, then the handler lookup. A null handler means the module isn't
     * loaded, and its name is shown in the reply.
     */
    private void module(CommandSender sender, String module, String permission, String[] args) {
        if (!sender.hasPermission(permission)) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        AdminSubcommand handler = plugin.adminCommand(module);
        if (handler == null) {
            plugin.messages().send(sender, "general.module-not-loaded",
                    Map.of("{module}", plugin.messages().get(sender, "value.module-" + module)));
            return;
        }
        // Drops the module word, so "ah remove 12" reaches the handler as ["remove","12"].
        handler.execute(sender, Arrays.copyOfRange(args, 1, args.length));
    }

    /**
     * Follows the same routing as onCommand. Completion for the dyma root and for economy words
     * goes to adminComplete with the subcommand at index 0.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        boolean turkish = Commands.turkish(plugin, sender);
        if (command.getName().equalsIgnoreCase("dyma"))
            return adminComplete(sender, args, turkish);
        if (command.getName().equalsIgnoreCase("economy")) {
            if (!sender.hasPermission("zenvitro.admin.economy")) return List.of();
            if (args.length == 1) {
                List<String> options = new ArrayList<>(List.of(CommandWords.display("help", turkish)));
                options.addAll(CommandWords.choices(turkish, ECONOMY_WORDS.toArray(String[]::new)));
                return Commands.complete(args[0], options);
            }
            // Offers page numbers only to players, matching the one-page console help. Eight
            // economy words give (8 + 7) / 8 = 1 page.
            if (args.length == 2 && CommandWords.canonical(args[0]).equals("help")) {
                int pages = (ECONOMY_WORDS.size() + HELP_PAGE_SIZE - 1) / HELP_PAGE_SIZE;
                List<String> options = new ArrayList<>();
                for (int i = 1; i <= pages && sender instanceof Player; i++) options.add(String.valueOf(i));
                return Commands.complete(args[1], options);
            }
            return ECONOMY_WORDS.contains(CommandWords.canonical(args[0]))
                    ? adminComplete(sender, args, turkish) : List.of();
        }
        // Only help, language and admin are offered as first words. Typed direct admin words still
        // complete further through the last line below.
        if (args.length == 1) {
            List<String> options = new ArrayList<>(CommandWords.choices(turkish, "help", "language"));
            if (anyAdmin(sender)) options.add("admin");
            return Commands.complete(args[0], options);
        }
        String sub = CommandWords.canonical(args[0]);
        if (sub.equals("help") && args.length == 2) return pages(sender, false, args[1]);
        if (sub.equals("language") && args.length == 2) return languages(args[1], turkish);
        if (sub.equals("admin")) return adminComplete(sender, Arrays.copyOfRange(args, 1, args.length), turkish);
        return LEGACY_ADMIN_WORDS.contains(sub) ? adminComplete(sender, args, turkish) : List.of();
    }

    /**
     * args[0] is the subcommand. Options come from the permissions and loaded modules, so
     * completion offers only what adminAction would run.
     */
    private List<String> adminComplete(CommandSender sender, String[] args, boolean turkish) {
        if (!anyAdmin(sender) || args.length == 0) return List.of();
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            options.add(CommandWords.display("help", turkish));
            if (sender.hasPermission("zenvitro.admin.economy")) options.addAll(CommandWords.choices(turkish,
                    "give", "take", "set", "reset", "log", "rollback", "merge", "import"));
            if (sender.hasPermission("zenvitro.admin.ah") && plugin.moduleLoaded("auction")) options.add("ah");
            if (sender.hasPermission("zenvitro.admin.estate") && plugin.moduleLoaded("estate")) options.add("estate");
            if (sender.hasPermission("zenvitro.admin")) options.addAll(CommandWords.choices(turkish, "language", "reload"));
            return Commands.complete(args[0], options);
        }
        String sub = CommandWords.canonical(args[0]);
        if (sub.equals("help") && args.length == 2) return pages(sender, true, args[1]);
        if (sub.equals("language") && args.length == 2 && sender.hasPermission("zenvitro.admin"))
            return languages(args[1], turkish);
        // Module words forward the remaining arguments to the module's own completer, but only
        // when the handler exists and the module permission is held.
        if (sub.equals("ah") || sub.equals("auction") || sub.equals("estate")) {
            String module = sub.equals("estate") ? "estate" : "auction";
            AdminSubcommand handler = plugin.adminCommand(module);
            if (handler == null || !sender.hasPermission(module.equals("estate")
                    ? "zenvitro.admin.estate" : "zenvitro.admin.ah")) return List.of();
            return handler.complete(sender, Arrays.copyOfRange(args, 1, args.length));
        }
        // Every remaining case is an economy action, so one permission check covers them all.
        if (!sender.hasPermission("zenvitro.admin.economy")) return List.of();
        switch (sub) {
            case "give", "take", "set" -> {
                if (args.length == 2) return Commands.onlineNames(args[1]);
                // Mirrors amount(). An empty or digit-led third argument suggests amounts, and
                // anything else suggests currency ids.
                if (args.length == 3) return args[2].isEmpty() || Character.isDigit(args[2].charAt(0))
                        ? Commands.amountHints(args[2]) : Commands.complete(args[2], plugin.currencies().ids());
                // If the third argument was a currency id, the fourth is the amount. Otherwise the
                // amount came first and a currency id is suggested.
                if (args.length == 4) return plugin.currencies().get(args[2]) != null
                        ? Commands.amountHints(args[3]) : Commands.complete(args[3], plugin.currencies().ids());
            }
            case "reset" -> {
                if (args.length == 2) return Commands.onlineNames(args[1]);
                if (args.length == 3) return Commands.complete(args[2], plugin.currencies().ids());
            }
            case "log" -> {
                if (args.length == 2) return Commands.onlineNames(args[1]);
            }
            case "merge" -> {
                // Both player positions of merge complete from online names, using whichever
                // argument is being typed.
                if (args.length == 2 || args.length == 3) return Commands.onlineNames(args[args.length - 1]);
            }
            case "rollback" -> {
                if (args.length == 3) return Commands.complete(args[2], List.of(CommandWords.display("force", turkish)));
            }
            case "import" -> {
                if (args.length == 2) return Commands.complete(args[1], List.of("essentials", "vault"));
            }
            default -> { }
        }
        return List.of();
    }

    /**
     * Consoles see help on one page, so they get no page numbers. The count reuses helpRows, so it
     * matches what help shows.
     */
    private List<String> pages(CommandSender sender, boolean admin, String typed) {
        if (!(sender instanceof Player)) return List.of();
        int pages = Math.max(1, (helpRows(sender, admin).size() + HELP_PAGE_SIZE - 1) / HELP_PAGE_SIZE);
        List<String> options = new ArrayList<>();
        for (int i = 1; i <= pages; i++) options.add(String.valueOf(i));
        return Commands.complete(typed, options);
    }

    /**
     * The display form of "auto" comes first, followed by every language code.
     */
    private static List<String> languages(String typed, boolean turkish) {
        List<String> codes = new ArrayList<>();
        codes.add(CommandWords.display("auto", turkish));
        codes.addAll(Language.codes());
        return Commands.complete(typed, codes);
    }
}
