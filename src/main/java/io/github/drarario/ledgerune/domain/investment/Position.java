/*
 * Holds an owner's available and locked quantity of one instrument, with its average cost.
 */
package io.github.drarario.ledgerune.domain.investment;

import java.math.BigDecimal;
import java.util.UUID;

public record Position(UUID instrumentId, UUID ownerId, BigDecimal availableQuantity,
                       BigDecimal lockedQuantity, BigDecimal averageCost, long version) {}
