/*
 * Per-account ledger line recording deltas and resulting values for available, locked and pending
 * balances, an outgoing amount and the account version; it performs no validation.
 */
package io.github.drarario.ledgerune.domain.transaction;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record LedgerEntry(
        UUID id,
        UUID transactionId,
        UUID accountId,
        BigDecimal availableDelta,
        BigDecimal lockedDelta,
        BigDecimal pendingDelta,
        BigDecimal outgoingAmount,
        BigDecimal availableAfter,
        BigDecimal lockedAfter,
        BigDecimal pendingAfter,
        long accountVersion,
        Instant createdAt) {
}
