/*
 * Looks up and stores currency definitions through a currency repository, prices conversions
 * between two currencies, and books them. Both quote and convert fetch the two definitions
 * concurrently via require, then run calculateQuote. calculateQuote checks that both currencies
 * are active and convertible, then derives a spread-adjusted rate, the normalized amounts and a
 * flat fee. convert then resolves the owner's personal account in each currency, plus a system fee
 * account when there is a fee. It hands two ledger postings that share one correlation id to the
 * financial repository in a single postBatch call, each posting with its own idempotency key
 * derived from the caller's.
 */
package io.github.drarario.ledgerune.currency;

import io.github.drarario.ledgerune.account.DefaultAccountService;
import io.github.drarario.ledgerune.api.service.CurrencyService;
import io.github.drarario.ledgerune.configuration.EconomySettings;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.money.MonetaryPolicy;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.domain.transaction.TransactionRequest;
import io.github.drarario.ledgerune.domain.transaction.TransactionType;
import io.github.drarario.ledgerune.exception.FinancialException;
import io.github.drarario.ledgerune.repository.AccountMutation;
import io.github.drarario.ledgerune.repository.CurrencyRepository;
import io.github.drarario.ledgerune.repository.FinancialRepository;
import io.github.drarario.ledgerune.repository.LedgerPosting;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public final class DefaultCurrencyService implements CurrencyService {
    private final CurrencyRepository currencyRepository;
    private final FinancialRepository financialRepository;
    private final DefaultAccountService accountService;
    private final EconomySettings settings;

    public DefaultCurrencyService(
            CurrencyRepository currencyRepository,
            FinancialRepository financialRepository,
            DefaultAccountService accountService,
            EconomySettings settings
    ) {
        this.currencyRepository = currencyRepository;
        this.financialRepository = financialRepository;
        this.accountService = accountService;
        this.settings = settings;
    }

    @Override
    public CompletionStage<Optional<CurrencyDefinition>> find(String code) {
        return currencyRepository.findByCode(code);
    }

    @Override
    public CompletionStage<List<CurrencyDefinition>> list() {
        return currencyRepository.findAll();
    }

    @Override
    public CompletionStage<Void> save(CurrencyDefinition currency) {
        return currencyRepository.upsert(currency);
    }

    /**
     * Prices a conversion without touching any account; a missing currency or a disabled
     * conversion surfaces as an exceptionally completed stage rather than a thrown exception.
     */
    @Override
    public CompletionStage<ConversionQuote> quote(
            String sourceCode,
            String destinationCode,
            BigDecimal sourceAmount
    ) {
        // Both lookups start before anything waits, so they run concurrently; join is called only
        // after allOf has completed, so it does not block, and if either lookup failed allOf fails
        // and calculateQuote is never reached.
        CompletableFuture<CurrencyDefinition> sourceFuture =
                require(sourceCode).toCompletableFuture();
        CompletableFuture<CurrencyDefinition> destinationFuture =
                require(destinationCode).toCompletableFuture();
        return CompletableFuture.allOf(sourceFuture, destinationFuture)
                .thenApply(ignored -> calculateQuote(
                        sourceFuture.join(),
                        destinationFuture.join(),
                        sourceAmount
                ));
    }

    @Override
    public CompletionStage<FinancialTransaction> convert(
            UUID ownerId,
            String sourceCode,
            String destinationCode,
            BigDecimal sourceAmount,
            String idempotencyKey
    ) {
        // Rejected up front, before any lookup; the comparison ignores case, so codes that differ
        // only in case count as the same currency.
        if (sourceCode.equalsIgnoreCase(destinationCode)) {
            return CompletableFuture.failedFuture(
                    new FinancialException("SAME_CURRENCY", "Source and destination currencies must be different")
            );
        }
        CompletableFuture<CurrencyDefinition> sourceCurrencyFuture =
                require(sourceCode).toCompletableFuture();
        CompletableFuture<CurrencyDefinition> destinationCurrencyFuture =
                require(destinationCode).toCompletableFuture();
        return CompletableFuture.allOf(sourceCurrencyFuture, destinationCurrencyFuture)
                .thenCompose(ignored -> {
                    CurrencyDefinition sourceCurrency = sourceCurrencyFuture.join();
                    CurrencyDefinition destinationCurrency = destinationCurrencyFuture.join();
                    ConversionQuote quote = calculateQuote(sourceCurrency, destinationCurrency, sourceAmount);
                    // Account resolution needs the quote's fee and the currency codes, so it
                    // starts only after both currencies are known; the three account lookups then
                    // run concurrently.
                    CompletableFuture<Account> sourceAccountFuture =
                            accountService.getOrCreatePrimary(
                                    ownerId,
                                    AccountType.PERSONAL,
                                    sourceCurrency.code()
                            ).toCompletableFuture();
                    CompletableFuture<Account> destinationAccountFuture =
                            accountService.getOrCreatePrimary(
                                    ownerId,
                                    AccountType.PERSONAL,
                                    destinationCurrency.code()
                            ).toCompletableFuture();
                    // With a zero fee no system account is needed; a completed null future keeps
                    // the allOf below uniform, and that null is never joined because the fee
                    // mutation is added only for a positive fee.
                    CompletableFuture<Account> feeAccountFuture = quote.fee().signum() == 0
                            ? CompletableFuture.completedFuture(null)
                            : accountService.getOrCreatePrimary(
                            settings.systemOwnerId(),
                            AccountType.SYSTEM,
                            sourceCurrency.code()
                    ).toCompletableFuture();
                    return CompletableFuture.allOf(
                                    sourceAccountFuture,
                                    destinationAccountFuture,
                                    feeAccountFuture
                            )
                            .thenCompose(accountsReady -> {
                                Account sourceAccount = sourceAccountFuture.join();
                                Account destinationAccount = destinationAccountFuture.join();
                                // One random correlation id is shared by both postings to tie the
                                // debit and the credit together.
                                UUID correlation = UUID.randomUUID();
                                // Deriving both posting keys from the single caller key keeps them
                                // distinct while staying deterministic, so a repeated call with
                                // the same key yields the same two child keys.
                                String sourceKey = childKey(idempotencyKey, "source");
                                String destinationKey = childKey(idempotencyKey, "destination");
                                // The source account pays the converted amount plus the fee: an
                                // amount of 100 and a fee of 2 give a gross of 102, booked as -102
                                // on the source account and +2 on the fee account.
                                BigDecimal sourceGross = quote.sourceAmount().add(quote.fee());
                                List<AccountMutation> sourceMutations = new ArrayList<>();
                                sourceMutations.add(new AccountMutation(
                                        sourceAccount.id(),
                                        sourceGross.negate(),
                                        BigDecimal.ZERO,
                                        BigDecimal.ZERO,
                                        true,
                                        false
                                ));
                                if (quote.fee().signum() > 0) {
                                    sourceMutations.add(new AccountMutation(
                                            feeAccountFuture.join().id(),
                                            quote.fee(),
                                            BigDecimal.ZERO,
                                            BigDecimal.ZERO,
                                            false,
                                            true
                                    ));
                                }
                                // The debit posting names no destination account; its request
                                // carries the net amount, the posting records the gross, net and
                                // fee separately, and its metadata marks it as a removal in the
                                // source currency.
                                LedgerPosting sourcePosting = new LedgerPosting(
                                        new TransactionRequest(
                                                sourceAccount.id(),
                                                null,
                                                ownerId,
                                                quote.sourceAmount(),
                                                sourceCurrency.code(),
                                                TransactionType.CONVERSION,
                                                "Currency conversion debit",
                                                correlation,
                                                sourceKey,
                                                null,
                                                Map.of(
                                                        "destination_currency",
                                                        destinationCurrency.code(),
                                                        "monetary_effect",
                                                        "removal"
                                                )
                                        ),
                                        sourceGross,
                                        quote.sourceAmount(),
                                        quote.fee(),
                                        BigDecimal.ZERO,
                                        sourceMutations
                                );
                                // The credit posting names no source account and credits the full
                                // destination amount with no fee; the effective rate goes into the
                                // metadata through toPlainString, so it never appears in exponent
                                // notation.
                                LedgerPosting destinationPosting = new LedgerPosting(
                                        new TransactionRequest(
                                                null,
                                                destinationAccount.id(),
                                                ownerId,
                                                quote.destinationAmount(),
                                                destinationCurrency.code(),
                                                TransactionType.CONVERSION,
                                                "Currency conversion credit",
                                                correlation,
                                                destinationKey,
                                                null,
                                                Map.of(
                                                        "source_currency",
                                                        sourceCurrency.code(),
                                                        "monetary_effect",
                                                        "issuance",
                                                        "effective_rate",
                                                        quote.effectiveRate().toPlainString()
                                                )
                                        ),
                                        quote.destinationAmount(),
                                        quote.destinationAmount(),
                                        BigDecimal.ZERO,
                                        BigDecimal.ZERO,
                                        List.of(new AccountMutation(
                                                destinationAccount.id(),
                                                quote.destinationAmount(),
                                                BigDecimal.ZERO,
                                                BigDecimal.ZERO,
                                                false,
                                                true
                                        ))
                                );
                                // Both postings go to the repository in one call, source first;
                                // the stage yields element 1 of the returned list, the second
                                // entry.
                                return financialRepository.postBatch(List.of(sourcePosting, destinationPosting))
                                        .thenApply(transactions -> transactions.get(1));
                            });
                });
    }

    /**
     * Throws FinancialException directly; both callers run it inside thenApply or thenCompose,
     * where the throw becomes an exceptional completion of the returned stage.
     */
    private ConversionQuote calculateQuote(
            CurrencyDefinition source,
            CurrencyDefinition destination,
            BigDecimal sourceAmount
    ) {
        // If either currency is inactive or not convertible, the conversion is refused before any
        // arithmetic.
        if (!source.active() || !destination.active() || !source.convertible() || !destination.convertible()) {
            throw new FinancialException(
                    "CONVERSION_DISABLED",
                    "Currency conversion is disabled"
            );
        }
        // The amount is normalized to the source currency first, and validation checks that
        // normalized value rather than the raw input.
        BigDecimal normalizedSource = source.normalize(sourceAmount);
        source.validateTransactionAmount(normalizedSource);
        BigDecimal sellFactor = BigDecimal.ONE.subtract(
                source.sellSpread(),
                MonetaryPolicy.CALCULATION_CONTEXT
        );
        BigDecimal buyFactor = BigDecimal.ONE.add(
                destination.buySpread(),
                MonetaryPolicy.CALCULATION_CONTEXT
        );
        // The source exchange rate is reduced by the sell spread and divided by the destination
        // exchange rate raised by the buy spread, all in the calculation context. Example: a
        // source rate of 1 with sell spread 0.02 and a destination rate of 2 with buy spread 0.01
        // give 0.98 / 2.02, about 0.485, so 100 source units become about 48.5 before
        // normalization.
        BigDecimal rate = source.exchangeRate()
                .multiply(sellFactor, MonetaryPolicy.CALCULATION_CONTEXT)
                .divide(destination.exchangeRate().multiply(buyFactor, MonetaryPolicy.CALCULATION_CONTEXT),
                        MonetaryPolicy.CALCULATION_CONTEXT);
        // Only the product is normalized to the destination currency; the rate keeps calculation
        // precision and is what convert records as effective_rate.
        BigDecimal destinationAmount = destination.normalize(
                normalizedSource.multiply(rate, MonetaryPolicy.CALCULATION_CONTEXT)
        );
        destination.validateTransactionAmount(destinationAmount);
        // The fee is a flat amount from the source definition, normalized in the source currency
        // and independent of the amount converted.
        BigDecimal fee = source.normalize(source.conversionFee());
        return new ConversionQuote(
                normalizedSource,
                destinationAmount,
                fee,
                rate,
                source.code(),
                destination.code()
        );
    }

    /**
     * Turns an empty lookup into a failed stage carrying CURRENCY_NOT_FOUND, so once the stage
     * succeeds callers can rely on the definition being present.
     */
    private CompletionStage<CurrencyDefinition> require(String code) {
        return currencyRepository.findByCode(code)
                .thenCompose(found -> found
                        .<CompletionStage<CurrencyDefinition>>map(CompletableFuture::completedFuture)
                        .orElseGet(() -> CompletableFuture.failedFuture(
                                new FinancialException("CURRENCY_NOT_FOUND", "Currency does not exist")
                        )));
    }

    /**
     * Caps keys at 128 characters by replacing a longer base-plus-suffix with a name-based UUID of
     * the whole candidate (36 characters) followed by the suffix. A 125-character base plus
     * ":source" is 132 characters, so it gets hashed. The UUID is derived from the bytes, so the
     * same long key always maps to the same child key.
     */
    private String childKey(String base, String suffix) {
        String candidate = base + ":" + suffix;
        if (candidate.length() <= 128) {
            return candidate;
        }
        return UUID.nameUUIDFromBytes(candidate.getBytes(StandardCharsets.UTF_8))
                .toString() + ":" + suffix;
    }
}
