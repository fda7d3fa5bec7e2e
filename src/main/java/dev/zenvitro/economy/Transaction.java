/*
 * Immutable ledger entry for one transfer, holding both parties' balances afterwards.
 * withReversedBy returns a copy with only reversedBy changed.
 */
package dev.zenvitro.economy;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

public record Transaction(
        String id,
        long timestamp,
        TransactionKind kind,
        String currency,
        UUID from,
        UUID to,
        long amount,
        long fromAfter,
        long toAfter,
        String note,
        String externalId,
        String reversedBy
) {

    public Transaction withReversedBy(String reversal) {
        return new Transaction(id, timestamp, kind, currency, from, to, amount,
                fromAfter, toAfter, note, externalId, reversal);
    }

    private static final AtomicLong SEQUENCE = new AtomicLong();

    public static void seed(long last) {
        // accumulateAndGet with max never lowers the shared counter. Seeding 5 and then 3 leaves
        // 5, so the next newId is "6".
        SEQUENCE.accumulateAndGet(last, Math::max);
    }

    public static String newId() {
        return Long.toString(SEQUENCE.incrementAndGet());
    }
}
