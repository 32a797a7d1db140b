/*
 * Captures a currency's supply figures at one instant. totalSupply adds available, locked and
 * pending supply (for example, 100 + 20 + 5 = 125) and throws if any of them is null.
 */
package io.github.drarario.ledgerune.domain.analytics;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.UUID;

public record MoneySupplySnapshot(UUID id, String currencyCode, BigDecimal availableSupply, BigDecimal lockedSupply,
                                  BigDecimal pendingSupply, BigDecimal issuedInPeriod, BigDecimal removedInPeriod,
                                  BigDecimal velocity, BigDecimal inflationRate, Instant capturedAt) {
    public BigDecimal totalSupply() {
        return availableSupply.add(lockedSupply).add(pendingSupply);
    }
}
