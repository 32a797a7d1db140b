/*
 * Declares the generic transaction calls: running a TransactionRequest, looking up a transaction
 * by id or by idempotency key, and reading an account's statement one page at a time.
 */
package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.TransactionRequest;
import io.github.drarario.ledgerune.util.Page;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface TransactionService {

    CompletionStage<FinancialTransaction> execute(TransactionRequest request);

    CompletionStage<Optional<FinancialTransaction>> find(UUID transactionId);

    /**
     * Lets a caller find the transaction an earlier request produced under the same idempotency
     * key.
     */
    CompletionStage<Optional<FinancialTransaction>> findByIdempotencyKey(String idempotencyKey);

    CompletionStage<Page<FinancialTransaction>> statement(UUID accountId, int page, int pageSize);
}
