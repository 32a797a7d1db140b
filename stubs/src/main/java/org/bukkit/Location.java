// Stand-in for the Paper API (no registry here serves it): a point in a world.
package org.bukkit;

public class Location {
    private final World world;
    private final double x;
    private final double y;
    private final double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public String toString() {
        // Coordinates only; Bukkit's includes world.
        return x + ", " + y + ", " + z;
    }
}
