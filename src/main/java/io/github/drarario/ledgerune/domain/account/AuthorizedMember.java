/*
 * Records a member's permissions on an account, with who added them and when. Null permissions
 * become an empty unmodifiable set.
 */
package io.github.drarario.ledgerune.domain.account;

import java.time.Instant;
import java.util.Set;
import java.util.UUID;

public record AuthorizedMember(UUID memberId, Set<AccountPermission> permissions, Instant addedAt,
                               UUID addedBy) {
    public AuthorizedMember {
        permissions = permissions == null ? Set.of() : Set.copyOf(permissions);
    }
}
