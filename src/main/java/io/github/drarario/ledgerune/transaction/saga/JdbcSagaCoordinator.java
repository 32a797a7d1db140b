/*
 * Tracks each module operation as a row in lr_module_operations, looked up by idempotency key or
 * by aggregate type, id, operation and version. reserve validates its input and returns the stored
 * row when the key is already known. Otherwise it inserts a RESERVED row, and if that insert
 * violates a constraint it reloads the row that caused the conflict. Callers then move the row on
 * with markFinanciallyCompleted, markCompleted or markFailed, or delete it with abandonIfUnfunded
 * when no ledger transaction carries its key. Every method borrows its own connection, and only
 * abandonIfUnfunded runs several statements inside one database transaction.
 */
package io.github.drarario.ledgerune.transaction.saga;

import io.github.drarario.ledgerune.exception.PersistenceException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import javax.sql.DataSource;

/**
 * Persists module side-effect intent next to the durable ledger idempotency key.
 * The transaction ledger remains the financial log; this table is the cross-aggregate saga index.
 */
public final class JdbcSagaCoordinator {
    /**
     * Each public method borrows a connection from this source and closes it before returning; no
     * connection is held between calls.
     */
    private final DataSource dataSource;

    public JdbcSagaCoordinator(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    public Reservation reserve(String aggregateType, UUID aggregateId, String operationType,
                               long aggregateVersion, String requestedIdempotencyKey) {
        // Validation runs before any query, with length limits of 32, 48 and 128 characters for
        // aggregate type, operation type and key.
        validate(aggregateType, operationType, requestedIdempotencyKey);
        // A replay returns the stored row unchanged even if its aggregate id, version or status
        // differ from these arguments, including FAILED or COMPLETED rows.
        Optional<Reservation> replay = findByIdempotencyKey(requestedIdempotencyKey);
        if (replay.isPresent()) return replay.get();

        UUID id = UUID.randomUUID();
        long now = Instant.now().toEpochMilli();
        // transaction_id always starts NULL and last_error starts as an empty string.
        String sql = "INSERT INTO lr_module_operations(id,aggregate_type,aggregate_id,"
            + "operation_type,aggregate_version,idempotency_key,status,transaction_id,"
            + "created_at,updated_at,last_error) VALUES (?,?,?,?,?,?,?,NULL,?,?,?)";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, id.toString());
            statement.setString(2, aggregateType);
            statement.setString(3, aggregateId.toString());
            statement.setString(4, operationType);
            statement.setLong(5, aggregateVersion);
            statement.setString(6, requestedIdempotencyKey);
            statement.setString(7, OperationStatus.RESERVED.name());
            statement.setLong(8, now);
            statement.setLong(9, now);
            statement.setString(10, "");
            statement.executeUpdate();
            // Built from the inserted values without re-reading the row.
            return new Reservation(id, aggregateType, aggregateId, operationType,
                aggregateVersion, requestedIdempotencyKey, OperationStatus.RESERVED, null);
        } catch (SQLException error) {
            // Two concurrent calls can both miss the replay check; the loser's failed insert
            // reloads the winner's row, first by key, then by aggregate version, which may return
            // a row carrying a different idempotency key.
            if (isConstraintViolation(error)) {
                return findByIdempotencyKey(requestedIdempotencyKey)
                    .or(() -> findByAggregateVersion(aggregateType, aggregateId, operationType, aggregateVersion))
                    .orElseThrow(() -> new PersistenceException(
                        "Module operation reservation conflicted but could not be reloaded", error));
            }
            throw new PersistenceException("Could not reserve module operation", error);
        }
    }

    public Optional<Reservation> findByIdempotencyKey(String idempotencyKey) {
        return find("SELECT * FROM lr_module_operations WHERE idempotency_key=?",
            statement -> statement.setString(1, idempotencyKey));
    }

    /**
     * Records the ledger transaction id; later updates keep it because update only overwrites
     * transaction_id with a non-null value.
     */
    public void markFinanciallyCompleted(UUID operationId, UUID transactionId) {
        update(operationId, OperationStatus.FINANCIAL_COMPLETED, transactionId, "");
    }

    /**
     * Passes null for the transaction id so the id stored earlier survives, and clears last_error.
     */
    public void markCompleted(UUID operationId) {
        update(operationId, OperationStatus.COMPLETED, null, "");
    }

    /**
     * The stored message is cut to at most 512 characters, e.g. a 600-character message keeps
     * characters 0 to 511; the status becomes FAILED whatever it was before.
     */
    public void markFailed(UUID operationId, Throwable error) {
        String message = error == null || error.getMessage() == null
            ? "Unspecified failure" : error.getMessage();
        update(operationId, OperationStatus.FAILED, null,
            message.substring(0, Math.min(512, message.length())));
    }

    /**
     * Removes an otherwise unfunded reservation.
     * The financial transaction is checked inside one database transaction;
     * if a transfer was already committed, the reservation is retained.
     */
    public boolean abandonIfUnfunded(Reservation reservation) {
        try (Connection connection = dataSource.getConnection()) {
            // Auto-commit is off so the funding check and the delete commit together.
            connection.setAutoCommit(false);
            try {
                boolean funded;
                try (PreparedStatement transaction = connection.prepareStatement(
                    "SELECT 1 FROM lr_transactions WHERE idempotency_key=?")) {
                    transaction.setString(1, reservation.idempotencyKey());
                    try (ResultSet result = transaction.executeQuery()) {
                        // Any ledger row with the reservation's key counts as funded, regardless
                        // of its amount or state.
                        funded = result.next();
                    }
                }
                int deleted = 0;
                // The transaction_id IS NULL condition also keeps a row that already recorded a
                // transaction, even when the ledger lookup found nothing.
                if (!funded) {
                    try (PreparedStatement delete = connection.prepareStatement(
                        "DELETE FROM lr_module_operations WHERE id=? AND transaction_id IS NULL")) {
                        delete.setString(1, reservation.id().toString());
                        deleted = delete.executeUpdate();
                    }
                }
                connection.commit();
                // True only when exactly one row was deleted; false when funded, already removed,
                // or linked to a transaction.
                return deleted == 1;
            } catch (SQLException error) {
                // Rolls back before rethrowing so nothing partial commits; the outer catch wraps
                // the error.
                connection.rollback();
                throw error;
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not abandon module operation", error);
        }
    }

    private Optional<Reservation> findByAggregateVersion(String aggregateType, UUID aggregateId,
                                                         String operationType,
                                                         long aggregateVersion) {
        return find("SELECT * FROM lr_module_operations WHERE aggregate_type=? AND "
                + "aggregate_id=? AND operation_type=? AND aggregate_version=?",
            statement -> {
                statement.setString(1, aggregateType);
                statement.setString(2, aggregateId.toString());
                statement.setString(3, operationType);
                statement.setLong(4, aggregateVersion);
            });
    }

    /**
     * Shared by both lookups: the Binder fills the placeholders and only the first matching row is
     * read.
     */
    private Optional<Reservation> find(String sql, Binder binder) {
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            binder.bind(statement);
            try (ResultSet result = statement.executeQuery()) {
                return result.next() ? Optional.of(read(result)) : Optional.empty();
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not read module operation", error);
        }
    }

    private void update(UUID operationId, OperationStatus status, UUID transactionId,
                        String errorMessage) {
        // COALESCE keeps the stored transaction_id when null is bound, so markCompleted or
        // markFailed cannot erase the id set by markFinanciallyCompleted.
        String sql = "UPDATE lr_module_operations SET status=?,transaction_id=COALESCE(?,"
            + "transaction_id),updated_at=?,last_error=? WHERE id=?";
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, status.name());
            statement.setString(2, transactionId == null ? null : transactionId.toString());
            statement.setLong(3, Instant.now().toEpochMilli());
            statement.setString(4, errorMessage);
            statement.setString(5, operationId.toString());
            // Zero rows updated means the id is unknown; this PersistenceException is not an
            // SQLException, so it passes the catch below unwrapped.
            if (statement.executeUpdate() != 1) {
                throw new PersistenceException("Module operation does not exist: "
                    + operationId, new IllegalStateException("Missing operation reservation"));
            }
        } catch (SQLException error) {
            throw new PersistenceException("Could not update module operation", error);
        }
    }

    /**
     * A status string that matches no OperationStatus name makes valueOf throw
     * IllegalArgumentException; a NULL transaction_id maps to null.
     */
    private Reservation read(ResultSet result) throws SQLException {
        String transactionId = result.getString("transaction_id");
        return new Reservation(UUID.fromString(result.getString("id")),
            result.getString("aggregate_type"), UUID.fromString(result.getString("aggregate_id")),
            result.getString("operation_type"), result.getLong("aggregate_version"),
            result.getString("idempotency_key"), OperationStatus.valueOf(result.getString("status")),
            transactionId == null ? null : UUID.fromString(transactionId));
    }

    private void validate(String aggregateType, String operationType, String idempotencyKey) {
        if (aggregateType == null || aggregateType.isBlank() || aggregateType.length() > 32) {
            throw new IllegalArgumentException("Invalid aggregate type");
        }
        if (operationType == null || operationType.isBlank() || operationType.length() > 48) {
            throw new IllegalArgumentException("Invalid operation type");
        }
        if (idempotencyKey == null || idempotencyKey.isBlank() || idempotencyKey.length() > 128) {
            throw new IllegalArgumentException("Invalid idempotency key");
        }
    }

    private boolean isConstraintViolation(SQLException error) {
        // Walks the chained exceptions; SQLState class 23 (integrity constraint), the
        // SQLITE_CONSTRAINT state or vendor code 19 or 1062 anywhere in the chain counts as a
        // conflict.
        for (SQLException current = error; current != null; current = current.getNextException()) {
            String state = current.getSQLState();
            if (state != null && (state.startsWith("23") || state.equals("SQLITE_CONSTRAINT"))) return true;
            if (current.getErrorCode() == 19 || current.getErrorCode() == 1062) return true;
        }
        return false;
    }

    @FunctionalInterface private interface Binder { void bind(PreparedStatement statement) throws SQLException; }
    /**
     * reserve writes RESERVED and the mark methods write the others; update never checks the
     * current status, so any transition is accepted.
     */
    public enum OperationStatus { RESERVED, FINANCIAL_COMPLETED, COMPLETED, FAILED }
    public record Reservation(UUID id, String aggregateType, UUID aggregateId, String operationType,
                              long aggregateVersion, String idempotencyKey,
                              OperationStatus status, UUID transactionId) {
        /**
         * Only COMPLETED counts; FINANCIAL_COMPLETED returns false.
         */
        public boolean completed() { return status == OperationStatus.COMPLETED; }
    }
}
