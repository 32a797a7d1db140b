package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Currency definitions, conversion quotes and conversions.
 */
public interface CurrencyService {

    CompletionStage<Optional<CurrencyDefinition>> find(String code);

    CompletionStage<List<CurrencyDefinition>> list();

    CompletionStage<Void> save(CurrencyDefinition currency);

    /**
     * A quote only prices a conversion and moves no money; convert does the booking.
     */
    CompletionStage<ConversionQuote> quote(String sourceCurrency, String destinationCurrency, BigDecimal sourceAmount);

    CompletionStage<FinancialTransaction> convert(UUID ownerId, String sourceCurrency,
                                                  String destinationCurrency, BigDecimal sourceAmount,
                                                  String idempotencyKey);

    /**
     * The fee is shown apart from the destination amount, and effectiveRate gives the rate after
     * spreads, so a quote can be checked against the amount it turns into.
     */
    record ConversionQuote(BigDecimal sourceAmount,
                           BigDecimal destinationAmount,
                           BigDecimal fee,
                           BigDecimal effectiveRate,
                           String sourceCode,
                           String destinationCode) {
    }
}
