/*
 * A YAML exception subtype that only passes its message to the parent.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.error;

public class MissingEnvironmentVariableException extends YAMLException {

    public MissingEnvironmentVariableException(String message) {
        super(message);
    }
}
