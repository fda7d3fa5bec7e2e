/*
 * Serves /auction for players and the console, behind the zenvitro.ah permission. With no
 * arguments a player gets the auction GUI; otherwise the canonical first word picks a private
 * handler, and every path returns true. Selling builds a SellRequest that carries a take callback,
 * so items leave the hand only when the service invokes it, and the service's outcome callback
 * chooses the reply. The text listing drops expired entries, applies an optional search, sorts
 * newest first and pages by PAGE_SIZE. Buying may first ask for a confirm word and then hands off
 * to ConfirmGui.
 */
package dev.zenvitro.auction;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.auction.gui.AuctionGui;
import dev.zenvitro.auction.gui.ConfirmGui;
import dev.zenvitro.command.Commands;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.CurrencyFormat;
import dev.zenvitro.storage.ItemCodec;
import dev.zenvitro.util.CommandWords;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalLong;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** {@code /auction}: the auction house command and its tab completion. Without arguments
 *  a player gets the {@link AuctionGui}. */
public final class AuctionCommand implements CommandExecutor, TabCompleter {

    /**
     * Rows per page of the text listing, used both for the page count and for slicing the sorted
     * list.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Order of the first-word suggestions; "help" is accepted by onCommand but not suggested, and
     * "sell" is left out for senders without the sell permission.
     */
    private static final List<String> SUBCOMMANDS =
            List.of("sell", "list", "mine", "collect", "cancel", "buy", "search", "info");

    private final ZenviTro plugin;
    private final AuctionModule module;

    public AuctionCommand(ZenviTro plugin, AuctionModule module) {
        this.plugin = plugin;
        this.module = module;
    }

    private AuctionService service() {
        return module.service();
    }

