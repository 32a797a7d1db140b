package io.github.drarario.ledgerune.repository;

import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;

/**
 * Persistence boundary for currency definitions.
 */
public interface CurrencyRepository {

    /**
     * Creates or replaces a currency definition.
     *
     * @param currency currency definition to persist
     * @return future completing after the save is durable
     */
    CompletionStage<Void> upsert(CurrencyDefinition currency);

    /**
     * Persists a complete set of currency definitions in one storage operation.
     *
     * @param currencies definitions to store
     * @return future completing after the complete set is durable
     */
    CompletionStage<Void> upsertAll(List<CurrencyDefinition> currencies);

    /**
     * Finds a currency by its normalized uppercase ISO-4217-compatible code.
     *
     * @param code uppercase currency code
     * @return matching currency when present
     */
    CompletionStage<Optional<CurrencyDefinition>> findByCode(String code);

    /**
     * Returns all persisted currencies, sorted by code.
     *
     * @return currency definitions
     */
    CompletionStage<List<CurrencyDefinition>> findAll();
}
