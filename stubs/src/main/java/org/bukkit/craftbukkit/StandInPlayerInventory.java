// Stand-in for the Paper server: a player's 36 slots; 0-8 are the hotbar and the hand holds slot 0.
package org.bukkit.craftbukkit;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

final class StandInPlayerInventory extends StandInInventory implements PlayerInventory {
    static final int HELD_SLOT = 0;

    StandInPlayerInventory(HumanEntity owner) {
        super(owner, 36, null);
    }

    @Override
    public ItemStack getItemInMainHand() {
        // The hand always holds slot 0 here; on Paper the player picks the held hotbar slot.
        ItemStack held = getItem(HELD_SLOT);
        return held == null ? new ItemStack(Material.AIR) : held;
    }

    @Override
    public void setItemInMainHand(ItemStack item) {
        setItem(HELD_SLOT, item);
    }
}
