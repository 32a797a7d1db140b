// Stand-in for the Paper server: a player; everything shown to them is printed as "[name] text".
package org.bukkit.craftbukkit;

import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final UUID id;
    private final String name;
    // The player's inventory outlives a quit, as a server keeps player data between sessions.
    private final StandInPlayerInventory inventory = new StandInPlayerInventory(this);
    volatile boolean online;
    volatile boolean op;
    volatile Locale locale = Locale.US;
    private InventoryView openView;

    StandInPlayer(StandInServer server, UUID id, String name) {
        this.server = server;
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Player getPlayer() {
        return online ? this : null;
    }

    @Override
    public Locale locale() {
        return locale;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only operator status and the plugin.yml defaults decide the answer here. On Paper,
        // permission attachments, such as those a permissions plug-in adds, also count.
        return server.hasPermission(permission, op);
    }

    @Override
    public void sendMessage(Component message) {
        server.show(name, "", message);
    }

    @Override
    public void sendActionBar(Component message) {
        server.show(name, "(action bar) ", message);
    }

    @Override
    public void showTitle(Title title) {
        server.show(name, "(title) ", title.title().append(Component.text(" / ")).append(title.subtitle()));
    }

    @Override
    public void showBossBar(BossBar bar) {
        server.show(name, "(boss bar) ", bar.name().append(Component.text(
            " (" + bar.progress() + ", " + bar.color() + ", " + bar.overlay() + ")")));
    }

    @Override
    public World getWorld() {
        return server.world;
    }

    @Override
    public Location getLocation() {
        return new Location(server.world, 0.5, 64, 0.5);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    /** Prints the screen's title and every filled slot. */
    @Override
    public InventoryView openInventory(Inventory top) {
        // No InventoryOpenEvent is fired here, so a listener cannot cancel the opening as it can
        // on Paper. Closing the previous screen does fire its close event.
        closeInventory();
        openView = new InventoryView() {
            @Override
            public Inventory getTopInventory() {
                return top;
            }

            @Override
            public Inventory getBottomInventory() {
                return inventory;
            }

            @Override
            public HumanEntity getPlayer() {
                return StandInPlayer.this;
            }
        };
        server.show(name, "(screen open) ", ((StandInInventory) top).title);
        server.printSlots(name, "(screen) ", top);
        return openView;
    }

    @Override
    public InventoryView getOpenInventory() {
        return openView;
    }

    /** Fires InventoryCloseEvent for the open screen, if any. */
    @Override
    public void closeInventory() {
        InventoryView view = openView;
        if (view == null) return;
        // Cleared first, so a listener that opens another screen keeps it open.
        openView = null;
        server.show(name, "(screen closed) ", ((StandInInventory) view.getTopInventory()).title);
        server.getPluginManager().callEvent(new InventoryCloseEvent(view));
    }
}
