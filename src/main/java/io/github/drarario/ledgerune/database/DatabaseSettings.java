/*
 * Immutable connection and pool settings for DatabaseManager, checked on construction.
 */
package io.github.drarario.ledgerune.database;

import java.nio.file.Path;
import java.time.Duration;

public record DatabaseSettings(
        DatabaseType type,
        Path sqliteFile,
        String host,
        int port,
        String database,
        String username,
        String password,
        boolean useSsl,
        int minimumIdle,
        int maximumPoolSize,
        Duration connectionTimeout,
        Duration maxLifetime,
        int workerThreads
) {
    public DatabaseSettings {
        // Requires at least one pooled connection and minimumIdle between zero and
        // maximumPoolSize, so minimumIdle 5 with maximumPoolSize 3 throws; SQLite settings are
        // checked too, although the manager overrides both to 1.
        if (maximumPoolSize < 1 || minimumIdle < 0 || minimumIdle > maximumPoolSize) {
            throw new IllegalArgumentException("Invalid pool size settings");
        }
        if (workerThreads < 1) {
            throw new IllegalArgumentException("workerThreads must be positive");
        }
    }
}
