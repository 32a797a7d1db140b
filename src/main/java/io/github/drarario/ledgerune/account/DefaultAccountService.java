/*
 * Manages the account lifecycle on top of FinancialRepository and writes an audit record through
 * AuditService after each successful change except primary-account creation. New accounts take
 * their balance and spending limits from the AccountDefaults snapshot held in an atomic reference,
 * which updateDefaults can replace while the service is running. Status changes first load the
 * account, check its current status against a set of allowed source states, and then ask the
 * repository to apply the new status. Every operation returns a stage, and rule violations surface
 * as failed stages carrying a FinancialException code rather than as thrown exceptions.
 */
package io.github.drarario.ledgerune.account;

import io.github.drarario.ledgerune.api.service.AccountService;
import io.github.drarario.ledgerune.api.service.AuditService;
import io.github.drarario.ledgerune.configuration.AccountDefaults;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountPermission;
import io.github.drarario.ledgerune.domain.account.AccountStatus;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.repository.FinancialRepository;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;

public final class DefaultAccountService implements AccountService {
    private final FinancialRepository repository;
    private final AuditService auditService;
    private final AtomicReference<AccountDefaults> defaults;
    private final String serverId;

    public DefaultAccountService(
        FinancialRepository repository,
        AuditService auditService,
        AccountDefaults defaults,
        String serverId
    ) {
        this.repository = repository;
        this.auditService = auditService;
        this.defaults = new AtomicReference<>(defaults);
        this.serverId = serverId;
    }

    @Override
    public CompletionStage<Account> create(UUID ownerId, AccountType type, String currencyCode) {
        // Reading the reference once means all four limits come from the same snapshot, even if
        // updateDefaults runs at the same moment.
        AccountDefaults value = defaults.get();
        // Each call gets a fresh random id, and the owner is recorded as the audit actor. The
        // returned stage completes only after the audit write, so an audit failure fails the stage
        // even though the account already exists.
        return repository.createAccount(
            UUID.randomUUID(),
            ownerId,
            type,
            currencyCode,
            value.minimumBalance(),
            value.maximumBalance(),
            value.transactionLimit(),
            value.dailyLimit(),
            serverId
        ).thenCompose(account -> audit(account.ownerId(), "account.create", account)
            .thenApply(ignored -> account));
    }

    public CompletionStage<Account> getOrCreatePrimary(UUID ownerId, AccountType type, String currencyCode) {
        // An existing primary account is returned unchanged. Otherwise a new one is created with
        // the deterministic id, so repeated attempts for the same owner, type and currency all use
        // the same id. This path writes no audit record.
        return repository.findPrimaryAccount(ownerId, type, currencyCode).thenCompose(existing -> existing
            .<CompletionStage<Account>>map(CompletableFuture::completedFuture)
            .orElseGet(() -> {
                AccountDefaults value = defaults.get();
                return repository.createAccount(
                    deterministicId(ownerId, type, currencyCode),
                    ownerId,
                    type,
                    currencyCode,
                    value.minimumBalance(),
                    value.maximumBalance(),
                    value.transactionLimit(),
                    value.dailyLimit(),
                    serverId
                );
            }));
    }

    /**
     * Only later create and getOrCreatePrimary calls read the new value.
     */
    public void updateDefaults(AccountDefaults replacement) {
        defaults.set(replacement);
    }

    @Override
    public CompletionStage<Optional<Account>> find(UUID accountId) {
        return repository.findAccount(accountId);
    }

    @Override
    public CompletionStage<Account> freeze(UUID accountId, UUID actorId) {
        // Only an ACTIVE account can be frozen. Any other status fails with
        // INVALID_ACCOUNT_TRANSITION.
        return transition(accountId, Set.of(AccountStatus.ACTIVE), AccountStatus.FROZEN, actorId, "account.freeze");
    }

    @Override
    public CompletionStage<Account> unfreeze(UUID accountId, UUID actorId) {
        return transition(accountId, Set.of(AccountStatus.FROZEN), AccountStatus.ACTIVE, actorId, "account.unfreeze");
    }

    @Override
    public CompletionStage<Account> suspend(UUID accountId, UUID actorId) {
        // Suspension is allowed from three states. A CLOSED or already SUSPENDED account is
        // rejected.
        return transition(
            accountId,
            Set.of(AccountStatus.ACTIVE, AccountStatus.FROZEN, AccountStatus.UNDER_REVIEW),
            AccountStatus.SUSPENDED,
            actorId,
            "account.suspend"
        );
    }

