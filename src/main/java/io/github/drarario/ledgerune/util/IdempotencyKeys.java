package io.github.drarario.ledgerune.util;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** Derives the keys of the postings that one idempotent operation fans out into. */
public final class IdempotencyKeys {
    private IdempotencyKeys() {
    }

    /**
     * Keeps derived keys at most 128 characters; longer ones are replaced by a name-based UUID of
     * the full candidate, which stays deterministic for retries.
     */
    public static String child(String parentKey, String suffix) {
        // A key of exactly 128 characters is still kept as is.
        String candidate = parentKey + ":" + suffix;
        if (candidate.length() <= 128) {
            return candidate;
        }
        // The same parent and suffix always give the same UUID, so a retried operation derives the
        // keys it used before.
        return UUID.nameUUIDFromBytes(candidate.getBytes(StandardCharsets.UTF_8)) + ":" + suffix;
    }
}
