// Stand-in for the Paper server: the services plug-ins register and look up.
package org.bukkit.craftbukkit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

final class StandInServicesManager implements ServicesManager {
    private final Map<Class<?>, List<RegisteredServiceProvider<?>>> providers = new HashMap<>();

    /**
     * Unlike Bukkit's services manager, registering here calls no ServiceRegisterEvent.
     */
    @Override
    public synchronized <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        List<RegisteredServiceProvider<?>> registered = providers.computeIfAbsent(service, key -> new ArrayList<>());
        registered.add(new RegisteredServiceProvider<>(provider, priority, plugin));
        // Highest priority first; equal priorities keep their registration order.
        registered.sort(Comparator.comparing((RegisteredServiceProvider<?> entry) -> entry.getPriority()).reversed());
    }

    @Override
    public <T> T load(Class<T> service) {
        RegisteredServiceProvider<T> registration = getRegistration(service);
        return registration == null ? null : registration.getProvider();
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        List<RegisteredServiceProvider<?>> registered = providers.getOrDefault(service, List.of());
        return registered.isEmpty() ? null : (RegisteredServiceProvider<T>) registered.get(0);
    }

    /**
     * No ServiceUnregisterEvent is called here, unlike in Bukkit.
     */
    @Override
    public synchronized void unregisterAll(Plugin plugin) {
        providers.values().forEach(registered -> registered.removeIf(entry -> entry.getPlugin() == plugin));
    }
}
