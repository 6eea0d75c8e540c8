/*
 * Shows the progress of a region backup or restore on a boss bar to the player who started it;
 * non-player senders get a no-op tracker instead. Callers report a phase and a fraction through
 * update, then end with complete, unchanged or fail, and any call after that ending is ignored.
 * Throttling happens on the calling thread. All bar work is scheduled on the player's entity,
 * where the bar is created lazily, recolored and retitled from translated messages, and then
 * removed shortly after it finishes.
 */
package org.bralevan.axoprotectionblock.backup;

import java.util.Map;

import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class ProtectionBackupBossBarProgress implements ProtectionBackupProgress {
    /**
     * Minimum gap between two updates of the same phase whose progress differs by less than 0.01;
     * see shouldThrottle.
     */
    private static final long MIN_UPDATE_INTERVAL_MILLIS = 200L;

    private final MessagesManager messagesManager;
    private final SchedulerAdapter schedulerAdapter;
    private final Player player;
    private final Mode mode;
    private final String regionName;
    private final String backupId;

    /**
     * Volatile so that values written by the reporting thread are seen by the scheduled tasks,
     * which may run on another thread.
     */
    private volatile BossBar bossBar;
    private volatile Phase lastPhase;
    /**
     * The value -1 marks that nothing has been shown yet. The first update can never be within
     * 0.01 of it, and finish raises it to 0 through Math.max.
     */
    private volatile double lastProgress = -1.0D;
    private volatile long lastUpdateMillis;
    /**
     * Set once by finish; after that, update and every ending method do nothing.
     */
    private volatile boolean finished;

    enum Mode {
        BACKUP,
        RESTORE
    }

    private ProtectionBackupBossBarProgress(
            MessagesManager messagesManager,
            SchedulerAdapter schedulerAdapter,
            Player player,
            Mode mode,
            String regionName,
            String backupId
    ) {
        this.messagesManager = messagesManager;
        this.schedulerAdapter = schedulerAdapter;
        this.player = player;
        this.mode = mode;
        // Null or blank names fall back to fixed strings, so the placeholders map never receives
        // null, which Map.of would reject.
        this.regionName = regionName == null || regionName.isBlank() ? "proteccion" : regionName;
        this.backupId = backupId == null || backupId.isBlank() ? "-" : backupId;
    }

    static ProtectionBackupProgress create(
            MessagesManager messagesManager,
            SchedulerAdapter schedulerAdapter,
            CommandSender sender,
            Mode mode,
            String regionName,
            String backupId
    ) {
        // Only players see boss bars, so the console and other senders get the no-op tracker.
        if (sender instanceof Player player) {
            return new ProtectionBackupBossBarProgress(messagesManager, schedulerAdapter, player, mode, regionName, backupId);
        }
        return ProtectionBackupProgress.noop();
    }

    @Override
    public void update(Phase phase, double progress) {
        // A null phase is dropped because title and color both switch on it.
        if (finished || phase == null) {
            return;
        }
        // For example, a progress of 1.7 becomes 1.0, and NaN becomes 0.0.
        double clampedProgress = clamp(progress);
        long now = System.currentTimeMillis();
        // For example, in phase SAVE, an update of 0.503 followed by 0.508 within 150 ms is
        // dropped. A value of 0.515, or a gap of 200 ms or more, goes through.
        if (shouldThrottle(phase, clampedProgress, now)) {
            return;
        }
        // State is recorded before scheduling, so the next call is compared with this one even if
        // the bar task has not run yet.
        this.lastPhase = phase;
        this.lastProgress = clampedProgress;
        this.lastUpdateMillis = now;
        // The task captures the local phase and clamped value rather than the fields, so each task
        // draws exactly what it was given.
        schedulerAdapter.runAtEntity(player, () -> updateBar(phase, clampedProgress));
    }

    @Override
    public void complete() {
        finish(true, completeKey());
    }

    @Override
    public void unchanged() {
        finish(true, "backup-progress.unchanged");
    }

    @Override
    public void fail() {
        finish(false, "backup-progress.error");
    }

    private boolean shouldThrottle(Phase phase, double progress, long now) {
        // A progress of 1.0 is never throttled, so each phase can show full, and a change of phase
        // always passes.
        return progress < 1.0D
                && phase == lastPhase
                && Math.abs(progress - lastProgress) < 0.01D
                && now - lastUpdateMillis < MIN_UPDATE_INTERVAL_MILLIS;
    }

    private void updateBar(Phase phase, double progress) {
        BossBar bar = ensureBar(phase, progress);
        // Passing false gives the phase's own color; finish sets green or red by itself.
        bar.setColor(color(phase, false));
        bar.setTitle(colorize(title(phase, progress)));
        bar.setProgress(progress);
        bar.setVisible(true);
    }

    /**
     * Creates the bar only on first use. Its segmented style and its first title and color come
     * from the phase being shown at that moment.
     */
    private BossBar ensureBar(Phase phase, double progress) {
        BossBar existing = bossBar;
        if (existing != null) {
            return existing;
        }
        BossBar created = Bukkit.createBossBar(colorize(title(phase, progress)), color(phase, false), BarStyle.SEGMENTED_20);
        created.setProgress(progress);
        created.addPlayer(player);
        // Stored after the player is added, so later tasks reuse this bar instead of creating
        // another.
        bossBar = created;
        return created;
    }

    private void finish(boolean success, String titleKey) {
        // Only the first of complete, unchanged or fail takes effect.
        if (finished) {
            return;
        }
        finished = true;
        schedulerAdapter.runAtEntity(player, () -> {
            // If no update ever ran, the bar is created here. On failure the bar keeps the last
            // shown fraction, and the initial -1 becomes 0.
            BossBar bar = ensureBar(success ? Phase.SAVE : Phase.LOAD, success ? 1.0D : Math.max(0.0D, lastProgress));
            bar.setColor(success ? BarColor.GREEN : BarColor.RED);
            bar.setTitle(colorize(messagesManager.languageManager().translateConfigString(
                    player,
                    "lang:" + titleKey,
                    placeholders(100)
            )));
            bar.setProgress(success ? 1.0D : Math.max(0.0D, lastProgress));
            // After the delay of 50 given to the scheduler, the bar drops all its viewers, is
            // hidden, and the field is cleared.
            schedulerAdapter.runDelayedAtEntity(player, () -> {
                BossBar current = bossBar;
                // The null check covers a bar that another task has already cleared.
                if (current != null) {
                    current.removeAll();
                    current.setVisible(false);
                    bossBar = null;
                }
            }, 50L);
        });
    }

    private String title(Phase phase, double progress) {
        // Each phase has its own message key. The switch expression must cover every constant, so
        // adding a phase also needs a case here and in color.
        String key = switch (phase) {
            case CAPTURE -> "backup-progress.capture";
            case SAVE -> "backup-progress.save";
            case LOAD -> "backup-progress.load";
            case RESTORE -> "backup-progress.restore";
            case ENTITIES -> "backup-progress.entities";
        };
        return messagesManager.languageManager().translateConfigString(
                player,
                "lang:" + key,
                placeholders(percent(progress))
        );
    }

    private BarColor color(Phase phase, boolean success) {
        if (success) {
            return BarColor.GREEN;
        }
        return switch (phase) {
            case CAPTURE -> BarColor.BLUE;
            case SAVE, LOAD -> BarColor.YELLOW;
            case RESTORE, ENTITIES -> BarColor.PURPLE;
        };
    }

    private String completeKey() {
        // Restore mode gets its own completion message, and backup mode uses the general key.
        return mode == Mode.RESTORE ? "backup-progress.restore-complete" : "backup-progress.complete";
    }

    private Map<String, String> placeholders(int percent) {
        return Map.of(
                "region", regionName,
                "backup", backupId,
                "percent", Integer.toString(percent)
        );
    }

    private int percent(double progress) {
        // For example, 0.456 gives 46, and 0.004 gives 0.
        return (int) Math.round(clamp(progress) * 100.0D);
    }

    private double clamp(double progress) {
        // Math.max and Math.min would pass NaN through unchanged, and infinities are mapped to 0
        // here rather than to the nearest bound.
        if (Double.isNaN(progress) || Double.isInfinite(progress)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, progress));
    }

    private String colorize(String value) {
        // A null translation becomes an empty title, and codes written with '&' become Minecraft
        // color codes.
        return ChatColor.translateAlternateColorCodes('&', value == null ? "" : value);
    }
}
