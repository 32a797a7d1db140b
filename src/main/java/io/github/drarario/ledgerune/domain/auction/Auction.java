/*
 * Holds an auction's prices, current bid, timing, status and version as an immutable record. The
 * compact constructor touches only metadata, turning null into an empty map and copying any other
 * map unmodifiably. Prices, bids and times are not validated here.
 */
package io.github.drarario.ledgerune.domain.auction;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

public record Auction(UUID id, UUID sellerId, UUID escrowAccountId, String itemPayload,
                      String currencyCode, BigDecimal startingPrice, BigDecimal reservePrice,
                      BigDecimal buyoutPrice, BigDecimal currentBid, UUID highestBidderId,
                      Instant startsAt, Instant endsAt, AuctionStatus status,
                      Map<String, String> metadata, long version) {
    public enum AuctionStatus { SCHEDULED, ACTIVE, SETTLING, COMPLETED, CANCELLED, EXPIRED, DISPUTED }
    public Auction { metadata = metadata == null ? Map.of() : Map.copyOf(metadata); }
}
