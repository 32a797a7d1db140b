/*
 * Declares an asynchronous tax quote for a given transaction type, amount, currency and actor,
 * with extra context passed as a string map.
 */
package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.tax.TaxQuote;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;

import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface TaxService {

    CompletionStage<TaxQuote> quote(UUID actorId, TransactionType type, BigDecimal sourceAmount,
                                    String currencyCode, Map<String, String> context);
}
