/*
 * Declares asynchronous account operations: creating and looking up accounts, moving an account
 * between lifecycle states, managing authorized members and setting balance limits. Every call
 * returns a CompletionStage, and each change made on someone's behalf names that person as
 * actorId.
 */
package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountPermission;
import io.github.drarario.ledgerune.domain.account.AccountType;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface AccountService {

    /**
     * An account is tied to one owner, one AccountType and one currency code.
     */
    CompletionStage<Account> create(UUID ownerId, AccountType type, String currencyCode);

    /**
     * Completes with an empty Optional when no account has the given id.
     */
    CompletionStage<Optional<Account>> find(UUID accountId);

    /**
     * These five state changes all take the account id plus the acting player, and each completes
     * with the updated Account.
     */
    CompletionStage<Account> freeze(UUID accountId, UUID actorId);

    CompletionStage<Account> unfreeze(UUID accountId, UUID actorId);

    CompletionStage<Account> suspend(UUID accountId, UUID actorId);

    CompletionStage<Account> close(UUID accountId, UUID actorId);

    CompletionStage<Account> reopen(UUID accountId, UUID actorId);

    /**
     * A member is granted a set of AccountPermission values, and removing a member needs only the
     * account and player ids.
     */
    CompletionStage<Void> addAuthorizedMember(UUID accountId, UUID playerId, Set<AccountPermission> permissions, UUID actorId);

    CompletionStage<Void> removeAuthorizedMember(UUID accountId, UUID playerId, UUID actorId);

    /**
     * Sets the per-transaction limit, the daily limit and the minimum and maximum balances
     * together in one call.
     */
    CompletionStage<Account> updateLimits(UUID accountId, BigDecimal transactionLimit, BigDecimal dailyLimit, BigDecimal minimumBalance, BigDecimal maximumBalance, UUID actorId);
}
