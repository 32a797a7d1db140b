/*
 * Tax result holding a total, named component amounts and a destination account; none() yields
 * zero tax, no components and a null account.
 */
package io.github.drarario.ledgerune.domain.tax;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;

public record TaxQuote(
        BigDecimal totalTax,
        Map<String, BigDecimal> components,
        UUID destinationAccountId) {

    public TaxQuote {
        components = components == null ? Map.of() : Map.copyOf(components);
    }

    public static TaxQuote none() {
        return new TaxQuote(BigDecimal.ZERO, Map.of(), null);
    }
}
