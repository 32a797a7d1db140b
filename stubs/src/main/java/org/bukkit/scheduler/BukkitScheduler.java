// Stand-in for the Paper API (no registry here serves it): runs plug-in work on the main thread or off it.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitScheduler {
    /** Queues the task on the main thread; the plug-in must be enabled. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    /** Runs the task off the main thread after delay ticks, then every period ticks (a tick is 50 ms). */
    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);
}
