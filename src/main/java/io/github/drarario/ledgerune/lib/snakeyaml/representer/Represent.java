/*
 * Contract that turns one data object into a node representing it.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.representer;

import io.github.drarario.ledgerune.lib.snakeyaml.nodes.Node;

public interface Represent {
    Node representData(Object data);
}
