/*
 * Declares asynchronous banking operations: creating and listing banks, opening accounts at a
 * bank, managing account PINs, and booking interest or maintenance charges. The two booking calls
 * each take an idempotency key and complete with the resulting FinancialTransaction.
 */
package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.banking.Bank;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface BankService {

    CompletionStage<Bank> createBank(String name, UUID ownerId, String currencyCode);

    CompletionStage<Optional<Bank>> findBank(UUID bankId);

    CompletionStage<List<Bank>> listBanks();

    /**
     * Looks up accounts by owner id rather than by bank.
     */
    CompletionStage<List<Account>> accounts(UUID ownerId);

    /**
     * A new account is tied to a bank, an owner and a currency code.
     */
    CompletionStage<Account> openAccount(UUID bankId, UUID ownerId, String currencyCode);

    /**
     * The PIN is passed as a char array rather than a String, so the caller can overwrite it once
     * the call is done.
     */
    CompletionStage<Void> setPin(UUID accountId, UUID actorId, char[] pin);

    CompletionStage<Boolean> verifyPin(UUID accountId, UUID actorId, char[] pin);

    /**
     * Interest takes a rate of the available balance; maintenance takes none, so its charge is the
     * bank's maintenance fee.
     */
    CompletionStage<FinancialTransaction> applyInterest(UUID accountId, BigDecimal rate, String idempotencyKey);

    CompletionStage<FinancialTransaction> chargeMaintenance(UUID accountId, String idempotencyKey);
}
