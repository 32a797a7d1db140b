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
     * Creates an account with explicitly validated initial balances.
     *
     * @param ownerId optional account owner
     * @param creatorId creator identifier
     * @param type account category
     * @param name optional custom name
     * @param availableBalance initial available balance
     * @param lockedBalance initial locked balance
     * @param pendingBalance initial pending balance
     * @param creditLimit initial finite credit limit
     * @param currencyCode currency code
     * @return persisted account
     */
    CompletionStage<Account> createAccount(UUID ownerId, UUID creatorId, AccountType type, String name,
                                            BigDecimal availableBalance, BigDecimal lockedBalance,
                                            BigDecimal pendingBalance, BigDecimal creditLimit,
                                            String currencyCode);

    /**
     * Finds an account by identifier.
     *
     * @param accountId account identifier
     * @return matching account when present
     */
    CompletionStage<Optional<Account>> findAccount(UUID accountId);

    /**
     * Locates a personal account that is eligible to become primary.
     *
     * @param ownerId account owner
     * @param type target account type
     * @param currencyCode account currency
     * @return eligible active account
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
     * @param page requested page
     * @param pageSize page size already normalized by the caller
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
     * @param dailyLimit daily limit or {@code -1}
     * @param weeklyLimit weekly limit or {@code -1}
     * @param monthlyLimit monthly limit or {@code -1}
     * @param singleLimit single-transaction limit
     * @return updated account
     */
    CompletionStage<Account> updateLimits(UUID accountId, BigDecimal dailyLimit, BigDecimal weeklyLimit,
                                           BigDecimal monthlyLimit, BigDecimal singleLimit);
}
