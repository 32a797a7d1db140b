/*
 * Bukkit entry point that creates and starts a LedgeruneBootstrap when the plugin is enabled and
 * closes it when the plugin is disabled.
 */
package io.github.drarario.ledgerune;

import io.github.drarario.ledgerune.bootstrap.LedgeruneBootstrap;

import org.bukkit.plugin.java.JavaPlugin;

public final class LedgerunePlugin extends JavaPlugin {
    private LedgeruneBootstrap bootstrap;

    @Override
    public void onEnable() {
        this.bootstrap = new LedgeruneBootstrap(this);
        this.bootstrap.start();
    }

    @Override
    public void onDisable() {
        // The field stays null if onEnable never ran or the bootstrap constructor threw, so close
        // is only called on a bootstrap that was built.
        if (bootstrap != null) {
            bootstrap.close();
        }
    }
}
