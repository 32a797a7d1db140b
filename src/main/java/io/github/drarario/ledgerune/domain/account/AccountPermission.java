/*
 * Lists the permissions an authorized account member can hold.
 */
package io.github.drarario.ledgerune.domain.account;

public enum AccountPermission { VIEW_BALANCE, VIEW_STATEMENT, DEPOSIT, WITHDRAW, TRANSFER, MANAGE_MEMBERS,
    MANAGE_LIMITS, MANAGE_AUTOMATIC_PAYMENTS, CLOSE_ACCOUNT }
