/*
 * Describes a bank with its treasury account, fees, rates, withdrawal limit and opening hours. The
 * constructor normalizes only metadata: null becomes an empty map, and any other map becomes an
 * unmodifiable copy.
 */
package io.github.drarario.ledgerune.domain.banking;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalTime;
import java.util.Map;
import java.util.UUID;

public record Bank(UUID id, String name, String slug, UUID ownerId, UUID treasuryAccountId,
                   BigDecimal maintenanceFee, BigDecimal annualInterestRate, BigDecimal withdrawalLimit,
                   LocalTime opensAt, LocalTime closesAt, boolean companyManaged, boolean active,
                   Instant createdAt, Map<String, String> metadata) {
    public Bank { metadata = metadata == null ? Map.of() : Map.copyOf(metadata); }
}
