package io.github.drarario.ledgerune.exception;

/** A business rule refused the operation; nothing was changed. */
public class FinancialException extends LedgeruneException {
    private static final long serialVersionUID = 1L;

    /**
     * The code must not be null; the parent constructor rejects it.
     */
    public FinancialException(String code, String message) {
        super(code, message);
    }
}
