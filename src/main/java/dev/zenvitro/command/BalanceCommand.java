/*
 * Answers /balance and /baltop. Without an argument, /balance shows the sender's own balances in
 * every currency; with a name it resolves that player and shows theirs. /baltop pages the primary
 * currency's holders from the highest balance down. Permission checks run on the calling thread,
 * while resolving names, reading balances and ranking run as tasks on plugin.io(), which also send
 * the replies.
 */
package dev.zenvitro.command;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.storage.SqliteStore;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /balance [player]} and {@code /baltop [page]}. */
public final class BalanceCommand implements CommandExecutor, TabCompleter {

    /**
     * The page offset is (page - 1) * PAGE_SIZE, so page 3 starts at row 20.
     */
    private static final int PAGE_SIZE = 10;

    private final ZenviTro plugin;

    public BalanceCommand(ZenviTro plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (command.getName().equalsIgnoreCase("baltop")) {
            // A missing argument means page 1, and Commands.page gets 1 as its fallback too.
            top(sender, args.length > 0 ? Commands.page(args[0], 1) : 1);
            return true;
        }
        if (args.length == 0) {
            // Only a player has an own account to show, so the console gets the usage message
            // instead.
            if (!(sender instanceof Player player)) {
                plugin.messages().send(sender, "balance.usage");
            } else if (!sender.hasPermission("zenvitro.balance")) {
                plugin.messages().send(sender, "general.no-permission");
            } else {
                plugin.io().execute(() -> show(sender, player.getUniqueId(), null));
            }
            return true;
        }
        if (!sender.hasPermission("zenvitro.balance.others")) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }
        // The name is resolved inside the io task together with show(), so neither runs on the
        // calling thread.
        plugin.io().execute(() -> {
            Commands.Target target = Commands.resolve(plugin, args[0]);
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found", Commands.values("{player}", args[0]));
            } else {
                show(sender, target.id(), target.display());
            }
        });
        return true;
    }

    /** Every balance of one account; runs on the io thread. */
    private void show(CommandSender sender, UUID id, String name) {
        Commands.reply(plugin, sender, name == null ? "balance.header" : "balance.other-header",
                Commands.values("{player}", name));
        for (Currency currency : plugin.currencies().all()) {
            // Lists every configured currency; a currency the account never stored shows its
            // starting balance.
            Commands.reply(plugin, sender, "balance.own",
                    Commands.money(currency, plugin.economy().balance(id, currency)));
        }
    }

    private void top(CommandSender sender, int page) {
        if (!sender.hasPermission("zenvitro.baltop")) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        Currency currency = plugin.currencies().primary();
        plugin.io().execute(() -> {
            try {
                // Written first, so the store ranks the balances held in memory too.
                plugin.economy().flush();
                int total = plugin.store().balanceHolders(currency.id());
                // Ceiling division with at least one page: 0 holders give 1 page, and 21 holders
                // give 3.
                int pages = Math.max(1, (total + PAGE_SIZE - 1) / PAGE_SIZE);
                List<SqliteStore.TopBalance> rows =
                        plugin.store().topBalances(currency.id(), (page - 1) * PAGE_SIZE, PAGE_SIZE);
                // An empty result means either no holders at all or a page past the end, and the
                // total tells the two apart.
                if (rows.isEmpty()) {
                    Commands.reply(plugin, sender, total == 0 ? "baltop.empty" : "general.invalid-page",
                            Commands.values("{pages}", String.valueOf(pages)));
                    return;
                }
                Commands.reply(plugin, sender, "baltop.header", Commands.values("{currency}", currency.plural(),
                        "{page}", String.valueOf(page), "{pages}", String.valueOf(pages)));
                // Ranks continue across pages, and ++rank increments before use, so the first row
                // of page 2 is rank 11.
                int rank = (page - 1) * PAGE_SIZE;
                for (SqliteStore.TopBalance row : rows) {
                    Map<String, String> values = Commands.money(currency, row.amount());
                    values.put("{rank}", String.valueOf(++rank));
                    // A row without a stored name shows the first eight characters of its UUID
                    // instead.
                    values.put("{player}", row.name() == null ? row.id().toString().substring(0, 8) : row.name());
                    Commands.reply(plugin, sender, "baltop.line", values);
                }
            } catch (Exception failure) {
                plugin.getLogger().warning("Could not read the top balances: " + failure.getMessage());
                Commands.reply(plugin, sender, "general.storage-error");
            }
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        if (command.getName().equalsIgnoreCase("baltop")) {
            // Suggests only the first three page numbers, whatever the real page count is.
            return Commands.complete(args[0], List.of("1", "2", "3"));
        }
        // Names of online players are offered only to senders who may view other balances.
        return sender.hasPermission("zenvitro.balance.others") ? Commands.onlineNames(args[0]) : List.of();
    }
}
