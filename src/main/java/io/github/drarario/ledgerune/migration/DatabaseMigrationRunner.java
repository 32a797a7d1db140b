/*
 * Brings the schema up to date by running each listed SQL resource whose version has no row in
 * lr_schema_migrations. migrate uses one connection with autocommit off: it creates the history
 * table if needed, then walks the list in order, and apply runs each pending script's statements
 * before inserting its history row. A single commit follows the loop; any exception triggers a
 * rollback and is rethrown wrapped in PersistenceException.
 */
package io.github.drarario.ledgerune.migration;

import io.github.drarario.ledgerune.exception.PersistenceException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;

import javax.sql.DataSource;

/**
 * Applies immutable one-way SQL migrations and records applied versions.
 */
public final class DatabaseMigrationRunner {

    /**
     * Versions are checked in list order, so later migrations go at the end; version is the
     * history table's primary key, so a repeated number makes the second history insert fail.
     */
    private static final List<Migration> MIGRATIONS = List.of(
            new Migration(1, "db/migration/V1__core.sql"),
            new Migration(2, "db/migration/V2__ecosystem.sql"),
            new Migration(3, "db/migration/V3__module_safety.sql"));

    private final DataSource dataSource;

    /**
     * Creates a runner around the connection pool.
     *
     * @param dataSource persistence pool
     */
    public DatabaseMigrationRunner(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Applies pending migrations in version order within a single transaction.
     *
     * @throws PersistenceException when any migration fails
     */
    public void migrate() {
        try (Connection connection = dataSource.getConnection()) {
            // Keeps the history table, script statements and history rows in one transaction that
            // is committed only after every pending migration has run.
            connection.setAutoCommit(false);
            try {
                createHistoryTable(connection);
                for (Migration migration : MIGRATIONS) {
                    if (!isApplied(connection, migration.version())) {
                        apply(connection, migration);
                    }
                }
                connection.commit();
            } catch (Exception error) {
                rollback(connection);
                // Rethrown after rollback so the outer catch wraps it as a PersistenceException.
                throw error;
            } finally {
                // Autocommit is restored whether the run committed or rolled back, before the
                // connection is closed.
                connection.setAutoCommit(true);
            }
        } catch (Exception error) {
            throw new PersistenceException("Database migration failed", error);
        }
    }

    private void createHistoryTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS lr_schema_migrations (" +
                    "version INTEGER PRIMARY KEY, resource VARCHAR(160) NOT NULL, applied_at BIGINT NOT NULL)");
        }
    }

    private boolean isApplied(Connection connection, int version) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT 1 FROM lr_schema_migrations WHERE version = ?")) {
            statement.setInt(1, version);
            try (ResultSet result = statement.executeQuery()) {
                // A row exists only after apply inserted that version, so true means the script is
                // skipped.
                return result.next();
            }
        }
    }

    private void apply(Connection connection, Migration migration) throws IOException, SQLException {
        String sql = readResource(migration.resource());
        // The script is cut at every semicolon, and a piece that holds only comment lines or
        // whitespace is skipped.
        for (String raw : sql.split(";")) {
            String statementSql = stripComments(raw).trim();
            if (statementSql.isEmpty()) {
                continue;
            }
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate(statementSql);
            }
        }
        try (PreparedStatement statement = connection.prepareStatement(
                "INSERT INTO lr_schema_migrations(version, resource, applied_at) VALUES (?, ?, ?)")) {
            statement.setInt(1, migration.version());
            statement.setString(2, migration.resource());
            // applied_at is stored as epoch milliseconds.
            statement.setLong(3, Instant.now().toEpochMilli());
            statement.executeUpdate();
        }
    }

    private String readResource(String name) throws IOException {
        try (InputStream input = getClass().getClassLoader().getResourceAsStream(name)) {
            if (input == null) {
                throw new IOException("Missing migration resource: " + name);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private String stripComments(String value) {
        // Drops only lines whose first non-space text is "--"; for example "-- note\nCREATE TABLE
        // t (id INT)" becomes "\nCREATE TABLE t (id INT)", and trim then removes the leading
        // newline.
        return value.lines()
                .filter(line -> !line.stripLeading().startsWith("--"))
                .reduce("", (left, right) -> left + "\n" + right);
    }

    private void rollback(Connection connection) {
        try {
            // A failed rollback is ignored so the original migration error is the one propagated.
            connection.rollback();
        } catch (SQLException ignored) {
        }
    }

    private record Migration(int version, String resource) {}
}
