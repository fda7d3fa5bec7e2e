/*
 * Keeps player balances in memory as a write-behind cache over the SQLite store. Every balance
 * change goes through change(), which updates the account and adds it to changed, and through
 * record(), which queues a Transaction in pending and its external id in pendingExternal. flush()
 * later writes pending transactions, reversal marks, dirty balances and dirty names in one
 * store.save call, and it clears those queues only when the save succeeds. Accounts are loaded
 * into the access-ordered accounts map on first use, names are indexed in lower case in byName,
 * and evictIdle() drops only accounts with nothing unsaved.
 */
package dev.zenvitro.economy;

import dev.zenvitro.economy.TransactionResult.Status;
import dev.zenvitro.storage.SqliteStore;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Balances in memory, written behind to the store by flush(). Accounts of players who are not
 * cached are loaded on demand. Every call runs on the io thread; the methods are synchronized
 * anyway.
 */
public final class EconomyService {

    private final SqliteStore store;
    private final Supplier<CurrencyRegistry> currencies;
    private final Logger logger;

    /** In access order, so eviction drops the least recently used accounts first. */
    private final LinkedHashMap<UUID, Account> accounts = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Covers cached accounts only, so cachedByName() finds nothing for an account that is not
     * loaded.
     */
    private final Map<String, UUID> byName = new HashMap<>();
    /**
     * Accounts with unsaved changes; flush() reads their marks, and evictIdle() never drops them.
     */
    private final Set<UUID> changed = new HashSet<>();
    /** Recorded but not yet stored, in order. */
    private final LinkedHashMap<String, Transaction> pending = new LinkedHashMap<>();
    /**
     * Lets give() catch a repeated external id before its transaction has been stored.
     */
    private final Set<String> pendingExternal = new HashSet<>();
    /** Stored transaction id to the id of its not yet stored reversal. */
    private final Map<String, String> pendingReversals = new HashMap<>();

    public EconomyService(SqliteStore store, Supplier<CurrencyRegistry> currencies, Logger logger) {
        this.store = store;
        this.currencies = currencies;
        this.logger = logger;
    }

    // ---------------------------------------------------------------------
    // Accounts
    // ---------------------------------------------------------------------

    public synchronized Account cached(UUID id) {
        // Never loads from the store; null for an account that is not cached.
        return accounts.get(id);
    }

