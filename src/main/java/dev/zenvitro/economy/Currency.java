/*
 * Describes one configured currency and converts between whole-unit amounts and the long minor
 * units that balances are kept in, using decimals as the scale.
 */
package dev.zenvitro.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * One configured currency. Balances are kept in minor units: with 2 decimals, 12.34 is 1234.
 */
public record Currency(
        String id,
        int decimals,
        String singular,
        String plural,
        String symbol,
        long startingBalance,
        long maxBalance,
        boolean transferable,
        boolean external
) {

    /** The singular name for exactly one whole unit, otherwise the plural. */
    public String displayName(long minor) {
        // Compares by value, so with 2 decimals only 100 minor units (1.00) gives the singular; 0,
        // 50 and 200 give the plural.
        return BigDecimal.valueOf(minor, decimals).compareTo(BigDecimal.ONE) == 0 ? singular : plural;
    }

    /** Whole units to minor units, rounded half up; ArithmeticException when it does not fit a long. */
    public long toMinor(BigDecimal amount) {
        // With 2 decimals, 12.345 moves to 1234.5, which rounds half up to 1235.
        return amount.movePointRight(decimals).setScale(0, RoundingMode.HALF_UP).longValueExact();
    }

    public long toMinor(double amount) {
        return toMinor(BigDecimal.valueOf(amount));
    }

    public double toDouble(long minor) {
        // The result is a double, so very large amounts can lose precision.
        return BigDecimal.valueOf(minor, decimals).doubleValue();
    }
}
