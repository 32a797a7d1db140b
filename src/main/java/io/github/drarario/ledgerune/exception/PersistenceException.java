package io.github.drarario.ledgerune.exception;

/** The database could not complete the work; the cause carries the driver's error. */
public class PersistenceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * This is not a LedgeruneException, so it carries no code for commands to translate.
     */
    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
