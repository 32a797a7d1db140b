/*
 * Immutable transaction record whose compact constructor enforces the required identifiers,
 * non-negative amounts, a non-blank idempotency key and a non-negative version. Optional text
 * fields are normalised to empty strings. The source and destination accounts, processing and
 * completion times, and parent and reversal links are left unchecked and may be null.
 */
package io.github.drarario.ledgerune.domain.transaction;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record FinancialTransaction(
        UUID id,
        UUID sourceAccountId,
        UUID destinationAccountId,
        UUID actorId,
        BigDecimal grossAmount,
        BigDecimal netAmount,
        BigDecimal feeAmount,
        BigDecimal taxAmount,
        String currencyCode,
        TransactionType type,
        TransactionStatus status,
        String reason,
        Instant createdAt,
        Instant processingAt,
        Instant completedAt,
        String serverOrigin,
        String sessionId,
        Map<String, String> metadata,
        UUID correlationId,
        String idempotencyKey,
        UUID parentTransactionId,
        UUID reversalTransactionId,
        String failureCode,
        String failureReason,
        long version) {

    public FinancialTransaction {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(actorId, "actorId");
        // Zero is allowed for each amount, and each amount is checked on its own for sign only.
        requireNonNegative(grossAmount, "grossAmount");
        requireNonNegative(netAmount, "netAmount");
        requireNonNegative(feeAmount, "feeAmount");
        requireNonNegative(taxAmount, "taxAmount");
        Objects.requireNonNull(currencyCode, "currencyCode");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(status, "status");
        // Null reason, origin, session and failure strings become "", so readers of these fields
        // never see null.
        reason = reason == null ? "" : reason;
        Objects.requireNonNull(createdAt, "createdAt");
        serverOrigin = serverOrigin == null ? "" : serverOrigin;
        sessionId = sessionId == null ? "" : sessionId;
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
        Objects.requireNonNull(correlationId, "correlationId");
        // A blank key is rejected here, but unlike TransactionRequest no length limit is applied.
        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            throw new IllegalArgumentException("idempotencyKey cannot be blank");
        }
        failureCode = failureCode == null ? "" : failureCode;
        failureReason = failureReason == null ? "" : failureReason;
        // Version starts at zero and is never negative.
        if (version < 0) {
            throw new IllegalArgumentException("version cannot be negative");
        }
    }

    /**
     * Throws NullPointerException named after the field or IllegalArgumentException for a negative
     * value; it returns nothing because the amounts are kept as passed.
     */
    private static void requireNonNegative(BigDecimal value, String name) {
        Objects.requireNonNull(value, name);
        if (value.signum() < 0) {
            throw new IllegalArgumentException(name + " cannot be negative");
        }
    }
}
