/*
 * Holds a buy or sell order, market or limit, for one instrument. It carries the original and
 * remaining quantity, limit price, status and expiry. There are no constructor checks, so any
 * combination of values is accepted.
 */
package io.github.drarario.ledgerune.domain.investment;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record MarketOrder(UUID id, UUID ownerId, UUID instrumentId, Side side, OrderType type,
                          BigDecimal quantity, BigDecimal remainingQuantity, BigDecimal limitPrice,
                          String currencyCode, OrderStatus status, Instant createdAt, Instant expiresAt,
                          long version) {
    public enum Side { BUY, SELL }
    public enum OrderType { MARKET, LIMIT }
    public enum OrderStatus { RESERVING, OPEN, MATCHING, PARTIALLY_FILLED, FILLED, CANCELLED,
        EXPIRED, REJECTED }
}
