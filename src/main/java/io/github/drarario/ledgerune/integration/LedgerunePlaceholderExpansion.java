package io.github.drarario.ledgerune.integration;

import io.github.drarario.ledgerune.api.LedgeruneAPI;
import io.github.drarario.ledgerune.localization.CurrencyFormatter;
import io.github.drarario.ledgerune.localization.NumberFormatter;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;

/**
 * Serves %ledgerune_balance% in the default currency and %ledgerune_balance_CODE% in another one,
 * formatted like the plugin's own messages.
 */
final class LedgerunePlaceholderExpansion extends PlaceholderExpansion {
    private final LedgeruneAPI api;
    private final String defaultCurrency;
    private final String locale;
    private final CurrencyFormatter formatter = new CurrencyFormatter(new NumberFormatter());

    LedgerunePlaceholderExpansion(LedgeruneAPI api, String defaultCurrency, String locale) {
        this.api = api;
        this.defaultCurrency = defaultCurrency;
        this.locale = locale;
    }

    @Override
    public String getIdentifier() {
        return "ledgerune";
    }

    @Override
    public String getAuthor() {
        return "drarario";
    }

    @Override
    public String getVersion() {
        return "1.0.0";
    }

    /** Registered by this plugin rather than downloaded, so it must survive PlaceholderAPI reloads. */
    @Override
    public boolean persist() {
        return true;
    }

    /**
     * Both lookups block the calling thread until the database answers, because the text has to be
     * returned from this call.
     */
    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // No player means there is no account to show a balance for.
        if (player == null) {
            return null;
        }
        String code;
        if (params.equals("balance")) {
            code = defaultCurrency;
        } else if (params.startsWith("balance_")) {
            // The code is upper-cased, so balance_usd and balance_USD resolve to the same
            // currency.
            code = params.substring("balance_".length()).toUpperCase(Locale.ROOT);
        } else {
            // Returning null leaves the placeholder unhandled.
            return null;
        }
        // An unknown currency yields no replacement rather than creating an account in it.
        return api.currencies().find(code).toCompletableFuture().join()
                .map(currency -> formatter.format(api.economy().balance(player.getUniqueId(), currency.code())
                        .toCompletableFuture().join(), currency, locale))
                .orElse(null);
    }
}
