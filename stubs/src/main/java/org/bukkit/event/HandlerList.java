// Stand-in for the Paper API (no registry here serves it): the listeners of one event class, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList {
    private static final List<HandlerList> ALL = new CopyOnWriteArrayList<>();
    private volatile List<RegisteredListener> listeners = List.of();

    public HandlerList() {
        ALL.add(this);
    }

    public synchronized void register(RegisteredListener listener) {
        // The same listener can be added twice here; Bukkit throws IllegalStateException instead.
        List<RegisteredListener> copy = new ArrayList<>(listeners);
        copy.add(listener);
        // Stable sort: within one priority, listeners run in registration order.
        copy.sort(Comparator.comparing(RegisteredListener::getPriority));
        listeners = List.copyOf(copy);
    }

    public synchronized void unregister(Plugin plugin) {
        listeners = listeners.stream().filter(listener -> listener.getPlugin() != plugin).toList();
    }

    public static void unregisterAll(Plugin plugin) {
        ALL.forEach(list -> list.unregister(plugin));
    }

    public List<RegisteredListener> getRegisteredListeners() {
        return listeners;
    }
}
