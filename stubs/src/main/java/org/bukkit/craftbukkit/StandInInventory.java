// Stand-in for the Paper server: an inventory of slots, e.g. a plug-in's chest screen.
package org.bukkit.craftbukkit;

import java.util.HashMap;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

class StandInInventory implements Inventory {
    /**
     * Stacks here are capped at 64 or at the item's own limit. On Paper the cap is the inventory's
     * getMaxStackSize, which a plug-in may change with setMaxStackSize.
     */
    private static final int MAX_STACK = 64;
    final Component title;
    private final InventoryHolder holder;
    private final ItemStack[] items;

    StandInInventory(InventoryHolder holder, int size, Component title) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    /** The slot's own stack, so changing it changes the slot, as on Paper. */
    @Override
    public ItemStack getItem(int index) {
        return items[index];
    }

    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftovers = new HashMap<>();
        for (int argument = 0; argument < stacks.length; argument++) {
            ItemStack stack = stacks[argument];
            if (stack.getType().isAir()) continue;
            int max = Math.min(stack.getMaxStackSize(), MAX_STACK);
            int remaining = stack.getAmount();
            // Similar stacks that are not full are topped up first, then empty slots are used.
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                ItemStack present = items[slot];
                if (present == null || !present.isSimilar(stack) || present.getAmount() >= max) continue;
                int added = Math.min(remaining, max - present.getAmount());
                present.setAmount(present.getAmount() + added);
                remaining -= added;
            }
            for (int slot = 0; slot < items.length && remaining > 0; slot++) {
                if (items[slot] != null) continue;
                items[slot] = stack.clone();
                items[slot].setAmount(Math.min(remaining, max));
                remaining -= items[slot].getAmount();
            }
            if (remaining > 0) {
                ItemStack leftover = stack.clone();
                leftover.setAmount(remaining);
                leftovers.put(argument, leftover);
            }
        }
        return leftovers;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }
}
