/*
 * Carries one completed FinancialTransaction to Bukkit listeners; PaperFinancialEventDispatcher
 * creates it and calls it on the main thread.
 */
package io.github.drarario.ledgerune.event;

import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/** Fired on the main thread after a money-moving economy operation has completed. */
public final class FinancialTransactionEvent extends Event {
    /**
     * Bukkit finds listeners through the static getHandlerList, so getHandlers must return this
     * same shared list.
     */
    private static final HandlerList HANDLERS = new HandlerList();
    private final FinancialTransaction transaction;

    public FinancialTransactionEvent(FinancialTransaction transaction) {
        this.transaction = transaction;
    }

    public FinancialTransaction getTransaction() {
        return transaction;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
