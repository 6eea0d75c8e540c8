/*
 * Runs plugin tasks through Bukkit's single scheduler or, when a Folia class is found at startup,
 * through Folia's global, region, entity and async schedulers, which are reached only by
 * reflection through call. Every public run method first checks the shutdown flag and drops the
 * task once shutdown has begun. Async tasks are wrapped so they count themselves while running and
 * remove their tracked handle from a shared set when done. shutdown cancels those handles, cancels
 * the plugin's tasks on each scheduler, then waits on a monitor until the running count reaches
 * zero or the timeout passes.
 */
package org.bralevan.axoprotectionblock.scheduler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Thin scheduler facade that keeps the plugin compatible with Paper/Spigot
 * while using Folia's region/entity schedulers whenever that API is present.
 */
public final class SchedulerAdapter {
    private final JavaPlugin plugin;
    private final boolean foliaAvailable;
    /**
     * Set once by shutdown and never reset; checked by canSchedule before scheduling and again
     * inside each wrapped async task when it fires.
     */
    private final AtomicBoolean shuttingDown = new AtomicBoolean(false);
    /**
     * Number of wrapped async tasks currently inside task.run; waitForAsyncTasks blocks until it
     * reaches zero.
     */
    private final AtomicInteger activeAsyncTasks = new AtomicInteger();
    private final Object asyncTaskMonitor = new Object();
    /**
     * Tracked handles of pending or running async tasks; one-shot tasks remove theirs when they
     * finish, fixed-rate ones only when cancelled.
     */
    private final Set<ScheduledHandle> scheduledAsyncTasks = ConcurrentHashMap.newKeySet();

    public SchedulerAdapter(JavaPlugin plugin) {
        this(plugin, detectFolia());
    }

    /**
     * Lets the Folia detection result be supplied directly instead of probing the class path.
     */
    SchedulerAdapter(JavaPlugin plugin, boolean foliaAvailable) {
        this.plugin = plugin;
        this.foliaAvailable = foliaAvailable;
    }

    public void runGlobal(Runnable task) {
        if (!canSchedule()) {
            return;
        }
        // Al deshabilitar el plugin no se pueden programar tareas: se ejecuta ya.
        if (!plugin.isEnabled()) {
            // Runs synchronously on the caller's thread, so the task sees the state at that
            // moment.
            task.run();
            return;
        }
        if (foliaAvailable) {
            call(serverScheduler("getGlobalRegionScheduler"), "execute", plugin, task);
            return;
        }
        plugin.getServer().getScheduler().runTask(plugin, task);
    }

    public void runAtLocation(Location location, Runnable task) {
        if (!canSchedule()) {
            return;
        }
        // A location without a world cannot pick a region, so it falls back to the global path.
        if (foliaAvailable && location.getWorld() != null) {
            call(serverScheduler("getRegionScheduler"), "execute", plugin, location, task);
            return;
        }
        runGlobal(task);
    }

    public void runAtBlock(String worldName, int blockX, int blockZ, Runnable task) {
        // A null or blank name, or the name of a world that is not loaded, falls back to a global
        // task.
        World world = worldName == null || worldName.isBlank() ? null : Bukkit.getWorld(worldName);
        if (world == null) {
            runGlobal(task);
            return;
        }
        runAtBlock(world, blockX, blockZ, task);
    }

    public void runAtBlock(World world, int blockX, int blockZ, Runnable task) {
        if (!canSchedule()) {
            return;
        }
        if (foliaAvailable && world != null) {
            // Shifting right by 4 turns block coordinates into chunk coordinates with floor
            // rounding: block 35 gives chunk 2, block -1 gives chunk -1.
            call(serverScheduler("getRegionScheduler"), "execute", plugin, world, blockX >> 4, blockZ >> 4, task);
            return;
        }
        runGlobal(task);
    }

