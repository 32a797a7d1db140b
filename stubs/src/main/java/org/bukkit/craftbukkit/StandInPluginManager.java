// Stand-in for the Paper server: the loaded plug-ins, event delivery, and disabling.
package org.bukkit.craftbukkit;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    /** Name to plug-in, in load order. */
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    /** Each plug-in's plugin.yml version, for the log lines. */
    private final Map<Plugin, String> versions = new LinkedHashMap<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    synchronized void add(JavaPlugin plugin, String version) {
        if (plugins.containsKey(plugin.getName())) throw new IllegalArgumentException("A plugin named " + plugin.getName() + " is already loaded");
        plugins.put(plugin.getName(), plugin);
        versions.put(plugin, version);
    }

    String describe(Plugin plugin) {
        return plugin.getName() + " v" + versions.get(plugin);
    }

    synchronized List<JavaPlugin> plugins() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public synchronized Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + describe(plugin));
        try {
            // No PluginEnableEvent is fired here, unlike Bukkit, which calls one after a
            // successful onEnable.
            plugin.setEnabled(true);
        } catch (Throwable error) {
            // Paper disables a plug-in whose onEnable throws.
            Logger.getLogger("").log(Level.SEVERE, "Error occurred while enabling " + describe(plugin) + " (Is it up to date?)", error);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        plugin.getLogger().info("Disabling " + describe(plugin));
        // No PluginDisableEvent is fired here, unlike Bukkit, which calls one on every disable.
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable error) {
            Logger.getLogger("").log(Level.SEVERE, "Error occurred while disabling " + describe(plugin), error);
        }
        // Commands stay registered; they answer that the plug-in is disabled.
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register " + listener + " while not enabled");
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic()) continue;
            if (method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                plugin.getLogger().severe(describe(plugin) + " attempted to register an invalid EventHandler method signature \""
                    + method.toGenericString() + "\" in " + listener.getClass());
                continue;
            }
            method.setAccessible(true);
            handlerList(method.getParameterTypes()[0]).register(
                new RegisteredListener(listener, method, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    /** The HandlerList of the event class, or of the nearest superclass that declares getHandlerList. */
    private static HandlerList handlerList(Class<?> eventClass) {
        for (Class<?> type = eventClass; type != null && Event.class.isAssignableFrom(type); type = type.getSuperclass()) {
            try {
                Method method = type.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException next) {
                // Try the superclass.
            } catch (ReflectiveOperationException error) {
                throw new IllegalPluginAccessException(error.toString());
            }
        }
        throw new IllegalPluginAccessException("Unable to find handler list for event " + eventClass.getName()
            + ". Static getHandlerList method required!");
    }

    @Override
    public void callEvent(Event event) {
        if (event.isAsynchronous() && server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered asynchronously.");
        }
        if (!event.isAsynchronous() && !server.isPrimaryThread()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) continue;
            try {
                listener.callEvent(event);
            } catch (Throwable error) {
                Logger.getLogger("").log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to "
                    + describe(listener.getPlugin()), error);
            }
        }
    }
}
