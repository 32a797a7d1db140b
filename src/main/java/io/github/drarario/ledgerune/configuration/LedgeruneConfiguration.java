/*
 * Immutable snapshot of the whole configuration as assembled by ConfigurationLoader.load, with one
 * nested record per config.yml section. Among its components, EconomySettings and AccountDefaults
 * check their values in their constructors, while the nested records declared here have no checks
 * and hold whatever the loader passes in.
 */
package io.github.drarario.ledgerune.configuration;

import io.github.drarario.ledgerune.database.DatabaseSettings;

import java.math.BigDecimal;
import java.util.Optional;
import java.util.UUID;

public record LedgeruneConfiguration(String serverId, DatabaseSettings database,
                                     EconomySettings economy, AccountDefaults accountDefaults,
                                     LanguageSettings language, TaxSettings tax,
                                     SecuritySettings security, ModuleSettings modules,
                                     IntegrationSettings integrations,
                                     MaintenanceSettings maintenance) {

    public record LanguageSettings(String defaultLocale, String fallbackLocale,
                                   boolean detectClientLocale, boolean allowPlayerSelection,
                                   boolean warnAboutMissingKeys) {
    }

    /**
     * destinationAccountId is empty when tax.destination-account-id is blank in config.yml;
     * otherwise it holds the parsed UUID.
     */
    public record TaxSettings(BigDecimal transferRate, Optional<UUID> destinationAccountId) {
    }

    /**
     * Fields map one-to-one onto security.command-rate-limit.operations and window-seconds, and
     * onto security.pin.pbkdf2-iterations, maximum-attempts and lock-seconds.
     */
    public record SecuritySettings(int rateLimitOperations, int rateLimitWindowSeconds,
                                   int pinIterations, int pinMaximumAttempts, int pinLockSeconds) {
    }

    public record ModuleSettings(boolean banking, boolean loans, boolean companies,
                                 boolean marketplace, boolean auctions, boolean investments,
                                 boolean contracts) {
    }

    public record IntegrationSettings(boolean vault, boolean placeholderApi, boolean metrics) {
    }

    public record MaintenanceSettings(int contractBatchSize, int auctionBatchSize,
                                      int cacheCleanupMinutes) {
    }
}
