/*
 * Declares asynchronous loan operations: a loan is requested between a creditor account and a
 * debtor account, then approved or rejected by the lender, and repaid by installments or
 * prepayment. Lookups cover single loans and player credit scores.
 */
package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.loan.Loan;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface LoanService {

    /**
     * A request fixes the principal, currency, annual rate, interest type, number of installments
     * and the interval between them, and can be linked to a contract id.
     */
    CompletionStage<Loan> request(UUID creditorAccountId, UUID debtorAccountId, BigDecimal principal, String currencyCode,
                                  BigDecimal annualRate, Loan.InterestType interestType,
                                  int totalInstallments, Duration installmentInterval, UUID contractId);

    /**
     * Only the lender approves or rejects a request; the idempotency key keeps a retried approval
     * from booking twice.
     */
    CompletionStage<Loan> approve(UUID loanId, UUID lenderId, String idempotencyKey);

    CompletionStage<Loan> reject(UUID loanId, UUID lenderId, String reason);

    /**
     * payInstallment takes no amount, while prepay takes the amount the borrower pays.
     */
    CompletionStage<Loan> payInstallment(UUID loanId, UUID borrowerId, String idempotencyKey);

    CompletionStage<Loan> prepay(UUID loanId, BigDecimal amount, UUID borrowerId, String idempotencyKey);

    CompletionStage<Optional<Loan>> find(UUID loanId);

    /**
     * The credit score is an Integer looked up by player, not by loan.
     */
    CompletionStage<Integer> creditScore(UUID playerId);
}
