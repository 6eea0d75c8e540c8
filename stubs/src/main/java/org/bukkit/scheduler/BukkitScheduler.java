// Stand-in for the Paper API type org.bukkit.scheduler.BukkitScheduler: only the members this project calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/**
 * The server's scheduler: tasks on the main thread (by ticks) and asynchronous tasks (on other
 * threads, delays still counted in ticks).
 */
public interface BukkitScheduler {
    /** Runs the task on the main thread at the next tick. */
    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);

    /** Runs the task on the main thread after {@code delay} ticks, then every {@code period} ticks. */
    BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);

    BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay);

    BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period);

    /** Cancels every task of the plug-in. */
    void cancelTasks(Plugin plugin);
}
