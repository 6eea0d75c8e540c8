/*
 * Schedules plugin work through Folia's global, region, entity and async schedulers when the Folia
 * server class is present, and through the Bukkit scheduler otherwise. Most public methods first
 * check a shutdown flag and do nothing, or return a no-op handle, once shutdown has begun. Async
 * tasks are wrapped to count the ones running and are tracked by handle until they finish.
 * shutdown cancels the tracked handles, then all plugin tasks, then waits up to a timeout for
 * running async tasks to finish.
 */
package org.bralevan.axoprotectionblock.scheduler;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SchedulerAdapter {
    private final JavaPlugin plugin;
    /**
     * Checked once in the constructor and used by every call to pick the scheduler path.
     */
    private final boolean foliaAvailable;
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * Number of wrapped async tasks now inside task.run; shutdown waits for it to reach zero.
     */
    private final AtomicInteger activeAsyncTasks = new AtomicInteger();
    /**
     * Lock for the wait and notifyAll between finishing tasks and waitForAsyncTasks.
     */
    private final Object asyncTaskMonitor = new Object();
    /**
     * Handles of async tasks still pending or running; a one-shot task removes its handle when
     * done, and a repeating one stays until cancelled.
     */
    private final Set<ScheduledHandle> scheduledAsyncTasks = ConcurrentHashMap.newKeySet();

    public SchedulerAdapter(JavaPlugin plugin) {
        this.plugin = plugin;
        this.foliaAvailable = isFoliaAvailable();
    }

    public void runGlobal(Runnable task) {
        if (!canSchedule()) {
            return;
        }
        if (foliaAvailable) {
            plugin.getServer().getGlobalRegionScheduler().execute(plugin, task);
        } else {
            plugin.getServer().getScheduler().runTask(plugin, task);
        }
    }

    public void runAtLocation(Location location, Runnable task) {
        if (!canSchedule()) {
            return;
        }
        // A location without a world falls back to the global path.
        if (foliaAvailable && location.getWorld() != null) {
            plugin.getServer().getRegionScheduler().execute(plugin, location, task);
        } else {
            runGlobal(task);
        }
    }

    public void runAtBlock(String worldName, int blockX, int blockZ, Runnable task) {
        // A null, blank or unknown world name falls back to the global scheduler.
        World world = worldName == null || worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        if (world == null) {
            runGlobal(task);
            return;
        }
        runAtBlock(world, blockX, blockZ, task);
    }

    public void runAtBlock(World world, int blockX, int blockZ, Runnable task) {
        if (!foliaAvailable || world == null) {
            runGlobal(task);
            return;
        }
        // Shifting by 4 turns block coordinates into chunk coordinates and floors negatives: block
        // 17 is chunk 1, block -1 is chunk -1.
        plugin.getServer().getRegionScheduler().execute(plugin, world, blockX >> 4, blockZ >> 4, task);
    }

    public void runDelayedAtBlock(World world, int blockX, int blockZ, Runnable task, long delayTicks) {
        if (!canSchedule()) {
            return;
        }
        // Zero or negative delays are raised to 1 tick on both paths.
        long normalizedDelay = Math.max(1L, delayTicks);
        if (foliaAvailable && world != null) {
            plugin.getServer().getRegionScheduler().runDelayed(
                    plugin,
                    world,
                    blockX >> 4,
                    blockZ >> 4,
                    scheduledTask -> task.run(),
                    normalizedDelay
            );
        } else {
            plugin.getServer().getScheduler().runTaskLater(plugin, task, normalizedDelay);
        }
    }

    public void runAsync(Runnable task) {
        if (!canSchedule()) {
            return;
        }
        // Shared by the wrapper and trackAsyncHandle, because the task can finish before its
        // handle has been stored.
        AtomicReference<ScheduledHandle> handleReference = new AtomicReference<>();
        Runnable wrappedTask = wrapAsyncTask(task, handleReference, true);
        if (foliaAvailable) {
            // Folia's async scheduler passes its ScheduledTask to the consumer; the lambda ignores
            // it and runs the wrapper.
            ScheduledTask scheduledTask = plugin.getServer().getAsyncScheduler().runNow(plugin, t -> wrappedTask.run());
            trackAsyncHandle(new FoliaScheduledHandle(scheduledTask), handleReference);
        } else {
            BukkitTask bukkitTask = plugin.getServer().getScheduler().runTaskAsynchronously(plugin, wrappedTask);
            trackAsyncHandle(new BukkitScheduledHandle(bukkitTask), handleReference);
        }
    }

    public ScheduledHandle runAsyncLater(Runnable task, long delay, TimeUnit unit) {
        if (!canSchedule()) {
            return NoopScheduledHandle.INSTANCE;
        }
        AtomicReference<ScheduledHandle> handleReference = new AtomicReference<>();
        Runnable wrappedTask = wrapAsyncTask(task, handleReference, true);
        if (foliaAvailable) {
            ScheduledTask scheduledTask = plugin.getServer().getAsyncScheduler()
                    .runDelayed(plugin, t -> wrappedTask.run(), Math.max(0L, delay), unit);
            return trackAsyncHandle(new FoliaScheduledHandle(scheduledTask), handleReference);
        }
        BukkitTask bukkitTask = plugin.getServer().getScheduler()
                .runTaskLaterAsynchronously(plugin, wrappedTask, toTicks(delay, unit, true));
        return trackAsyncHandle(new BukkitScheduledHandle(bukkitTask), handleReference);
    }

    public ScheduledHandle runAsyncAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        if (!canSchedule()) {
            return NoopScheduledHandle.INSTANCE;
        }
        AtomicReference<ScheduledHandle> handleReference = new AtomicReference<>();
        // false keeps the handle tracked after each run, since a fixed-rate task runs again; it
        // leaves the set only when cancelled.
        Runnable wrappedTask = wrapAsyncTask(task, handleReference, false);
        if (foliaAvailable) {
            ScheduledTask scheduledTask = plugin.getServer().getAsyncScheduler()
                    .runAtFixedRate(plugin, t -> wrappedTask.run(), Math.max(0L, initialDelay), Math.max(1L, period), unit);
            return trackAsyncHandle(new FoliaScheduledHandle(scheduledTask), handleReference);
        }
        BukkitTask bukkitTask = plugin.getServer().getScheduler()
                .runTaskTimerAsynchronously(plugin, wrappedTask, toTicks(initialDelay, unit, true), toTicks(period, unit, false));
        return trackAsyncHandle(new BukkitScheduledHandle(bukkitTask), handleReference);
    }

    public void runAtEntity(Entity entity, Runnable task) {
        if (!canSchedule()) {
            return;
        }
        if (entity == null) {
            runGlobal(task);
            return;
        }
        // Entity scheduler with no retired callback and a 1-tick delay; if the entity is removed
        // before the task runs, the task is dropped.
        entity.getScheduler().execute(plugin, task, null, 1L);
    }

    public void runDelayedAtEntity(Entity entity, Runnable task, long delayTicks) {
        if (!canSchedule()) {
            return;
        }
        if (entity == null) {
            runGlobal(task);
            return;
        }
        entity.getScheduler().runDelayed(plugin, t -> task.run(), null, Math.max(1L, delayTicks));
    }

    public void runAtSender(CommandSender sender, Runnable task) {
        // Senders that are entities run on their own scheduler; the console and other senders use
        // the global one.
        if (sender instanceof Entity entity) {
            runAtEntity(entity, task);
        } else {
            runGlobal(task);
        }
    }

    /**
     * Folia is recognised by whether this class can be loaded; no Folia type is touched when it is
     * absent.
     */
    public boolean isFoliaAvailable() {
        try {
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    public void shutdown(long timeout, TimeUnit unit) {
        // Only the first call does the work; later calls return at once.
        if (!shuttingDown.compareAndSet(false, true)) {
            return;
        }
        // Iterates a copy because each cancel removes its handle from the set.
        for (ScheduledHandle handle : new ArrayList<>(scheduledAsyncTasks)) {
            handle.cancel();
        }
        // Scheduler-level cancellation follows the tracked handles so untracked plugin tasks stop
        // too; after that, only tasks already running are waited on.
        cancelPluginTasks();
        waitForAsyncTasks(timeout, unit);
    }

    private boolean canSchedule() {
        return !shuttingDown.get();
    }

    private Runnable wrapAsyncTask(Runnable task, AtomicReference<ScheduledHandle> handleReference, boolean removeHandleWhenDone) {
        return () -> {
            boolean counted = false;
            try {
                // A task whose turn comes after shutdown began returns without running and is
                // never counted.
                if (shuttingDown.get()) {
                    return;
                }
                activeAsyncTasks.incrementAndGet();
                counted = true;
                task.run();
            } catch (RuntimeException | Error exception) {
                plugin.getLogger().log(Level.SEVERE, "Error ejecutando tarea async de AxoProtectionBlock.", exception);
                throw exception;
            } finally {
                if (removeHandleWhenDone) {
                    ScheduledHandle handle = handleReference.get();
                    if (handle == null) {
                        // If the task ends before trackAsyncHandle stores its handle, the
                        // Completed marker is left so the handle is not added afterwards. If the
                        // swap fails, the handle arrived in between and was already added, so it
                        // is removed here.
                        if (!handleReference.compareAndSet(null, CompletedScheduledHandle.INSTANCE)) {
                            ScheduledHandle lateHandle = handleReference.get();
                            if (lateHandle != null && lateHandle != CompletedScheduledHandle.INSTANCE) {
                                scheduledAsyncTasks.remove(lateHandle);
                            }
                        }
                    } else if (handle != CompletedScheduledHandle.INSTANCE) {
                        scheduledAsyncTasks.remove(handle);
                    }
                }
                if (counted) {
                    int remaining = activeAsyncTasks.decrementAndGet();
                    // Wakes waitForAsyncTasks once no counted task is still running.
                    if (remaining <= 0) {
                        synchronized (asyncTaskMonitor) {
                            asyncTaskMonitor.notifyAll();
                        }
                    }
                }
            }
        };
    }

    private ScheduledHandle trackAsyncHandle(ScheduledHandle delegate, AtomicReference<ScheduledHandle> handleReference) {
        TrackedScheduledHandle trackedHandle = new TrackedScheduledHandle(delegate);
        // Seeing the Completed marker means the task already finished, so the handle is returned
        // but not tracked.
        ScheduledHandle previous = handleReference.getAndSet(trackedHandle);
        if (previous != CompletedScheduledHandle.INSTANCE) {
            scheduledAsyncTasks.add(trackedHandle);
        }
        return trackedHandle;
    }

    private void cancelPluginTasks() {
        if (foliaAvailable) {
            cancelFoliaSchedulerTasks(plugin.getServer().getAsyncScheduler());
            cancelFoliaSchedulerTasks(plugin.getServer().getGlobalRegionScheduler());
            cancelFoliaSchedulerTasks(plugin.getServer().getRegionScheduler());
            return;
        }
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    /**
     * Called by reflection because the three Folia scheduler types are passed as Object.
     */
    private void cancelFoliaSchedulerTasks(Object scheduler) {
        try {
            scheduler.getClass().getMethod("cancelTasks", Plugin.class).invoke(scheduler, plugin);
        } catch (ReflectiveOperationException ignored) {
            // Scheduler without a usable cancelTasks(Plugin) method; skipped.
        }
    }

    private void waitForAsyncTasks(long timeout, TimeUnit unit) {
        // A zero or negative timeout makes the first loop check log the warning and return if
        // tasks remain.
        long timeoutMillis = Math.max(0L, unit.toMillis(timeout));
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (asyncTaskMonitor) {
            while (activeAsyncTasks.get() > 0) {
                long remaining = deadline - System.currentTimeMillis();
                if (remaining <= 0L) {
                    plugin.getLogger().warning("Aún quedan " + activeAsyncTasks.get() + " tarea(s) async en ejecución durante el apagado.");
                    return;
                }
                try {
                    // Waits at most 250 ms per round so the deadline is rechecked even if no
                    // notify arrives.
                    asyncTaskMonitor.wait(Math.min(remaining, 250L));
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag and stops waiting rather than swallowing the
                    // interrupt.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private long toTicks(long delay, TimeUnit unit, boolean allowZero) {
        long millis = Math.max(0L, unit.toMillis(delay));
        // Rounds up to whole 50 ms ticks: 120 ms becomes 3 ticks. allowZero false gives at least 1
        // tick, as used for periods.
        long ticks = Math.ceilDiv(millis, 50L);
        return allowZero ? Math.max(0L, ticks) : Math.max(1L, ticks);
    }

    public interface ScheduledHandle {
        void cancel();
    }

    /**
     * Returned when scheduling is refused after shutdown, so callers can always call cancel.
     */
    private enum NoopScheduledHandle implements ScheduledHandle {
        INSTANCE;

        @Override
        public void cancel() {
            // No-op.
        }
    }

    /**
     * Internal marker in a handle reference meaning the task has already finished.
     */
    private enum CompletedScheduledHandle implements ScheduledHandle {
        INSTANCE;

        @Override
        public void cancel() {
            // No-op.
        }
    }

    /**
     * Cancelling is done once, guarded by the flag, and also removes the handle from
     * scheduledAsyncTasks.
     */
    private final class TrackedScheduledHandle implements ScheduledHandle {
        private final ScheduledHandle delegate;
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        private TrackedScheduledHandle(ScheduledHandle delegate) {
            this.delegate = delegate;
        }

        @Override
        public void cancel() {
            if (cancelled.compareAndSet(false, true)) {
                delegate.cancel();
                scheduledAsyncTasks.remove(this);
            }
        }
    }

    private record FoliaScheduledHandle(ScheduledTask task) implements ScheduledHandle {
        @Override
        public void cancel() {
            task.cancel();
        }
    }

    private record BukkitScheduledHandle(BukkitTask task) implements ScheduledHandle {
        @Override
        public void cancel() {
            task.cancel();
        }
    }
}
