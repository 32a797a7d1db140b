/*
 * Turns each economy operation into a single LedgerPosting of account mutations and passes it to
 * FinancialRepository.post. Currencies are resolved through CurrencyRepository, and amounts are
 * normalized and validated by the CurrencyDefinition before anything is posted. Owner-based
 * operations resolve or create the owner's primary account through DefaultAccountService, while
 * lock, release and capture take account ids directly. Owner transfers also collect a fee from
 * FeePolicy and a quote from TaxService; the fee goes to the system owner's account named in
 * EconomySettings and the tax to the quoted destination account. Refunds and reversals repost a
 * completed transaction's ledger entries with negated deltas.
 */
package io.github.drarario.ledgerune.economy;

import io.github.drarario.ledgerune.account.DefaultAccountService;
import io.github.drarario.ledgerune.api.service.EconomyService;
import io.github.drarario.ledgerune.api.service.TaxService;
import io.github.drarario.ledgerune.configuration.EconomySettings;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.tax.TaxQuote;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.LedgerEntry;
import io.github.drarario.ledgerune.domain.transaction.TransactionRequest;
import io.github.drarario.ledgerune.domain.transaction.TransactionStatus;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.repository.AccountMutation;
import io.github.drarario.ledgerune.repository.CurrencyRepository;
import io.github.drarario.ledgerune.repository.FinancialRepository;
import io.github.drarario.ledgerune.repository.LedgerPosting;
import io.github.drarario.ledgerune.util.Page;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Holds only final references set in the constructor, so calls share nothing but these
 * collaborators.
 */
public final class DefaultEconomyService implements EconomyService {
  private final FinancialRepository financialRepository;
  private final CurrencyRepository currencyRepository;
  private final DefaultAccountService accountService;
  private final TaxService taxService;
  private final FeePolicy feePolicy;
  /**
   * Only systemOwnerId is read from the settings, as the owner of the SYSTEM account that receives
   * transfer fees.
   */
  private final EconomySettings settings;

  public DefaultEconomyService(FinancialRepository financialRepository,
                               CurrencyRepository currencyRepository,
                               DefaultAccountService accountService,
                               TaxService taxService,
                               FeePolicy feePolicy,
                               EconomySettings settings) {
    this.financialRepository = financialRepository;
    this.currencyRepository = currencyRepository;
    this.accountService = accountService;
    this.taxService = taxService;
    this.feePolicy = feePolicy;
    this.settings = settings;
  }

  /**
   * The currency must exist first. The account is then keyed by the currency definition's own code
   * rather than by the caller's string.
   */
  @Override
  public CompletionStage<Account> getOrCreateAccount(UUID ownerId,
                                                      AccountType type,
                                                      String currencyCode) {
    return requireCurrency(currencyCode).thenCompose(currency ->
            accountService.getOrCreatePrimary(ownerId, type, currency.code()));
  }

  /**
   * Creates the PERSONAL primary account if it does not exist yet, so a balance query can create
   * an account. Only the available balance is returned, so locked funds are not included.
   */
  @Override
  public CompletionStage<BigDecimal> balance(UUID ownerId, String currencyCode) {
    return getOrCreateAccount(ownerId, AccountType.PERSONAL, currencyCode)
            .thenApply(Account::availableBalance);
  }

  /**
   * Posts a single credit line with a null source, no balancing debit and issuance metadata, so
   * the amount enters circulation. For example, depositing 25 adds 25 to the owner's available
   * balance.
   */
  @Override
  public CompletionStage<FinancialTransaction> deposit(UUID ownerId, BigDecimal amount,
                                                        String currencyCode, UUID actorId,
                                                        String reason, String idempotencyKey) {
    return requireCurrency(currencyCode).thenCompose(currency -> {
      BigDecimal normalized = validate(currency, amount);
      return accountService.getOrCreatePrimary(ownerId, AccountType.PERSONAL,
              currency.code()).thenCompose(account -> financialRepository.post(new LedgerPosting(
                      request(null, account.id(), actorId, normalized, currency.code(),
                              TransactionType.DEPOSIT, reason, idempotencyKey, null,
                              Map.of("monetary_effect", "issuance")),
                      normalized, normalized, BigDecimal.ZERO, BigDecimal.ZERO,
                      List.of(new AccountMutation(account.id(), normalized,
                              BigDecimal.ZERO, BigDecimal.ZERO, false, true)))));
    });
  }

