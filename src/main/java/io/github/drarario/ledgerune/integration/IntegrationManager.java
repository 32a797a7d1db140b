package io.github.drarario.ledgerune.integration;

import io.github.drarario.ledgerune.api.LedgeruneAPI;
import io.github.drarario.ledgerune.configuration.LedgeruneConfiguration;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;

/**
 * Hooks the optional integrations that config.yml enables and whose plugins are installed. Each
 * hook lives in its own method, so a missing soft dependency's classes are only touched once its
 * plugin is known to be present.
 */
public final class IntegrationManager {
    private final Plugin plugin;

    public IntegrationManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Each integration is checked and hooked on its own, so a missing Vault does not stop the
     * PlaceholderAPI hook.
     */
    public void register(LedgeruneAPI api, LedgeruneConfiguration config) {
        LedgeruneConfiguration.IntegrationSettings settings = config.integrations();
        if (available("Vault", settings.vault())) {
            hookVault(api, config);
        }
        if (available("PlaceholderAPI", settings.placeholderApi())) {
            hookPlaceholderApi(api, config);
        }
        if (settings.metrics()) {
            // No metrics service id belongs to this plugin, so there is nothing to report to.
            plugin.getLogger().info("Metrics are not available for Ledgerune; integrations.metrics is ignored.");
        }
    }

    /**
     * The config switch is checked first, so a disabled integration is reported as disabled even
     * when its plugin is absent.
     */
    private boolean available(String pluginName, boolean enabled) {
        if (!enabled) {
            plugin.getLogger().info(pluginName + " integration is disabled in config.yml.");
            return false;
        }
        // The lookup is by registered plugin name, which must match exactly.
        if (Bukkit.getPluginManager().getPlugin(pluginName) == null) {
            plugin.getLogger().info(pluginName + " is not installed; its integration is skipped.");
            return false;
        }
        return true;
    }

    private void hookVault(LedgeruneAPI api, LedgeruneConfiguration config) {
        // The system owner id is recorded as the actor of Vault deposits and withdrawals. With
        // Normal priority, a provider registered at a higher priority takes precedence.
        Bukkit.getServicesManager().register(Economy.class, new VaultEconomyProvider(api,
                config.economy().defaultCurrency(), config.economy().systemOwnerId(),
                config.language().defaultLocale()), plugin, ServicePriority.Normal);
        plugin.getLogger().info("Registered the Vault economy provider.");
    }

    private void hookPlaceholderApi(LedgeruneAPI api, LedgeruneConfiguration config) {
        // register() hands the expansion to PlaceholderAPI; persist() keeps it there across that
        // plugin's reloads.
        new LedgerunePlaceholderExpansion(api, config.economy().defaultCurrency(),
                config.language().defaultLocale()).register();
        plugin.getLogger().info("Registered the PlaceholderAPI expansion 'ledgerune'.");
    }
}
