/*
 * Handles the staff-only auction subcommands remove, price and purge, along with their tab
 * completion. execute normalises the first word through CommandWords.canonical and checks the
 * argument count. It passes remove and price straight to the module's staff methods, and runs
 * purge as a player lookup on plugin.io() followed by the service's purge. Completion offers the
 * three words first. After that it offers online names for purge or active listing ids for remove
 * and price, then amount hints for the price value.
 */
package dev.zenvitro.auction;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.command.AdminSubcommand;
import dev.zenvitro.command.Commands;
import dev.zenvitro.util.CommandWords;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

final class AuctionAdminCommand implements AdminSubcommand {

    private final ZenviTro plugin;
    private final AuctionModule module;

    AuctionAdminCommand(ZenviTro plugin, AuctionModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // With no arguments the word is the empty string, which matches no case and falls to the
        // general usage message.
        String sub = args.length == 0 ? "" : CommandWords.canonical(args[0]);
        switch (sub) {
            case "remove" -> {
                if (args.length < 2) {
                    plugin.messages().send(sender, "auction.admin-remove-usage");
                    return;
                }
                module.staffRemove(sender, args[1], null);
            }
            case "price" -> {
                if (args.length < 3) {
                    plugin.messages().send(sender, "auction.admin-price-usage");
                    return;
                }
                module.staffPrice(sender, args[1], args[2], null);
            }
            case "purge" -> {
                if (args.length < 2) {
                    plugin.messages().send(sender, "auction.admin-purge-usage");
                    return;
                }
                purge(sender, args[1]);
            }
            default -> plugin.messages().send(sender, "auction.admin-usage");
        }
    }

    private void purge(CommandSender sender, String name) {
        // The name lookup runs as a task on plugin.io(), so both replies go through Commands.reply
        // rather than messages().send.
        plugin.io().execute(() -> {
            Commands.Target target = Commands.resolve(plugin, name);
            if (target == null) {
                Commands.reply(plugin, sender, "general.player-not-found",
                        Commands.values("{player}", name));
                return;
            }
            // The outcome's ok flag picks between the purged and nothing-to-purge messages, and
            // both get the removed count and the resolved display name.
            module.service().purge(target.id(), outcome -> Commands.reply(plugin, sender,
                    outcome.ok() ? "auction.purged" : "auction.purge-none",
                    Commands.values("{count}", String.valueOf(outcome.count()),
                            "{player}", target.display())));
        });
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        boolean turkish = Commands.turkish(plugin, sender);
        if (args.length == 1) {
            return Commands.complete(args[0],
                    CommandWords.choices(turkish, "remove", "price", "purge"));
        }
        if (args.length == 2) {
            String sub = CommandWords.canonical(args[0]);
            if (sub.equals("purge")) {
                return Commands.onlineNames(args[1]);
            }
            if (sub.equals("remove") || sub.equals("price")) {
                List<String> ids = new ArrayList<>();
                for (Listing listing : module.service().active()) {
                    ids.add(listing.id());
                }
                List<String> matches = Commands.complete(args[1], ids);
                // Matching ids are capped at 30 suggestions, so 45 matches return only the first
                // 30 in the order Commands.complete produced them.
                return matches.size() > 30 ? matches.subList(0, 30) : matches;
            }
        }
        if (args.length == 3 && CommandWords.canonical(args[0]).equals("price")) {
            return Commands.amountHints(args[2]);
        }
        return List.of();
    }
}