    /**
     * Runs task at block location with a delay, compatible with Folia.
     */
    public void runDelayedAtBlock(World world, int blockX, int blockZ, Runnable task, long delayTicks) {
        if (!canSchedule()) {
            return;
        }
        // Delays below one tick are raised to one, so 0 or -5 both run after one tick.
        long normalizedDelay = Math.max(1L, delayTicks);
        if (foliaAvailable && world != null) {
            // Folia's delayed methods take a Consumer of the scheduled task, so the Runnable is
            // adapted; the lambda's runtime class is what call matches against the Consumer
            // parameter.
            call(serverScheduler("getRegionScheduler"), "runDelayed", plugin, world,
                    blockX >> 4, blockZ >> 4, (Consumer<Object>) scheduledTask -> task.run(), normalizedDelay);
            return;
        }
        // Folia without a world uses the global region scheduler with the same clamped delay.
        if (foliaAvailable) {
            call(serverScheduler("getGlobalRegionScheduler"), "runDelayed", plugin,
                    (Consumer<Object>) scheduledTask -> task.run(), normalizedDelay);
            return;
        }
        plugin.getServer().getScheduler().runTaskLater(plugin, task, normalizedDelay);
    }

    public void runAsync(Runnable task) {
        if (!canSchedule()) {
            return;
        }

        // Shared between the wrapper and trackAsyncHandle, because the task may start and finish
        // before the scheduling call has returned its task object.
        AtomicReference<ScheduledHandle> handleReference = new AtomicReference<>();
        Runnable wrappedTask = wrapAsyncTask(task, handleReference, true);

        if (foliaAvailable) {
            Object scheduledTask = call(serverScheduler("getAsyncScheduler"), "runNow", plugin,
                    (Consumer<Object>) scheduledTaskReference -> wrappedTask.run());
            // The handle is tracked so shutdown can cancel it, even though this method returns
            // nothing to the caller.
            trackAsyncHandle(new FoliaScheduledHandle(scheduledTask), handleReference);
            return;
        }

        BukkitTask bukkitTask = plugin.getServer().getScheduler().runTaskAsynchronously(plugin, wrappedTask);
        trackAsyncHandle(new BukkitScheduledHandle(bukkitTask), handleReference);
    }

    public ScheduledHandle runAsyncLater(Runnable task, long delay, TimeUnit unit) {
        if (!canSchedule()) {
            return NoopScheduledHandle.INSTANCE;
        }

        AtomicReference<ScheduledHandle> handleReference = new AtomicReference<>();
        Runnable wrappedTask = wrapAsyncTask(task, handleReference, true);

        if (foliaAvailable) {
            Object scheduledTask = call(serverScheduler("getAsyncScheduler"), "runDelayed", plugin,
                    (Consumer<Object>) ignored -> wrappedTask.run(), Math.max(0L, delay), unit);
            return trackAsyncHandle(new FoliaScheduledHandle(scheduledTask), handleReference);
        }

        // On Bukkit the delay is converted to ticks, rounding up: 120 ms gives 3 ticks.
        BukkitTask bukkitTask = plugin.getServer().getScheduler().runTaskLaterAsynchronously(
                plugin,
                wrappedTask,
                toTicks(delay, unit, true));
        return trackAsyncHandle(new BukkitScheduledHandle(bukkitTask), handleReference);
    }