  /**
   * Mirrors deposit: one debit line with a null destination and removal metadata, so the amount
   * leaves circulation instead of moving to another account.
   */
  @Override
  public CompletionStage<FinancialTransaction> withdraw(UUID ownerId, BigDecimal amount,
                                                         String currencyCode, UUID actorId,
                                                         String reason, String idempotencyKey) {
    return requireCurrency(currencyCode).thenCompose(currency -> {
      BigDecimal normalized = validate(currency, amount);
      return accountService.getOrCreatePrimary(ownerId, AccountType.PERSONAL,
              currency.code()).thenCompose(account -> financialRepository.post(new LedgerPosting(
                      request(account.id(), null, actorId, normalized, currency.code(),
                              TransactionType.WITHDRAWAL, reason, idempotencyKey, null,
                              Map.of("monetary_effect", "removal")),
                      normalized, normalized, BigDecimal.ZERO, BigDecimal.ZERO,
                      List.of(new AccountMutation(account.id(), normalized.negate(),
                              BigDecimal.ZERO, BigDecimal.ZERO, true, false)))));
    });
  }

  @Override
  public CompletionStage<FinancialTransaction> transfer(UUID senderId, UUID receiverId,
                                                         BigDecimal amount, String currencyCode,
                                                         String reason, String idempotencyKey) {
    // Checked before any lookup, so a self-transfer fails without touching the repositories. A
    // null senderId throws NullPointerException here instead of returning a failed stage.
    if (senderId.equals(receiverId)) {
      return CompletableFuture.failedFuture(new FinancialException(
              "SELF_TRANSFER",
              "Source and destination owners must be different"
      ));
    }
    return requireCurrency(currencyCode).thenCompose(currency -> {
      // Inactive or non-transferable currencies are refused here; deposit and withdraw do not
      // check these flags.
      if (!currency.active() || !currency.transferable()) {
        return CompletableFuture.failedFuture(new FinancialException(
                "CURRENCY_NOT_TRANSFERABLE",
                "Currency is not transferable"
        ));
      }
      BigDecimal normalized = validate(currency, amount);
      // The fee is computed from the normalized amount before any account is resolved.
      BigDecimal fee = feePolicy.transferFee(normalized, currency);
      // The sender, receiver, tax quote and fee account are all requested at once and awaited
      // together by allOf.
      CompletableFuture<Account> senderFuture = accountService.getOrCreatePrimary(
              senderId,
              AccountType.PERSONAL,
              currency.code()
      ).toCompletableFuture();
      CompletableFuture<Account> receiverFuture = accountService.getOrCreatePrimary(
              receiverId,
              AccountType.PERSONAL,
              currency.code()
      ).toCompletableFuture();
      CompletableFuture<TaxQuote> taxFuture = taxService.quote(
              senderId,
              TransactionType.TRANSFER,
              normalized,
              currency.code(),
              Map.of()
      ).toCompletableFuture();
      // The system fee account is resolved only when the fee is nonzero, so transfers without a
      // fee never call getOrCreatePrimary for it.
      CompletableFuture<Account> feeFuture = fee.signum() == 0
              ? CompletableFuture.completedFuture(null)
              : accountService.getOrCreatePrimary(
                      settings.systemOwnerId(),
                      AccountType.SYSTEM,
                      currency.code()
              ).toCompletableFuture();
      return CompletableFuture.allOf(senderFuture, receiverFuture, taxFuture, feeFuture)
              .thenCompose(ignored -> {
                TaxQuote taxQuote = taxFuture.join();
                // The quoted tax is normalized to the currency. The tax account is looked up only
                // after the quote arrives, because its id comes from the quote, and only when the
                // tax is nonzero.
                BigDecimal tax = currency.normalize(taxQuote.totalTax());
                CompletionStage<Account> taxAccountFuture = tax.signum() == 0
                        ? CompletableFuture.completedFuture(null)
                        : requireAccount(taxQuote.destinationAccountId());
                return taxAccountFuture.thenCompose(taxAccount -> {
                  Account sender = senderFuture.join();
                  Account receiver = receiverFuture.join();
                  // The sender is debited the amount plus fee and tax.
                  BigDecimal grossDebit = normalized.add(fee).add(tax);
                  // For example, amount 100, fee 2 and tax 5 give sender -107, receiver +100, fee
                  // account +2 and tax account +5, which sums to zero. The fee and tax lines are
                  // added only when their amounts are positive.
                  List<AccountMutation> mutations = new ArrayList<>();
                  mutations.add(new AccountMutation(sender.id(), grossDebit.negate(),
                          BigDecimal.ZERO, BigDecimal.ZERO, true, false));
                  mutations.add(new AccountMutation(receiver.id(), normalized,
                          BigDecimal.ZERO, BigDecimal.ZERO, false, true));
                  if (fee.signum() > 0) {
                    // feeFuture has completed with an account here, because the fee is nonzero and
                    // the earlier branch therefore requested one.
                    mutations.add(new AccountMutation(feeFuture.join().id(), fee,
                            BigDecimal.ZERO, BigDecimal.ZERO, false, true));
                  }
                  if (tax.signum() > 0) {
                    mutations.add(new AccountMutation(taxAccount.id(), tax,
                            BigDecimal.ZERO, BigDecimal.ZERO, false, true));
                  }
                  // The request amount is the net amount the receiver gets. The sender's owner id
                  // acts as the actor, and the metadata records both owner ids rather than account
                  // ids.
                  TransactionRequest request = request(sender.id(), receiver.id(), senderId,
                          normalized, currency.code(), TransactionType.TRANSFER, reason,
                          idempotencyKey, null, Map.of(
                                  "sender", senderId.toString(),
                                  "receiver", receiverId.toString()
                          ));
                  // The posting figures are gross (amount plus fee plus tax), then net (the
                  // amount), then fee and tax.
                  return financialRepository.post(new LedgerPosting(request, grossDebit,
                          normalized, fee, tax, mutations));
                });
              });
    });
  }

