// Stand-in for the Paper API (no registry here serves it): plug-ins and their event listeners.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener; the plug-in must be enabled. */
    void registerEvents(Listener listener, Plugin plugin);

    /**
     * Delivers the event to its listeners from LOWEST to MONITOR. A synchronous event may only be
     * called on the main thread and an asynchronous one only off it (IllegalStateException).
     */
    void callEvent(Event event);

    /** The plug-in with this name, enabled or not, or null. */
    Plugin getPlugin(String name);

    void disablePlugin(Plugin plugin);
}
