package io.github.drarario.ledgerune.repository;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.UUID;

/**
 * Balance deltas and operation flags for one account affected atomically
 * by a financial posting.
 *
 * @param accountId target account
 * @param availableDelta change to available funds
 * @param lockedDelta change to locked funds
 * @param pendingDelta change to pending funds
 * @param debitOperation whether this is a debit operation
 * @param creditOperation whether this is a credit operation
 */
public record AccountMutation(
        UUID accountId,
        BigDecimal availableDelta,
        BigDecimal lockedDelta,
        BigDecimal pendingDelta,
        boolean debitOperation,
        boolean creditOperation) {

    /**
     * Null deltas become zero, so later arithmetic never sees null.
     */
    public AccountMutation {
        Objects.requireNonNull(accountId, "accountId");
        availableDelta = Objects.requireNonNullElse(availableDelta, BigDecimal.ZERO);
        lockedDelta = Objects.requireNonNullElse(lockedDelta, BigDecimal.ZERO);
        pendingDelta = Objects.requireNonNullElse(pendingDelta, BigDecimal.ZERO);
        // A mutation with no delta is allowed only when flagged as a debit or credit; a
        // zero-delta, unflagged mutation is rejected as a no-op.
        if (!debitOperation && !creditOperation &&
                availableDelta.signum() == 0 && lockedDelta.signum() == 0 && pendingDelta.signum() == 0) {
            throw new IllegalArgumentException("Mutation cannot be empty");
        }
    }
}
