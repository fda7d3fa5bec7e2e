/*
 * Handles the credits command for players. With no argument it shows the balance, send moves
 * credits to another player, and exchange converts credits into the primary money currency.
 * Sub-command words are normalized with CommandWords.canonical before matching. Checks that need
 * no storage answer at once through plugin.messages(), while the balance read, target resolution
 * and transactions run inside plugin.io() tasks and answer through Commands.reply. Each of send
 * and exchange checks its cooldown before doing any work and records it only after success.
 */
package dev.zenvitro.command;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.economy.TransactionResult;
import dev.zenvitro.util.CommandWords;

import java.math.BigDecimal;
import java.util.ArrayList;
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
 * Credits balance, {@code send <player> <amount>} and {@code exchange <amount>}.
 *
 * {@code send} is a separate right, checked on its own permission.
 */
public final class CreditsCommand implements CommandExecutor, TabCompleter {

    private final ZenviTro plugin;

    public CreditsCommand(ZenviTro plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Without configured credits the whole command is off; this is checked before the sender
        // type, so the console sees it too.
        Currency credits = plugin.credits().credits();
        if (credits == null) {
            plugin.messages().send(sender, "credits.disabled");
            return true;
        }
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return true;
        }
        if (!sender.hasPermission("zenvitro.credits")) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }

        // No arguments means show the balance; an unknown word is echoed back exactly as the
        // player typed it.
        String sub = args.length == 0 ? "" : CommandWords.canonical(args[0]);
        switch (sub) {
            case "" -> show(player, credits);
            case "send" -> send(player, credits, args);
            case "exchange" -> exchange(player, credits, args);
            case "help" -> plugin.messages().send(sender, "credits.usage");
            default -> Commands.problem(plugin, sender, "general.unknown-subcommand",
                    Commands.values("{word}", args[0]), "credits.usage");
        }
        return true;
    }

    private void show(Player player, Currency credits) {
        // The balance is read inside the io task, and the reply is then scheduled to the player.
        plugin.io().execute(() -> {
            long balance = plugin.economy().balance(player.getUniqueId(), credits);
            Commands.reply(plugin, player, "credits.balance",
                    Commands.values("{balance}", CurrencyFormat.format(credits, balance)));
        });
    }

    private void send(Player player, Currency credits, String[] args) {
        // The send right is required on top of zenvitro.credits, which has already passed.
        if (!player.hasPermission("zenvitro.credits.send")) {
            plugin.messages().send(player, "general.no-permission");
            return;
        }
        // Needs send, a player and an amount, so args[1] and args[2] exist past this point.
        if (args.length < 3) {
            plugin.messages().send(player, "credits.send-usage");
            return;
        }
        if (!credits.transferable()) {
            plugin.messages().send(player, "economy.not-transferable", Map.of("{currency}", credits.plural()));
            return;
        }
        // The amount is parsed in credits' minor units. Unparsable, zero or negative amounts are
        // rejected before any cooldown or rate limit is consulted.
        OptionalLong parsed = CurrencyFormat.parse(credits, args[2]);
        if (parsed.isEmpty() || parsed.getAsLong() <= 0) {
            Commands.problem(plugin, player, "general.invalid-amount",
                    Map.of("{amount}", args[2]), "credits.send-usage");
            return;
        }
        if (Commands.waiting(plugin, player, "credits-send")) {
            return;
        }
        // Uses the "pay" rate-limit key and the pay-per-minute setting (default 10), the same ones
        // /pay uses, so credit sends and payments share one quota. Because && short-circuits,
        // bypass holders never call tryAcquire.
        if (!player.hasPermission("zenvitro.bypass.ratelimit") && !plugin.rateLimiter().tryAcquire(
                player.getUniqueId(), "pay", plugin.getConfig().getInt("security.rate-limit.pay-per-minute", 10))) {
            plugin.messages().send(player, "general.rate-limited");
            return;
        }

        String name = args[1];
        // Resolution may query the store, so it runs inside the io task along with the transfer.
        plugin.io().execute(() -> {
            Commands.Target target = Commands.resolve(plugin, name);
            if (target == null) {
                Commands.reply(plugin, player, "general.player-not-found", Commands.values("{player}", name));
                return;
            }
            // Self-sends are refused after resolution, which also catches the sender's own UUID or
            // a differently cased name.
            if (target.id().equals(player.getUniqueId())) {
                Commands.reply(plugin, player, "pay.self");
                return;
            }
            // Success or failure comes from plugin.credits().send; on failure, Commands.failure
            // picks the message from the status.
            TransactionResult result = plugin.credits().send(player.getUniqueId(), target.id(), parsed.getAsLong());
            Map<String, String> values = Commands.money(credits, parsed.getAsLong());
            values.put("{player}", target.display());
            if (!result.success()) {
                Commands.failure(plugin, player, result, credits, values);
                return;
            }
            // The cooldown starts only once the send has succeeded.
            Commands.used(plugin, player, "credits-send");
            Commands.reply(plugin, player, "credits.sent", values);
            // The receiver is told only if they are online on this server; an offline receiver
            // gets no notice.
            Player online = Bukkit.getPlayer(target.id());
            if (online != null) {
                Map<String, String> incoming = Commands.money(credits, parsed.getAsLong());
                incoming.put("{player}", player.getName());
                Commands.reply(plugin, online, "credits.received", incoming);
            }
        });
    }

    private void exchange(Player player, Currency credits, String[] args) {
        if (!player.hasPermission("zenvitro.credits.exchange")) {
            plugin.messages().send(player, "general.no-permission");
            return;
        }
        // Exchange needs credits.exchange.enabled (default true) and a primary currency that
        // exists and is not the credits currency itself.
        Currency money = plugin.currencies().primary();
        if (!plugin.getConfig().getBoolean("credits.exchange.enabled", true) || money == null
                || money.id().equals(credits.id())) {
            plugin.messages().send(player, "credits.exchange-disabled");
            return;
        }

        // rate is one whole credit in credits' minor units, and worth is what exchangeValue gives
        // for it in money; both appear only in the usage message.
        String rate = CurrencyFormat.format(credits, credits.toMinor(BigDecimal.ONE));
        String worth = CurrencyFormat.format(money, plugin.credits().exchangeValue(credits.toMinor(BigDecimal.ONE)));

        if (args.length < 2) {
            plugin.messages().send(player, "credits.exchange-usage", Commands.values("{credit}", rate, "{money}", worth));
            return;
        }
        OptionalLong parsed = CurrencyFormat.parse(credits, args[1]);
        if (parsed.isEmpty() || parsed.getAsLong() <= 0) {
            Commands.problem(plugin, player, "general.invalid-amount",
                    Map.of("{amount}", args[1]), "credits.exchange-help");
            return;
        }
        if (Commands.waiting(plugin, player, "credits-exchange")) {
            return;
        }
        // The minimum is compared in credits' minor units, and only after the cooldown check has
        // passed.
        if (parsed.getAsLong() < plugin.credits().minimumExchange()) {
            plugin.messages().send(player, "credits.exchange-min", Map.of(
                    "{min}", CurrencyFormat.format(credits, plugin.credits().minimumExchange())));
            return;
        }

        plugin.io().execute(() -> {
            // Credits are converted inside the io task; on failure, the status decides which
            // currency the message is reported against.
            TransactionResult result = plugin.credits().exchange(player.getUniqueId(), parsed.getAsLong());
            if (!result.success()) {
                // A full money account is reported against the money currency, not the credits.
                Currency blame = result.status() == TransactionResult.Status.MAX_BALANCE ? money : credits;
                Commands.failure(plugin, player, result, blame,
                        Commands.values("{amount}", CurrencyFormat.format(credits, parsed.getAsLong())));
                return;
            }
            Commands.used(plugin, player, "credits-exchange");
            // The money received is recomputed with exchangeValue rather than read from the
            // result, and result.balance() is formatted as money.
            Commands.reply(plugin, player, "credits.exchanged", Commands.values(
                    "{credits}", CurrencyFormat.format(credits, parsed.getAsLong()),
                    "{money}", CurrencyFormat.format(money, plugin.credits().exchangeValue(parsed.getAsLong())),
                    "{balance}", CurrencyFormat.format(money, result.balance())));
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Sub-command words are suggested in the sender's language, and only the ones the sender
        // has permission for.
        boolean turkish = Commands.turkish(plugin, sender);
        if (args.length == 1) {
            List<String> out = new ArrayList<>();
            if (sender.hasPermission("zenvitro.credits.send")) {
                out.add(CommandWords.display("send", turkish));
            }
            if (sender.hasPermission("zenvitro.credits.exchange")) {
                out.add(CommandWords.display("exchange", turkish));
            }
            return Commands.complete(args[0], out);
        }
        // Further arguments complete only after the first word matches send or exchange through
        // CommandWords.is: a player name, then an amount.
        if (args.length == 2 && CommandWords.is(args[0], "send")) {
            return Commands.onlineNames(args[1]);
        }
        if (args.length == 3 && CommandWords.is(args[0], "send")) {
            return Commands.amountHints(args[2]);
        }
        if (args.length == 2 && CommandWords.is(args[0], "exchange")) {
            return Commands.amountHints(args[1]);
        }
        return List.of();
    }
}
