package io.github.drarario.ledgerune.api.service;

import io.github.drarario.ledgerune.localization.Placeholder;

import java.math.BigDecimal;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

import net.kyori.adventure.text.Component;

/**
 * Text rendering by player locale, with plurals and preloading.
 */
public interface LanguageService {

    /**
     * Rendering returns right away while locale changes are asynchronous, so the player's locale
     * must be preloaded before render uses it.
     */
    Component render(UUID playerId, String clientLocale, String key, Placeholder... placeholders);

    Component renderLocale(String locale, String key, Placeholder... placeholders);

    /**
     * The amount chooses the plural form.
     */
    Component renderPlural(UUID playerId, String clientLocale, String key, BigDecimal amount, Placeholder... placeholders);

    CompletionStage<String> preload(UUID playerId, String clientLocale);

    CompletionStage<Void> setLocale(UUID playerId, String locale);

    /**
     * Clears the player's own locale choice.
     */
    CompletionStage<Void> resetLocale(UUID playerId);

    Set<String> locales();
}
