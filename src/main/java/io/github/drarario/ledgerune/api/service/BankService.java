package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.banking.Bank;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Banks and their accounts, PINs, interest and fees.
 */
public interface BankService {

    CompletionStage<Bank> createBank(String name, UUID ownerId, String currencyCode);

    CompletionStage<Optional<Bank>> findBank(UUID bankId);

    CompletionStage<List<Bank>> listBanks();

    CompletionStage<List<Account>> accounts(UUID bankId);

    CompletionStage<Account> openAccount(UUID bankId, UUID ownerId, String type);

    /**
     * The PIN is a char array rather than a String, so the caller can clear it once the call is
     * done.
     */
    CompletionStage<Void> setPin(UUID accountId, UUID actorId, char[] pin);

    CompletionStage<Boolean> verifyPin(UUID accountId, UUID actorId, char[] pin);

    /**
     * Interest takes an explicit amount; maintenance takes none, so its charge comes from the
     * service side.
     */
    CompletionStage<FinancialTransaction> applyInterest(UUID accountId, BigDecimal amount, String reason);

    CompletionStage<FinancialTransaction> chargeMaintenance(UUID accountId, String reason);
}
