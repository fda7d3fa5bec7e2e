/*
 * Pays another player an amount in the primary currency or a named one. The currency, amount,
 * transferability, minimum, confirmation threshold, cooldown and rate limit are all checked on the
 * calling thread and answered at once. Only target resolution and the transfer run in a
 * plugin.io() task, whose replies go through Commands.reply. A trailing confirm word is removed
 * before arguments are counted, so /pay name 5 confirm and /pay name 5 <currency> confirm are both
 * read correctly.
 */
package dev.zenvitro.command;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.economy.TransactionResult;
import dev.zenvitro.util.CommandWords;

import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * {@code <player> <amount> [currency] [confirm]}.
 *
 * Rate-limited, and asks for confirmation over a configured threshold.
 * A non-transferable currency cannot be paid at all.
 */
public final class PayCommand implements CommandExecutor, TabCompleter {

    private final ZenviTro plugin;

    public PayCommand(ZenviTro plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.getConfig().getBoolean("pay.enabled", true)) {
            plugin.messages().send(sender, "general.feature-disabled");
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return true;
        }
        if (!sender.hasPermission("zenvitro.pay")) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "pay.usage");
            return true;
        }

        // With exactly two arguments, as in /pay name confirm, confirmed is true and given is 1,
        // so args[1] ("confirm") is then parsed as the amount and rejected as invalid.
        boolean confirmed = CommandWords.is(args[args.length - 1], "confirm");
        // Arguments without the trailing confirm word.
        int given = args.length - (confirmed ? 1 : 0);

        // given >= 3 means a currency id sits at args[2]; otherwise the primary currency is used.
        Currency currency = given >= 3
                ? plugin.currencies().get(args[2])
                : plugin.currencies().primary();
        if (currency == null) {
            Commands.problem(plugin, sender, "general.unknown-currency",
                    Commands.values("{currency}", args[2], "{currencies}", String.join(", ", plugin.currencies().ids())),
                    "pay.usage");
            return true;
        }

        // The amount is parsed only after the currency is known, because its minor units depend on
        // that currency.
        OptionalLong parsed = CurrencyFormat.parse(currency, args[1]);
        if (parsed.isEmpty() || parsed.getAsLong() <= 0) {
            Commands.problem(plugin, sender, "general.invalid-amount", Map.of("{amount}", args[1]), "pay.usage");
            return true;
        }
        long amount = parsed.getAsLong();

        if (!currency.transferable()) {
            plugin.messages().send(sender, "economy.not-transferable", Map.of("{currency}", currency.plural()));
            return true;
        }
        // pay.min-amount is given in whole units (default 0.01) and converted to this currency's
        // minor units before comparing.
        long minimum = currency.toMinor(plugin.getConfig().getDouble("pay.min-amount", 0.01));
        if (amount < minimum) {
            plugin.messages().send(sender, "pay.below-min",
                    Map.of("{min}", CurrencyFormat.format(currency, minimum)));
            return true;
        }

        double confirmAbove = plugin.getConfig().getDouble("pay.confirm-above", 0);
        // A threshold of 0 or less turns confirmation off. At or above it, an unconfirmed payment
        // only shows a ready-made confirm command, which includes the currency id even if the
        // player left it out, plus the confirm word in the sender's language.
        if (confirmAbove > 0 && !confirmed && amount >= currency.toMinor(confirmAbove)) {
            boolean turkish = Commands.turkish(plugin, sender);
            String confirmCommand = "/" + label + " " + args[0] + " " + args[1] + " " + currency.id()
                    + " " + CommandWords.display("confirm", turkish);
            Map<String, String> values = Commands.money(currency, amount);
            values.put("{player}", args[0]);
            values.put("{command}", confirmCommand);
            plugin.messages().send(sender, "pay.confirm", values);
            return true;
        }

        // Cooldown and rate limit come after the confirmation prompt, so the prompt returns before
        // either is checked.
        if (Commands.waiting(plugin, player, "pay")) {
            return true;
        }
        if (!sender.hasPermission("zenvitro.bypass.ratelimit") && !plugin.rateLimiter().tryAcquire(
                player.getUniqueId(), "pay", plugin.getConfig().getInt("security.rate-limit.pay-per-minute", 10))) {
            plugin.messages().send(sender, "general.rate-limited");
            return true;
        }

        String targetName = args[0];
        plugin.io().execute(() -> {
            // Name resolution may query the store, so it runs inside the io task.
            Commands.Target target = Commands.resolve(plugin, targetName);
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found", Commands.values("{player}", targetName));
                return;
            }
            if (target.id().equals(player.getUniqueId())) {
                Commands.reply(plugin, sender, "pay.self");
                return;
            }

            // Moves amount from the sender to the target as a PAY transaction; on success,
            // result.balance() fills {balance} in the sender's message.
            TransactionResult result = plugin.economy().transfer(
                    player.getUniqueId(), target.id(), currency, amount, TransactionKind.PAY, null);

            Map<String, String> values = Commands.money(currency, amount);
            values.put("{player}", target.display());
            if (!result.success()) {
                Commands.failure(plugin, sender, result, currency, values);
                return;
            }
            values.put("{balance}", CurrencyFormat.format(currency, result.balance()));
            Commands.used(plugin, player, "pay");
            Commands.reply(plugin, sender, "pay.sent", values);

            // An offline recipient is not notified; an online one sees the sender's name and the
            // amount.
            Player online = Bukkit.getPlayer(target.id());
            if (online != null) {
                Map<String, String> incoming = Commands.money(currency, amount);
                incoming.put("{player}", player.getName());
                Commands.reply(plugin, online, "pay.received", incoming);
            }
        });
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            return Commands.onlineNames(args[0]);
        }
        if (args.length == 2) {
            return Commands.amountHints(args[1]);
        }
        if (args.length == 3) {
            // Only transferable currencies are suggested, matching the check that rejects the
            // others.
            return Commands.complete(args[2], plugin.currencies().all().stream()
                    .filter(Currency::transferable).map(Currency::id).toList());
        }
        return List.of();
    }
}
