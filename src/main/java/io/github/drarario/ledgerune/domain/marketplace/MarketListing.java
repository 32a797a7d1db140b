/*
 * Immutable marketplace listing record holding seller, item payload, unit price, currency,
 * quantity, status, expiry and a version number; only the metadata map is normalised.
 */
package io.github.drarario.ledgerune.domain.marketplace;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

public record MarketListing(
        UUID id,
        UUID sellerId,
        String itemPayload,
        BigDecimal unitPrice,
        String currencyCode,
        int quantity,
        ListingStatus status,
        Instant createdAt,
        Instant expiresAt,
        Map<String, String> metadata,
        long version) {

    public MarketListing {
        // A null map becomes empty, and any other map is copied with Map.copyOf, which rejects
        // null keys or values and leaves the record's map unmodifiable.
        metadata = metadata == null ? Map.of() : Map.copyOf(metadata);
    }

    public enum ListingStatus {
        ACTIVE,
        RESERVED,
        SOLD,
        CANCELLED,
        EXPIRED,
        UNDER_REVIEW
    }
}
