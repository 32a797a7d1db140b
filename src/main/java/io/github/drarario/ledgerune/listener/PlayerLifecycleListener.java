/*
 * Bukkit listener that starts two independent asynchronous tasks when a player joins. One preloads
 * the player's locale from the client's reported locale, and the other fetches or creates a
 * personal account in the configured default currency. Neither task is awaited, so a failure in
 * one does not stop the other, and each failure is only logged as a warning. When a player quits,
 * the player's entry is removed from the command rate limiter.
 */
package io.github.drarario.ledgerune.listener;

import io.github.drarario.ledgerune.api.LedgeruneAPI;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.security.CommandRateLimiter;

import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public final class PlayerLifecycleListener implements Listener {
    private final Plugin plugin;
    private final LedgeruneAPI api;
    private final CommandRateLimiter rateLimiter;
    private final String defaultCurrency;

    public PlayerLifecycleListener(
        Plugin plugin,
        LedgeruneAPI api,
        CommandRateLimiter rateLimiter,
        String defaultCurrency
    ) {
        this.plugin = plugin;
        this.api = api;
        this.rateLimiter = rateLimiter;
        this.defaultCurrency = defaultCurrency;
    }

    /**
     * MONITOR priority makes this run after handlers at all other priorities, and the handler
     * leaves the event unchanged.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        api.languages()
            .preload(event.getPlayer().getUniqueId(), event.getPlayer().locale().toString())
            .exceptionally(error -> {
                plugin.getLogger().log(Level.WARNING, "Could not preload a player locale", error);
                return null;
            });
        api.economy()
            .getOrCreateAccount(event.getPlayer().getUniqueId(), AccountType.PERSONAL, defaultCurrency)
            .exceptionally(error -> {
                plugin.getLogger().log(Level.WARNING, "Could not initialize a player account", error);
                return null;
            });
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        rateLimiter.remove(event.getPlayer().getUniqueId());
    }
}
