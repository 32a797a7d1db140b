// Stand-in for the Paper server: the main thread's task queue and the async timer pool.
package org.bukkit.craftbukkit;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import org.bukkit.plugin.IllegalPluginAccessException;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    // A tick lasts 50 ms as on a server; a test may shorten it (-Dstandin.tick-millis=1) to let
    // the plug-in's timers run fast. Read per server, so it affects only servers started after.
    private final long tickMillis = Long.getLong("standin.tick-millis", 50);
    private final BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final Set<Task> tasks = ConcurrentHashMap.newKeySet();
    private final ScheduledExecutorService async = new ScheduledThreadPoolExecutor(2, runnable -> {
        Thread thread = new Thread(runnable, "Craft Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final Thread mainThread = new Thread(this::runMainThread, "Server thread");
    private volatile boolean running = true;

    StandInScheduler() {
        mainThread.setDaemon(true);
        mainThread.start();
    }

    /** Work queued here runs one item at a time, in order, on the only thread that is primary. */
    private void runMainThread() {
        while (running) {
            try {
                queue.take().run();
            } catch (InterruptedException stop) {
                return;
            }
        }
    }

    boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    /** Runs the work on the main thread and waits for it; on the main thread it runs at once. */
    <T> T callOnMain(Callable<T> work) {
        try {
            if (isPrimaryThread()) return work.call();
            FutureTask<T> task = new FutureTask<>(work);
            queue.add(task);
            return task.get();
        } catch (ExecutionException error) {
            throw error.getCause() instanceof RuntimeException runtime ? runtime : new IllegalStateException(error.getCause());
        } catch (RuntimeException error) {
            throw error;
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable body) {
        Task task = new Task(plugin, body, false);
        // The task runs as soon as the main thread is free, not at the next tick as on Paper.
        queue.add(task);
        return task;
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, true);
        task.future = async.scheduleAtFixedRate(task, delay * tickMillis, Math.max(1, period) * tickMillis, TimeUnit.MILLISECONDS);
        return task;
    }

    void cancelTasks(Plugin plugin) {
        tasks.stream().filter(task -> task.plugin == plugin).forEach(Task::cancel);
    }

    void shutdown() {
        running = false;
        queue.add(() -> { });
        try {
            mainThread.join(10_000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
    }

    private final class Task implements BukkitTask, Runnable {
        private final Plugin plugin;
        private final Runnable body;
        private final boolean repeating;
        private volatile boolean cancelled;
        private volatile Future<?> future;

        private Task(Plugin plugin, Runnable body, boolean repeating) {
            // As on Paper, a disabled plug-in may not schedule anything.
            if (!plugin.isEnabled()) throw new IllegalPluginAccessException("Plugin attempted to register task while disabled");
            this.plugin = plugin;
            this.body = body;
            this.repeating = repeating;
            tasks.add(this);
        }

        @Override
        public void run() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable error) {
                plugin.getLogger().log(Level.WARNING, "Plugin " + plugin.getName() + " generated an exception while executing task", error);
            } finally {
                if (!repeating) tasks.remove(this);
            }
        }

        @Override
        public void cancel() {
            cancelled = true;
            tasks.remove(this);
            if (future != null) future.cancel(false);
        }
    }
}
