// Host for the plug-in: the stand-in server that runs it, written for this project.
package de.alralio.stubs.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Sync tasks run on the main thread's tick (20 per second); async tasks on a thread pool. */
final class HostScheduler implements BukkitScheduler {
    private static final Logger LOG = LogManager.getLogger("Minecraft");

    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> pending = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.nextRun)
        .thenComparingInt(t -> t.id));
    private final ExecutorService async = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "Host Scheduler Thread");
        thread.setDaemon(true);
        return thread;
    });
    private final java.util.Map<Integer, Task> live = new java.util.concurrent.ConcurrentHashMap<>();
    private final HostServer server;

    HostScheduler(HostServer server) {
        this.server = server;
    }

    final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable runnable;
        final long period;
        final boolean sync;
        volatile long nextRun;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable runnable, long nextRun, long period, boolean sync) {
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
            this.sync = sync;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public boolean isSync() {
            return sync;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void cancel() {
            cancelTask(id);
        }
    }

    private Task schedule(Plugin plugin, Runnable task, long delay, long period) {
        if (plugin == null || task == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        if (!plugin.isEnabled()) {
            // A disabled plugin gets IllegalStateException here, where Bukkit's scheduler throws
            // IllegalPluginAccessException.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task scheduled = new Task(plugin, task, server.currentTick() + Math.max(1, delay), period <= 0 ? -1 : period, true);
        live.put(scheduled.id, scheduled);
        synchronized (pending) {
            pending.add(scheduled);
        }
        return scheduled;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A negative period is raised to 1 here, so the task repeats every tick, while Bukkit's
        // scheduler runs such a task only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // A null plugin gives a NullPointerException here rather than Bukkit's
        // IllegalArgumentException.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        // The task never enters live, so cancel, cancelTask and cancelTasks leave it running, and
        // it starts on the pool at once; Bukkit's scheduler starts it at the next tick and can
        // still stop it until then.
        Task scheduled = new Task(plugin, task, server.currentTick(), -1, false);
        async.execute(() -> {
            if (!scheduled.cancelled) {
                run(scheduled);
            }
        });
        return scheduled;
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = live.remove(taskId);
        if (task != null) {
            task.cancelled = true;
            synchronized (pending) {
                pending.remove(task);
            }
        }
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : List.copyOf(live.values())) {
            if (task.owner == plugin) {
                cancelTask(task.id);
            }
        }
    }

    /** Runs the sync tasks due at this tick, on the main thread. */
    void heartbeat(long tick) {
        List<Task> due = new ArrayList<>();
        synchronized (pending) {
            while (!pending.isEmpty() && pending.peek().nextRun <= tick) {
                due.add(pending.poll());
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            run(task);
            if (task.period > 0 && !task.cancelled) {
                task.nextRun = tick + task.period;
                synchronized (pending) {
                    pending.add(task);
                }
            } else {
                live.remove(task.id);
            }
        }
    }

    private void run(Task task) {
        try {
            task.runnable.run();
        } catch (Throwable ex) {
            LOG.warn("Task #" + task.id + " for " + task.owner.getDescription().getFullName() + " generated an exception", ex);
        }
    }

    void shutdown() {
        async.shutdownNow();
    }
}
