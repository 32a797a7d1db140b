/*
 * Appends audit records to a hash-chained table and searches them, running all database work on
 * the supplied executor. Each append runs in a serializable transaction. It reads the single head
 * row, hashes the new entry together with the head's last hash, inserts the entry, and then
 * advances the head with a version check. Conflicts, and errors judged retryable, restart the
 * whole transaction, for up to four attempts. The head row is the only state shared between
 * writers.
 */
package io.github.drarario.ledgerune.audit;

import io.github.drarario.ledgerune.api.service.AuditService;
import io.github.drarario.ledgerune.database.DatabaseType;
import io.github.drarario.ledgerune.exception.PersistenceException;
import io.github.drarario.ledgerune.util.MapCodec;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

public final class JdbcAuditService implements AuditService {
    /**
     * Serves as the previous hash of the first entry ever written, so it has the same 64-character
     * width as a hex SHA-256 digest.
     */
    private static final String GENESIS_HASH = "0".repeat(64);
    private final DataSource dataSource;
    private final Executor executor;
    private final DatabaseType databaseType;
    public JdbcAuditService(DataSource dataSource, Executor executor, DatabaseType databaseType) { this.dataSource = dataSource; this.executor = executor; this.databaseType = databaseType; }
    @Override public CompletionStage<Void> record(UUID actorId, String action, String targetType, String targetId, Map<String, String> details, String serverId) {
        // Redaction happens on the caller's thread before the task is queued, so only the copied,
        // masked map reaches the background work.
        Map<String, String> safeDetails = redact(details);
        return CompletableFuture.runAsync(() -> recordBlocking(actorId, action, targetType, targetId, safeDetails, serverId), executor);
    }
    @Override public CompletionStage<List<AuditEntry>> search(UUID actorId, String action, Instant from, Instant to, int limit) {
        // An out-of-range limit is reported through a failed stage rather than a thrown exception,
        // and no query is queued.
        if (limit < 1 || limit > 500) return CompletableFuture.failedFuture(new IllegalArgumentException("Audit limit must be between 1 and 500"));
        return CompletableFuture.supplyAsync(() -> searchBlocking(actorId, action, from, to, limit), executor);
    }
    private void recordBlocking(UUID actorId, String action, String targetType, String targetId, Map<String, String> details, String serverId) {
        // Attempts 0 to 3 give four tries in total; only the last attempt, or a non-retryable
        // error, escapes as PersistenceException.
        for (int attempt = 0; attempt < 4; attempt++) {
            try (Connection connection = dataSource.getConnection()) {
                // Auto-commit is switched off so that the entry insert and the head update commit
                // or roll back together.
                connection.setTransactionIsolation(Connection.TRANSACTION_SERIALIZABLE); connection.setAutoCommit(false);
                try {
                    Head head = lockHead(connection); Instant createdAt = Instant.now(); String encodedDetails = MapCodec.encode(details);
                    // Each entry hash covers its own fields plus the previous hash, chaining the log.
                    String canonical = actorId + "|" + action + "|" + targetType + "|" + targetId + "|" + encodedDetails + "|" + serverId + "|" + createdAt.toEpochMilli() + "|" + head.hash();
                    String hash = sha256(canonical);
                    try (PreparedStatement statement = connection.prepareStatement("INSERT INTO lr_audit_entries(id,actor_id,action,target_type,target_id,details,server_id,created_at,previous_hash,entry_hash) VALUES (?,?,?,?,?,?,?,?,?,?)")) {
                        statement.setString(1, UUID.randomUUID().toString()); statement.setString(2, actorId.toString()); statement.setString(3, action); statement.setString(4, targetType); statement.setString(5, targetId); statement.setString(6, encodedDetails); statement.setString(7, serverId); statement.setLong(8, createdAt.toEpochMilli()); statement.setString(9, head.hash()); statement.setString(10, hash); statement.executeUpdate();
                    }
                    // This is an optimistic check on top of any row lock. With head version 7 the
                    // statement sets 8 WHERE version=7, and if another writer already moved the
                    // head to 8, zero rows change. The forced SQLState 40001 makes retryable()
                    // accept that case, so the append restarts from a fresh head.
                    try (PreparedStatement statement = connection.prepareStatement("UPDATE lr_audit_head SET last_hash=?,version=? WHERE id=1 AND version=?")) {
                        statement.setString(1, hash); statement.setLong(2, head.version() + 1); statement.setLong(3, head.version()); if (statement.executeUpdate() != 1) throw new SQLException("Audit head conflict", "40001");
                    }
                    connection.commit(); return;
                } catch (SQLException error) {
                    // A retryable error on an early attempt is swallowed here, so control falls
                    // through to the next loop iteration. Otherwise the error is rethrown to the
                    // outer catch, which wraps it.
                    rollback(connection); if (attempt == 3 || !retryable(error)) throw error;
                } finally { connection.setAutoCommit(true); }
            } catch (SQLException error) { if (attempt == 3 || !retryable(error)) throw new PersistenceException("Could not append the audit chain", error); }
        }
    }
    private Head lockHead(Connection connection) throws SQLException {
        // FOR UPDATE is added only where the database type supports it; elsewhere the version
        // check in the head update is what detects concurrent appends.
        String sql = "SELECT last_hash,version FROM lr_audit_head WHERE id=1" + (databaseType.supportsSelectForUpdate() ? " FOR UPDATE" : "");
        try (PreparedStatement statement = connection.prepareStatement(sql); ResultSet result = statement.executeQuery()) { if (result.next()) return new Head(result.getString(1), result.getLong(2)); }
        // Runs only when no head row exists yet. It creates the head at version 0 with the genesis
        // hash, inside the same transaction as the first entry.
        try (PreparedStatement statement = connection.prepareStatement("INSERT INTO lr_audit_head(id,last_hash,version) VALUES (1,?,0)")) { statement.setString(1, GENESIS_HASH); statement.executeUpdate(); return new Head(GENESIS_HASH, 0); }
    }
    private List<AuditEntry> searchBlocking(UUID actorId, String action, Instant from, Instant to, int limit) {
        // Starting from WHERE 1=1 lets each optional filter append a uniform " AND" clause.
        StringBuilder sql = new StringBuilder("SELECT * FROM lr_audit_entries WHERE 1=1"); List<Object> parameters = new ArrayList<>();
        if (actorId != null) { sql.append(" AND actor_id=?"); parameters.add(actorId.toString()); }
        if (action != null && !action.isBlank()) { sql.append(" AND action=?"); parameters.add(action); }
        if (from != null) { sql.append(" AND created_at>=?"); parameters.add(from.toEpochMilli()); }
        if (to != null) { sql.append(" AND created_at<=?"); parameters.add(to.toEpochMilli()); }
        // Rows come back newest first, with id breaking ties between equal millisecond timestamps.
        // The limit is added as an Integer, so the loop below binds it with setInt.
        sql.append(" ORDER BY created_at DESC,id DESC LIMIT ?"); parameters.add(limit);
        try (Connection connection = dataSource.getConnection(); PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            // Binds by runtime type: epoch-millisecond bounds are Long, the limit is Integer, and
            // actor ids and actions are already strings.
            for (int index = 0; index < parameters.size(); index++) { Object value = parameters.get(index); if (value instanceof Long number) statement.setLong(index + 1, number); else if (value instanceof Integer integer) statement.setInt(index + 1, integer); else statement.setString(index + 1, value.toString()); }
            // The sequence is the 0-based position within this result list, not a stored column.
            // The first, newest row gets 0.
            List<AuditEntry> results = new ArrayList<>(); try (ResultSet rows = statement.executeQuery()) { long sequence = 0; while (rows.next()) results.add(new AuditEntry(sequence++, UUID.fromString(rows.getString("actor_id")), rows.getString("action"), rows.getString("target_type"), rows.getString("target_id"), MapCodec.decode(rows.getString("details")), rows.getString("server_id"), Instant.ofEpochMilli(rows.getLong("created_at")), rows.getString("previous_hash"), rows.getString("entry_hash"))); }
            return List.copyOf(results);
        } catch (SQLException error) { throw new PersistenceException("Could not search audit records", error); }
    }
    private Map<String, String> redact(Map<String, String> details) {
        // A null or empty input yields an empty immutable map.
        if (details == null || details.isEmpty()) return Map.of();
        Map<String, String> safe = new LinkedHashMap<>();
        // Matching is by substring of the lower-cased key, so a key such as "apiTokenId" or
        // "spinCount" is redacted too; null keys are not handled and would throw here, and a null
        // value is stored as an empty string.
        details.forEach((key, value) -> { String normalized = key.toLowerCase(Locale.ROOT); boolean sensitive = normalized.contains("pin") || normalized.contains("password") || normalized.contains("secret") || normalized.contains("token") || normalized.contains("credential"); safe.put(key, sensitive ? "[REDACTED]" : Objects.toString(value, "")); });
        // The returned map is immutable, and Map.copyOf does not keep the insertion order built
        // above.
        return Map.copyOf(safe);
    }
    private String sha256(String value) {
        // The digest is 32 bytes, which HexFormat renders as 64 lowercase hex characters, matching
        // the width of GENESIS_HASH.
        try { byte[] digest = MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)); return HexFormat.of().formatHex(digest); }
        catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException("SHA-256 is not available", impossible); }
    }
    // Transaction rollback states (40xxx) and lock/busy/deadlock vendor error codes.
    private boolean retryable(SQLException error) { String state = error.getSQLState(); return state != null && state.startsWith("40") || error.getErrorCode() == 5 || error.getErrorCode() == 6 || error.getErrorCode() == 1205 || error.getErrorCode() == 1213; }
    /**
     * Rollback failures are ignored so that the original error is the one judged for retry.
     */
    private void rollback(Connection connection) { try { connection.rollback(); } catch (SQLException ignored) { } }
    /**
     * A snapshot of the head row: the hash to chain from and the version the head update expects.
     */
    private record Head(String hash, long version) { }
}
