/*
 * Runs the credits currency through the economy service: sending credits between players,
 * exchanging them for primary-currency money, and delivering bought credits with an optional
 * bonus. Every method calls credits() first, which reads the config on each call, so turning
 * credits off or changing the currency applies on the next call and makes the methods fail with
 * UNKNOWN_CURRENCY or return 0. exchange() and topUp() each make two separate economy calls and
 * handle the second one failing after the first has succeeded.
 */
package dev.zenvitro.credits;

import dev.zenvitro.ZenviTro;
import dev.zenvitro.economy.Currency;
import dev.zenvitro.economy.TransactionKind;
import dev.zenvitro.economy.TransactionResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.UUID;

/**
 * Credits: a currency bought with real money, sent between players and exchanged into the primary
 * currency. Settings are read live from the config, so a reload applies at once.
 */
public final class CreditsService {

    /** A top-up: the delivery's result and the bonus given with it (0 when none). */
    public record TopUp(TransactionResult delivery, long bonusAmount) {}

    private final ZenviTro plugin;

    public CreditsService(ZenviTro plugin) {
        this.plugin = plugin;
    }

    public boolean enabled() {
        return credits() != null;
    }

    /** The credits currency, or null when credits are off or the configured currency is unknown. */
    public Currency credits() {
        if (!plugin.getConfig().getBoolean("credits.enabled", true)) {
            return null;
        }
        // The registry ignores case when it looks up the id; an id it lacks gives null, which
        // enabled() reports as off.
        return plugin.currencies().get(plugin.getConfig().getString("credits.currency", "credits"));
    }

    public TransactionResult send(UUID from, UUID to, long amount) {
        Currency credits = credits();
        if (credits == null) {
            return TransactionResult.failed(TransactionResult.Status.UNKNOWN_CURRENCY);
        }
        return plugin.economy().transfer(from, to, credits, amount, TransactionKind.CREDITS_SEND, null);
    }

    /**
     * Takes credits and pays their value in the primary currency. The result's balance is the new
     * money balance; when the money cannot be paid, the credits are given back and that failure is
     * returned.
     */
    public TransactionResult exchange(UUID player, long creditAmount) {
        Currency credits = credits();
        Currency money = plugin.currencies().primary();
        // Exchanging a currency into itself is refused, as is a missing primary currency.
        if (credits == null || money == null || money.id().equals(credits.id())) {
            return TransactionResult.failed(TransactionResult.Status.UNKNOWN_CURRENCY);
        }
        if (creditAmount <= 0) {
            return TransactionResult.failed(TransactionResult.Status.INVALID_AMOUNT);
        }
        String note = "exchange";
        // Credits are taken before any money is paid, so a player without enough credits fails
        // here and nothing changes.
        TransactionResult taken = plugin.economy().withdraw(player, credits, creditAmount,
                TransactionKind.CREDITS_EXCHANGE, note);
        if (!taken.success()) {
            return taken;
        }
        // The value is rounded down, and a value of 0 makes give() fail with INVALID_AMOUNT, which
        // leads to the refund below.
        TransactionResult paid = plugin.economy().give(player, money, exchangeValue(creditAmount),
                TransactionKind.CREDITS_EXCHANGE, note, null);
        if (!paid.success()) {
            // The refund is a separate give(); if it fails too, the credits stay taken and only
            // the log records it.
            TransactionResult back = plugin.economy().give(player, credits, creditAmount,
                    TransactionKind.CREDITS_EXCHANGE, "exchange refund", null);
            if (!back.success()) {
                plugin.getLogger().severe("Could not give back " + creditAmount + " credit units to " + player
                        + " after a failed exchange: " + back.status());
            }
        }
        // The payment's result is returned, so on success its balance is the new money balance,
        // and on failure it carries the payment's status.
        return paid;
    }

    /** The money (minor units) that an amount of credits (minor units) exchanges for, rounded down. */
    public long exchangeValue(long creditsMinor) {
        Currency credits = credits();
        Currency money = plugin.currencies().primary();
        if (credits == null || money == null) {
            return 0;
        }
        // The rate is whole money units per whole credit, 100 when unset.
        BigDecimal rate = BigDecimal.valueOf(plugin.getConfig().getDouble("credits.exchange.rate", 100));
        try {
            // With 2 decimals on both sides, 250 credit minor units are 2.50; at rate 100 that is
            // 250.00 money, which is 25000 money minor units. Anything below one money minor unit
            // is dropped.
            return BigDecimal.valueOf(creditsMinor, credits.decimals()).multiply(rate)
                    .movePointRight(money.decimals()).setScale(0, RoundingMode.DOWN).longValueExact();
        } catch (ArithmeticException tooLarge) {
            // The caller gets the cap instead of an exception.
            return Long.MAX_VALUE;
        }
    }

    /** The smallest exchange, in credit minor units. */
    public long minimumExchange() {
        Currency credits = credits();
        if (credits == null) {
            return 0;
        }
        // The minimum is configured in whole credits and rounded half up, so 1 credit at 2
        // decimals is 100. exchange() does not check it and accepts any positive amount.
        return credits.toMinor(BigDecimal.valueOf(plugin.getConfig().getDouble("credits.exchange.minimum", 1)));
    }

    /**
     * Delivers bought credits once per txid, then the configured bonus percent (rounded down) under
     * its own external id, txid + ":bonus".
     */
    public TopUp topUp(UUID id, long amount, String txid) {
        Currency credits = credits();
        if (credits == null) {
            return new TopUp(TransactionResult.failed(TransactionResult.Status.UNKNOWN_CURRENCY), 0);
        }
        String note = "top-up " + txid;
        // The txid is the external id, so a txid already seen, pending or stored, gives
        // ALREADY_APPLIED, and a repeated top-up adds nothing and gets no bonus.
        TransactionResult delivery = plugin.economy().give(id, credits, amount, TransactionKind.TOPUP, note, txid);
        if (!delivery.success()) {
            return new TopUp(delivery, 0);
        }
        // The bonus is amount × percent / 100, rounded down: 1050 at 10 percent gives 105, and at
        // 0.5 percent 5.25 becomes 5.
        long bonus = BigDecimal.valueOf(amount)
                .multiply(BigDecimal.valueOf(plugin.getConfig().getDouble("credits.topup-bonus-percent", 0)))
                .divide(BigDecimal.valueOf(100)).setScale(0, RoundingMode.DOWN).longValue();
        if (bonus <= 0) {
            return new TopUp(delivery, 0);
        }
        TransactionResult given = plugin.economy().give(id, credits, bonus, TransactionKind.TOPUP_BONUS, note,
                txid + ":bonus");
        if (!given.success()) {
            plugin.getLogger().warning("Top-up " + txid + " delivered, but its bonus was not: " + given.status());
            return new TopUp(delivery, 0);
        }
        return new TopUp(delivery, bonus);
    }
}
