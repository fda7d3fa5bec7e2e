/*
 * Carries an economy call's status, the balance to show and the transactions it recorded; the
 * factories keep the single transaction field in step with the list.
 */
package dev.zenvitro.economy;

import java.util.List;

/**
 * The outcome of an economy call. balance is the balance the caller shows (for a transfer, the
 * payer's); transaction is the last recorded transaction, or null.
 */
public record TransactionResult(Status status, long balance, Transaction transaction, List<Transaction> transactions) {

    public enum Status {
        SUCCESS,
        INSUFFICIENT_FUNDS,
        MAX_BALANCE,
        NOT_TRANSFERABLE,
        CANCELLED,
        UNKNOWN_CURRENCY,
        INVALID_AMOUNT,
        SAME_ACCOUNT,
        RATE_LIMITED,
        ALREADY_APPLIED,
        NOT_FOUND,
        ALREADY_REVERSED,
        STORAGE_ERROR
    }

    public boolean success() {
        return status == Status.SUCCESS;
    }

    public static TransactionResult ok(long balance, Transaction transaction) {
        return new TransactionResult(Status.SUCCESS, balance, transaction, List.of(transaction));
    }

    public static TransactionResult ok(long balance, List<Transaction> transactions) {
        // The last list entry becomes transaction, and an empty list leaves it null; the list is
        // copied into an immutable one.
        return new TransactionResult(Status.SUCCESS, balance,
                transactions.isEmpty() ? null : transactions.get(transactions.size() - 1), List.copyOf(transactions));
    }

    /**
     * A failure with no balance to show reports balance 0 and no transactions.
     */
    public static TransactionResult failed(Status status) {
        return failed(status, 0);
    }

    public static TransactionResult failed(Status status, long balance) {
        return new TransactionResult(status, balance, null, List.of());
    }
}