    @Override
    public CompletionStage<Account> close(UUID accountId, UUID actorId) {
        return findRequired(accountId).thenCompose(account -> {
            // The balance check runs before the status check, so a funded account fails with
            // NON_ZERO_BALANCE whatever its status. Any non-zero total, negative ones included,
            // blocks closing.
            if (account.totalBalance().signum() != 0) {
                return CompletableFuture.failedFuture(new FinancialException(
                    "NON_ZERO_BALANCE",
                    "An account must be empty before it can be closed"
                ));
            }
            // Only ACTIVE or SUSPENDED accounts may close. A FROZEN or UNDER_REVIEW account must
            // be moved to one of those states first.
            return transitionLoaded(account, Set.of(AccountStatus.ACTIVE, AccountStatus.SUSPENDED),
                AccountStatus.CLOSED, actorId, "account.close");
        });
    }

    @Override
    public CompletionStage<Account> reopen(UUID accountId, UUID actorId) {
        return transition(accountId, Set.of(AccountStatus.CLOSED), AccountStatus.ACTIVE, actorId, "account.reopen");
    }

    @Override
    public CompletionStage<Void> addAuthorizedMember(
        UUID accountId,
        UUID memberId,
        Set<AccountPermission> permissions,
        UUID actorId
    ) {
        // The empty-permission case is rejected before any repository call, so nothing is written
        // for it.
        if (permissions == null || permissions.isEmpty()) {
            return CompletableFuture.failedFuture(
                new IllegalArgumentException("At least one account permission is required")
            );
        }
        // The audit is written only after the repository succeeds. Its metadata holds the member
        // id but not the granted permissions.
        return repository.addAuthorizedMember(accountId, memberId, permissions, actorId).thenCompose(ignored ->
            auditService.record(actorId, "account.member.add", "account", accountId.toString(),
                Map.of("member_id", memberId.toString()), serverId));
    }

    @Override
    public CompletionStage<Void> removeAuthorizedMember(UUID accountId, UUID memberId, UUID actorId) {
        // No local validation is done here, so the repository alone decides what happens when the
        // member is not present.
        return repository.removeAuthorizedMember(accountId, memberId).thenCompose(ignored ->
            auditService.record(actorId, "account.member.remove", "account", accountId.toString(),
                Map.of("member_id", memberId.toString()), serverId));
    }

    @Override
    public CompletionStage<Account> updateLimits(
        UUID accountId,
        BigDecimal transactionLimit,
        BigDecimal dailyLimit,
        BigDecimal minimumBalance,
        BigDecimal maximumBalance,
        UUID actorId
    ) {
        // The limits go to the repository unchecked. The audit entry records the resulting owner
        // and status, not the new limit values.
        return repository.updateLimits(accountId, transactionLimit, dailyLimit, minimumBalance, maximumBalance)
            .thenCompose(account -> audit(actorId, "account.limits.update", account)
                .thenApply(ignored -> account));
    }

    private CompletionStage<Account> transition(
        UUID accountId,
        Set<AccountStatus> allowed,
        AccountStatus replacement,
        UUID actorId,
        String action
    ) {
        return findRequired(accountId)
            .thenCompose(account -> transitionLoaded(account, allowed, replacement, actorId, action));
    }

    private CompletionStage<Account> transitionLoaded(
        Account account,
        Set<AccountStatus> allowed,
        AccountStatus replacement,
        UUID actorId,
        String action
    ) {
        // This check runs against the copy just loaded, not against the stored row.
        if (!allowed.contains(account.status())) {
            return CompletableFuture.failedFuture(new FinancialException(
                "INVALID_ACCOUNT_TRANSITION",
                "Account state transition is not allowed"
            ));
        }
        // The repository receives the status the decision was based on as well as the replacement.
        // The audit is written against the updated account.
        return repository.updateStatus(account.id(), account.status(), replacement, actorId)
            .thenCompose(updated -> audit(actorId, action, updated).thenApply(ignored -> updated));
    }

    private CompletionStage<Account> findRequired(UUID accountId) {
        // An empty lookup becomes a failed stage with ACCOUNT_NOT_FOUND, so callers only deal with
        // the present case.
        return repository.findAccount(accountId).thenCompose(account -> account
            .<CompletionStage<Account>>map(CompletableFuture::completedFuture)
            .orElseGet(() -> CompletableFuture.failedFuture(
                new FinancialException("ACCOUNT_NOT_FOUND", "Account does not exist")
            )));
    }

    private CompletionStage<Void> audit(UUID actorId, String action, Account account) {
        // The metadata holds the account's status after the change. Map.of rejects null values, so
        // an account with a null owner id would throw here.
        return auditService.record(actorId, action, "account", account.id().toString(), Map.of(
            "owner_id", account.ownerId().toString(),
            "status", account.status().name()
        ), serverId);
    }

    /**
     * The currency is upper-cased, so "usd" and "USD" give the same key and id, while the type is
     * used through its string form. nameUUIDFromBytes hashes the UTF-8 key into a name-based UUID,
     * so the same inputs always give the same id.
     */
    public static UUID deterministicId(UUID ownerId, AccountType type, String currencyCode) {
        String key = "ledgerune:primary:" + ownerId + ':' + type + ':' + currencyCode.toUpperCase(Locale.ROOT);
        return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
    }
}
