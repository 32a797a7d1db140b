/*
 * Persists each player's locale preference in lr_player_locales through JDBC, keyed by the
 * player's UUID as text, and runs every call as an executor task that returns a CompletionStage.
 * find reads the locale and the manually-selected flag. save writes them with an
 * update-then-insert in one transaction, stamping the current epoch milliseconds. delete removes
 * the row. Any SQLException is wrapped in PersistenceException, which fails the returned stage.
 */
package io.github.drarario.ledgerune.repository.jdbc;

import io.github.drarario.ledgerune.exception.PersistenceException;
import io.github.drarario.ledgerune.repository.PlayerLocaleRepository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

public final class JdbcPlayerLocaleRepository implements PlayerLocaleRepository {
    private final DataSource dataSource;
    private final Executor executor;

    public JdbcPlayerLocaleRepository(DataSource dataSource, Executor executor) {
        this.dataSource = dataSource;
        this.executor = executor;
    }

    @Override
    public CompletionStage<Optional<LocalePreference>> find(UUID playerId) {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                         "SELECT locale,manually_selected FROM lr_player_locales WHERE player_id=?")) {
                statement.setString(1, playerId.toString());
                try (ResultSet result = statement.executeQuery()) {
                    // Columns are read by position in SELECT-list order, locale first and then
                    // manually_selected; a missing row gives an empty Optional.
                    return result.next()
                            ? Optional.of(new LocalePreference(result.getString(1), result.getBoolean(2)))
                            : Optional.empty();
                }
            } catch (SQLException error) { throw new PersistenceException("Could not read player locale", error); }
        }, executor);
    }

    @Override
    public CompletionStage<Void> save(UUID playerId, String locale, boolean manuallySelected) {
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = dataSource.getConnection()) {
                // Auto-commit is off so the update and any follow-up insert commit or roll back
                // together.
                connection.setAutoCommit(false);
                try {
                    int updated;
                    try (PreparedStatement update = connection.prepareStatement(
                            "UPDATE lr_player_locales SET locale=?,manually_selected=?,updated_at=? WHERE player_id=?")) {
                        update.setString(1, locale);
                        update.setBoolean(2, manuallySelected);
                        // updated_at holds epoch milliseconds; the insert path reads the clock
                        // again rather than reusing this value.
                        update.setLong(3, Instant.now().toEpochMilli());
                        update.setString(4, playerId.toString());
                        updated = update.executeUpdate();
                    }
                    // Zero updated rows means the player has no row yet, so one is inserted with
                    // the same values; an existing row is only changed in place.
                    if (updated == 0) {
                        try (PreparedStatement insert = connection.prepareStatement(
                                "INSERT INTO lr_player_locales(player_id,locale,manually_selected,updated_at) VALUES (?,?,?,?)")) {
                            insert.setString(1, playerId.toString());
                            insert.setString(2, locale);
                            insert.setBoolean(3, manuallySelected);
                            insert.setLong(4, Instant.now().toEpochMilli());
                            insert.executeUpdate();
                        }
                    }
                    connection.commit();
                } catch (SQLException error) {
                    // The rollback runs first, then the exception is rethrown for the outer catch
                    // to wrap.
                    rollback(connection);
                    throw error;
                }
            } catch (SQLException error) { throw new PersistenceException("Could not save player locale", error); }
        }, executor);
    }

    /**
     * Deleting a player who has no row affects nothing and still completes normally.
     */
    @Override
    public CompletionStage<Void> delete(UUID playerId) {
        return CompletableFuture.runAsync(() -> {
            try (Connection connection = dataSource.getConnection();
                 PreparedStatement statement = connection.prepareStatement(
                         "DELETE FROM lr_player_locales WHERE player_id=?")) {
                statement.setString(1, playerId.toString());
                statement.executeUpdate();
            } catch (SQLException error) { throw new PersistenceException("Could not reset player locale", error); }
        }, executor);
    }

    /**
     * Rollback errors are swallowed so the original SQLException is the one reported.
     */
    private void rollback(Connection connection) {
        try { connection.rollback(); } catch (SQLException ignored) { }
    }
}
