/*
 * Builds one shared connection pool and one fixed-size worker pool from DatabaseSettings and
 * exposes both for database work. The pool configuration and JDBC URL depend on the database type,
 * with SQLite limited to a single connection. close stops the workers first, waiting briefly for
 * them to drain, and only then closes the connection pool.
 */
package io.github.drarario.ledgerune.database;

import io.github.drarario.ledgerune.lib.hikari.HikariConfig;
import io.github.drarario.ledgerune.lib.hikari.HikariDataSource;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class DatabaseManager implements AutoCloseable {
    private final DatabaseSettings settings;
    private final HikariDataSource dataSource;
    private final ExecutorService executor;

    public DatabaseManager(DatabaseSettings settings) {
        this.settings = Objects.requireNonNull(settings, "settings");
        this.dataSource = new HikariDataSource(createHikariConfig(settings));
        // The task queue is bounded: one worker gives 256 slots and eight give 1024. Once it is
        // full, AbortPolicy makes submissions throw RejectedExecutionException instead of
        // blocking. Core and maximum sizes are equal, so the pool stays at workerThreads threads.
        int queueCapacity = Math.max(256, settings.workerThreads() * 128);
        this.executor = new ThreadPoolExecutor(
                settings.workerThreads(),
                settings.workerThreads(),
                30L,
                TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(queueCapacity),
                namedThreadFactory(),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    public HikariDataSource dataSource() {
        return dataSource;
    }

    public ExecutorService executor() {
        return executor;
    }

    public DatabaseType type() {
        return settings.type();
    }

    @Override
    public void close() {
        // Workers get up to ten seconds to drain before being interrupted, and the data source is
        // closed last so tasks still finishing can use their connections; an interrupt during the
        // wait restores the thread's flag and forces shutdown.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            executor.shutdownNow();
        }
        dataSource.close();
    }

    private static HikariConfig createHikariConfig(DatabaseSettings settings) {
        HikariConfig config = new HikariConfig();
        config.setPoolName("Ledgerune-Database");
        config.setJdbcUrl(jdbcUrl(settings));
        // SQLite takes no credentials and gets exactly one pooled connection, whatever pool sizes
        // are configured.
        if (settings.type() != DatabaseType.SQLITE) {
            config.setUsername(settings.username());
            config.setPassword(settings.password());
        }
        config.setMinimumIdle(settings.type() == DatabaseType.SQLITE ? 1 : settings.minimumIdle());
        config.setMaximumPoolSize(settings.type() == DatabaseType.SQLITE ? 1 : settings.maximumPoolSize());
        config.setConnectionTimeout(settings.connectionTimeout().toMillis());
        config.setMaxLifetime(settings.maxLifetime().toMillis());
        config.setAutoCommit(true);
        // A negative value lets the pool start without failing when the database is unreachable at
        // startup.
        config.setInitializationFailTimeout(-1);
        config.setTransactionIsolation("TRANSACTION_READ_COMMITTED");
        // Only SQLite gets an explicit test query; null leaves other drivers to HikariCP's JDBC4
        // validity check.
        config.setConnectionTestQuery(settings.type() == DatabaseType.SQLITE ? "SELECT 1" : null);
        return config;
    }

    private static String jdbcUrl(DatabaseSettings settings) {
        return switch (settings.type()) {
            case SQLITE -> "jdbc:sqlite:" + settings.sqliteFile().toAbsolutePath()
                    + "?busy_timeout=10000&journal_mode=WAL&foreign_keys=on&synchronous=NORMAL";
            // MySQL uses the MariaDB driver URL scheme too; the host goes in as is, and only the
            // database name is encoded.
            case MYSQL, MARIADB -> "jdbc:mariadb://"
                    + settings.host() + ":" + settings.port() + "/"
                    + encode(settings.database())
                    + "?useSsl=" + settings.useSsl()
                    + "&useUnicode=true&characterEncoding=utf8"
                    + "&serverTimezone=UTC";
            case POSTGRESQL -> "jdbc:postgresql://"
                    + settings.host() + ":" + settings.port() + "/"
                    + encode(settings.database())
                    + "?sslmode=" + (settings.useSsl() ? "require" : "disable");
        };
    }

    /**
     * URLEncoder writes a space as "+", which is form encoding; replacing it with "%20" turns "my
     * db" into "my%20db" for the URL path.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static ThreadFactory namedThreadFactory() {
        AtomicInteger sequence = new AtomicInteger();
        // Threads are named Ledgerune-DB-1, -2 and so on, and are daemons, so they do not keep the
        // JVM alive; on an uncaught error they print only its class name.
        return task -> {
            Thread thread = new Thread(task, "Ledgerune-DB-" + sequence.incrementAndGet());
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler((ignored, error) ->
                    System.err.println("[Ledgerune] Uncaught database worker error: "
                            + error.getClass().getSimpleName()));
            return thread;
        };
    }
}
