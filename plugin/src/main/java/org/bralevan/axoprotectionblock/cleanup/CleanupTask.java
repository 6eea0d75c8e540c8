/*
 * Schedules the automatic cleanup once a day and keeps the time of the last run in
 * cleanup-state.yml, so a restart does not reset the daily cycle. The first run comes one minute
 * after scheduling when there is no usable record or a full day has passed; otherwise it comes
 * when the day since the last run ends. The time is written only when CleanupManager actually
 * queued a run.
 */
package org.bralevan.axoprotectionblock.cleanup;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class CleanupTask {

    private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1L);
    private static final long FIRST_RUN_DELAY_MILLIS = TimeUnit.MINUTES.toMillis(1L);
    private static final String LAST_RUN_PATH = "automatic.last-run-at";

    private final JavaPlugin plugin;
    private final SchedulerAdapter schedulerAdapter;
    private final CleanupManager cleanupManager;
    private final File stateFile;
    /**
     * Volatile so that stop on one thread sees the handle set by schedule on another; it is null
     * when nothing is scheduled.
     */
    private volatile SchedulerAdapter.ScheduledHandle scheduledHandle;

    public CleanupTask(JavaPlugin plugin, SchedulerAdapter schedulerAdapter, CleanupManager cleanupManager) {
        this.plugin = plugin;
        this.schedulerAdapter = schedulerAdapter;
        this.cleanupManager = cleanupManager;
        this.stateFile = new File(plugin.getDataFolder(), "cleanup-state.yml");
    }

    public void start() {
        schedule();
    }

    /**
     * Cancels before scheduling, so a reload never leaves two repeating tasks; if automatic
     * cleanup is now off, nothing is scheduled again.
     */
    public void reload() {
        stop();
        schedule();
    }

    public void stop() {
        // The field is cleared before cancelling, so a second stop call finds null and does
        // nothing.
        SchedulerAdapter.ScheduledHandle handle = scheduledHandle;
        scheduledHandle = null;
        if (handle != null) {
            handle.cancel();
        }
    }

    private void schedule() {
        CleanupConfig cleanupConfig = cleanupManager.currentConfig();
        if (!cleanupConfig.enabled() || !cleanupConfig.automaticEnabled()) {
            return;
        }

        long initialDelay = computeInitialDelay();
        scheduledHandle = schedulerAdapter.runAsyncAtFixedRate(
                this::runScheduledCleanup,
                initialDelay,
                DAY_MILLIS,
                TimeUnit.MILLISECONDS
        );
    }

    private void runScheduledCleanup() {
        // A refused run, whether disabled or busy, leaves the saved time unchanged.
        if (cleanupManager.runAutomaticCleanup()) {
            saveLastRunAt(System.currentTimeMillis());
        }
    }

    /**
     * A last run 20 hours ago gives a 4-hour delay, while a run 30 hours ago, or none recorded,
     * gives the one-minute delay; the floor of 1 ms keeps the delay positive.
     */
    private long computeInitialDelay() {
        long lastRunAt = loadLastRunAt();
        if (lastRunAt <= 0L) {
            return FIRST_RUN_DELAY_MILLIS;
        }

        long elapsed = System.currentTimeMillis() - lastRunAt;
        if (elapsed >= DAY_MILLIS) {
            return FIRST_RUN_DELAY_MILLIS;
        }
        return Math.max(1L, DAY_MILLIS - elapsed);
    }

    private long loadLastRunAt() {
        if (!stateFile.exists()) {
            return 0L;
        }

        try {
            // A missing key reads as 0, which computeInitialDelay treats as never having run.
            return YamlConfiguration.loadConfiguration(stateFile).getLong(LAST_RUN_PATH, 0L);
        } catch (RuntimeException exception) {
            plugin.getLogger().warning("No se pudo leer cleanup-state.yml: " + exception.getMessage());
            return 0L;
        }
    }

    private void saveLastRunAt(long lastRunAt) {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta del plugin para cleanup-state.yml.");
            return;
        }

        // The existing file is loaded first so any other keys in it are kept.
        YamlConfiguration configuration = stateFile.exists() ? YamlConfiguration.loadConfiguration(stateFile)
                : new YamlConfiguration();
        configuration.set(LAST_RUN_PATH, lastRunAt);

        try {
            configuration.save(stateFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo guardar cleanup-state.yml: " + exception.getMessage());
        }
    }
}
