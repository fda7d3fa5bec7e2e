/*
 * Handles the estate command and its tab completion. With no arguments a player gets the estate
 * GUI; otherwise the canonical form of the first word picks a handler. Handlers resolve a listing
 * or lease either from an explicit id or from the chunk the player stands in. They then call an
 * EstateService method with a callback and turn the outcome into message keys. Buying, leasing and
 * leaving need a trailing confirm word; without it the player gets a prompt with the exact command
 * to repeat. Tab completion follows the same subcommands and argument positions.
 */
package dev.zenvitro.estate;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.command.Commands;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.estate.gui.EstateConfirmGui;
import dev.zenvitro.estate.gui.EstateGui;
import dev.zenvitro.util.CommandWords;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class EstateCommand implements CommandExecutor, TabCompleter {

    /**
     * Rows per page in the text listing sent to non-player senders.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Order in which subcommands are suggested. "help" is accepted by onCommand but is not
     * suggested.
     */
    private static final List<String> SUBCOMMANDS = List.of("sell", "rent", "unlist", "list",
            "info", "buy", "lease", "autorenew", "leave", "evict", "mine");

    private final ZenviTro plugin;
    private final EstateModule module;

    public EstateCommand(ZenviTro plugin, EstateModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    private EstateService service() {
        return module.service();
    }

    /**
     * Chunk coordinates of a player. The right shift by 4 is floor division by 16, so block x 31
     * gives chunk 1 and block x -1 gives chunk -1. The world name is empty when the location has
     * no world.
     */
    private record Spot(String world, int x, int z) {
        static Spot of(Player player) {
            Location location = player.getLocation();
            return new Spot(location.getWorld() == null ? "" : location.getWorld().getName(),
                    location.getBlockX() >> 4, location.getBlockZ() >> 4);
        }
    }

    /**
     * Returns true on every path, so the server never prints its own usage text for this command.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("zenvitro.estate")) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }
        if (args.length == 0) {
            if (sender instanceof Player player) {
                EstateGui.open(module, player, 0);
            } else {
                plugin.messages().send(sender, "estate.usage");
            }
            return true;
        }
        // The cases are canonical words, so any spelling that CommandWords.canonical maps to one
        // of them also matches.
        switch (CommandWords.canonical(args[0])) {
            case "sell" -> offer(sender, args, EstateListing.Type.SALE);
            case "rent" -> offer(sender, args, EstateListing.Type.RENT);
            case "unlist" -> unlist(sender, args);
            // Without a second argument the list starts at page 1, which is also the fallback
            // passed to Commands.page.
            case "list" -> list(sender, args.length >= 2 ? Commands.page(args[1], 1) : 1);
            case "info" -> info(sender, args);
            case "buy" -> take(sender, label, args, EstateListing.Type.SALE);
            case "lease" -> take(sender, label, args, EstateListing.Type.RENT);
            case "autorenew" -> autorenew(sender, args);
            case "leave" -> leave(sender, label, args);
            case "evict" -> evict(sender, args);
            case "mine" -> mine(sender);
            case "help" -> plugin.messages().send(sender, "estate.usage");
            default -> Commands.problem(plugin, sender, "general.unknown-subcommand",
                    Commands.values("{word}", args[0]), "estate.usage");
        }
        return true;
    }

    /**
     * Shared by sell and rent. The layout is "sell <price> [extras]" or "rent <price> <days>
     * [extras]", and fixed is the index where the optional words begin. The extras may repeat
     * "here" any number of times but may name at most one currency; a second non-"here" word is
     * rejected. Example: "rent 500 7 gold here" gives currency gold and here true.
     */
    private void offer(CommandSender sender, String[] args, EstateListing.Type type) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        boolean sale = type == EstateListing.Type.SALE;
        if (!player.hasPermission(sale ? "zenvitro.estate.sell" : "zenvitro.estate.rent")) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        String usage = sale ? "estate.sell-usage" : "estate.rent-usage";
        int fixed = sale ? 2 : 3;
        if (args.length < fixed) {
            plugin.messages().send(sender, usage);
            return;
        }
        EstateService.Settings settings = service().settings();
        boolean here = false;
        String currencyId = null;
        for (int i = fixed; i < args.length; i++) {
            if (CommandWords.is(args[i], "here")) {
                here = true;
            } else if (currencyId == null) {
                currencyId = args[i].toLowerCase(Locale.ROOT);
            } else {
                Commands.problem(plugin, sender, "general.unknown-subcommand",
                        Commands.values("{word}", args[i]), usage);
                return;
            }
        }
        // Falls back to the configured default currency when no currency word was given.
        Currency currency = plugin.currencies().get(currencyId == null
                ? settings.defaultCurrency() : currencyId);
        if (currency == null) {
            Commands.problem(plugin, sender, "general.unknown-currency",
                    Commands.values("{currency}",
                            currencyId == null ? settings.defaultCurrency() : currencyId,
                            "{currencies}", String.join(", ", settings.allowedCurrencies())), usage);
            return;
        }
        // The price is parsed with the chosen currency's format, so the currency must be resolved
        // first. Zero and negative prices are rejected.
        OptionalLong price = CurrencyFormat.parse(currency, args[1]);
        if (price.isEmpty() || price.getAsLong() <= 0) {
            Commands.problem(plugin, sender, "general.invalid-amount",
                    Map.of("{amount}", args[1]), usage);
            return;
        }
        // Checks the "estate-list" cooldown only after all argument checks. The cooldown is
        // recorded only inside the success branch of the callback, so a failed listing does not
        // start it.
        if (Commands.waiting(plugin, player, "estate-list")) {
            return;
        }
        // Sales keep 0 days. A rent day count that is not a number becomes -1 and is still passed
        // on in the request instead of stopping here.
        int days = 0;
        if (!sale) {
            try {
                days = Integer.parseInt(args[2]);
            } catch (NumberFormatException notNumber) {
                days = -1;
            }
        }
        Spot spot = Spot.of(player);
        // The limit and tax are read from the player when the command runs and travel in the
        // request. The same tax is echoed in the success message.
        int limit = module.limit(player);
        int tax = module.taxBasisPoints(player);
        EstateService.ListRequest request = new EstateService.ListRequest(player.getUniqueId(),
                player.getName(), spot.world(), spot.x(), spot.z(), type, currency.id(),
                price.getAsLong(), days, here, limit, tax);
        // There are three outcome paths: success, storage error, or another failure. For another
        // failure, module.failure gets the limit and the currency, plus the minimum or maximum
        // price when the price was out of range.
        service().list(request, outcome -> {
            if (outcome.ok()) {
                Map<String, String> values = service().values(outcome.listing(), currency);
                values.put("{tax}", percent(tax));
                Commands.used(plugin, player, "estate-list");
                Commands.reply(plugin, sender,
                        sale ? "estate.listed-sale" : "estate.listed-rent", values);
            } else if (outcome.result() == EstateService.Result.STORAGE_ERROR) {
                Commands.reply(plugin, sender, "estate.list-failed");
            } else {
                Map<String, String> values = Commands.values("{limit}", String.valueOf(limit),
                        "{currency}", currency.plural(), "{currency_id}", currency.id());
                if (outcome.result() == EstateService.Result.PRICE_TOO_LOW) {
                    values.put("{min}", CurrencyFormat.format(currency, service().minPrice(currency, type)));
                }
                if (outcome.result() == EstateService.Result.PRICE_TOO_HIGH) {
                    values.put("{max}", CurrencyFormat.format(currency, service().maxPrice(currency, type)));
                }
                module.failure(sender, outcome, values);
            }
        });
    }

    /**
     * Converts basis points to percent text: 300 gives "3", 250 gives "2.5" and 5 gives "0.05".
     */
    private static String percent(int basisPoints) {
        if (basisPoints % 100 == 0) {
            return String.valueOf(basisPoints / 100);
        }
        return String.valueOf(basisPoints / 100.0);
    }

    /**
     * A console sender passes a null player id. The admin permission is handed to the service
     * together with the id of the listing found.
     */
    private void unlist(CommandSender sender, String[] args) {
        Player player = sender instanceof Player online ? online : null;
        EstateListing listing = find(sender, args.length >= 2 ? args[1] : null);
        if (listing == null) {
            return;
        }
        boolean admin = sender.hasPermission("zenvitro.admin.estate");
        service().unlist(listing.id(), player == null ? null : player.getUniqueId(), admin, outcome -> {
            if (!outcome.ok()) {
                module.failure(sender, outcome, Commands.values("{id}", listing.id()));
                return;
            }
            Currency currency = plugin.currencies().get(listing.currency());
            Map<String, String> values = service().values(listing, currency);
            // When the outcome carries a lease, the reply names the tenant and the refund. The
            // refund is formatted with the listing's currency, or shown as a raw number when that
            // currency is no longer known.
            if (outcome.lease() != null) {
                values.put("{tenant}", outcome.lease().tenantName());
                values.put("{refund}", currency == null ? String.valueOf(outcome.amount())
                        : CurrencyFormat.format(currency, outcome.amount()));
                Commands.reply(plugin, sender, "estate.unlisted-refund", values);
            } else {
                // Checks the status on the listing object fetched before the unlist call, which
                // picks between the removed and unlisted messages.
                Commands.reply(plugin, sender,
                        listing.status() == EstateListing.Status.REMOVED
                                ? "estate.removed" : "estate.unlisted", values);
            }
        });
    }

    /**
     * Resolves a listing from an explicit id, which must exist and have an open status, or else
     * from the player's current chunk. A console sender without an id gets the usage text. Each
     * null return comes after a message has been sent, so callers just stop.
     */
    private EstateListing find(CommandSender sender, String id) {
        if (id != null) {
            EstateListing listing = service().get(id);
            if (listing == null || !listing.status().open()) {
                plugin.messages().send(sender, "estate.not-found", Commands.values("{id}", id));
            }
            return listing == null || !listing.status().open() ? null : listing;
        }
        if (sender instanceof Player player) {
            Spot spot = Spot.of(player);
            EstateListing listing = service().listingAt(spot.world(), spot.x(), spot.z());
            if (listing == null) {
                plugin.messages().send(sender, "estate.not-here");
            }
            return listing;
        }
        plugin.messages().send(sender, "estate.usage");
        return null;
    }

    /**
     * Players get the GUI at a zero-based page. Other senders get text, newest first. The page
     * count rounds up: 23 listings give 3 pages, and page 3 shows entries 20 to 22.
     */
    private void list(CommandSender sender, int page) {
        if (sender instanceof Player player) {
            EstateGui.open(module, player, page - 1);
            return;
        }
        List<EstateListing> shown = service().active();
        if (shown.isEmpty()) {
            plugin.messages().send(sender, "estate.list-empty");
            return;
        }
        shown.sort(Comparator.comparingLong(EstateListing::created).reversed());
        int pages = (shown.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (page > pages) {
            plugin.messages().send(sender, "general.invalid-page",
                    Commands.values("{pages}", String.valueOf(pages)));
            return;
        }
        plugin.messages().send(sender, "estate.list-header", Commands.values(
                "{page}", String.valueOf(page), "{pages}", String.valueOf(pages)));
        for (EstateListing listing : shown.subList((page - 1) * PAGE_SIZE,
                Math.min(shown.size(), page * PAGE_SIZE))) {
            line(sender, listing);
        }
    }

    /**
     * Picks the sale or rent line template; the placeholders come from module.describe.
     */
    private void line(CommandSender sender, EstateListing listing) {
        plugin.messages().send(sender,
                listing.type() == EstateListing.Type.SALE ? "estate.list-line-sale" : "estate.list-line-rent",
                module.describe(sender, listing));
    }

    /**
     * Sends the info lines in a fixed order. A tenant line follows when the listing has a lease;
     * otherwise an expiry line follows only when expires is above 0.
     */
    private void info(CommandSender sender, String[] args) {
        EstateListing listing = find(sender, args.length >= 2 ? args[1] : null);
        if (listing == null) {
            return;
        }
        Map<String, String> values = module.describe(sender, listing);
        values.put("{tax}", percent(listing.taxBasisPoints()));
        plugin.messages().send(sender, "estate.info-header", values);
        plugin.messages().send(sender, "estate.info-type", values);
        plugin.messages().send(sender, "estate.info-place", values);
        plugin.messages().send(sender,
                listing.type() == EstateListing.Type.SALE
                        ? "estate.info-price-sale" : "estate.info-price-rent", values);
        plugin.messages().send(sender, "estate.info-owner", values);
        Lease lease = service().leaseOf(listing);
        if (lease != null) {
            plugin.messages().send(sender, "estate.info-tenant", module.describe(sender, lease));
        } else if (listing.expires() > 0) {
            plugin.messages().send(sender, "estate.info-expires", values);
        }
    }

    /**
     * The header count covers only listings the player owns, not leases they rent. A negative
     * limit is shown as an infinity sign.
     */
    private void mine(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        List<EstateListing> listings = service().byOwner(player.getUniqueId());
        List<Lease> renting = service().leasesAsTenant(player.getUniqueId());
        if (listings.isEmpty() && renting.isEmpty()) {
            plugin.messages().send(sender, "estate.mine-empty");
            return;
        }
        int limit = module.limit(player);
        plugin.messages().send(sender, "estate.mine-header", Commands.values(
                "{count}", String.valueOf(listings.size()),
                "{limit}", limit < 0 ? "∞" : String.valueOf(limit)));
        // Owned listings appear newest first, with leased ones shown as a landlord line. Leases
        // where the player is tenant come after them.
        listings.sort(Comparator.comparingLong(EstateListing::created).reversed());
        for (EstateListing listing : listings) {
            Lease lease = service().leaseOf(listing);
            if (lease != null) {
                plugin.messages().send(sender, "estate.mine-landlord", module.describe(sender, lease));
            } else {
                line(sender, listing);
            }
        }
        for (Lease lease : renting) {
            plugin.messages().send(sender, "estate.mine-tenant", module.describe(sender, lease));
        }
    }

    /**
     * The word confirm counts only as the last argument, and args[1] is an id unless it is that
     * word. "buy confirm" confirms the listing in the current chunk, "buy 12" prompts, and "buy 12
     * confirm" confirms listing 12. The type check and the own-listing check run before the
     * prompt.
     */
    private void take(CommandSender sender, String label, String[] args, EstateListing.Type type) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        boolean confirmed = args.length >= 2
                && CommandWords.is(args[args.length - 1], "confirm");
        String id = args.length >= 2 && !CommandWords.is(args[1], "confirm") ? args[1] : null;
        EstateListing listing = find(sender, id);
        if (listing == null) {
            return;
        }
        if (listing.type() != type) {
            module.failure(sender, EstateService.Outcome.of(EstateService.Result.WRONG_TYPE, listing), Map.of());
            return;
        }
        if (listing.owner().equals(player.getUniqueId())) {
            module.failure(sender, EstateService.Outcome.of(EstateService.Result.OWN_LISTING, listing), Map.of());
            return;
        }
        if (!confirmed) {
            boolean turkish = Commands.turkish(plugin, sender);
            Map<String, String> values = module.describe(sender, listing);
            // The prompt repeats the label and subcommand as typed with the resolved listing id,
            // so re-running it targets the same listing even after the player moves.
            values.put("{command}", "/" + label + " " + args[0]
                    + " " + listing.id() + " " + CommandWords.display("confirm", turkish));
            plugin.messages().send(sender,
                    type == EstateListing.Type.SALE ? "estate.confirm-buy" : "estate.confirm-lease", values);
            return;
        }
        // A confirmed take opens the confirmation GUI instead of calling the service here.
        EstateConfirmGui.take(module, player, listing);
    }

    /**
     * An explicit id is looked up directly. Without one, the search tries the lease in the current
     * chunk if the player holds the requested role there, then the player's only lease in that
     * role. No lease sends no-lease, and several list their listing ids to choose from. An id
     * lookup does not check the role.
     */
    private Lease findLease(Player player, String id, boolean asTenant) {
        if (id != null) {
            Lease lease = service().lease(id);
            if (lease == null) {
                plugin.messages().send(player, "estate.no-lease");
            }
            return lease;
        }
        Spot spot = Spot.of(player);
        Lease here = service().leaseAt(spot.world(), spot.x(), spot.z());
        if (here != null && (asTenant ? here.tenant() : here.owner()).equals(player.getUniqueId())) {
            return here;
        }
        List<Lease> mine = asTenant
                ? service().leasesAsTenant(player.getUniqueId())
                : service().leasesAsOwner(player.getUniqueId());
        if (mine.size() == 1) {
            return mine.get(0);
        }
        if (mine.isEmpty()) {
            plugin.messages().send(player, "estate.no-lease");
            return null;
        }
        List<String> ids = new ArrayList<>();
        for (Lease lease : mine) {
            ids.add(lease.listingId());
        }
        plugin.messages().send(player, "estate.which-lease",
                Commands.values("{leases}", String.join(", ", ids)));
        return null;
    }

    private void autorenew(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        Lease lease = findLease(player, args.length >= 2 ? args[1] : null, true);
        if (lease == null) {
            return;
        }
        // The callback reads the new state from amount: 1 selects the on message, and any other
        // value the off message.
        service().autorenew(lease.id(), player.getUniqueId(), outcome -> {
            if (outcome.ok()) {
                Commands.reply(plugin, sender,
                        outcome.amount() == 1 ? "estate.autorenew-on" : "estate.autorenew-off",
                        Commands.values("{id}", lease.listingId()));
            } else {
                module.failure(sender, outcome, Map.of());
            }
        });
    }

    private void leave(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        // Parses confirm and the optional id the same way as take.
        boolean confirmed = args.length >= 2
                && CommandWords.is(args[args.length - 1], "confirm");
        String id = args.length >= 2 && !CommandWords.is(args[1], "confirm") ? args[1] : null;
        Lease lease = findLease(player, id, true);
        if (lease == null) {
            return;
        }
        // Needed because a lease found by an explicit id may belong to another tenant.
        if (!lease.tenant().equals(player.getUniqueId())) {
            module.failure(sender, EstateService.Outcome.of(EstateService.Result.NOT_TENANT, lease), Map.of());
            return;
        }
        if (!confirmed) {
            boolean turkish = Commands.turkish(plugin, sender);
            Map<String, String> values = module.describe(sender, lease);
            values.put("{command}", "/" + label + " " + args[0]
                    + " " + lease.listingId() + " " + CommandWords.display("confirm", turkish));
            plugin.messages().send(sender, "estate.leave-confirm", values);
            return;
        }
        service().leave(lease.id(), player.getUniqueId(), outcome -> {
            if (outcome.ok()) {
                Commands.reply(plugin, sender, "estate.left", Commands.values("{id}", lease.listingId()));
            } else {
                module.failure(sender, outcome, Map.of());
            }
        });
    }

    private void evict(CommandSender sender, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        Lease lease = findLease(player, args.length >= 2 ? args[1] : null, false);
        if (lease == null) {
            return;
        }
        // An amount of 1 selects the evicted-now message; any other value selects evicted.
        service().evict(lease.id(), player.getUniqueId(), outcome -> {
            if (outcome.ok()) {
                Commands.reply(plugin, sender,
                        outcome.amount() == 1 ? "estate.evicted-now" : "estate.evicted",
                        module.describe(sender, lease));
            } else {
                module.failure(sender, outcome, Map.of());
            }
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias,
                                      String[] args) {
        // Senders without the base permission get no suggestions at all.
        if (!sender.hasPermission("zenvitro.estate")) {
            return List.of();
        }
        boolean turkish = Commands.turkish(plugin, sender);
        // The first word offers the subcommands in the sender's language and hides sell and rent
        // without their permissions.
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            for (String word : SUBCOMMANDS) {
                if (word.equals("sell") && !sender.hasPermission("zenvitro.estate.sell")
                        || word.equals("rent") && !sender.hasPermission("zenvitro.estate.rent")) {
                    continue;
                }
                options.add(CommandWords.display(word, turkish));
            }
            return Commands.complete(args[0], options);
        }
        String sub = CommandWords.canonical(args[0]);
        String last = args[args.length - 1];
        // Optional extras are the allowed currencies plus the localized "here". They are offered
        // at positions 3 to 4 for sell and 4 to 5 for rent, after the fixed arguments.
        List<String> extras = new ArrayList<>(service().settings().allowedCurrencies());
        extras.add(CommandWords.display("here", turkish));
        // Arrow cases do not fall through, so a case whose position checks fail ends at the final
        // empty list.
        switch (sub) {
            case "sell" -> {
                if (args.length >= 3 && args.length <= 4) {
                    return Commands.complete(last, extras);
                }
            }
            case "rent" -> {
                if (args.length == 3) {
                    // Day suggestions are the configured minimum followed by 7 and 30.
                    return Commands.complete(last, List.of(
                            String.valueOf(service().settings().minDays()), "7", "30"));
                }
                if (args.length >= 4 && args.length <= 5) {
                    return Commands.complete(last, extras);
                }
            }
            // Offers ids of active listings of the matching type, capped at 30, then the confirm
            // word as the third argument.
            case "buy", "lease" -> {
                if (args.length == 2) {
                    EstateListing.Type type = sub.equals("buy")
                            ? EstateListing.Type.SALE : EstateListing.Type.RENT;
                    List<String> ids = new ArrayList<>();
                    for (EstateListing listing : service().active()) {
                        if (listing.type() == type) {
                            ids.add(listing.id());
                        }
                    }
                    return limit(Commands.complete(last, ids));
                }
                if (args.length == 3) {
                    return Commands.complete(last, List.of(CommandWords.display("confirm", turkish)));
                }
            }
            case "info" -> {
                if (args.length == 2) {
                    return ids(last, service().active());
                }
            }
            case "unlist" -> {
                if (args.length == 2 && sender instanceof Player player) {
                    return ids(last, service().byOwner(player.getUniqueId()));
                }
            }
            // evict suggests leases the player owns; autorenew and leave suggest leases the player
            // rents. Only leave offers a confirm word afterwards.
            case "autorenew", "leave", "evict" -> {
                if (args.length == 2 && sender instanceof Player player) {
                    List<Lease> leases = sub.equals("evict")
                            ? service().leasesAsOwner(player.getUniqueId())
                            : service().leasesAsTenant(player.getUniqueId());
                    List<String> ids = new ArrayList<>();
                    for (Lease lease : leases) {
                        ids.add(lease.listingId());
                    }
                    return Commands.complete(last, ids);
                }
                if (args.length == 3 && sub.equals("leave")) {
                    return Commands.complete(last, List.of(CommandWords.display("confirm", turkish)));
                }
            }
            case "list" -> {
                if (args.length == 2) {
                    // Fixed suggestions that do not depend on how many pages exist.
                    return Commands.complete(last, List.of("1", "2", "3"));
                }
            }
            default -> {
            }
        }
        return List.of();
    }

    private static List<String> ids(String typed, List<EstateListing> source) {
        List<String> ids = new ArrayList<>();
        for (EstateListing listing : source) {
            ids.add(listing.id());
        }
        return limit(Commands.complete(typed, ids));
    }

    /**
     * Caps suggestions at 30. Longer lists are returned as a subList view of the matches.
     */
    private static List<String> limit(List<String> matches) {
        return matches.size() > 30 ? matches.subList(0, 30) : matches;
    }
}
