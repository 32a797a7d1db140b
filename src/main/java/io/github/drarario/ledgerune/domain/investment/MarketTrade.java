/*
 * Records one executed trade, linking the buy and sell orders, the transaction, the quantity and
 * the price.
 */
package io.github.drarario.ledgerune.domain.investment;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record MarketTrade(UUID id, UUID instrumentId, UUID buyOrderId, UUID sellOrderId, UUID transactionId,
                          BigDecimal quantity, BigDecimal price, Instant executedAt) {}
