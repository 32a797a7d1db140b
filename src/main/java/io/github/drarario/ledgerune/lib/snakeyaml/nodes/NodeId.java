/*
 * Enumerates the four node kinds: scalar, sequence, mapping and anchor.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.nodes;

public enum NodeId {
    scalar,
    sequence,
    mapping,
    anchor;
}
