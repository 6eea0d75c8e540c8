// Stand-in for the Paper API type org.bukkit.scheduler.BukkitTask: only the members this project calls.
package org.bukkit.scheduler;

/** A task given to the scheduler. */
public interface BukkitTask {
    /** Stops the task: it won't run (again). */
    void cancel();
}
