/*
 * Describes a tradable instrument with its symbol, issuer and settlement accounts, type, currency
 * and issued quantity. The constructor only replaces null metadata with an empty map and copies
 * any other map unmodifiably.
 */
package io.github.drarario.ledgerune.domain.investment;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

public record MarketInstrument(UUID id, String symbol, UUID issuerId, UUID issuerAccountId, UUID settlementAccountId,
                               InstrumentType type, String currencyCode, BigDecimal issuedQuantity, boolean active,
                               Map<String, String> metadata) {
    public enum InstrumentType { SHARE, FUND, BOND, FIXED_TERM }
    public MarketInstrument { metadata = metadata == null ? Map.of() : Map.copyOf(metadata); }
}