  /**
   * Moves funds inside one account from available to locked in a single line, with that account as
   * both source and destination. For example, locking 40 gives available -40 and locked +40,
   * flagged as a debit.
   */
  @Override
  public CompletionStage<FinancialTransaction> lockFunds(UUID accountId,
                                                          BigDecimal amount,
                                                          UUID actorId,
                                                          String reason,
                                                          String idempotencyKey) {
    return normalizeForAccount(accountId, amount).thenCompose(value ->
            financialRepository.post(new LedgerPosting(
                    request(accountId, accountId, actorId, value.amount(),
                            value.currencyCode(), TransactionType.ESCROW_LOCK,
                            reason, idempotencyKey, null, Map.of()),
                    value.amount(), value.amount(), BigDecimal.ZERO, BigDecimal.ZERO,
                    List.of(new AccountMutation(accountId, value.amount().negate(),
                            value.amount(), BigDecimal.ZERO, true, false)))));
  }

  /**
   * Inverse of lockFunds: releasing 40 gives available +40 and locked -40 on the same account,
   * flagged as a credit.
   */
  @Override
  public CompletionStage<FinancialTransaction> releaseFunds(UUID accountId,
                                                             BigDecimal amount,
                                                             UUID actorId,
                                                             String reason,
                                                             String idempotencyKey) {
    return normalizeForAccount(accountId, amount).thenCompose(value ->
            financialRepository.post(new LedgerPosting(
                    request(accountId, accountId, actorId, value.amount(),
                            value.currencyCode(), TransactionType.ESCROW_RELEASE,
                            reason, idempotencyKey, null, Map.of()),
                    value.amount(), value.amount(), BigDecimal.ZERO, BigDecimal.ZERO,
                    List.of(new AccountMutation(accountId, value.amount(),
                            value.amount().negate(), BigDecimal.ZERO, false, true)))));
  }

