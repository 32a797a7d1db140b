// Stand-in for the Paper API (no registry here serves it): a player's 36 slots; the main hand is the held hotbar slot.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** Never null: an empty hand holds AIR. */
    ItemStack getItemInMainHand();

    /** Null empties the hand. */
    void setItemInMainHand(ItemStack item);
}
