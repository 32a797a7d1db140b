/*
 * Message-only YAML exception subtype with a fixed serialVersionUID, so its serialized form keeps
 * a stable class version.
 */
package io.github.drarario.ledgerune.lib.snakeyaml.serializer;

import io.github.drarario.ledgerune.lib.snakeyaml.error.YAMLException;

public class SerializerException extends YAMLException {
    private static final long serialVersionUID = 2632638197498912433L;

    public SerializerException(String message) {
        super(message);
    }
}
