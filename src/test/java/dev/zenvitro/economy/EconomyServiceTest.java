/*
 * Runs EconomyService on a real SqliteStore opened in a new temporary folder for each test. It
 * checks that rollback and account merge give the same result in memory and after flush writes
 * pending changes to the store. The store is opened before each test and closed after it, and the
 * service reads the currency registry through a supplier holding MONEY and GEMS.
 */
package dev.zenvitro.economy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.zenvitro.economy.TransactionResult.Status;
import dev.zenvitro.storage.SqliteStore;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rollback and merge against a real store, across the write-behind flush. */
class EconomyServiceTest {

    private static final Currency MONEY = new Currency("money", 2, "Dollar", "Dollars", "$", 10_000, 1_000_000, true, false);
    private static final Currency GEMS = new Currency("gems", 0, "Gem", "Gems", "G", 0, 100, false, false);

    @TempDir
    File dir;
    private SqliteStore store;
    private EconomyService economy;
    private final UUID alice = UUID.randomUUID();
    private final UUID bob = UUID.randomUUID();

    @BeforeEach
    void open() throws Exception {
        store = new SqliteStore(dir);
        store.open();
        economy = new EconomyService(store, () -> new CurrencyRegistry(List.of(MONEY, GEMS), MONEY), Logger.getAnonymousLogger());
    }

    @AfterEach
    void close() {
        store.close();
    }

    @Test
    void rollbackOfAStoredTransactionStaysReversedAfterFlush() throws Exception {
        // Both accounts start at 10_000 here, so after the 5_000 payment Bob has 15_000, and the
        // 14_000 withdrawal leaves him 1_000.
        String id = economy.transfer(alice, bob, MONEY, 5_000, TransactionKind.PAY, null).transaction().id();
        economy.flush();
        economy.withdraw(bob, MONEY, 14_000, TransactionKind.TAKE, null);
        // Undoing the payment would take 5_000 from Bob's 1_000, so an unforced rollback is
        // refused and his balance stays put.
        TransactionResult refused = economy.rollback(id, false);
        assertEquals(Status.INSUFFICIENT_FUNDS, refused.status());
        assertEquals(1_000, refused.balance());
        assertEquals(1_000, economy.balance(bob, MONEY));
        // Forcing it lets Bob go to 1_000 − 5_000 = −4_000 while Alice gets back to 10_000.
        TransactionResult forced = economy.rollback(id, true);
        assertEquals(Status.SUCCESS, forced.status());
        assertEquals(-4_000, economy.balance(bob, MONEY));
        assertEquals(10_000, economy.balance(alice, MONEY));
        // A repeated rollback is refused from memory before the flush and from the stored
        // reversedBy link after it.
        assertEquals(Status.ALREADY_REVERSED, economy.rollback(id, true).status());
        economy.flush();
        assertEquals(forced.transaction().id(), store.transaction(id).reversedBy());
        assertEquals(Status.ALREADY_REVERSED, economy.rollback(id, true).status());
        assertEquals(Status.NOT_FOUND, economy.rollback("nope", true).status());
    }

    @Test
    void mergeMovesHeldBalancesEvenOfNonTransferableCurrencies() {
        economy.give(alice, GEMS, 7, TransactionKind.GIVE, null, null);
        economy.give(bob, GEMS, 95, TransactionKind.GIVE, null, null);
        // With Alice's money at 0 only her 7 gems move, so the merge makes one transaction and Bob
        // ends with 95 + 7 = 102 gems while keeping his own 10_000.
        economy.set(alice, MONEY, 0, null);
        TransactionResult merged = economy.merge(alice, bob);
        assertEquals(1, merged.transactions().size());
        assertEquals(102, economy.balance(bob, GEMS));
        assertEquals(10_000, economy.balance(bob, MONEY));
        assertEquals(0, economy.balance(alice, GEMS));
        assertEquals(Status.SAME_ACCOUNT, economy.merge(bob, bob).status());
        economy.flush();
        // A new service on the same store sees the merged balances, so the merge reached storage
        // through the flush.
        EconomyService reloaded = new EconomyService(store, () -> new CurrencyRegistry(List.of(MONEY, GEMS), MONEY),
                Logger.getAnonymousLogger());
        assertEquals(102, reloaded.balance(bob, GEMS));
        assertEquals(0, reloaded.balance(alice, GEMS));
    }
}
