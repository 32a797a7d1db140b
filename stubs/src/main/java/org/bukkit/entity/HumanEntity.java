// Stand-in for the Paper API (no registry here serves it): a human in the world, with an inventory and an open screen.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends CommandSender, InventoryHolder {
    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    PlayerInventory getInventory();

    /** Opens a screen, closing the one open before. */
    InventoryView openInventory(Inventory inventory);

    /** The open screen, or null when none is open. */
    InventoryView getOpenInventory();

    void closeInventory();
}
