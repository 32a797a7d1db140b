/*
 * Declares the core asynchronous money operations: account creation, balance lookup, deposits,
 * withdrawals, transfers, holds on funds, refunds, reversals and paged statements. Each call that
 * moves money completes with a FinancialTransaction and takes an idempotency key. Owner-based
 * calls pick an account by owner and currency, while hold operations address accounts by id.
 */
package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.util.Page;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface EconomyService {

    /**
     * Completes with the existing account for this owner, type and currency, or with one created
     * for it.
     */
    CompletionStage<Account> getOrCreateAccount(UUID ownerId, AccountType type, String currencyCode);

    /**
     * The balance is looked up by owner and currency, not by account id.
     */
    CompletionStage<BigDecimal> balance(UUID ownerId, String currencyCode);

    /**
     * Deposits and withdrawals record performedBy apart from the owner, so one player can act on
     * another's account.
     */
    CompletionStage<FinancialTransaction> deposit(UUID ownerId, BigDecimal amount, String currencyCode,
                                                  UUID performedBy, String reason, String idempotencyKey);

    CompletionStage<FinancialTransaction> withdraw(UUID ownerId, BigDecimal amount, String currencyCode,
                                                   UUID performedBy, String reason, String idempotencyKey);

    /**
     * A transfer takes no separate performer, and a reason is recorded with it.
     */
    CompletionStage<FinancialTransaction> transfer(UUID senderId, UUID receiverId, BigDecimal amount,
                                                   String currencyCode, String reason,
                                                   String idempotencyKey);

    /**
     * Funds are first locked on an account, then either released back on the same account or
     * captured to another account.
     */
    CompletionStage<FinancialTransaction> lockFunds(UUID accountId, BigDecimal amount,
                                                    UUID performedBy, String reason, String idempotencyKey);

    CompletionStage<FinancialTransaction> releaseFunds(UUID accountId, BigDecimal amount,
                                                       UUID performedBy, String reason, String idempotencyKey);

    /**
     * Moves locked funds from one account to a different account in a single transaction.
     */
    CompletionStage<FinancialTransaction> captureLockedFunds(UUID fromAccountId, UUID toAccountId, BigDecimal amount,
                                                             UUID performedBy, String reason,
                                                             String idempotencyKey);

    /**
     * Refund and reverse both point at an existing transaction by its id rather than restating
     * amounts.
     */
    CompletionStage<FinancialTransaction> refund(UUID transactionId, UUID performedBy, String reason,
                                                 String idempotencyKey);

    CompletionStage<FinancialTransaction> reverse(UUID transactionId, UUID performedBy, String reason,
                                                  String idempotencyKey);

    /**
     * Returns one page of the account's transactions, chosen by page number and page size.
     */
    CompletionStage<Page<FinancialTransaction>> statement(UUID accountId, int page, int pageSize);
}
