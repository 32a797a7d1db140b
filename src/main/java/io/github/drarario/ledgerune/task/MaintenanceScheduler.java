/*
 * Runs recurring background maintenance on the Bukkit async scheduler. When their service is
 * present, contract execution, auction settlement, marketplace expiry and investment matching each
 * run every thirty seconds, and a money-supply capture always runs every five minutes. start
 * registers each job through schedule, which keeps the returned task handles in one list, and
 * close cancels them and empties that list. Each job yields a CompletionStage, and a failure,
 * whether thrown while starting or reported by the stage, is logged as a warning instead of ending
 * the timer.
 */
package io.github.drarario.ledgerune.task;

import io.github.drarario.ledgerune.api.service.AnalyticsService;
import io.github.drarario.ledgerune.api.service.AuctionService;
import io.github.drarario.ledgerune.api.service.ContractService;
import io.github.drarario.ledgerune.api.service.InvestmentService;
import io.github.drarario.ledgerune.api.service.MarketplaceService;
import io.github.drarario.ledgerune.configuration.LedgeruneConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletionStage;
import java.util.function.Supplier;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

public final class MaintenanceScheduler implements AutoCloseable {
    /**
     * Periods are in server ticks at 20 per second, so 20 × 30 = 600 ticks here and FIVE_MINUTES
     * is 20 × 60 × 5 = 6000 ticks.
     */
    private static final long THIRTY_SECONDS = 20L * 30;
    private static final long FIVE_MINUTES = 20L * 60 * 5;
    private final Plugin plugin;
    private final AnalyticsService analytics;
    private final Optional<ContractService> contracts;
    private final Optional<AuctionService> auctions;
    private final Optional<MarketplaceService> marketplace;
    private final Optional<InvestmentService> investments;
    private final LedgeruneConfiguration.MaintenanceSettings settings;
    /**
     * Holds the handle of each timer registered by schedule so close can cancel them later.
     */
    private final List<BukkitTask> tasks = new ArrayList<>();

    public MaintenanceScheduler(Plugin plugin, AnalyticsService analytics,
                                Optional<ContractService> contracts,
                                Optional<AuctionService> auctions,
                                Optional<MarketplaceService> marketplace,
                                Optional<InvestmentService> investments,
                                LedgeruneConfiguration.MaintenanceSettings settings) {
        this.plugin = plugin;
        this.analytics = analytics;
        this.contracts = contracts;
        this.auctions = auctions;
        this.marketplace = marketplace;
        this.investments = investments;
        this.settings = settings;
    }

    /**
     * Each call registers a fresh set of timers, since tasks is only appended to; an empty
     * Optional service simply gets no timer.
     */
    public void start() {
        contracts.ifPresent(service -> schedule("contract execution",
                () -> service.executeDue(settings.contractBatchSize()), THIRTY_SECONDS));
        auctions.ifPresent(service -> schedule("auction settlement",
                () -> service.settleDue(settings.auctionBatchSize()), THIRTY_SECONDS));
        // Marketplace expiry is bounded by the auction batch size setting, not a setting of its
        // own.
        marketplace.ifPresent(service -> schedule("marketplace expiry",
                () -> service.expireDue(settings.auctionBatchSize()), THIRTY_SECONDS));
        investments.ifPresent(service -> schedule("investment matching",
                () -> service.matchAll(100, 100), THIRTY_SECONDS));
        // Analytics is not optional, so this job is registered on every start.
        schedule("economic analytics", analytics::captureMoneySupply, FIVE_MINUTES);
    }

    private void schedule(String name, Supplier<CompletionStage<?>> operation, long period) {
        // The initial delay equals the period, so the first run comes one full period after start,
        // and the body runs off the main server thread.
        tasks.add(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, () -> {
            try {
                // whenComplete only observes the stage; the timer does not wait for it, so a slow
                // operation can still be running when the next period fires.
                operation.get().whenComplete((result, failure) -> {
                    // Failures that complete after the plugin has been disabled are not logged.
                    if (failure != null && plugin.isEnabled()) {
                        plugin.getLogger().log(Level.WARNING,
                            "Ledgerune " + name + " task failed", failure);
                    }
                });
            } catch (RuntimeException error) {
                // Catches exceptions the supplier throws before any stage exists, so they are
                // logged here instead of escaping the timer's runnable.
                plugin.getLogger().log(Level.WARNING, "Ledgerune " + name + " task could not start", error);
            }
        }, period, period));
    }

    @Override
    public void close() {
        // Cancelling stops future runs but does not interrupt a stage already in progress;
        // clearing means a later close does not touch old handles.
        tasks.forEach(BukkitTask::cancel);
        tasks.clear();
    }
}