  /**
   * Pays previously locked funds into another account's available balance. For example, capturing
   * 40 leaves the source's available balance unchanged, lowers its locked balance by 40 and raises
   * the destination's available balance by 40.
   */
  @Override
  public CompletionStage<FinancialTransaction> captureLockedFunds(UUID sourceAccountId,
                                                                   UUID destinationAccountId,
                                                                   BigDecimal amount,
                                                                   UUID actorId,
                                                                   String reason,
                                                                   String idempotencyKey) {
    CompletableFuture<Account> sourceFuture = requireAccount(sourceAccountId)
            .toCompletableFuture();
    CompletableFuture<Account> destinationFuture =
            requireAccount(destinationAccountId).toCompletableFuture();
    return CompletableFuture.allOf(sourceFuture, destinationFuture)
            .thenCompose(ignored -> {
              Account source = sourceFuture.join();
              Account destination = destinationFuture.join();
              // The mismatch is returned as a failed future rather than thrown, so the caller sees
              // the same CURRENCY_MISMATCH code either way.
              if (!source.currencyCode().equals(destination.currencyCode())) {
                return CompletableFuture.failedFuture(new FinancialException(
                        "CURRENCY_MISMATCH",
                        "Escrow accounts must use the same currency"
                ));
              }
              return requireCurrency(source.currencyCode()).thenCompose(currency -> {
                BigDecimal normalized = validate(currency, amount);
                return financialRepository.post(new LedgerPosting(
                        request(source.id(), destination.id(), actorId, normalized,
                                currency.code(), TransactionType.ESCROW_CAPTURE,
                                reason, idempotencyKey, null, Map.of()),
                        normalized, normalized, BigDecimal.ZERO, BigDecimal.ZERO,
                        List.of(
                                new AccountMutation(source.id(), BigDecimal.ZERO,
                                        normalized.negate(), BigDecimal.ZERO, true, false),
                                new AccountMutation(destination.id(), normalized,
                                        BigDecimal.ZERO, BigDecimal.ZERO, false, true))));
              });
            });
  }

  @Override
  public CompletionStage<FinancialTransaction> refund(UUID transactionId, UUID actorId,
                                                       String reason, String idempotencyKey) {
    // refund and reverse share compensate and differ only in the transaction type recorded on the
    // new transaction.
    return compensate(transactionId, actorId, reason, idempotencyKey, TransactionType.REFUND);
  }

  @Override
  public CompletionStage<FinancialTransaction> reverse(UUID transactionId, UUID actorId,
                                                        String reason, String idempotencyKey) {
    return compensate(transactionId, actorId, reason, idempotencyKey, TransactionType.REVERSAL);
  }

  @Override
  public CompletionStage<Page<FinancialTransaction>> statement(UUID accountId, int page,
                                                                int pageSize) {
    // Passed straight through; page numbering and size limits are whatever the repository applies.
    return financialRepository.statement(accountId, page, pageSize);
  }

  private CompletionStage<FinancialTransaction> compensate(UUID transactionId, UUID actorId,
                                                            String reason, String idempotencyKey,
                                                            TransactionType type) {
    // The transaction and its ledger entries are fetched concurrently. A missing transaction fails
    // with TRANSACTION_NOT_FOUND once both lookups complete.
    CompletableFuture<Optional<FinancialTransaction>> original =
            financialRepository.findTransaction(transactionId).toCompletableFuture();
    CompletableFuture<List<LedgerEntry>> originalEntries =
            financialRepository.entries(transactionId).toCompletableFuture();
    return CompletableFuture.allOf(original, originalEntries).thenCompose(ignored -> {
      FinancialTransaction target = original.join().orElseThrow(() -> new FinancialException(
              "TRANSACTION_NOT_FOUND",
              "Original transaction does not exist"
      ));
      // Only completed transactions that are not themselves refunds or reversals qualify, so this
      // path cannot compensate a compensation.
      if (target.status() != TransactionStatus.COMPLETED ||
              target.type() == TransactionType.REFUND ||
              target.type() == TransactionType.REVERSAL) {
        return CompletableFuture.failedFuture(new FinancialException(
                "NOT_COMPENSATABLE",
                "Only a completed original transaction can be compensated"
        ));
      }
      List<LedgerEntry> entries = originalEntries.join();
      // With no entries there would be nothing to negate, so the call fails instead of posting an
      // empty set of mutations.
      if (entries.isEmpty()) {
        return CompletableFuture.failedFuture(new FinancialException(
                "MISSING_LEDGER_ENTRIES",
                "Original transaction does not contain ledger entries"
        ));
      }
      // Each entry's three deltas are negated and the debit and credit flags are recomputed from
      // the new signs. An entry with available -40 and locked +40 becomes available +40 and locked
      // -40, flagged as both debit and credit. An all-zero entry gets neither flag.
      List<AccountMutation> mutations = entries.stream().map(entry -> {
        BigDecimal availableDelta = entry.availableDelta().negate();
        BigDecimal lockedDelta = entry.lockedDelta().negate();
        BigDecimal pendingDelta = entry.pendingDelta().negate();
        boolean debit = availableDelta.signum() < 0 ||
                lockedDelta.signum() < 0 ||
                pendingDelta.signum() < 0;
        boolean credit = availableDelta.signum() > 0 ||
                lockedDelta.signum() > 0 ||
                pendingDelta.signum() > 0;
        return new AccountMutation(
                entry.accountId(),
                availableDelta,
                lockedDelta,
                pendingDelta,
                debit,
                credit
        );
      }).toList();
      // The request amount is the net amount when that is positive, otherwise the gross amount.
      BigDecimal reversedAmount = target.netAmount().signum() > 0
              ? target.netAmount() : target.grossAmount();
      // Source and destination are swapped from the original. The original id is passed as the
      // parent and also stored in the metadata.
      TransactionRequest request = request(target.destinationAccountId(),
              target.sourceAccountId(), actorId, reversedAmount, target.currencyCode(),
              type, reason, idempotencyKey, target.id(),
              Map.of("original_transaction_id", target.id().toString()));
      // Every original ledger line is posted again with negated deltas
      // as a new transaction.
      return financialRepository.post(new LedgerPosting(request, target.grossAmount(),
              target.netAmount(), target.feeAmount(), target.taxAmount(), mutations));
    });
  }

