package io.github.drarario.ledgerune.repository;

import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountPermission;
import io.github.drarario.ledgerune.domain.account.AccountStatus;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.LedgerEntry;
import io.github.drarario.ledgerune.util.Page;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Atomic persistence boundary for accounts and the immutable transaction
 * ledger.
 */
public interface FinancialRepository {

    /**
     * Creates an account with zero balances and the given limits.
     *
     * @param accountId account identifier
     * @param ownerId account owner
     * @param type account category
     * @param currencyCode currency code
     * @param minimumBalance initial minimum balance
     * @param maximumBalance initial maximum balance
     * @param transactionLimit initial single-transaction limit
     * @param dailyLimit initial daily limit
     * @param accountServerId server identifier
     * @return persisted account
     */
    CompletionStage<Account> createAccount(UUID accountId, UUID ownerId, AccountType type, String currencyCode,
                                            BigDecimal minimumBalance, BigDecimal maximumBalance,
                                            BigDecimal transactionLimit, BigDecimal dailyLimit,
                                            String accountServerId);

    /**
     * Finds an account by identifier.
     *
     * @param accountId account identifier
     * @return matching account when present
     */
    CompletionStage<Optional<Account>> findAccount(UUID accountId);

    /**
     * Locates the owner's primary account of a type and currency, active ones first.
     *
     * @param ownerId account owner
     * @param type target account type
     * @param currencyCode account currency
     * @return primary account, possibly frozen or closed
     */
    CompletionStage<Optional<Account>> findPrimaryAccount(UUID ownerId, AccountType type, String currencyCode);

    /**
     * Applies a financial transaction and every mutation within one transaction.
     *
     * @param posting immutable prevalidated posting
     * @return persisted transaction summary
     */
    CompletionStage<FinancialTransaction> post(LedgerPosting posting);

    /**
     * Prevalidates and atomically applies a chronologically ordered financial
     * batch. Balance and availability failures reject the entire batch.
     *
     * @param postings postings in execution order
     * @return persisted transaction summaries in request order
     */
    CompletionStage<List<FinancialTransaction>> postBatch(List<LedgerPosting> postings);

    /**
     * Finds a persisted transaction summary by identifier.
     *
     * @param transactionId transaction identifier
     * @return matching transaction when present
     */
    CompletionStage<Optional<FinancialTransaction>> findTransaction(UUID transactionId);

    /**
     * Locates the transaction associated with an idempotency key.
     *
     * @param idempotencyKey client-supplied key
     * @return prior transaction when present
     */
    CompletionStage<Optional<FinancialTransaction>> findByIdempotencyKey(String idempotencyKey);

    /**
     * Returns double-entry rows for one transaction.
     *
     * @param transactionId transaction identifier
     * @return immutable debit and credit rows
     */
    CompletionStage<List<LedgerEntry>> entries(UUID transactionId);

    /**
     * Returns a transaction statement page for one account.
     *
     * @param accountId account identifier
     * @param page requested page, from zero
     * @param pageSize page size, from 1 to 100
     * @return statement page
     */
    CompletionStage<Page<FinancialTransaction>> statement(UUID accountId, int page, int pageSize);

    /**
     * Conditionally updates account status.
     *
     * @param accountId account identifier
     * @param expectedCurrentStatus current status required for the update
     * @param newStatus replacement status
     * @param actorId audited actor
     * @return updated account
     */
    CompletionStage<Account> updateStatus(UUID accountId, AccountStatus expectedCurrentStatus,
                                           AccountStatus newStatus, UUID actorId);

    /**
     * Adds or replaces one authorized member and their permission grants.
     *
     * @param accountId target account
     * @param memberId member to authorize
     * @param permissions grants to replace
     * @param actorId audited owner
     * @return completion when the membership is durable
     */
    CompletionStage<Void> addAuthorizedMember(UUID accountId, UUID memberId, Set<AccountPermission> permissions,
                                               UUID actorId);

    /**
     * Removes one authorized member.
     *
     * @param accountId target account
     * @param memberId member to remove
     * @return completion when the membership is absent
     */
    CompletionStage<Void> removeAuthorizedMember(UUID accountId, UUID memberId);

    /**
     * Atomically updates finite limits while preserving their ordering.
     *
     * @param accountId target account
     * @param transactionLimit single-transaction limit
     * @param dailyLimit daily limit
     * @param minimumBalance minimum balance
     * @param maximumBalance maximum balance
     * @return updated account
     */
    CompletionStage<Account> updateLimits(UUID accountId, BigDecimal transactionLimit, BigDecimal dailyLimit,
                                           BigDecimal minimumBalance, BigDecimal maximumBalance);
}
