/*
 * Declares asynchronous audit logging: record writes an entry describing an action, and search
 * reads entries back filtered by actor, action and time range.
 */
package io.github.drarario.ledgerune.api.service;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;

public interface AuditService {

    /**
     * Free-form metadata goes in a string map, and serverId names the server that produced the
     * entry.
     */
    CompletionStage<Void> record(UUID actorId, String action, String targetType, String targetId,
                                  Map<String, String> metadata, String serverId);

    CompletionStage<List<AuditEntry>> search(UUID actorId, String action, Instant from, Instant to, int limit);

    /**
     * The metadata map comes back as details, and each entry carries a sequence number along with
     * the previous entry's hash and its own hash.
     */
    record AuditEntry(long sequence,
                      UUID actorId,
                      String action,
                      String targetType,
                      String targetId,
                      Map<String, String> details,
                      String serverId,
                      Instant createdAt,
                      String previousHash,
                      String entryHash) {
    }
}
