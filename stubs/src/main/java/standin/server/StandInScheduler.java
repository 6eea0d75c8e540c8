// Stand-in for a Paper server's scheduler (org.bukkit.scheduler.BukkitScheduler): main-thread ticks and an async pool.
package standin.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Tasks by tick. {@link #tick()} is one server tick: it runs, on the calling (main) thread, the
 * main-thread tasks that are due, in the order they were scheduled, and starts the due async
 * tasks on a thread pool. A task scheduled with delay {@code d} runs at the tick
 * {@code current + max(1, d)}: never within the tick or the line that scheduled it. Timers run
 * again every {@code max(1, period)} ticks until cancelled.
 *
 * <p>With {@code awaitAsync} (the tests' and the console's by-hand mode) each tick also waits, up to
 * {@link #ASYNC_WAIT_MILLIS}, for the async runs it started, so that what they hand back to the
 * main thread is due at a known tick.
 */
public final class StandInScheduler implements BukkitScheduler {
    /** How long a tick waits for the async runs it started, in the by-hand mode. */
    public static final long ASYNC_WAIT_MILLIS = 10_000L;

    private final Logger logger;
    private final boolean awaitAsync;
    private final Object lock = new Object();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(
            Comparator.comparingLong((Task task) -> task.nextRun).thenComparingInt(task -> task.id));
    private final Set<Task> running = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger asyncThreads = new AtomicInteger();
    private final ExecutorService asyncPool;
    private volatile long currentTick;

    public StandInScheduler(Logger logger, boolean awaitAsync) {
        this.logger = logger;
        this.awaitAsync = awaitAsync;
        this.asyncPool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "Craft Scheduler Thread - " + asyncThreads.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
    }

    /** The ticks passed so far. */
    public long getCurrentTick() {
        return currentTick;
    }

    /** One tick: runs the due main-thread tasks here and starts the due async ones. */
    public void tick() {
        List<Task> due = new ArrayList<>();
        synchronized (lock) {
            currentTick++;
            while (!queue.isEmpty() && queue.peek().nextRun <= currentTick) {
                Task task = queue.poll();
                task.queued = false;
                due.add(task);
            }
        }
        List<Future<?>> started = new ArrayList<>();
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            if (task.async) {
                reschedule(task);
                started.add(asyncPool.submit(() -> execute(task)));
            } else {
                execute(task);
                reschedule(task);
            }
        }
        if (awaitAsync && !started.isEmpty()) {
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ASYNC_WAIT_MILLIS);
            for (Future<?> future : started) {
                try {
                    future.get(Math.max(0L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
                } catch (TimeoutException exception) {
                    logger.warning("An async task still runs after " + ASYNC_WAIT_MILLIS + " ms; the tick goes on without it");
                    break;
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    break;
                } catch (Exception ignored) {
                    // execute() logs what the task threw
                }
            }
        }
    }

    private void execute(Task task) {
        if (task.cancelled) {
            return;
        }
        running.add(task);
        try {
            task.runnable.run();
        } catch (Throwable exception) {
            logger.log(Level.WARNING, "Plugin " + describe(task.plugin) + " generated an exception while executing task "
                    + task.id, exception);
        } finally {
            running.remove(task);
        }
    }

    private void reschedule(Task task) {
        if (task.period > 0 && !task.cancelled) {
            synchronized (lock) {
                task.nextRun = Math.max(task.nextRun, currentTick) + task.period;
                task.queued = true;
                queue.add(task);
            }
        }
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delay, long period, boolean async) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (runnable == null) {
            throw new IllegalArgumentException("Task cannot be null");
        }
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        Task task = new Task(ids.incrementAndGet(), plugin, runnable, async, period <= 0 ? -1 : period);
        synchronized (lock) {
            task.nextRun = currentTick + Math.max(1L, delay);
            task.queued = true;
            queue.add(task);
        }
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, -1L, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L, false);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period), false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0L, -1L, true);
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1L, true);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1L, period), true);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (lock) {
            for (Task task : new ArrayList<>(queue)) {
                if (task.plugin == plugin) {
                    task.cancel();
                }
            }
        }
    }

    /** Cancels the task of this id. */
    public void cancelTask(int taskId) {
        synchronized (lock) {
            for (Task task : new ArrayList<>(queue)) {
                if (task.id == taskId) {
                    task.cancel();
                }
            }
        }
    }

    /** Whether the task of this id is running right now. */
    public boolean isCurrentlyRunning(int taskId) {
        for (Task task : running) {
            if (task.id == taskId) {
                return true;
            }
        }
        return false;
    }

    /** Whether the task of this id waits for a tick to run. */
    public boolean isQueued(int taskId) {
        synchronized (lock) {
            for (Task task : queue) {
                if (task.id == taskId) {
                    return true;
                }
            }
        }
        return false;
    }

    /** How many tasks wait for a tick. */
    public int pendingCount() {
        synchronized (lock) {
            return queue.size();
        }
    }

    /** Cancels every task and stops the async pool, giving running async tasks a few seconds to end. */
    public void shutdown() {
        synchronized (lock) {
            for (Task task : new ArrayList<>(queue)) {
                task.cancel();
            }
        }
        asyncPool.shutdown();
        try {
            if (!asyncPool.awaitTermination(5, TimeUnit.SECONDS)) {
                logger.warning("Async tasks still run after the server stopped");
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    private static String describe(Plugin plugin) {
        return plugin.getDescription() == null ? plugin.getName()
                : plugin.getName() + " v" + plugin.getDescription().getVersion();
    }

    /** A scheduled task. */
    public final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final boolean async;
        private final long period;
        private long nextRun;
        private boolean queued;
        private volatile boolean cancelled;

        private Task(int id, Plugin plugin, Runnable runnable, boolean async, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
            synchronized (lock) {
                if (queued) {
                    queue.remove(this);
                    queued = false;
                }
            }
        }

        public int getTaskId() {
            return id;
        }

        public Plugin getOwner() {
            return plugin;
        }

        public boolean isSync() {
            return !async;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public String toString() {
            return "Task #" + id + " of " + plugin.getName() + (async ? " (async)" : "");
        }
    }
}
