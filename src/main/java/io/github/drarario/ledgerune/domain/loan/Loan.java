/*
 * Holds a loan between a creditor account and a debtor account. It covers principal and interest
 * terms, installments, late charges, collateral, status, remaining amounts, payment history and
 * the linked contract id. Each LoanPayment splits one payment into principal and interest against
 * a transaction. The constructor normalizes only collateral and paymentHistory; other fields are
 * stored as given.
 */
package io.github.drarario.ledgerune.domain.loan;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public record Loan(UUID id, UUID creditorAccountId, UUID debtorAccountId, BigDecimal principal,
                   String currencyCode, BigDecimal interestRate, InterestType interestType,
                   int installmentCount, BigDecimal installmentValue, Instant dueAt,
                   Duration paymentInterval, BigDecimal lateFee, BigDecimal lateInterestRate,
                   Map<String, String> collateral, LoanStatus status, List<LoanPayment> paymentHistory,
                   Instant createdAt, Instant approvedAt, Duration gracePeriod,
                   BigDecimal remainingPrincipal, BigDecimal remainingInterest,
                   Instant nextPaymentAt, UUID contractId, long version) {
    public enum InterestType { SIMPLE, COMPOUND }
    public enum LoanStatus { REQUESTED, APPROVED, REJECTED, ACTIVE, DELINQUENT, DEFAULTED, PAID,
        RENEGOTIATED, CANCELLED }
    public record LoanPayment(UUID transactionId, BigDecimal principal, BigDecimal interest,
                              Instant paidAt) {}
    /**
     * List.copyOf keeps the payment order but rejects null entries, and null collections become
     * empty.
     */
    public Loan {
        collateral = collateral == null ? Map.of() : Map.copyOf(collateral);
        paymentHistory = paymentHistory == null ? List.of() : List.copyOf(paymentHistory);
    }
}
