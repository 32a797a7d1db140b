/*
 * Enumerates account states. Only ACTIVE permits debits, while ACTIVE, FROZEN and UNDER_REVIEW
 * permit credits.
 */
package io.github.drarario.ledgerune.domain.account;

public enum AccountStatus {
    ACTIVE,
    FROZEN,
    BLOCKED,
    SUSPENDED,
    CLOSED,
    UNDER_REVIEW,
    PENDING_ACTIVATION;

    public boolean permitsDebit() {
        return this == ACTIVE;
    }

    public boolean permitsCredit() {
        return this == ACTIVE || this == FROZEN || this == UNDER_REVIEW;
    }
}
