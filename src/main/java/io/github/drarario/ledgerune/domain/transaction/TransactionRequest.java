/*
 * Inbound request to create a transaction. The compact constructor requires the actor, amount,
 * currency and type, fills in a default reason and correlation id, bounds the idempotency key and
 * makes the metadata map unmodifiable.
 */
package io.github.drarario.ledgerune.domain.transaction;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public record TransactionRequest(
        UUID sourceAccountId,
        UUID destinationAccountId,
        UUID actorId,
        BigDecimal amount,
        String currencyCode,
        TransactionType type,
        String reason,
        UUID correlationId,
        String idempotencyKey,
        UUID parentTransactionId,
        Map<String, String> metadata) {

    public TransactionRequest {
        Objects.requireNonNull(actorId, "actorId");
        Objects.requireNonNull(amount, "amount");
        Objects.requireNonNull(currencyCode, "currencyCode");
        Objects.requireNonNull(type, "type");
        reason = reason == null ? "" : reason;
        // A missing correlation id is replaced with a new random UUID, so two such requests never
        // share one.
        correlationId = correlationId == null ? UUID.randomUUID() : correlationId;
        // Keys must be 1 to 128 characters and not blank, so "   " fails despite its length of 3.
        if (idempotencyKey == null || idempotencyKey.isBlank() || idempotencyKey.length() > 128) {
            throw new IllegalArgumentException("idempotencyKey must contain between 1 and 128 characters");
        }
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }
}
