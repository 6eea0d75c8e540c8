/*
 * Runs the purge lifecycle. A check that repeats every second decides, by the configured mode,
 * when a purge begins and ends. startPurge and stopPurge update the active flag, the end time and
 * the next interval time, persist them through PurgeStorage, and drive a shared boss bar, titles,
 * sounds and broadcasts. start() loads the config and stored state and schedules the check, and
 * reload() repeats that. shutdown() cancels the check and saves state, so a later load() can
 * resume a purge that is still running. The join and quit handlers keep the boss bar's viewers
 * current.
 */
package org.bralevan.axoprotectionblock.purge;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class PurgeManager implements Listener {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final SchedulerAdapter schedulerAdapter;
    private final PurgeStorage storage;

    /**
     * Holds the minute marks already announced before the next start, so each warning broadcasts
     * once even though the check runs every second. It is cleared whenever a purge starts or
     * stops.
     */
    private final Set<Integer> notifiedWarnings = new HashSet<>();

    /**
     * These fields are volatile because they are shared between the scheduled check and callers on
     * other threads.
     */
    private volatile PurgeConfig config;
    private volatile boolean active;
    private volatile long purgeEndsAt;
    private volatile long nextIntervalStartsAt;
    /**
     * Sets the boss bar's full-length mark. After a restore from storage, it is the remaining time
     * rounded up to whole minutes.
     */
    private volatile long purgeDurationMinutes;
    private volatile SchedulerAdapter.ScheduledHandle task;
    private volatile BossBar bossBar;

    public PurgeManager(
            JavaPlugin plugin,
            ConfigManager configManager,
            MessagesManager messagesManager,
            SchedulerAdapter schedulerAdapter
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.schedulerAdapter = schedulerAdapter;
        this.storage = new PurgeStorage(plugin);
        // Parsed up front so config() returns a value even before load() runs.
        this.config = PurgeConfig.from(plugin.getConfig());
    }

    public void load() {
        this.config = PurgeConfig.from(plugin.getConfig());
        PurgeStorage.PurgeState state = storage.load();
        long now = System.currentTimeMillis();

        // If state says active but it already expired, reset
        if (state.active() && state.purgeEndsAt() > now) {
            this.active = true;
            this.purgeEndsAt = state.purgeEndsAt();
            this.nextIntervalStartsAt = state.nextIntervalStartsAt();
            // Rounds the remaining time up to whole minutes by adding one minute less a
            // millisecond. With 90,001 ms left this gives 150,000 ms, so 2 minutes, and the
            // restored boss bar starts about 0.75 full.
            this.purgeDurationMinutes = TimeUnit.MILLISECONDS.toMinutes(purgeEndsAt - now + TimeUnit.MINUTES.toMillis(1) - 1);
        } else {
            // An inactive or already expired stored purge is dropped, but its stored next interval
            // time is kept.
            this.active = false;
            this.purgeEndsAt = 0L;
            this.nextIntervalStartsAt = state.nextIntervalStartsAt();
            
            // Initialize the next interval start if none is stored
            if (this.nextIntervalStartsAt <= 0L && this.config.mode() == PurgeConfig.PurgeMode.INTERVAL) {
                // In interval mode with no stored next start, the first start is placed one full
                // interval from now and saved, so a restart resumes this countdown instead of
                // beginning a new one.
                this.nextIntervalStartsAt = now + TimeUnit.HOURS.toMillis(this.config.intervalHours());
                storage.save(false, 0L, this.nextIntervalStartsAt);
            }
        }
    }

    public void start() {
        // Cancels any earlier check first, so repeated start or reload calls don't leave two
        // checks running. The boss bar is cleared here and recreated by the next tick if a purge
        // is active.
        SchedulerAdapter.ScheduledHandle currentTask = this.task;
        if (currentTask != null) {
            currentTask.cancel();
            this.task = null;
        }
        removeBossBar();
        load();

        // When the system is disabled, config and state are still loaded but no check is
        // scheduled.
        if (!config.enabled()) {
            return;
        }

        // Check every second; the tick itself runs as a global task
        task = schedulerAdapter.runAsyncAtFixedRate(() -> {
            schedulerAdapter.runGlobal(this::tick);
        }, 1L, 1L, TimeUnit.SECONDS);
    }

    public void reload() {
        start(); // Restart with updated config
    }

    public void shutdown() {
        SchedulerAdapter.ScheduledHandle currentTask = this.task;
        if (currentTask != null) {
            currentTask.cancel();
            this.task = null;
        }
        removeBossBar();
        // Persists the active flag, end time and next interval time, so load() can resume or
        // discard the purge after a restart.
        storage.save(active, purgeEndsAt, nextIntervalStartsAt);
    }

    public boolean isPurgeActive() {
        return active;
    }

    public PurgeConfig config() {
        return config;
    }

    public long remainingPurgeTimeMillis() {
        if (!active) {
            return 0L;
        }
        // Clamped at zero, so a purge that is past its end but not yet stopped by tick reports no
        // time left.
        return Math.max(0L, purgeEndsAt - System.currentTimeMillis());
    }

    public String formattedRemainingTime() {
        // For example, 3,725,000 ms gives "01h 02m 05s". 125,000 ms has no whole hour and gives
        // "02m 05s".
        long millis = remainingPurgeTimeMillis();
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;

        if (hours > 0) {
            return String.format("%02dh %02dm %02ds", hours, minutes, seconds);
        }
        return String.format("%02dm %02ds", minutes, seconds);
    }

    public boolean startPurge(long durationMinutes, boolean manual) {
        long now = System.currentTimeMillis();
        // A non-positive duration falls back to the schedule duration whatever the mode. Calling
        // this while a purge runs gives it a new end time without showing end effects.
        long duration = durationMinutes > 0 ? durationMinutes : config.scheduleDurationMinutes();

        this.active = true;
        this.purgeEndsAt = now + TimeUnit.MINUTES.toMillis(duration);
        this.purgeDurationMinutes = duration;
        this.notifiedWarnings.clear();

        // Reset interval trigger so the next purge starts X hours after this one starts
        if (config.mode() == PurgeConfig.PurgeMode.INTERVAL) {
            // The next interval start is counted from this start. With 168-hour intervals and
            // 120-minute purges, 166 hours pass between the end of one purge and the start of the
            // next.
            this.nextIntervalStartsAt = now + TimeUnit.HOURS.toMillis(config.intervalHours());
        }

        storage.save(true, purgeEndsAt, nextIntervalStartsAt);
        updateBossBar(duration);
        triggerStartEffects(duration);
        
        messagesManager.broadcast("purge-started", Map.of("duration", Long.toString(duration)));
        // Always returns true.
        return true;
    }

    public boolean stopPurge(boolean manual) {
        // Returns false with no effects or messages when no purge runs. The next interval time is
        // left as is, so interval mode keeps counting toward it.
        if (!active) {
            return false;
        }

        this.active = false;
        this.purgeEndsAt = 0L;
        this.notifiedWarnings.clear();

        storage.save(false, 0L, nextIntervalStartsAt);
        removeBossBar();
        triggerEndEffects();

        messagesManager.broadcast("purge-ended", Map.of());
        return true;
    }

    /**
     * An active purge either ends once its end time is reached or refreshes its boss bar.
     * Otherwise the mode decides whether a warning or a start is due. Manual mode changes only
     * through startPurge and stopPurge.
     */
    private void tick() {
        if (!config.enabled()) {
            return;
        }

        long now = System.currentTimeMillis();

        if (active) {
            if (now >= purgeEndsAt) {
                stopPurge(false);
            } else {
                updateBossBar(purgeDurationMinutes);
            }
        } else {
            switch (config.mode()) {
                case SCHEDULE -> checkScheduleMode(now);
                case INTERVAL -> checkIntervalMode(now);
                case MANUAL -> {
                    // Do nothing, handled by commands
                }
            }
        }
    }

    private void checkScheduleMode(long now) {
        LocalDateTime currentDateTime = LocalDateTime.now(ZoneId.systemDefault());
        DayOfWeek currentDay = currentDateTime.getDayOfWeek();

        if (!config.scheduleDays().contains(currentDay)) {
            return;
        }

        int currentHour = currentDateTime.getHour();
        int currentMinute = currentDateTime.getMinute();

        int targetHour = config.scheduleStartTime().getHour();
        int targetMinute = config.scheduleStartTime().getMinute();

        // Counts minutes to the start time within today only. For a 20:00 start at 19:30 this is
        // 30. After the start time it is negative, so no warning fires.
        int minutesUntilStart = (targetHour - currentHour) * 60 + (targetMinute - currentMinute);

        // Check warnings
        if (minutesUntilStart > 0 && config.warningMinutes().contains(minutesUntilStart)) {
            // add returns false for a minute already announced, so each mark broadcasts once.
            if (notifiedWarnings.add(minutesUntilStart)) {
                messagesManager.broadcast("purge-warning", Map.of("minutes", Integer.toString(minutesUntilStart)));
            }
        }

        // Check for start
        if (currentHour == targetHour && currentMinute == targetMinute && currentDateTime.getSecond() < 5) {
            startPurge(config.scheduleDurationMinutes(), false);
        }
    }

    private void checkIntervalMode(long now) {
        // When no next start is known, one is placed a full interval ahead and saved, and checking
        // resumes on the next tick.
        if (nextIntervalStartsAt <= 0L) {
            nextIntervalStartsAt = now + TimeUnit.HOURS.toMillis(config.intervalHours());
            storage.save(false, 0L, nextIntervalStartsAt);
            return;
        }

        long millisRemaining = nextIntervalStartsAt - now;
        // Truncated to whole minutes, so 30 min 59 s left already counts as 30 and triggers a
        // 30-minute warning.
        int minutesRemaining = (int) TimeUnit.MILLISECONDS.toMinutes(millisRemaining);

        // Check warnings
        if (minutesRemaining > 0 && config.warningMinutes().contains(minutesRemaining)) {
            if (notifiedWarnings.add(minutesRemaining)) {
                messagesManager.broadcast("purge-warning", Map.of("minutes", Integer.toString(minutesRemaining)));
            }
        }

        // Check for start
        if (now >= nextIntervalStartsAt) {
            // Fires on the first tick at or past the stored time. This includes a time that passed
            // while the server was down, since load() keeps a past stored time.
            startPurge(config.intervalDurationMinutes(), false);
        }
    }

    private void updateBossBar(long durationMinutes) {
        // Hides the bar when the bar is disabled or no purge runs.
        if (!config.bossBarEnabled() || !active) {
            removeBossBar();
            return;
        }

        String title = TextUtil.colorize(config.bossBarTitleActive()
                .replace("%time_left%", formattedRemainingTime()));

        // The first update creates the bar and adds everyone online, and later joiners are added
        // by onPlayerJoin. Later updates only refresh the title, color and style.
        if (bossBar == null) {
            bossBar = Bukkit.createBossBar(title, config.bossBarColor(), config.bossBarStyle());
            for (Player player : Bukkit.getOnlinePlayers()) {
                bossBar.addPlayer(player);
            }
        } else {
            bossBar.setTitle(title);
            bossBar.setColor(config.bossBarColor());
            bossBar.setStyle(config.bossBarStyle());
        }

        // Progress calculation
        long totalMillis = TimeUnit.MINUTES.toMillis(durationMinutes);
        long remaining = remainingPurgeTimeMillis();
        // The fraction of time left, clamped to 0–1. With 30 of 120 minutes left this is 0.25, and
        // a zero total gives an empty bar.
        double progress = totalMillis > 0 ? (double) remaining / totalMillis : 0.0;
        bossBar.setProgress(Math.max(0.0, Math.min(1.0, progress)));
    }

    private void removeBossBar() {
        if (bossBar != null) {
            // Nulling the field makes the next update build a fresh bar with the players online at
            // that time.
            bossBar.removeAll();
            bossBar = null;
        }
    }

    private void triggerStartEffects(long durationMinutes) {
        if (config.titleStartEnabled()) {
            Component mainTitle = TextUtil.component(config.titleStartTitle());
            Component subTitle = TextUtil.component(config.titleStartSubtitle().replace("%duration%", Long.toString(durationMinutes)));
            Title title = Title.title(mainTitle, subTitle);
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.showTitle(title);
            }
        }

        // A null sound, from a blank or unknown name in the config, skips playback while the
        // titles still show.
        Sound sound = config.titleStartSound();
        if (sound != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
            }
        }
    }

    private void triggerEndEffects() {
        if (config.titleEndEnabled()) {
            Component mainTitle = TextUtil.component(config.titleEndTitle());
            Component subTitle = TextUtil.component(config.titleEndSubtitle());
            Title title = Title.title(mainTitle, subTitle);
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.showTitle(title);
            }
        }

        Sound sound = config.titleEndSound();
        if (sound != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
            }
        }
    }

    // Events for attaching players to BossBar
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (active && bossBar != null && config.bossBarEnabled()) {
            bossBar.addPlayer(event.getPlayer());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removes the quitting player whether or not the bar is still enabled in the config.
        if (bossBar != null) {
            bossBar.removePlayer(event.getPlayer());
        }
    }
}
