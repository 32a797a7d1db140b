/*
 * Defines the account record used across the account domain. The compact constructor rejects null
 * identity, type, currency, status and timestamps, and rejects negative balances, limits and
 * version. It also turns null metadata and members into empty collections. totalBalance and
 * canDebit are read-only queries over the checked fields; canDebit combines
 * AccountStatus.permitsDebit with the amount rules.
 */
package io.github.drarario.ledgerune.domain.account;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Immutable account snapshot with invariant checks for ownership,
 * balances, limits, authorized members and metadata.
 */
public record Account(UUID id, UUID ownerId, AccountType type, String currencyCode, BigDecimal availableBalance,
                      BigDecimal lockedBalance, BigDecimal pendingBalance, BigDecimal transactionLimit,
                      BigDecimal dailyLimit, BigDecimal minimumBalance, BigDecimal maximumBalance,
                      Instant createdAt, Instant lastActivityAt, AccountStatus status,
                      Map<String, String> metadata, Set<AuthorizedMember> authorizedMembers,
                      long version, String serverId) {
    /**
     * Checks run in declaration order, so the first bad component decides the exception: a
     * NullPointerException naming it, or an IllegalArgumentException for a negative or
     * out-of-order value.
     */
    public Account {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(ownerId, "ownerId");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(currencyCode, "currencyCode");
        requireNonNegative(availableBalance, "availableBalance");
        requireNonNegative(lockedBalance, "lockedBalance");
        requireNonNegative(pendingBalance, "pendingBalance");
        requireNonNegative(transactionLimit, "transactionLimit");
        requireNonNegative(dailyLimit, "dailyLimit");
        // Both bounds are only null-checked, so a negative minimum is accepted. The one rule
        // between them is that the maximum may not be below the minimum; equal values pass.
        Objects.requireNonNull(minimumBalance, "minimumBalance");
        Objects.requireNonNull(maximumBalance, "maximumBalance");
        if (maximumBalance.compareTo(minimumBalance) < 0) {
            throw new IllegalArgumentException("maximumBalance cannot be below minimumBalance");
        }
        Objects.requireNonNull(createdAt, "createdAt");
        Objects.requireNonNull(lastActivityAt, "lastActivityAt");
        Objects.requireNonNull(status, "status");
        // copyOf gives unmodifiable copies, so later changes to the caller's collections do not
        // reach the record.
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
        authorizedMembers = authorizedMembers == null ? Set.of() : Set.copyOf(authorizedMembers);
        if (version < 0) {
            throw new IllegalArgumentException("version cannot be negative");
        }
        serverId = serverId == null ? "" : serverId;
    }

    public BigDecimal totalBalance() {
        return availableBalance.add(lockedBalance).add(pendingBalance);
    }

    /**
     * Looks only at availableBalance, not at locked or pending funds. Example: available 100,
     * minimum 20, limit 50. An amount of 50 passes (100 - 50 = 50 ≥ 20), 60 fails the limit, and
     * zero or a negative amount always fails.
     */
    public boolean canDebit(BigDecimal amount) {
        return status.permitsDebit()
                && amount.signum() > 0
                && amount.compareTo(transactionLimit) <= 0
                && availableBalance.subtract(amount).compareTo(minimumBalance) >= 0;
    }

    private static void requireNonNegative(BigDecimal value, String name) {
        Objects.requireNonNull(value, name);
        if (value.signum() < 0) {
            throw new IllegalArgumentException(name + " cannot be negative");
        }
    }
}