  /**
   * Turns an empty lookup into a failed stage carrying CURRENCY_NOT_FOUND instead of throwing.
   */
  private CompletionStage<CurrencyDefinition> requireCurrency(String code) {
    return currencyRepository.findByCode(code).thenCompose(found -> found
            .map(CompletableFuture::completedFuture)
            .orElseGet(() -> CompletableFuture.failedFuture(new FinancialException(
                    "CURRENCY_NOT_FOUND",
                    "Currency does not exist"
            ))));
  }

  /**
   * A null id always yields the TAX_ACCOUNT_MISSING failure, whichever caller passed it. A
   * non-null id with no stored account yields ACCOUNT_NOT_FOUND.
   */
  private CompletionStage<Account> requireAccount(UUID accountId) {
    if (accountId == null) {
      return CompletableFuture.failedFuture(new FinancialException(
              "TAX_ACCOUNT_MISSING",
              "A destination account is required for the configured tax"
      ));
    }
    return financialRepository.findAccount(accountId).thenCompose(found -> found
            .map(CompletableFuture::completedFuture)
            .orElseGet(() -> CompletableFuture.failedFuture(new FinancialException(
                    "ACCOUNT_NOT_FOUND",
                    "Account does not exist"
            ))));
  }

  /**
   * Resolves the account and then its currency, and returns the validated amount paired with the
   * currency code. lockFunds and releaseFunds can then post without another lookup.
   */
  private CompletionStage<NormalizedAccountAmount> normalizeForAccount(UUID accountId,
                                                                        BigDecimal amount) {
    return requireAccount(accountId).thenCompose(account ->
            requireCurrency(account.currencyCode()).thenApply(currency ->
                    new NormalizedAccountAmount(validate(currency, amount), currency.code())));
  }

  /**
   * Normalizes first and then validates the normalized value, so the check applies to the amount
   * that will be posted. AccountTransferService does these two steps in the opposite order.
   */
  private BigDecimal validate(CurrencyDefinition currency, BigDecimal amount) {
    BigDecimal normalized = currency.normalize(amount);
    currency.validateTransactionAmount(normalized);
    return normalized;
  }

  /**
   * Metadata is passed through unchanged and the parent id comes from the caller, null except for
   * compensations. Each call still creates a fresh random UUID for the request.
   */
  private TransactionRequest request(UUID source, UUID destination, UUID actor,
                                     BigDecimal amount, String currency,
                                     TransactionType type, String reason,
                                     String key, UUID parent, Map<String, String> metadata) {
    return new TransactionRequest(
            source,
            destination,
            actor,
            amount,
            currency,
            type,
            reason,
            UUID.randomUUID(),
            key,
            parent,
            metadata
    );
  }

  /**
   * Carries the validated amount and the account's currency code from normalizeForAccount to
   * lockFunds and releaseFunds.
   */
  private record NormalizedAccountAmount(BigDecimal amount, String currencyCode) {
  }
}