    /**
     * Always returns true, so Bukkit never prints the command's registered usage; each handler
     * sends its own usage message instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("zenvitro.ah")) {
            plugin.messages().send(sender, "general.no-permission");
            return true;
        }
        if (args.length == 0) {
            if (sender instanceof Player player) {
                AuctionGui.open(module, player, 0, module.defaultSort(), null);
            } else {
                plugin.messages().send(sender, "auction.usage");
            }
            return true;
        }
        String sub = CommandWords.canonical(args[0]);
        switch (sub) {
            case "sell" -> sell(sender, label, args);
            // Without a page argument the first page is shown.
            case "list" -> list(sender, service().active(),
                    args.length >= 2 ? Commands.page(args[1], 1) : 1, null);
            case "mine" -> mine(sender);
            case "collect" -> collect(sender);
            case "cancel" -> cancel(sender, args);
            case "buy" -> buy(sender, label, args);
            case "search" -> search(sender, args);
            case "info" -> info(sender, args);
            case "help" -> plugin.messages().send(sender, "auction.usage");
            default -> Commands.problem(plugin, sender, "general.unknown-subcommand",
                    Commands.values("{word}", args[0]), "auction.usage");
        }
        return true;
    }

    /**
     * Arguments are price, an optional currency word and an optional amount. For example "sell 500
     * gems 16" reads price 500 in gems for 16 items, while "sell 500 16" keeps the default
     * currency because "16" is all digits.
     */
    private void sell(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        if (!player.hasPermission("zenvitro.ah.sell")) {
            plugin.messages().send(sender, "general.no-permission");
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "auction.sell-usage");
            return;
        }
        AuctionService.Settings settings = service().settings();
        // The default currency can resolve to null; that case is caught below, after any currency
        // word has replaced it.
        Currency currency = plugin.currencies().get(settings.defaultCurrency());
        int next = 2;
        // An optional currency word sits between the price and the amount.
        if (args.length > next && !args[next].matches("\\d+")) {
            currency = plugin.currencies().get(args[next].toLowerCase(Locale.ROOT));
            if (currency == null) {
                Commands.problem(plugin, sender, "general.unknown-currency",
                        Commands.values("{currency}", args[next],
                                "{currencies}", String.join(", ", settings.allowedCurrencies())),
                        "auction.sell-usage");
                return;
            }
            next = next + 1;
        }
        if (currency == null) {
            plugin.messages().send(sender, "general.unknown-currency",
                    Commands.values("{currency}", settings.defaultCurrency(),
                            "{currencies}", String.join(", ", settings.allowedCurrencies())));
            return;
        }
        // The price is parsed against the chosen currency, so this must come after currency
        // resolution; an unparsable, zero or negative price is rejected.
        OptionalLong price = CurrencyFormat.parse(currency, args[1]);
        if (price.isEmpty() || price.getAsLong() <= 0) {
            Commands.problem(plugin, sender, "general.invalid-amount",
                    Map.of("{amount}", args[1]), "auction.sell-usage");
            return;
        }
        // A rate-limited attempt fails here, before anything touches the inventory.
        if (Commands.waiting(plugin, player, "ah-sell")) {
            return;
        }
        ItemStack hand = player.getInventory().getItemInMainHand();
        // An empty hand does not stop the request: the amount starts at 0, the snapshot stays null
        // and the service decides the outcome, while take would return null.
        boolean emptyHand = hand == null || hand.getType() == Material.AIR || hand.getAmount() <= 0;
        int amount = emptyHand ? 0 : hand.getAmount();
        if (args.length > next) {
            try {
                // An explicit amount overrides the hand size and is not compared with it here;
                // that check belongs to the service, whose INVALID_AMOUNT outcome is reported
                // below.
                amount = Integer.parseInt(args[next]);
            } catch (NumberFormatException ignored) {
                Commands.problem(plugin, sender, "general.invalid-amount",
                        Map.of("{amount}", args[next]), "auction.sell-usage");
                return;
            }
        }
        // The clone freezes the held stack as it was at command time, so take can later detect
        // that the hand changed.
        ItemStack snapshot = emptyHand ? null : hand.clone();
        int requested = amount;
        int limit = module.limit(player);
        int taxBasisPoints = module.taxBasisPoints(player);
        ItemStack display = null;
        if (snapshot != null) {
            // For example a hand of 64 with 100 requested displays 64, and a request of 0 still
            // displays 1.
            display = snapshot.clone();
            // Display representation only — the stored copy records the real amount.
            display.setAmount(Math.max(1, Math.min(requested, snapshot.getAmount())));
        }
        // The current hand size, material name and lore travel with the request, and the take
        // lambda is only run when the service calls it.
        AuctionService.SellRequest request = new AuctionService.SellRequest(
                player.getUniqueId(),
                player.getName(),
                currency.id(),
                price.getAsLong(),
                requested,
                emptyHand ? 0 : hand.getAmount(),
                emptyHand ? null : hand.getType().name(),
                emptyHand ? List.of() : AuctionModule.lore(hand),
                limit,
                taxBasisPoints,
                display,
                () -> take(player, snapshot, requested));
        // currency is reassigned above, so the lambda needs this effectively final copy.
        Currency used = currency;
        service().list(request, outcome -> {
            // These placeholders serve only the failure messages handed to module.failure.
            Map<String, String> values = Commands.values(
                    "{min}", CurrencyFormat.format(used, service().minPrice(used)),
                    "{max}", CurrencyFormat.format(used, service().maxPrice(used)),
                    "{limit}", String.valueOf(limit),
                    "{currency}", used.plural(),
                    "{item}", snapshot == null ? "" : AuctionModule.name(snapshot));
            // With 16 in hand and 20 requested, {max} shows 16 instead of the currency's maximum
            // price.
            if (outcome.result() == AuctionService.Result.INVALID_AMOUNT && snapshot != null) {
                values.put("{max}", String.valueOf(snapshot.getAmount()));
            }
            if (outcome.result() == AuctionService.Result.OK) {
                Map<String, String> listed = service().values(outcome.listing(), used);
                // The tax shown is the rate computed for the player when the command ran.
                listed.put("{tax}", formatPercent(taxBasisPoints));
                // Only a successful listing consumes the rate-limit allowance.
                Commands.used(plugin, player, "ah-sell");
                Commands.reply(plugin, sender, "auction.listed", listed);
            } else if (outcome.result() == AuctionService.Result.STORAGE_ERROR) {
                Commands.reply(plugin, sender, "auction.list-failed");
            } else {
                module.failure(sender, outcome, values);
            }
        });
    }

    /** Takes the listed amount from the main hand, but only if the hand still holds a stack
     *  similar to the snapshot with enough items. Returns the encoded taken part, or null. */
    private byte[] take(Player player, ItemStack snapshot, int amount) {
        PlayerInventory inventory = player.getInventory();
        ItemStack now = inventory.getItemInMainHand();
        // Aborts if the hand now holds a different item or fewer items than requested, for example
        // a stack that dropped from 16 to 10 while the request was pending.
        if (snapshot == null || now == null || !now.isSimilar(snapshot) || now.getAmount() < amount) {
            return null;
        }
        ItemStack part = now.clone();
        part.setAmount(amount);
        byte[] bytes;
        try {
            // Encoding happens before the inventory is touched, so an encoding failure leaves the
            // hand unchanged.
            bytes = ItemCodec.encode(part);
        } catch (Exception failure) {
            plugin.getLogger().warning("Could not save the item " + now.getType()
                    + " for the auction house: " + failure.getMessage());
            return null;
        }
        // Taking the whole stack clears the slot; otherwise the remainder is put back, so 64 in
        // hand minus 16 listed leaves 48.
        if (now.getAmount() == amount) {
            inventory.setItemInMainHand(null);
        } else {
            ItemStack rest = now.clone();
            rest.setAmount(now.getAmount() - amount);
            inventory.setItemInMainHand(rest);
        }
        return bytes;
    }

    /**
     * Basis points become a percent string: 500 gives "5", 250 gives "2.5" and 1 gives "0.01".
     */
    private static String formatPercent(int basisPoints) {
        return basisPoints % 100 == 0
                ? String.valueOf(basisPoints / 100)
                : String.valueOf(basisPoints / 100.0);
    }

    /**
     * search may be null for a plain listing. Otherwise the CommandWords.plain form of the text
     * must appear in the listing's search text or in the plain seller name.
     */
    private void list(CommandSender sender, List<Listing> source, int page, String search) {
        long now = service().now();
        String needle = search == null ? null : CommandWords.plain(search);
        List<Listing> shown = new ArrayList<>();
        for (Listing listing : source) {
            // Expired listings are skipped before filtering, so they never count toward pages.
            if (listing.expired(now)) {
                continue;
            }
            if (needle != null && !listing.search().contains(needle)
                    && !CommandWords.plain(listing.sellerName()).contains(needle)) {
                continue;
            }
            shown.add(listing);
        }
        if (shown.isEmpty()) {
            if (search == null) {
                plugin.messages().send(sender, "auction.list-empty");
            } else {
                plugin.messages().send(sender, "auction.search-empty",
                        Commands.values("{text}", search));
            }
            return;
        }
        // Newest listings first, by creation time.
        shown.sort(Comparator.comparingLong(Listing::created).reversed());
        // Ceiling division: 25 shown listings make 3 pages.
        int pages = (shown.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        // A page past the end reports how many pages exist instead of printing an empty page.
        if (page > pages) {
            plugin.messages().send(sender, "general.invalid-page",
                    Commands.values("{pages}", String.valueOf(pages)));
            return;
        }
        plugin.messages().send(sender, "auction.list-header", Commands.values(
                "{page}", String.valueOf(page), "{pages}", String.valueOf(pages)));
        // For page 3 of 25 listings the slice covers indexes 20 up to 25.
        for (Listing listing : shown.subList((page - 1) * PAGE_SIZE,
                Math.min(shown.size(), page * PAGE_SIZE))) {
            line(sender, listing);
        }
    }

    private void line(CommandSender sender, Listing listing) {
        Currency currency = plugin.currencies().get(listing.currency());
        Map<String, String> values = service().values(listing, currency);
        // Remaining time is the expiry minus the service clock, formatted by the module for this
        // sender.
        values.put("{time}", module.remaining(sender, listing.expires() - service().now()));
        plugin.messages().send(sender, "auction.list-line", values);
    }

    private void mine(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        // Unlike list, this shows every listing bySeller returns, with no expiry filter.
        List<Listing> mine = service().bySeller(player.getUniqueId());
        if (mine.isEmpty()) {
            plugin.messages().send(sender, "auction.mine-empty");
            return;
        }
        int limit = module.limit(player);
        plugin.messages().send(sender, "auction.mine-header", Commands.values(
                "{count}", String.valueOf(mine.size()),
                "{limit}", limit < 0 ? "\u221e" : String.valueOf(limit)));
        mine.sort(Comparator.comparingLong(Listing::created).reversed());
        for (Listing listing : mine) {
            line(sender, listing);
        }
    }

    private void search(CommandSender sender, String[] args) {
        // Without text, a player is prompted through plugin.prompts() with 60 as the time
        // argument. An empty reply or the cancel word stops the search; any other reply opens the
        // GUI filtered by it.
        if (args.length < 2) {
            if (sender instanceof Player player) {
                plugin.messages().send(player, "auction.search-prompt");
                plugin.prompts().ask(player, 60, typed -> {
                    if (typed.isEmpty() || CommandWords.is(typed, "cancel")) {
                        plugin.messages().send(player, "auction.search-cancelled");
                        return;
                    }
                    AuctionGui.open(module, player, 0, module.defaultSort(), typed);
                });
            } else {
                plugin.messages().send(sender, "auction.search-usage");
            }
            return;
        }
        // The remaining words are joined with spaces, so multi-word searches work.
        String text = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        if (sender instanceof Player player) {
            AuctionGui.open(module, player, 0, module.defaultSort(), text);
        } else {
            // The console cannot open the GUI, so it gets the first page of the text listing
            // filtered by the same text.
            list(sender, service().active(), 1, text);
        }
    }

    private void info(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "auction.info-usage");
            return;
        }
        Listing listing = service().get(args[1]);
        if (listing == null) {
            plugin.messages().send(sender, "auction.not-found", Commands.values("{id}", args[1]));
            return;
        }
        Currency currency = plugin.currencies().get(listing.currency());
        Map<String, String> values = service().values(listing, currency);
        values.put("{time}", module.remaining(sender, listing.expires() - service().now()));
        values.put("{tax}", formatPercent(listing.taxBasisPoints()));
        // Five message keys are sent in this order, all filled from the same placeholder map.
        for (String key : List.of("auction.info-header", "auction.info-item", "auction.info-price",
                "auction.info-seller", "auction.info-expires")) {
            plugin.messages().send(sender, key, values);
        }
    }

    private void collect(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        service().collectAll(player.getUniqueId(), outcome -> {
            if (outcome.result() == AuctionService.Result.OK) {
                // A positive remaining count picks the partial message, meaning not everything
                // pending was collected.
                Commands.reply(plugin, sender,
                        outcome.remaining() > 0 ? "auction.collect-partial" : "auction.collected",
                        Commands.values("{count}", String.valueOf(outcome.count()),
                                "{remaining}", String.valueOf(outcome.remaining())));
            } else {
                module.failure(sender, outcome, Map.of());
            }
        });
    }

    private void cancel(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.messages().send(sender, "auction.cancel-usage");
            return;
        }
        // The console passes a null player id, and the admin flag is passed along so the service
        // decides who may cancel which listing.
        Player player = sender instanceof Player online ? online : null;
        boolean admin = sender.hasPermission("zenvitro.admin.ah");
        String id = args[1];
        service().cancel(id, player == null ? null : player.getUniqueId(), admin, outcome -> {
            if (outcome.result() == AuctionService.Result.OK) {
                Commands.reply(plugin, sender, "auction.cancelled", Commands.values(
                        "{id}", outcome.listing().id(),
                        "{item}", AuctionService.label(outcome.listing())));
            } else {
                module.failure(sender, outcome, Commands.values("{id}", id));
            }
        });
    }

    private void buy(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.messages().send(sender, "general.player-only");
            return;
        }
        if (args.length < 2) {
            plugin.messages().send(sender, "auction.buy-usage");
            return;
        }
        Listing listing = service().get(args[1]);
        if (listing == null) {
            plugin.messages().send(sender, "auction.not-found", Commands.values("{id}", args[1]));
            return;
        }
        boolean confirmed = args.length >= 3 && CommandWords.is(args[2], "confirm");
        // Confirmation is skipped when the setting is off, when the confirm word was typed or when
        // buyers target their own listing.
        if (service().settings().confirmPurchase() && !confirmed
                && !listing.seller().equals(player.getUniqueId())) {
            boolean turkish = Commands.turkish(plugin, sender);
            Map<String, String> values = service().values(listing, plugin.currencies().get(listing.currency()));
            // The suggested command reuses the typed label and subcommand word and adds the
            // confirm word in the sender's language, such as "/ah buy abc123 confirm".
            values.put("{command}", "/" + label + " " + args[0] + " " + listing.id()
                    + " " + CommandWords.display("confirm", turkish));
            plugin.messages().send(sender, "auction.confirm", values);
            return;
        }
        // Even after confirmation the purchase itself is left to ConfirmGui.
        ConfirmGui.buy(module, player, listing);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("zenvitro.ah")) {
            return List.of();
        }
        // The language flag selects which display words are suggested, and CommandWords.canonical
        // maps them back when typed.
        boolean turkish = Commands.turkish(plugin, sender);
        if (args.length == 1) {
            List<String> options = new ArrayList<>();
            for (String word : SUBCOMMANDS) {
                if (word.equals("sell") && !sender.hasPermission("zenvitro.ah.sell")) {
                    continue;
                }
                options.add(CommandWords.display(word, turkish));
            }
            return Commands.complete(args[0], options);
        }
        String sub = CommandWords.canonical(args[0]);
        return switch (sub) {
            case "sell" -> switch (args.length) {
                case 2 -> Commands.amountHints(args[1]);
                case 3 -> Commands.complete(args[2], service().settings().allowedCurrencies());
                default -> List.of();
            };
            // Admins are offered every active id, other players only their own listings, and a
            // console without admin permission gets nothing.
            case "cancel" -> args.length == 2
                    ? ids(args[1], sender.hasPermission("zenvitro.admin.ah")
                    ? service().active()
                    : sender instanceof Player player
                    ? service().bySeller(player.getUniqueId()) : List.of())
                    : List.of();
            // buy and info share id suggestions; only buy takes a third word, the confirm word.
            case "buy", "info" -> args.length == 2
                    ? ids(args[1], service().active())
                    : args.length == 3 && sub.equals("buy")
                    ? Commands.complete(args[2], List.of(CommandWords.display("confirm", turkish)))
                    : List.of();
            // Page hints are fixed at 1 to 3 and do not depend on how many pages exist.
            case "list" -> args.length == 2 ? Commands.complete(args[1], List.of("1", "2", "3")) : List.of();
            default -> List.of();
        };
    }

    /**
     * Same 30-suggestion cap as the admin command, applied to whichever listing set the caller
     * passes.
     */
    private static List<String> ids(String typed, List<Listing> source) {
        List<String> ids = new ArrayList<>();
        for (Listing listing : source) {
            ids.add(listing.id());
        }
        List<String> matches = Commands.complete(typed, ids);
        return matches.size() > 30 ? matches.subList(0, 30) : matches;
    }
}
