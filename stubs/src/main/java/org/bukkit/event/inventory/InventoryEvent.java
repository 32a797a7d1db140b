// Stand-in for the Paper API (no registry here serves it): an event about an open screen.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected final InventoryView transaction;

    protected InventoryEvent(InventoryView transaction) {
        this.transaction = transaction;
    }

    public InventoryView getView() {
        return transaction;
    }

    /** The screen's own (top) inventory. */
    public Inventory getInventory() {
        return transaction.getTopInventory();
    }
}
