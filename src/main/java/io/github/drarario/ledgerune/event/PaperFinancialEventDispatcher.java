package io.github.drarario.ledgerune.event;

import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/**
 * Hands completed transactions to other plugins as Bukkit events. Economy futures complete on
 * database threads, so each event hops to the main thread first.
 */
public final class PaperFinancialEventDispatcher {
    private final Plugin plugin;

    public PaperFinancialEventDispatcher(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Called on whatever thread completed the economy future.
     */
    public void dispatch(FinancialTransaction transaction) {
        // A disabled plugin may not schedule tasks, and listeners must not hear of work that
        // finished after shutdown began; both checks cover the time before and after the hop.
        if (!plugin.isEnabled()) {
            return;
        }
        // runTask queues the call for a later tick, so listeners hear of the transaction after the
        // caller's stage has already completed.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (plugin.isEnabled()) {
                Bukkit.getPluginManager().callEvent(new FinancialTransactionEvent(transaction));
            }
        });
    }
}
