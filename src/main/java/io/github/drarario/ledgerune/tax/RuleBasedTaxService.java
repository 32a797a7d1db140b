/*
 * Computes a tax quote by looking up the rate for the transaction type and multiplying it by the
 * amount. The rate map and the account that receives tax live together in one immutable Settings
 * snapshot, and update replaces the whole snapshot. A quote therefore never pairs rates from one
 * update with the destination from another. A missing or zero rate, or a null destination, yields
 * TaxQuote.none(), and every result is an already-completed future with no I/O.
 */
package io.github.drarario.ledgerune.tax;

import io.github.drarario.ledgerune.api.service.TaxService;
import io.github.drarario.ledgerune.domain.money.MonetaryPolicy;
import io.github.drarario.ledgerune.domain.tax.TaxQuote;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;

/** Atomic rule-based tax engine. Every tax amount is rounded to currency scale. */
public final class RuleBasedTaxService implements TaxService {
    /**
     * Read once at the start of each quote, so a concurrent update never mixes an old rate with a
     * new destination.
     */
    private final AtomicReference<Settings> settings;
    private final int scale;

    public RuleBasedTaxService(Map<TransactionType, BigDecimal> rates,
                               UUID destinationAccountId, int currencyScale) {
        // Map.copyOf makes an unmodifiable copy and rejects null keys or values, so a null rate
        // fails at construction instead of during a quote.
        this.settings = new AtomicReference<>(new Settings(Map.copyOf(rates), destinationAccountId));
        this.scale = currencyScale;
    }

    @Override
    public CompletionStage<TaxQuote> quote(UUID actorId, TransactionType type,
                                           BigDecimal amount, String currencyCode,
                                           Map<String, String> context) {
        Settings current = settings.get();
        BigDecimal rate = current.rates().getOrDefault(type, BigDecimal.ZERO);
        // Only an exact zero ends early; a negative rate still produces a (negative) tax amount.
        if (rate.signum() == 0 || current.destinationAccountId() == null) {
            return CompletableFuture.completedFuture(TaxQuote.none());
        }
        // Example: amount 10.5 at rate 0.05 gives 0.525, and HALF_EVEN to scale 2 rounds to the
        // even neighbour 0.52.
        BigDecimal tax = amount.multiply(rate, MonetaryPolicy.CALCULATION_CONTEXT)
            .setScale(scale, RoundingMode.HALF_EVEN);
        // The whole tax is reported under the single breakdown key "standard".
        return CompletableFuture.completedFuture(new TaxQuote(tax, Map.of("standard", tax),
            current.destinationAccountId()));
    }

    /** Swapping the immutable settings snapshot makes future quotes atomic. */
    public void update(Map<TransactionType, BigDecimal> rates, UUID destinationAccountId) {
        settings.set(new Settings(Map.copyOf(rates), destinationAccountId));
    }

    private record Settings(Map<TransactionType, BigDecimal> rates, UUID destinationAccountId) {}
}
