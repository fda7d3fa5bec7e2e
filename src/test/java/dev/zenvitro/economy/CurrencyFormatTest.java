/*
 * Fixes CurrencyFormat's parsing and formatting for a two-decimal currency and a whole-number
 * currency, along with Currency's singular and plural names and its conversion to minor units.
 * parse returns minor units, so "12.5" with two decimals becomes 1250, and it returns empty
 * instead of failing on bad text.
 */
package dev.zenvitro.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

class CurrencyFormatTest {

    private static final Currency MONEY = new Currency("money", 2, "Dollar", "Dollars", "$", 0, Long.MAX_VALUE, true, false);
    private static final Currency CREDITS = new Currency("credits", 0, "Credit", "Credits", "C", 0, Long.MAX_VALUE, true, false);

    @Test
    void parsesPlainNumbersUpToTheCurrencysDecimals() {
        assertEquals(OptionalLong.of(1200), CurrencyFormat.parse(MONEY, "12"));
        assertEquals(OptionalLong.of(1250), CurrencyFormat.parse(MONEY, "12.5"));
        assertEquals(OptionalLong.of(1250), CurrencyFormat.parse(MONEY, "12.50"));
        assertEquals(OptionalLong.of(700), CurrencyFormat.parse(MONEY, " 7 "));
        assertEquals(OptionalLong.of(-500), CurrencyFormat.parse(MONEY, "-5"));
        assertEquals(OptionalLong.of(3), CurrencyFormat.parse(CREDITS, "3"));
        // These are refused: more decimals than the currency has, commas, exponents, a dot with no
        // digit on one side, letters, empty text, and a value past the long range.
        for (String bad : new String[] {"12.505", "1,5", "1e3", "12.", ".5", "abc", "", "99999999999999999999"}) {
            assertTrue(CurrencyFormat.parse(MONEY, bad).isEmpty(), bad);
        }
        assertTrue(CurrencyFormat.parse(MONEY, null).isEmpty());
        assertTrue(CurrencyFormat.parse(CREDITS, "1.5").isEmpty());
    }

    @Test
    void formatsWithTheCurrencysDecimalsAndNoGrouping() {
        assertEquals("123.45", CurrencyFormat.format(MONEY, 12345));
        assertEquals("0.05", CurrencyFormat.format(MONEY, 5));
        assertEquals("-20.00", CurrencyFormat.format(MONEY, -2000));
        assertEquals("1234567", CurrencyFormat.format(CREDITS, 1234567));
        // The singular name is used only for exactly one major unit, 100 minor units; 101 already
        // takes the plural.
        assertEquals("Dollar", MONEY.displayName(100));
        assertEquals("Dollars", MONEY.displayName(101));
        // 0.015 becomes 2 minor units, so the half is rounded up rather than cut down to 1.
        assertEquals(2, MONEY.toMinor(0.015));
    }
}