    public ScheduledHandle runAsyncAtFixedRate(Runnable task, long initialDelay, long period, TimeUnit unit) {
        if (!canSchedule()) {
            return NoopScheduledHandle.INSTANCE;
        }

        AtomicReference<ScheduledHandle> handleReference = new AtomicReference<>();
        // Fixed-rate tasks run many times, so their handle is not removed after each run and stays
        // tracked until cancelled.
        Runnable wrappedTask = wrapAsyncTask(task, handleReference, false);

        if (foliaAvailable) {
            Object scheduledTask = call(serverScheduler("getAsyncScheduler"), "runAtFixedRate", plugin,
                    (Consumer<Object>) ignored -> wrappedTask.run(),
                    Math.max(0L, initialDelay), Math.max(1L, period), unit);
            return trackAsyncHandle(new FoliaScheduledHandle(scheduledTask), handleReference);
        }

        BukkitTask bukkitTask = plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                plugin,
                wrappedTask,
                toTicks(initialDelay, unit, true),
                toTicks(period, unit, false));
        return trackAsyncHandle(new BukkitScheduledHandle(bukkitTask), handleReference);
    }

    /**
     * Runs {@code task} on the owning thread for an entity.
     */
    public void runAtEntity(Entity entity, Runnable task) {
        if (!canSchedule()) {
            return;
        }
        // A disabled plugin goes through runGlobal, which then runs the task inline.
        if (entity == null || !plugin.isEnabled()) {
            runGlobal(task);
            return;
        }
        if (!foliaAvailable) {
            plugin.getServer().getScheduler().runTask(plugin, task);
            return;
        }
        // Arguments are the task, a null retired callback and a one-tick delay; the result of the
        // call is discarded.
        call(entityScheduler(entity), "execute", plugin, task, null, 1L);
    }

    /**
     * Runs {@code task} on the owning thread for an entity after a tick delay.
     */
    public void runDelayedAtEntity(Entity entity, Runnable task, long delayTicks) {
        if (!canSchedule()) {
            return;
        }
        if (entity == null) {
            runGlobal(task);
            return;
        }
        if (!foliaAvailable) {
            // Without Folia the entity plays no part; the task runs on the main scheduler after at
            // least one tick.
            plugin.getServer().getScheduler().runTaskLater(plugin, task, Math.max(1L, delayTicks));
            return;
        }

        call(entityScheduler(entity), "runDelayed", plugin,
                (Consumer<Object>) scheduledTask -> task.run(), null, Math.max(1L, delayTicks));
    }

    /**
     * Runs {@code task} once on the owning thread for an entity after a tick delay; the handle cancels it.
     */
    public ScheduledHandle runDelayedAtEntityHandle(Entity entity, Runnable task, Runnable retired, long delayTicks) {
        // A null entity yields a no-op handle and the task never runs; handles from this method
        // are not added to scheduledAsyncTasks.
        if (!canSchedule() || entity == null) {
            return NoopScheduledHandle.INSTANCE;
        }

        if (!foliaAvailable) {
            // The retired callback is used only on Folia; the Bukkit path ignores it.
            return new BukkitScheduledHandle(plugin.getServer().getScheduler()
                    .runTaskLater(plugin, task, Math.max(1L, delayTicks)));
        }

        Object scheduledTask = call(entityScheduler(entity), "runDelayed", plugin,
                (Consumer<Object>) ignored -> task.run(), retired, Math.max(1L, delayTicks));
        // A null result maps to the no-op handle so callers can always call cancel.
        return scheduledTask == null ? NoopScheduledHandle.INSTANCE : new FoliaScheduledHandle(scheduledTask);
    }

    /**
     * Runs {@code task} repeatedly on the owning thread for an entity.
     */
    public ScheduledHandle runAtFixedRateAtEntity(Entity entity, Runnable task, Runnable retired,
            long initialDelayTicks, long periodTicks) {
        if (!canSchedule() || entity == null) {
            return NoopScheduledHandle.INSTANCE;
        }

        if (!foliaAvailable) {
            return new BukkitScheduledHandle(plugin.getServer().getScheduler()
                    .runTaskTimer(plugin, task, Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks)));
        }

        Object scheduledTask = call(entityScheduler(entity), "runAtFixedRate", plugin,
                (Consumer<Object>) ignored -> task.run(), retired,
                Math.max(1L, initialDelayTicks), Math.max(1L, periodTicks));
        return scheduledTask == null ? NoopScheduledHandle.INSTANCE : new FoliaScheduledHandle(scheduledTask);
    }

    public void runAtSender(CommandSender sender, Runnable task) {
        // Senders that are entities run on their entity's thread; any other sender goes global.
        if (sender instanceof Entity entity) {
            runAtEntity(entity, task);
            return;
        }
        runGlobal(task);
    }

    public boolean isFoliaAvailable() {
        return foliaAvailable;
    }

    private static boolean detectFolia() {
        try {
            // The class is loaded without initialization, so no static code runs; a LinkageError
            // also counts as not Folia.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer", false, SchedulerAdapter.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }

    public void shutdown(long timeout, TimeUnit unit) {
        // Only the first call does the work; later calls return at once even while the first is
        // still waiting.
        if (!shuttingDown.compareAndSet(false, true)) {
            return;
        }

        // A snapshot is iterated because each TrackedScheduledHandle.cancel removes itself from
        // the set.
        for (ScheduledHandle handle : new ArrayList<>(scheduledAsyncTasks)) {
            handle.cancel();
        }
        // Cancelling does not stop a task that is already executing, so the running ones are
        // awaited afterwards.
        cancelPluginTasks();
        waitForAsyncTasks(timeout, unit);
    }

    private boolean canSchedule() {
        return !shuttingDown.get();
    }

    private Runnable wrapAsyncTask(Runnable task, AtomicReference<ScheduledHandle> handleReference,
            boolean removeHandleWhenDone) {
        return () -> {
            boolean counted = false;
            try {
                // A task that fires after shutdown began skips its work and is never counted, but
                // the finally block still clears its handle.
                if (shuttingDown.get()) {
                    return;
                }
                activeAsyncTasks.incrementAndGet();
                counted = true;
                task.run();
            } catch (RuntimeException | Error exception) {
                // Logged here and rethrown so the scheduler also sees the failure.
                plugin.getLogger().log(Level.SEVERE, "Error ejecutando tarea async de AxoProtectionBlock.", exception);
                throw exception;
            } finally {
                // If no handle has been stored yet, the task finished before trackAsyncHandle ran,
                // so the Completed marker is written to stop it from being added. If that
                // compareAndSet fails, tracking won the race and its handle is removed instead.
                if (removeHandleWhenDone) {
                    ScheduledHandle handle = handleReference.get();
                    if (handle == null) {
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
                // Only a run that incremented the counter decrements it, so skipped runs cannot
                // drive it negative.
                if (counted) {
                    int remaining = activeAsyncTasks.decrementAndGet();
                    if (remaining <= 0) {
                        // Wakes waitForAsyncTasks as soon as the last running task ends.
                        synchronized (asyncTaskMonitor) {
                            asyncTaskMonitor.notifyAll();
                        }
                    }
                }
            }
        };
    }

    private ScheduledHandle trackAsyncHandle(ScheduledHandle delegate,
            AtomicReference<ScheduledHandle> handleReference) {
        TrackedScheduledHandle trackedHandle = new TrackedScheduledHandle(delegate);
        // getAndSet publishes the handle to the wrapper; a previous Completed marker means the
        // task already finished, so adding it would leave a stale entry.
        ScheduledHandle previous = handleReference.getAndSet(trackedHandle);
        if (previous != CompletedScheduledHandle.INSTANCE) {
            scheduledAsyncTasks.add(trackedHandle);
        }
        // The handle is returned even when untracked; cancelling it then only cancels the finished
        // task.
        return trackedHandle;
    }

    private void cancelPluginTasks() {
        // Folia has three plugin-wide schedulers to clear; on Bukkit one call cancels every task
        // of the plugin.
        if (foliaAvailable) {
            cancelFoliaSchedulerTasks(serverScheduler("getAsyncScheduler"));
            cancelFoliaSchedulerTasks(serverScheduler("getGlobalRegionScheduler"));
            cancelFoliaSchedulerTasks(serverScheduler("getRegionScheduler"));
            return;
        }
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    private void cancelFoliaSchedulerTasks(Object scheduler) {
        try {
            scheduler.getClass().getMethod("cancelTasks", Plugin.class).invoke(scheduler, plugin);
        } catch (ReflectiveOperationException ignored) {
            // Scheduler without a usable cancelTasks(Plugin); nothing to cancel.
        }
    }

    private void waitForAsyncTasks(long timeout, TimeUnit unit) {
        // A negative timeout counts as zero, so any still-running task is reported at once.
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
                    // Waits in slices of at most 250 ms, so the count is rechecked even if a
                    // notification is missed; a 1000 ms timeout takes at most about four waits.
                    asyncTaskMonitor.wait(Math.min(remaining, 250L));
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag and stops waiting instead of swallowing the
                    // interrupt.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Converts at 50 ms per tick, rounding up: 1 ms gives 1 tick, 100 ms gives 2, 101 ms gives 3.
     * Units below a millisecond truncate first, so 999 microseconds becomes 0 ms. With allowZero
     * false, 0 ms still becomes 1 tick.
     */
    private long toTicks(long delay, TimeUnit unit, boolean allowZero) {
        long millis = Math.max(0L, unit.toMillis(delay));
        long ticks = Math.ceilDiv(millis, 50L);
        return allowZero ? Math.max(0L, ticks) : Math.max(1L, ticks);
    }

    public interface ScheduledHandle {
        void cancel();
    }

    /**
     * Returned when nothing was scheduled, so callers never receive null.
     */
    private enum NoopScheduledHandle implements ScheduledHandle {
        INSTANCE;

        @Override
        public void cancel() {
            // Intentionally empty.
        }
    }

    /**
     * Marker a finished one-shot task leaves in its handle reference; it is never returned to
     * callers.
     */
    private enum CompletedScheduledHandle implements ScheduledHandle {
        INSTANCE;

        @Override
        public void cancel() {
            // Intentionally empty.
        }
    }

    private final class TrackedScheduledHandle implements ScheduledHandle {
        private final ScheduledHandle delegate;
        private final AtomicBoolean cancelled = new AtomicBoolean(false);

        private TrackedScheduledHandle(ScheduledHandle delegate) {
            this.delegate = delegate;
        }

        @Override
        public void cancel() {
            // The compareAndSet makes the delegate cancel and set removal happen once, even if
            // shutdown and a caller cancel at the same time.
            if (cancelled.compareAndSet(false, true)) {
                delegate.cancel();
                scheduledAsyncTasks.remove(this);
            }
        }
    }

    private Object serverScheduler(String name) {
        try {
            // Looks up a public no-argument method by name on the runtime server class; every
            // caller reaches this only when Folia was detected.
            return plugin.getServer().getClass().getMethod(name).invoke(plugin.getServer());
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Folia scheduler API is unavailable: " + name, exception);
        }
    }

    private Object entityScheduler(Entity entity) {
        try {
            return entity.getClass().getMethod("getScheduler").invoke(entity);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Folia entity scheduler API is unavailable.", exception);
        }
    }

    /**
     * Returns the result of the first public method, in getMethods order, whose name, arity and
     * parameter types accept the arguments. A null argument matches any reference parameter but no
     * primitive one. For the region runDelayed call, six arguments match a method taking Plugin,
     * World, int, int, Consumer and long. Exceptions thrown by the target are unwrapped before
     * being rethrown.
     */
    private Object call(Object target, String name, Object... arguments) {
        for (Method method : target.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != arguments.length) {
                continue;
            }
            Class<?>[] parameterTypes = method.getParameterTypes();
            boolean matches = true;
            for (int index = 0; index < parameterTypes.length; index++) {
                if (arguments[index] != null && !isCompatible(parameterTypes[index], arguments[index])) {
                    matches = false;
                    break;
                }
                if (arguments[index] == null && parameterTypes[index].isPrimitive()) {
                    matches = false;
                    break;
                }
            }
            if (!matches) {
                continue;
            }
            try {
                return method.invoke(target, arguments);
            } catch (IllegalAccessException | InvocationTargetException exception) {
                Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
                        ? invocation.getCause()
                        : exception;
                throw new IllegalStateException("Folia scheduler call failed: " + name, cause);
            }
        }
        throw new IllegalStateException("Folia scheduler method not found: " + name + "/" + arguments.length);
    }

    private boolean isCompatible(Class<?> parameterType, Object argument) {
        if (!parameterType.isPrimitive()) {
            return parameterType.isInstance(argument);
        }
        // Primitives need the exact wrapper type with no widening: an Integer does not match a
        // long parameter, which is why delays are passed as long values such as 1L.
        return parameterType == long.class && argument instanceof Long
                || parameterType == int.class && argument instanceof Integer
                || parameterType == boolean.class && argument instanceof Boolean
                || parameterType == double.class && argument instanceof Double
                || parameterType == float.class && argument instanceof Float
                || parameterType == short.class && argument instanceof Short
                || parameterType == byte.class && argument instanceof Byte
                || parameterType == char.class && argument instanceof Character;
    }

    private record FoliaScheduledHandle(Object task) implements ScheduledHandle {
        @Override
        public void cancel() {
            try {
                // Cancels through the public no-argument cancel method of the Folia task object;
                // its return value is ignored.
                task.getClass().getMethod("cancel").invoke(task);
            } catch (ReflectiveOperationException exception) {
                throw new IllegalStateException("Could not cancel Folia scheduled task.", exception);
            }
        }
    }

    private record BukkitScheduledHandle(BukkitTask task) implements ScheduledHandle {

        @Override
        public void cancel() {
            task.cancel();
        }
    }
}
