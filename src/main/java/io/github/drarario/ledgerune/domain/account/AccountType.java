/*
 * Enumerates the kinds of account an Account record can have.
 */
package io.github.drarario.ledgerune.domain.account;

public enum AccountType { PERSONAL, WALLET, BANK, BUSINESS, GOVERNMENT, ADMINISTRATIVE, JOINT, SYSTEM,
    ESCROW, TREASURY }
