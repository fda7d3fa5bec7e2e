/*
 * Converts minor units to plain decimal text and back, and for amounts within the currency's
 * decimals each direction undoes the other.
 */
package dev.zenvitro.economy;

import java.math.BigDecimal;
import java.util.OptionalLong;
import java.util.regex.Pattern;

/**
 * Plain amounts with the currency's decimals and no grouping: 12345 minor units of a 2-decimal
 * currency is "123.45".
 */
public final class CurrencyFormat {

    /**
     * An optional minus, digits, and an optional dot followed by digits; a plus sign, grouping, an
     * exponent or a bare dot do not match.
     */
    private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

    private CurrencyFormat() {}

    public static String format(Currency currency, long minor) {
        return BigDecimal.valueOf(minor, currency.decimals()).toPlainString();
    }

    /**
     * "12", "12.5" and "12.50" all parse; more decimals than the currency has, anything that is
     * not a plain number, or an amount beyond a long gives empty. Negatives parse as negative.
     */
    public static OptionalLong parse(Currency currency, String text) {
        if (text == null || !NUMBER.matcher(text.trim()).matches()) {
            return OptionalLong.empty();
        }
        BigDecimal value = new BigDecimal(text.trim());
        // The scale counts every written decimal, trailing zeros included: with 2 decimals "12.50"
        // passes but "12.500" is refused.
        if (value.scale() > currency.decimals()) {
            return OptionalLong.empty();
        }
        try {
            return OptionalLong.of(value.movePointRight(currency.decimals()).longValueExact());
        } catch (ArithmeticException overflow) {
            return OptionalLong.empty();
        }
    }
}
