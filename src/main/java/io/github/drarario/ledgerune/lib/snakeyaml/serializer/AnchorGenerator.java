/*
 * Contract that returns the next anchor name for a given node.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.serializer;

import io.github.drarario.ledgerune.lib.snakeyaml.nodes.Node;

public interface AnchorGenerator {
    String nextAnchor(Node node);
}
