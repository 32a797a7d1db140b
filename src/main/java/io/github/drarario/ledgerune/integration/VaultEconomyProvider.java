/*
 * Adapts Ledgerune to Vault's synchronous Economy interface for one currency fixed at
 * construction, turning each call into a LedgeruneAPI request and blocking on it through await.
 * Currency details such as digits and names are looked up again on every call, and an unknown
 * currency code makes those calls throw from orElseThrow. Deposits and withdrawals go through
 * respond, which waits for the operation and then reads the balance again for the EconomyResponse.
 */
package io.github.drarario.ledgerune.integration;

import io.github.drarario.ledgerune.account.DefaultAccountService;
import io.github.drarario.ledgerune.api.LedgeruneAPI;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.localization.CurrencyFormatter;
import io.github.drarario.ledgerune.localization.NumberFormatter;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

/**
 * Vault's economy in the default currency, backed by the Ledgerune API. Vault's calls are
 * synchronous, so each one waits for the asynchronous result.
 */
final class VaultEconomyProvider implements Economy {
    private final LedgeruneAPI api;
    private final String currencyCode;
    /**
     * Recorded as the actor of every Vault deposit and withdrawal; IntegrationManager passes the
     * configured system owner id.
     */
    private final UUID actorId;
    private final String locale;
    private final CurrencyFormatter formatter = new CurrencyFormatter(new NumberFormatter());

    VaultEconomyProvider(LedgeruneAPI api, String currencyCode, UUID actorId, String locale) {
        this.api = api;
        this.currencyCode = currencyCode;
        this.actorId = actorId;
        this.locale = locale;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String getName() {
        return "Ledgerune";
    }

    @Override
    public int fractionalDigits() {
        return currency().decimalPlaces();
    }

    @Override
    public String format(double amount) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so format(0.1) formats 0.1
        // rather than the binary expansion of 0.1.
        return formatter.format(BigDecimal.valueOf(amount), currency(), locale);
    }

    @Override
    public String currencyNamePlural() {
        return currency().pluralName();
    }

    @Override
    public String currencyNameSingular() {
        return currency().name();
    }

    @Override
    public boolean hasAccount(OfflinePlayer player) {
        // Looking the primary account up by its name-based id does not create it, as a balance
        // query would.
        return await(api.accounts().find(DefaultAccountService.deterministicId(player.getUniqueId(),
                AccountType.PERSONAL, currencyCode))).isPresent();
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        // getOrCreateAccount succeeds whether or not the account already existed, so true is
        // returned in both cases; a failure escapes await as a CompletionException.
        await(api.economy().getOrCreateAccount(player.getUniqueId(), AccountType.PERSONAL, currencyCode));
        return true;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return balance(player).doubleValue();
    }

    @Override
    public boolean has(OfflinePlayer player, double amount) {
        // Compares exact decimals after the same valueOf conversion; with a balance of 10.00,
        // has(10.0) is true because compareTo ignores scale.
        return balance(player).compareTo(BigDecimal.valueOf(amount)) >= 0;
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        return respond(player, amount, api.economy().withdraw(player.getUniqueId(), BigDecimal.valueOf(amount),
                currencyCode, actorId, "Vault withdrawal", "vault:withdraw:" + UUID.randomUUID()));
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        return respond(player, amount, api.economy().deposit(player.getUniqueId(), BigDecimal.valueOf(amount),
                currencyCode, actorId, "Vault deposit", "vault:deposit:" + UUID.randomUUID()));
    }

    /** Every Vault call is a new operation, so each gets a fresh idempotency key. */
    private EconomyResponse respond(OfflinePlayer player, double amount, CompletionStage<?> operation) {
        try {
            await(operation);
            // The balance is read in a separate query after the operation completes, so it can
            // already include other changes made in between.
            return new EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.SUCCESS, null);
        } catch (CompletionException error) {
            // join wraps failures in CompletionException; the cause, such as a FinancialException,
            // supplies the message Vault reports, and 0 is reported as the amount moved.
            Throwable cause = error.getCause() == null ? error : error.getCause();
            return new EconomyResponse(0, getBalance(player), EconomyResponse.ResponseType.FAILURE, cause.getMessage());
        }
    }

    private BigDecimal balance(OfflinePlayer player) {
        return await(api.economy().balance(player.getUniqueId(), currencyCode));
    }

    private CurrencyDefinition currency() {
        return await(api.currencies().find(currencyCode)).orElseThrow();
    }

    /**
     * join blocks the calling thread; failures surface as an unchecked CompletionException, which
     * only respond catches.
     */
    private static <T> T await(CompletionStage<T> stage) {
        return stage.toCompletableFuture().join();
    }
}
