/*
 * Builds the currency list from the config's currencies section and answers lookups by id
 * regardless of case, plus the primary currency. load() turns each subsection into a Currency,
 * converting whole-unit balance settings to minor units through whole(), and picks the primary.
 * The constructor then keys the currencies by lower-case id in config order.
 */
package dev.zenvitro.economy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/**
 * The configured currencies, in config order. Lookups ignore case.
 */
public final class CurrencyRegistry {

    private final Map<String, Currency> byId = new LinkedHashMap<>();
    private final Currency primary;

    public CurrencyRegistry(List<Currency> currencies, Currency primary) {
        for (Currency currency : currencies) {
            // Ids that differ only in case share one key; the later currency replaces the earlier
            // one but keeps its first position.
            byId.put(currency.id().toLowerCase(Locale.ROOT), currency);
        }
        this.primary = primary;
    }

    /**
     * Reads the "currencies" section. Balances are given in whole units; without a currency marked
     * primary, the first one is primary.
     */
    public static CurrencyRegistry load(ConfigurationSection currencies) {
        List<Currency> list = new ArrayList<>();
        Currency primary = null;
        if (currencies != null) {
            for (String id : currencies.getKeys(false)) {
                ConfigurationSection section = currencies.getConfigurationSection(id);
                if (section == null) {
                    continue;
                }
                // Decimals default to 2, and negative values are raised to 0.
                int decimals = Math.max(0, section.getInt("decimals", 2));
                String singular = section.getString("singular", id);
                // whole() gives Long.MAX_VALUE for a negative or oversized starting balance, and
                // that value becomes 0 below.
                long start = whole(section, "starting-balance", 0, decimals);
                // max-balance defaults to -1, so an unset or negative limit becomes
                // Long.MAX_VALUE, meaning no limit.
                Currency currency = new Currency(id, decimals, singular,
                        section.getString("plural", singular),
                        section.getString("symbol", ""),
                        start == Long.MAX_VALUE ? 0 : start,
                        whole(section, "max-balance", -1, decimals),
                        section.getBoolean("transferable", true),
                        section.getBoolean("external", false));
                list.add(currency);
                // Only the first section marked primary counts.
                if (primary == null && section.getBoolean("primary", false)) {
                    primary = currency;
                }
            }
        }
        if (primary == null && !list.isEmpty()) {
            primary = list.get(0);
        }
        return new CurrencyRegistry(list, primary);
    }

    /** A whole-unit amount in minor units; Long.MAX_VALUE when negative (no limit) or too large. */
    private static long whole(ConfigurationSection section, String path, double fallback, int decimals) {
        double value = section.getDouble(path, fallback);
        try {
            // Drops anything below one minor unit: 12.349 with 2 decimals gives 1234.
            return value < 0 ? Long.MAX_VALUE
                    : BigDecimal.valueOf(value).movePointRight(decimals).setScale(0, RoundingMode.DOWN).longValueExact();
        } catch (ArithmeticException tooLarge) {
            return Long.MAX_VALUE;
        }
    }

    public Currency get(String id) {
        return id == null ? null : byId.get(id.toLowerCase(Locale.ROOT));
    }

    public Currency primary() {
        return primary;
    }

    public List<String> ids() {
        return all().stream().map(Currency::id).toList();
    }

    public List<Currency> all() {
        // Returns a copy, so callers cannot change the registry.
        return List.copyOf(byId.values());
    }
}
