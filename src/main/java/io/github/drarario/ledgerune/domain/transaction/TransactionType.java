/*
 * Categories a transaction can carry, covering transfers, trade, fees and tax, lending,
 * investment, currency issuance and removal, and escrow steps; the enum holds no behaviour.
 */
package io.github.drarario.ledgerune.domain.transaction;

public enum TransactionType {
    DEPOSIT,
    WITHDRAWAL,
    TRANSFER,
    PURCHASE,
    SALE,
    PAYMENT,
    REFUND,
    REVERSAL,
    FEE,
    TAX,
    INTEREST,
    LOAN,
    LOAN_PAYMENT,
    INSTALLMENT,
    INVESTMENT,
    DIVIDEND,
    AUCTION,
    CONVERSION,
    REWARD,
    FINE,
    CURRENCY_ISSUANCE,
    CURRENCY_REMOVAL,
    SALARY,
    SUBSCRIPTION,
    RENT,
    ESCROW_LOCK,
    ESCROW_RELEASE,
    ESCROW_CAPTURE
}
