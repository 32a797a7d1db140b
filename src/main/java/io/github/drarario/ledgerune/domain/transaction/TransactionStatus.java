/*
 * Lifecycle states a financial transaction can be in; this enum defines no transitions between
 * them.
 */
package io.github.drarario.ledgerune.domain.transaction;

public enum TransactionStatus {
    PENDING,
    PROCESSING,
    COMPLETED,
    CANCELLED,
    FAILED,
    REVERSED,
    BLOCKED,
    UNDER_REVIEW,
    EXPIRED
}
