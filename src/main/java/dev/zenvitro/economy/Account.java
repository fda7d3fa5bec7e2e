/*
 * Holds one player's cached name and balances in minor units, along with the dirty marks that
 * EconomyService.flush() reads to choose what to write and then clears. Only the economy package
 * can change an account; put() and name() set the marks, and the public view of the balances is
 * read-only.
 */
package dev.zenvitro.economy;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A cached account. Only balances held in the map are stored or waiting to be stored; a missing
 * currency reads as its starting balance.
 */
public final class Account {

    private final UUID id;
    private String name;
    private final Map<String, Long> balances = new HashMap<>();
    /** Currencies changed since the last flush. */
    final Set<String> dirty = new HashSet<>();
    /**
     * Set by name(). The name is written only while this is set.
     */
    boolean nameDirty;

    Account(UUID id, String name, Map<String, Long> balances) {
        this.id = id;
        this.name = name;
        this.balances.putAll(balances);
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    /** Currency id to minor units, for the balances this account holds. */
    public Map<String, Long> balances() {
        return Collections.unmodifiableMap(balances);
    }

    void name(String name) {
        this.name = name;
        nameDirty = true;
    }

    boolean holds(Currency currency) {
        return balances.containsKey(currency.id());
    }

    long balance(Currency currency) {
        // An absent currency reads as its starting balance without being stored, and holds() tells
        // the two apart.
        return balances.getOrDefault(currency.id(), currency.startingBalance());
    }

    void put(String currency, long amount) {
        balances.put(currency, amount);
        // Every write marks the currency, even when the amount is the same, so flush writes it
        // again.
        dirty.add(currency);
    }

    boolean changed() {
        return nameDirty || !dirty.isEmpty();
    }
}
