/*
 * Implements the language service on top of a translation registry, a locale resolver and a
 * MiniMessage-based renderer. Rendering picks the player's locale synchronously from the
 * resolver's cache or the client locale. It then looks up the template for the key and renders it
 * with the placeholders. Locale loading, selection and reset are handed to the resolver and
 * complete asynchronously.
 */
package io.github.drarario.ledgerune.localization;

import io.github.drarario.ledgerune.api.service.LanguageService;

import java.math.BigDecimal;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

import net.kyori.adventure.text.Component;

public final class DefaultLanguageService implements LanguageService {
    private final TranslationRegistry registry;
    private final LocaleResolver localeResolver;
    private final MessageRenderer renderer;

    public DefaultLanguageService(
        TranslationRegistry registry,
        LocaleResolver localeResolver,
        MessageRenderer renderer
    ) {
        this.registry = registry;
        this.localeResolver = localeResolver;
        this.renderer = renderer;
    }

    @Override
    public Component render(
        UUID playerId,
        String clientLocale,
        String key,
        Placeholder... placeholders
    ) {
        // resolveKnown never touches the repository, so rendering does not wait on storage.
        return renderLocale(localeResolver.resolveKnown(playerId, clientLocale), key, placeholders);
    }

    @Override
    public Component renderLocale(String locale, String key, Placeholder... placeholders) {
        // A missing key yields a visible red fallback message that names the key, so rendering
        // does not fail.
        String template = registry.find(locale, key)
            .orElse("<red>Missing translation: " + key + "</red>");
        return renderer.render(template, placeholders);
    }

    @Override
    public Component renderPlural(
        UUID playerId,
        String clientLocale,
        String key,
        BigDecimal quantity,
        Placeholder... placeholders
    ) {
        // The suffix depends on magnitude: a quantity of 1 or -1 at any scale (compareTo ignores
        // scale) gives key.one, and anything else, such as 0 or 2, gives key.other.
        String suffix = quantity.abs().compareTo(BigDecimal.ONE) == 0 ? ".one" : ".other";
        return render(playerId, clientLocale, key + suffix, placeholders);
    }

    @Override
    public CompletionStage<String> preload(UUID playerId, String clientLocale) {
        return localeResolver.resolve(playerId, clientLocale);
    }

    @Override
    public CompletionStage<Void> setLocale(UUID playerId, String locale) {
        return localeResolver.set(playerId, locale);
    }

    @Override
    public CompletionStage<Void> resetLocale(UUID playerId) {
        return localeResolver.reset(playerId);
    }

    @Override
    public Set<String> locales() {
        return localeResolver.supportedLocales();
    }
}
