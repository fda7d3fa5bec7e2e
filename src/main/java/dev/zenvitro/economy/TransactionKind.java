/*
 * Labels the purpose of a recorded balance change, from plain transfers and staff edits to
 * credits, top-ups, auction and estate payments.
 */
package dev.zenvitro.economy;

/** What a recorded balance change was for. */
public enum TransactionKind {
    PAY,
    GIVE,
    TAKE,
    SET,
    ROLLBACK,
    MERGE,
    IMPORT,
    CREDITS_SEND,
    CREDITS_EXCHANGE,
    TOPUP,
    TOPUP_BONUS,
    AUCTION_BUY,
    AUCTION_SALE,
    AUCTION_REFUND,
    ESTATE_BUY,
    ESTATE_SALE,
    ESTATE_RENT,
    ESTATE_INCOME,
    ESTATE_REFUND
}
