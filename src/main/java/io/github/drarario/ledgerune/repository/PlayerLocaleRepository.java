package io.github.drarario.ledgerune.repository;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

/**
 * Persistence boundary for globally selected player language preferences.
 */
public interface PlayerLocaleRepository {

    /**
     * Finds a player's persisted language preference.
     *
     * @param playerId player identifier
     * @return stored preference when present
     */
    CompletionStage<Optional<LocalePreference>> find(UUID playerId);

    /**
     * Creates or replaces a player's language preference.
     *
     * @param playerId player identifier
     * @param locale normalized locale identifier
     * @param manuallySelected whether the player explicitly chose the locale
     * @return future completing after durable storage accepts the preference
     */
    CompletionStage<Void> save(UUID playerId, String locale, boolean manuallySelected);

    /**
     * Removes a persisted player language preference.
     *
     * @param playerId player identifier
     * @return future completing after any existing preference is removed
     */
    CompletionStage<Void> delete(UUID playerId);

    /**
     * Stored language preference for one player.
     *
     * @param locale normalized locale identifier
     * @param manuallySelected whether an explicit player choice is represented
     */
    record LocalePreference(String locale, boolean manuallySelected) {}
}
