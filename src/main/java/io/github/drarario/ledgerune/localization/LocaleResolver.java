/*
 * Decides each player's locale from a stored manual choice, the client's locale or a configured
 * default, and accepts only locales the translation registry lists. Preferences are cached per
 * player in a concurrent map. The asynchronous resolve fills this map, and resolveKnown reads it
 * without waiting, so resolve should run first, as preload does on join. set saves a manual choice
 * and caches it once the save completes. reset deletes the stored choice and then drops the cache
 * entry.
 */
package io.github.drarario.ledgerune.localization;

import io.github.drarario.ledgerune.repository.PlayerLocaleRepository;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

public final class LocaleResolver {
    private final PlayerLocaleRepository repository;
    private final TranslationRegistry registry;
    private final String defaultLocale;
    private final boolean detectClientLocale;
    private final boolean allowPlayerSelection;
    /**
     * Only reset removes entries, so a player's cached preference stays until reset is called.
     */
    private final ConcurrentHashMap<UUID, PlayerLocaleRepository.LocalePreference> cache =
        new ConcurrentHashMap<>();

    public LocaleResolver(
        PlayerLocaleRepository repository,
        TranslationRegistry registry,
        String defaultLocale,
        boolean detectClientLocale,
        boolean allowPlayerSelection
    ) {
        this.repository = repository;
        this.registry = registry;
        this.defaultLocale = defaultLocale;
        this.detectClientLocale = detectClientLocale;
        this.allowPlayerSelection = allowPlayerSelection;
    }

    public CompletionStage<String> resolve(UUID playerId, String clientLocale) {
        PlayerLocaleRepository.LocalePreference cached = cache.get(playerId);
        // Unlike resolveKnown, a cache hit here is returned without checking the registry again.
        if (cached != null) {
            return CompletableFuture.completedFuture(cached.locale());
        }
        return repository.find(playerId).thenApply(found -> {
            // A stored preference wins only if it was chosen manually and is still supported;
            // otherwise the client or default locale is used.
            if (found.isPresent() && found.get().manuallySelected() && supported(found.get().locale())) {
                cache.put(playerId, found.get());
                return found.get().locale();
            }
            // With detection on, a client locale of en-us normalizes to en_US; if the registry
            // lacks it, the default is used and cached as not manual.
            String detected = detectClientLocale ? normalize(clientLocale) : defaultLocale;
            String resolved = supported(detected) ? detected : defaultLocale;
            cache.put(
                playerId,
                new PlayerLocaleRepository.LocalePreference(resolved, false)
            );
            return resolved;
        });
    }

    public String resolveKnown(UUID playerId, String clientLocale) {
        PlayerLocaleRepository.LocalePreference known = cache.get(playerId);
        if (known != null && supported(known.locale())) {
            return known.locale();
        }
        String detected = detectClientLocale ? normalize(clientLocale) : defaultLocale;
        return supported(detected) ? detected : defaultLocale;
    }

    public CompletionStage<Void> set(UUID playerId, String locale) {
        if (!allowPlayerSelection) {
            return CompletableFuture.failedFuture(
                new IllegalStateException("Player language selection is disabled")
            );
        }
        String normalized = normalize(locale);
        if (!supported(normalized)) {
            return CompletableFuture.failedFuture(
                new IllegalArgumentException("Unsupported locale: " + locale)
            );
        }
        // The cache is updated only after the save succeeds, so a failed save leaves the previous
        // cached value in place.
        return repository.save(playerId, normalized, true)
            .thenRun(() -> cache.put(
                playerId,
                new PlayerLocaleRepository.LocalePreference(normalized, true)
            ));
    }

    public CompletionStage<Void> reset(UUID playerId) {
        return repository.delete(playerId).thenRun(() -> cache.remove(playerId));
    }

    public Set<String> supportedLocales() {
        return registry.locales();
    }

    public String normalize(String value) {
        if (value == null || value.isBlank()) {
            return defaultLocale;
        }
        // Hyphens become underscores and the value splits into at most three parts, so EN-us-x
        // becomes en_US and drops everything after the region, while EN becomes en.
        String[] parts = value.replace('-', '_').split("_", 3);
        if (parts.length < 2) {
            return parts[0].toLowerCase(Locale.ROOT);
        }
        return parts[0].toLowerCase(Locale.ROOT) + "_" + parts[1].toUpperCase(Locale.ROOT);
    }

    private boolean supported(String locale) {
        return registry.locales().contains(locale);
    }
}
