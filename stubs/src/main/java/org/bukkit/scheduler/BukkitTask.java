// Stand-in for the Paper API (no registry here serves it): a scheduled task.
package org.bukkit.scheduler;

public interface BukkitTask {
    /** A task that has not started yet never runs; a repeating one stops repeating. */
    void cancel();
}
