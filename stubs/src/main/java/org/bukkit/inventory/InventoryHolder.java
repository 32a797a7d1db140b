// Stand-in for the Paper API (no registry here serves it): the owner of an inventory; screens are told apart by it.
package org.bukkit.inventory;

import org.jetbrains.annotations.NotNull;

public interface InventoryHolder {
    @NotNull
    Inventory getInventory();
}
