// Stand-in for the Paper API (no registry here serves it): the item types the project uses, plus a few common ones.
package org.bukkit;

public enum Material {
    AIR(0),
    STONE,
    DIRT,
    COBBLESTONE,
    OAK_LOG,
    DIAMOND,
    EMERALD,
    IRON_INGOT,
    GOLD_INGOT,
    GOLD_BLOCK,
    CHEST,
    ENDER_CHEST,
    BARRIER,
    PAPER,
    REDSTONE,
    LIME_DYE,
    NAME_TAG,
    ENDER_PEARL(16),
    EGG(16),
    DIAMOND_SWORD(1),
    DIAMOND_PICKAXE(1);

    private final int maxStackSize;

    Material() {
        this(64);
    }

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }

    public boolean isAir() {
        return this == AIR;
    }
}
