package io.github.drarario.ledgerune.exception;

import java.util.Objects;

/**
 * Root of the plugin's domain errors. The code is a stable machine-readable name that commands map
 * to translated messages, so it is never null.
 */
public class LedgeruneException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final String code;

    public LedgeruneException(String code, String message) {
        super(message);
        // Failing at construction keeps a null code from surfacing later, when a command looks up
        // its translation.
        this.code = Objects.requireNonNull(code, "code");
    }

    public String code() {
        return code;
    }
}
