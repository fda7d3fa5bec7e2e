/*
 * Handles the staff estate subcommand: it checks that the first word is unlist and that the id
 * names an open listing, then asks the estate service to unlist it with no actor and replies when
 * the service reports the outcome. A leased listing's reply names the tenant and the refund, and
 * failures go through the module's failure messages. Tab completion offers the unlist word, then
 * up to 30 matching ids of active listings.
 */
package dev.zenvitro.estate;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.command.AdminSubcommand;
import dev.zenvitro.command.Commands;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.util.CommandWords;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;

/**
 * Staff-only estate action: unlist, which removes any open listing (status REMOVED). A missing or
 * unknown first word prints the estate admin usage.
 */
final class EstateAdminCommand implements AdminSubcommand {

    private final ZenviTro plugin;
    private final EstateModule module;

    EstateAdminCommand(ZenviTro plugin, EstateModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length == 0 || !CommandWords.is(args[0], "unlist")) {
            plugin.messages().send(sender, "estate.admin-usage");
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "estate.admin-unlist-usage");
            return;
        }
        EstateListing listing = module.service().get(args[1]);
        // Only ACTIVE or LEASED listings can be unlisted; a sold, expired or already removed one
        // reports not found, the same as an unknown id.
        if (listing == null || !listing.status().open()) {
            plugin.messages().send(sender, "estate.not-found", Commands.values("{id}", args[1]));
            return;
        }
        // No actor: the service treats this as a staff removal, never as the owner's own unlisting.
        module.service().unlist(listing.id(), null, true, outcome -> {
            if (!outcome.ok()) {
                module.failure(sender, outcome, Commands.values("{id}", listing.id()));
                return;
            }
            Currency currency = plugin.currencies().get(listing.currency());
            Map<String, String> values = module.service().values(listing, currency);
            // A lease on the outcome means a tenant was renting the land, so the reply names the
            // tenant and the refund amount from the outcome.
            if (outcome.lease() != null) {
                values.put("{tenant}", outcome.lease().tenantName());
                // Without a known currency the amount is shown as a bare number instead of
                // formatted.
                values.put("{refund}", currency == null ? String.valueOf(outcome.amount())
                        : CurrencyFormat.format(currency, outcome.amount()));
                Commands.reply(plugin, sender, "estate.unlisted-refund", values);
            } else {
                Commands.reply(plugin, sender, "estate.removed", values);
            }
        });
    }

    @Override
    public List<String> complete(CommandSender sender, String[] args) {
        boolean turkish = Commands.turkish(plugin, sender);
        if (args.length == 1) {
            return Commands.complete(args[0], List.of(CommandWords.display("unlist", turkish)));
        }
        if (args.length == 2 && CommandWords.is(args[0], "unlist")) {
            List<String> ids = new ArrayList<>();
            for (EstateListing listing : module.service().active()) {
                ids.add(listing.id());
            }
            List<String> matches = Commands.complete(args[1], ids);
            // At most the first 30 matches are offered, keeping the suggestion list short.
            return matches.size() > 30 ? matches.subList(0, 30) : matches;
        }
        return List.of();
    }
}
