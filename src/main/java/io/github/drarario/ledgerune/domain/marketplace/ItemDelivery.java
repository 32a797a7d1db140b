/*
 * Immutable record of an item sent to an owner from a typed source, with quantity, delivery status
 * and creation and claim times; it performs no validation.
 */
package io.github.drarario.ledgerune.domain.marketplace;

import java.time.Instant;
import java.util.UUID;

public record ItemDelivery(
        UUID id,
        UUID ownerId,
        String sourceType,
        UUID sourceId,
        String itemPayload,
        int quantity,
        DeliveryStatus status,
        Instant createdAt,
        Instant claimedAt) {

    public enum DeliveryStatus {
        PENDING,
        CLAIMING,
        DELIVERED,
        FAILED
    }
}
