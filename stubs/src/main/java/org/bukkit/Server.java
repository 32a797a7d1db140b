// Stand-in for the Paper API (no registry here serves it): the server, as plug-ins see it.
package org.bukkit;

import java.util.Collection;

import net.kyori.adventure.text.Component;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Declares only a few of the Paper Server methods.
 */
public interface Server {
    String getName();

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    OfflinePlayer getOfflinePlayerIfCached(String name);

    boolean isPrimaryThread();

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    PluginCommand getPluginCommand(String name);
}
