/*
 * Tag inspector that rejects every global tag by returning false, whatever tag it is given.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.inspector;

import io.github.drarario.ledgerune.lib.snakeyaml.nodes.Tag;

public final class UnTrustedTagInspector implements TagInspector {
    @Override
    public boolean isGlobalTagAllowed(Tag tag) {
        return false;
    }
}