    public synchronized UUID cachedByName(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    /** Loads or creates a joining player's account, gives it the missing starting balances and records the name. */
    public synchronized Account join(UUID id, String name) {
        try {
            Account account = account(id);
            // The comparison is case-sensitive, so a change of letter case alone counts as a
            // rename.
            if (name != null && !name.equals(account.name())) {
                rename(account, name);
            }
            // Adds only the currencies the account lacks, so a newly configured currency gets its
            // starting balance at the next join and held balances stay as they are.
            for (Currency currency : currencies.get().all()) {
                if (!account.holds(currency)) {
                    account.put(currency.id(), currency.startingBalance());
                }
            }
            // rename() and put() mark the account without going through change(), so it is added
            // to changed here.
            if (account.changed()) {
                changed.add(id);
            }
            return account;
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Could not load the account of " + id, e);
            // A failed load gives the caller null instead of an account.
            return null;
        }
    }

    /**
     * Not synchronized itself; every caller is a synchronized method.
     */
    private Account account(UUID id) throws SQLException {
        Account account = accounts.get(id);
        if (account == null) {
            SqliteStore.StoredAccount stored = store.account(id);
            // The stored name and balances seed the cache entry with no dirty marks, since they
            // already match the store.
            account = new Account(id, stored.name(), stored.balances());
            accounts.put(id, account);
            if (stored.name() != null) {
                // putIfAbsent keeps an existing mapping, so when two cached accounts share a name,
                // the one loaded first stays indexed.
                byName.putIfAbsent(stored.name().toLowerCase(Locale.ROOT), id);
            }
        }
        return account;
    }

    private void rename(Account account, String name) {
        if (account.name() != null) {
            // The two-argument remove deletes the old name only while it still points at this
            // account, so a name now held by another account is left alone.
            byName.remove(account.name().toLowerCase(Locale.ROOT), account.id());
        }
        account.name(name);
        byName.put(name.toLowerCase(Locale.ROOT), account.id());
    }

    public synchronized long balance(UUID id, Currency currency) {
        try {
            return account(id).balance(currency);
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Could not load the account of " + id, e);
            // A failed load reads as a balance of 0 rather than as an error.
            return 0;
        }
    }

    // ---------------------------------------------------------------------
    // Balance changes
    // ---------------------------------------------------------------------

    public synchronized TransactionResult transfer(UUID from, UUID to, Currency currency, long amount,
                                                   TransactionKind kind, String note) {
        if (currency == null) {
            return TransactionResult.failed(Status.UNKNOWN_CURRENCY);
        }
        if (amount <= 0) {
            return TransactionResult.failed(Status.INVALID_AMOUNT);
        }
        // Refused before any account is loaded, so a self-transfer never reaches the store.
        if (from.equals(to)) {
            return TransactionResult.failed(Status.SAME_ACCOUNT);
        }
        if (!currency.transferable()) {
            return TransactionResult.failed(Status.NOT_TRANSFERABLE);
        }
        try {
            Account payer = account(from);
            Account payee = account(to);
            long payerBalance = payer.balance(currency);
            long payeeBalance = payee.balance(currency);
            if (payerBalance < amount) {
                return TransactionResult.failed(Status.INSUFFICIENT_FUNDS, payerBalance);
            }
            // Written as max − amount so it cannot overflow: with max at Long.MAX_VALUE and a
            // positive amount, the subtraction stays in range, while payeeBalance + amount could
            // wrap.
            if (payeeBalance > currency.maxBalance() - amount) {
                return TransactionResult.failed(Status.MAX_BALANCE, payerBalance);
            }
            // Both balances change and the transaction is recorded under the same lock, so no
            // other call sees a half-done transfer.
            change(payer, currency.id(), payerBalance - amount);
            change(payee, currency.id(), payeeBalance + amount);
            Transaction transaction = record(kind, currency.id(), from, to, amount,
                    payerBalance - amount, payeeBalance + amount, note, null);
            // The result's balance is the payer's new balance.
            return TransactionResult.ok(payerBalance - amount, transaction);
        } catch (SQLException e) {
            return storageError(e);
        }
    }

    /** Adds to a balance. A repeated externalId, stored or pending, gives ALREADY_APPLIED. */
    public synchronized TransactionResult give(UUID id, Currency currency, long amount, TransactionKind kind,
                                               String note, String externalId) {
        if (currency == null) {
            return TransactionResult.failed(Status.UNKNOWN_CURRENCY);
        }
        if (amount <= 0) {
            return TransactionResult.failed(Status.INVALID_AMOUNT);
        }
        try {
            // Checks the pending ids first and then the store, so an id given twice before a flush
            // is still refused.
            if (externalId != null && (pendingExternal.contains(externalId) || store.hasExternalId(externalId))) {
                return TransactionResult.failed(Status.ALREADY_APPLIED);
            }
            Account account = account(id);
            long balance = account.balance(currency);
            // The same overflow-free cap as in transfer: with a max of 1000, a balance of 900 can
            // receive at most 100.
            if (balance > currency.maxBalance() - amount) {
                return TransactionResult.failed(Status.MAX_BALANCE, balance);
            }
            change(account, currency.id(), balance + amount);
            // A gift has no payer, so from is null and fromAfter is 0.
            Transaction transaction = record(kind, currency.id(), null, id, amount, 0, balance + amount, note, externalId);
            return TransactionResult.ok(balance + amount, transaction);
        } catch (SQLException e) {
            return storageError(e);
        }
    }

    public synchronized TransactionResult withdraw(UUID id, Currency currency, long amount, TransactionKind kind,
                                                   String note) {
        if (currency == null) {
            return TransactionResult.failed(Status.UNKNOWN_CURRENCY);
        }
        if (amount <= 0) {
            return TransactionResult.failed(Status.INVALID_AMOUNT);
        }
        try {
            Account account = account(id);
            long balance = account.balance(currency);
            // A withdrawal never takes the balance below zero; the failure carries the current
            // balance.
            if (balance < amount) {
                return TransactionResult.failed(Status.INSUFFICIENT_FUNDS, balance);
            }
            change(account, currency.id(), balance - amount);
            Transaction transaction = record(kind, currency.id(), id, null, amount, balance - amount, 0, note, null);
            return TransactionResult.ok(balance - amount, transaction);
        } catch (SQLException e) {
            return storageError(e);
        }
    }

    /** Sets a balance, recording the difference as a SET transaction (to the player when it rises). */
    public synchronized TransactionResult set(UUID id, Currency currency, long amount, String note) {
        if (currency == null) {
            return TransactionResult.failed(Status.UNKNOWN_CURRENCY);
        }
        // Zero is allowed; only negative amounts are refused.
        if (amount < 0) {
            return TransactionResult.failed(Status.INVALID_AMOUNT);
        }
        try {
            Account account = account(id);
            long balance = account.balance(currency);
            if (amount > currency.maxBalance()) {
                return TransactionResult.failed(Status.MAX_BALANCE, balance);
            }
            change(account, currency.id(), amount);
            // The difference is recorded in the direction of the change: setting 50 to 80 records
            // 30 to the player, and setting 80 to 50 records 30 from the player. An unchanged
            // value records 0 to the player.
            Transaction transaction = amount >= balance
                    ? record(TransactionKind.SET, currency.id(), null, id, amount - balance, 0, amount, note, null)
                    : record(TransactionKind.SET, currency.id(), id, null, balance - amount, amount, 0, note, null);
            return TransactionResult.ok(amount, transaction);
        } catch (SQLException e) {
            return storageError(e);
        }
    }

    /**
     * Moves a transaction's amount back from its receiver to its payer as a ROLLBACK transaction
     * and marks the original reversed. Without force, a receiver who no longer holds the amount
     * gives INSUFFICIENT_FUNDS; with force the balance may go below zero.
     */
    public synchronized TransactionResult rollback(String transactionId, boolean force) {
        try {
            // An unflushed transaction is found in pending, because the store does not have it
            // yet.
            Transaction original = pending.get(transactionId);
            if (original == null) {
                original = store.transaction(transactionId);
            }
            if (original == null) {
                return TransactionResult.failed(Status.NOT_FOUND);
            }
            // A transaction counts as reversed when it names a reversal, stored or set in pending,
            // or when its reversal waits in pendingReversals.
            if (original.reversedBy() != null || pendingReversals.containsKey(transactionId)) {
                return TransactionResult.failed(Status.ALREADY_REVERSED);
            }
            Currency currency = currencies.get().get(original.currency());
            if (currency == null) {
                return TransactionResult.failed(Status.UNKNOWN_CURRENCY);
            }
            long amount = original.amount();
            // A side that is null in the original, such as the payer of a gift, is skipped, and
            // its after-balance stays 0.
            Account receiver = original.to() == null ? null : account(original.to());
            Account payer = original.from() == null ? null : account(original.from());
            // Example: a player was given 30 and now holds 20, so receiverAfter is −10; without
            // force this is refused, and with force the balance becomes −10.
            long receiverAfter = receiver == null ? 0 : receiver.balance(currency) - amount;
            long payerAfter = payer == null ? 0 : payer.balance(currency) + amount;
            if (receiver != null && receiverAfter < 0 && !force) {
                return TransactionResult.failed(Status.INSUFFICIENT_FUNDS, receiver.balance(currency));
            }
            if (receiver != null) {
                change(receiver, currency.id(), receiverAfter);
            }
            if (payer != null) {
                change(payer, currency.id(), payerAfter);
            }
            // The reversal swaps the roles, so the original receiver pays the same amount back to
            // the original payer.
            Transaction reversal = record(TransactionKind.ROLLBACK, currency.id(), original.to(), original.from(),
                    amount, receiverAfter, payerAfter, "rollback of " + original.id(), null);
            // An unflushed original is replaced in pending by a copy marked reversed, so both are
            // written together. A stored original gets its mark through pendingReversals at the
            // next flush.
            if (pending.containsKey(original.id())) {
                pending.put(original.id(), original.withReversedBy(reversal.id()));
            } else {
                pendingReversals.put(original.id(), reversal.id());
            }
            // The result's balance is the receiver's new balance, or the payer's when there is no
            // receiver.
            return TransactionResult.ok(receiver != null ? receiverAfter : payerAfter, reversal);
        } catch (SQLException e) {
            return storageError(e);
        }
    }

    /** Moves every balance of one account to another, one MERGE transaction per currency moved. */
    public synchronized TransactionResult merge(UUID from, UUID to) {
        if (from.equals(to)) {
            return TransactionResult.failed(Status.SAME_ACCOUNT);
        }
        try {
            Account source = account(from);
            Account target = account(to);
            List<Transaction> moved = new ArrayList<>();
            // Loops over a copy of the entries, because change() writes into the same account's
            // map during the loop.
            for (Map.Entry<String, Long> entry : new ArrayList<>(source.balances().entrySet())) {
                long amount = entry.getValue();
                // Moves only the currencies stored in the source's map, so a starting balance it
                // never stored is not moved.
                if (amount == 0) {
                    continue;
                }
                String currency = entry.getKey();
                Currency known = currencies.get().get(currency);
                // A currency no longer configured has no starting balance to fall back on, so a
                // missing target balance counts as 0.
                long before = known != null ? target.balance(known) : target.balances().getOrDefault(currency, 0L);
                // The source is set to 0 rather than removed, so afterwards it reads 0 instead of
                // the starting balance.
                change(source, currency, 0);
                change(target, currency, before + amount);
                moved.add(record(TransactionKind.MERGE, currency, from, to, amount, 0, before + amount,
                        "merge into " + to, null));
            }
            // Returns every MERGE transaction, with a balance of 0 for the source.
            return TransactionResult.ok(0, moved);
        } catch (SQLException e) {
            return storageError(e);
        }
    }

    /**
     * Sets an imported balance unless the account already holds one in that currency (false:
     * kept). The name is recorded when the account has none.
     */
    public synchronized boolean importBalance(UUID id, String name, Currency currency, long minor) {
        try {
            Account account = account(id);
            // A held balance is kept even if it equals the starting balance, so a repeated import
            // changes nothing.
            if (account.holds(currency)) {
                return false;
            }
            if (name != null && account.name() == null) {
                rename(account, name);
                changed.add(id);
            }
            change(account, currency.id(), minor);
            record(TransactionKind.IMPORT, currency.id(), null, id, minor, 0, minor, "import", null);
            return true;
        } catch (SQLException e) {
            // Unlike the other methods, a storage failure is thrown here instead of being
            // returned.
            throw new IllegalStateException("Could not load the account of " + id, e);
        }
    }

    /**
     * Every balance write goes through here, so the account is always queued for the next flush.
     */
    private void change(Account account, String currency, long amount) {
        account.put(currency, amount);
        changed.add(account.id());
    }

    private Transaction record(TransactionKind kind, String currency, UUID from, UUID to, long amount,
                               long fromAfter, long toAfter, String note, String externalId) {
        // The after-balances are the ones the caller passes in; nothing is read back from the
        // accounts.
        Transaction transaction = new Transaction(Transaction.newId(), System.currentTimeMillis(), kind, currency,
                from, to, amount, fromAfter, toAfter, note, externalId, null);
        pending.put(transaction.id(), transaction);
        if (externalId != null) {
            pendingExternal.add(externalId);
        }
        return transaction;
    }

    private TransactionResult storageError(SQLException e) {
        logger.log(Level.WARNING, "Economy storage failed", e);
        return TransactionResult.failed(Status.STORAGE_ERROR);
    }

    // ---------------------------------------------------------------------
    // Write-behind
    // ---------------------------------------------------------------------

    /** Writes pending transactions, reversal marks, balances and names; kept for the next try on failure. */
    public synchronized void flush() {
        // Returns early when there is nothing to write, before any batch is built.
        if (pending.isEmpty() && pendingReversals.isEmpty() && changed.isEmpty()) {
            return;
        }
        List<SqliteStore.Balance> balances = new ArrayList<>();
        List<SqliteStore.PlayerRow> names = new ArrayList<>();
        for (UUID id : changed) {
            // Every id in changed is still cached, since evictIdle() never drops a changed
            // account.
            Account account = accounts.get(id);
            for (String currency : account.dirty) {
                // Only dirty currencies are written, read from the current map, so several changes
                // since the last flush write just the final balance.
                balances.add(new SqliteStore.Balance(id, currency, account.balances().get(currency)));
            }
            if (account.nameDirty && account.name() != null) {
                names.add(new SqliteStore.PlayerRow(id, account.name()));
            }
        }
        try {
            // All four parts go in one call; on SQLException everything stays queued, so the next
            // flush retries this work together with whatever was added since.
            store.save(pending.values(), pendingReversals, balances, names);
        } catch (SQLException e) {
            logger.log(Level.WARNING, "Could not save balances; retrying at the next flush", e);
            return;
        }
        // Marks are cleared only after the save succeeds, and the method holds the lock
        // throughout, so no change can slip in between the save and the clear.
        for (UUID id : changed) {
            Account account = accounts.get(id);
            account.dirty.clear();
            account.nameDirty = false;
        }
        changed.clear();
        pending.clear();
        pendingExternal.clear();
        pendingReversals.clear();
    }

    /** Drops saved accounts of offline players, least recently used first, until at most max are cached. */
    public synchronized void evictIdle(Predicate<UUID> online, int max) {
        Iterator<Map.Entry<UUID, Account>> entries = accounts.entrySet().iterator();
        // Stops once at most max accounts remain; if too many are changed or online, more than max
        // stay cached.
        while (accounts.size() > max && entries.hasNext()) {
            Map.Entry<UUID, Account> entry = entries.next();
            UUID id = entry.getKey();
            if (changed.contains(id) || online.test(id)) {
                continue;
            }
            // Removing through the iterator keeps the loop valid while entries are deleted.
            entries.remove();
            String name = entry.getValue().name();
            if (name != null) {
                // Drops the name entry only while it still points at this account.
                byName.remove(name.toLowerCase(Locale.ROOT), id);
            }
        }
    }
}
