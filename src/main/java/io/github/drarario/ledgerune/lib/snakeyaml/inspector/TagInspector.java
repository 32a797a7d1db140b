/*
 * Contract that decides, for each tag, whether a global tag is allowed.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.inspector;

import io.github.drarario.ledgerune.lib.snakeyaml.nodes.Tag;

public interface TagInspector {
    boolean isGlobalTagAllowed(Tag tag);
}
