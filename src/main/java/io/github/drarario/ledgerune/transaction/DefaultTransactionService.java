/*
 * Turns a transaction request into one ledger posting. It loads the currency by code, normalizes
 * and validates the amount, then builds a debit mutation for the source account and a credit
 * mutation for the destination. Both mutations go to the financial repository in a single post
 * call. Either account may be null, so a one-sided request posts a single mutation, but a request
 * naming neither account fails. Lookups and statements pass straight through to the repository.
 */
package io.github.drarario.ledgerune.transaction;

import io.github.drarario.ledgerune.api.service.TransactionService;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.TransactionRequest;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.repository.AccountMutation;
import io.github.drarario.ledgerune.repository.CurrencyRepository;
import io.github.drarario.ledgerune.repository.FinancialRepository;
import io.github.drarario.ledgerune.repository.LedgerPosting;
import io.github.drarario.ledgerune.util.Page;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public final class DefaultTransactionService implements TransactionService {
    private final FinancialRepository financialRepository;
    private final CurrencyRepository currencyRepository;

    public DefaultTransactionService(FinancialRepository financialRepository,
                                     CurrencyRepository currencyRepository) {
        this.financialRepository = financialRepository;
        this.currencyRepository = currencyRepository;
    }

    @Override
    public CompletionStage<FinancialTransaction> execute(TransactionRequest request) {
        // An unknown code throws inside thenCompose, so the returned stage completes exceptionally
        // with CURRENCY_NOT_FOUND instead of the caller seeing a thrown exception.
        return currencyRepository.findByCode(request.currencyCode()).thenCompose(found -> {
            CurrencyDefinition currency = found.orElseThrow(() ->
                new FinancialException("CURRENCY_NOT_FOUND", "Currency does not exist"));
            // Normalizing before validating means the value checked is exactly the value posted.
            BigDecimal amount = currency.normalize(request.amount());
            currency.validateTransactionAmount(amount);
            List<AccountMutation> mutations = new ArrayList<>();
            if (request.sourceAccountId() != null) {
                // Example: 25.00 from A to B yields a mutation of -25.00 on A with flags
                // true,false and +25.00 on B with flags false,true, netting to zero.
                mutations.add(new AccountMutation(request.sourceAccountId(), amount.negate(),
                    BigDecimal.ZERO, BigDecimal.ZERO, true, false));
            }
            if (request.destinationAccountId() != null) {
                mutations.add(new AccountMutation(request.destinationAccountId(), amount,
                    BigDecimal.ZERO, BigDecimal.ZERO, false, true));
            }
            // Reached only when both account ids are null; the failed future reaches callers the
            // same way as the currency error above.
            if (mutations.isEmpty()) {
                return CompletableFuture.failedFuture(
                    new FinancialException("EMPTY_TRANSACTION", "Transaction requires an account"));
            }
            // The normalized amount fills both amount fields of the posting and the two remaining
            // amounts are zero, matching the zero columns in every mutation built here.
            return financialRepository.post(new LedgerPosting(request, amount, amount,
                BigDecimal.ZERO, BigDecimal.ZERO, mutations));
        });
    }

    @Override
    public CompletionStage<Optional<FinancialTransaction>> find(UUID transactionId) {
        return financialRepository.findTransaction(transactionId);
    }

    @Override
    public CompletionStage<Optional<FinancialTransaction>> findByIdempotencyKey(String idempotencyKey) {
        return financialRepository.findByIdempotencyKey(idempotencyKey);
    }

    /**
     * Page number and size are passed to the repository unchecked.
     */
    @Override
    public CompletionStage<Page<FinancialTransaction>> statement(
        UUID accountId, int page, int pageSize) {
        return financialRepository.statement(accountId, page, pageSize);
    }
}
