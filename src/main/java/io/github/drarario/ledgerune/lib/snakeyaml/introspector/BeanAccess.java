/*
 * Enumerates three bean access modes: default, field and property.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.introspector;

public enum BeanAccess {
    DEFAULT,
    FIELD,
    PROPERTY;
}
