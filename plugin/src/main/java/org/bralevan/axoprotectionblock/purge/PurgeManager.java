/*
 * Runs a timed purge. A once-per-second task is scheduled through SchedulerAdapter and runs tick
 * on the global scheduler. tick ends an active purge once its end time passes; otherwise it starts
 * a purge either at a configured weekday and time or after a fixed number of hours. Active state,
 * end time, duration and next interval start are written through PurgeStorage when they change and
 * read back by load, so a purge carries over a restart. While a purge runs, a shared boss bar
 * shows the time left, and join and quit events keep its player list current. reload just repeats
 * start.
 */
package org.bralevan.axoprotectionblock.purge;

import java.time.Clock;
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
    private final Clock clock;

    /**
     * Warning minute marks already broadcast, so each mark is announced once even though about
     * sixty ticks fall in the same minute; cleared whenever a purge starts or stops.
     */
    private final Set<Integer> notifiedWarnings = new HashSet<>();

    private volatile PurgeConfig config;
    private volatile boolean active;
    /**
     * Epoch millis from the clock; 0 whenever no purge is active.
     */
    private volatile long purgeEndsAt;
    private volatile long purgeDurationMillis;
    /**
     * Epoch millis for the next interval-mode purge; kept and persisted while inactive, and 0 or
     * less means not yet set.
     */
    private volatile long nextIntervalStartsAt;
    private volatile SchedulerAdapter.ScheduledHandle task;
    private volatile BossBar bossBar;

    public PurgeManager(JavaPlugin plugin,
                        ConfigManager configManager,
                        MessagesManager messagesManager,
                        SchedulerAdapter schedulerAdapter) {
        this(plugin, configManager, messagesManager, schedulerAdapter, Clock.systemDefaultZone());
    }

    /**
     * Lets callers in this package supply the Clock; the public constructor passes the system
     * default zone clock.
     */
    PurgeManager(JavaPlugin plugin,
                 ConfigManager configManager,
                 MessagesManager messagesManager,
                 SchedulerAdapter schedulerAdapter,
                 Clock clock) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.schedulerAdapter = schedulerAdapter;
        this.storage = new PurgeStorage(plugin);
        this.clock = clock;
        this.config = PurgeConfig.from(plugin.getConfig());
    }

    public void load() {
        this.config = PurgeConfig.from(plugin.getConfig());
        PurgeStorage.PurgeState state = storage.load();
        long now = clock.millis();
        // A stored purge resumes only if its end is still in the future; an expired one drops to
        // the inactive branch with no end effects or broadcast.
        if (state.active() && state.purgeEndsAt() > now) {
            this.active = true;
            this.purgeEndsAt = state.purgeEndsAt();
            // A stored duration of 0, as the three-argument save writes, is replaced by the time
            // left, e.g. 10 minutes remaining becomes a 10-minute total, so the boss bar starts
            // full.
            this.purgeDurationMillis = state.purgeDurationMillis() > 0
                    ? state.purgeDurationMillis()
                    : state.purgeEndsAt() - now;
            this.nextIntervalStartsAt = state.nextIntervalStartsAt();
        } else {
            this.active = false;
            this.purgeEndsAt = 0L;
            this.purgeDurationMillis = 0L;
            this.nextIntervalStartsAt = state.nextIntervalStartsAt();
            // Inicializa el contador del intervalo si está vacío
            if (this.nextIntervalStartsAt <= 0L && config.mode() == PurgeConfig.PurgeMode.INTERVAL) {
                this.nextIntervalStartsAt = now + TimeUnit.HOURS.toMillis(config.intervalHours());
                storage.save(false, 0L, nextIntervalStartsAt);
            }
        }
    }

    public void start() {
        // Cancels the running task and persists state first, so repeated start or reload calls
        // never leave two ticking tasks.
        if (task != null) {
            shutdown();
        }
        load();
        // Even with purges disabled, a restored active purge still needs the ticker so it can
        // expire.
        if (!config.enabled() && !active) {
            return;
        }
        ensureTicking();
    }

    private void ensureTicking() {
        // No-op when already ticking; startPurge also calls this, so a purge started while
        // disabled still gets ticked.
        if (task != null) return;
        // Lanza la tarea asíncrona y ejecuta la lógica en el planificador global
        task = schedulerAdapter.runAsyncAtFixedRate(
                () -> schedulerAdapter.runGlobal(this::tick), 1L, 1L, TimeUnit.SECONDS
        );
    }

    public void reload() {
        start();
    }

    public void shutdown() {
        SchedulerAdapter.ScheduledHandle current = task;
        if (current != null) {
            current.cancel();
            task = null;
        }
        removeBossBar();
        // Writes the duration as well, so load can rebuild boss bar progress after a restart.
        storage.save(active, purgeEndsAt, nextIntervalStartsAt, purgeDurationMillis);
    }

    public boolean isPurgeActive() {
        return active;
    }

    public PurgeConfig config() {
        return config;
    }

    public long remainingPurgeTimeMillis() {
        if (!active) return 0L;
        return Math.max(0L, purgeEndsAt - clock.millis());
    }

    public String formattedRemainingTime() {
        long millis = remainingPurgeTimeMillis();
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        // Example: 3,725,000 ms gives 1 hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, shown
        // as 01h 02m 05s; under one hour the hours part is left out.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60L;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) % 60L;
        if (hours > 0L) {
            return String.format("%02dh %02dm %02ds", hours, minutes, seconds);
        }
        return String.format("%02dm %02ds", minutes, seconds);
    }

    public boolean startPurge(long durationMinutes, boolean manual) {
        long now = clock.millis();
        // A non-positive duration falls back to the schedule duration; if a purge is already
        // running it is restarted with a new end time.
        long duration = durationMinutes > 0 ? durationMinutes : config.scheduleDurationMinutes();
        this.active = true;
        this.purgeDurationMillis = TimeUnit.MINUTES.toMillis(duration);
        this.purgeEndsAt = now + this.purgeDurationMillis;
        notifiedWarnings.clear();

        // Reprogramar intervalo cíclico si aplica
        if (config.mode() == PurgeConfig.PurgeMode.INTERVAL) {
            // The next automatic purge is counted from this start, whether it was manual or
            // automatic.
            this.nextIntervalStartsAt = now + TimeUnit.HOURS.toMillis(config.intervalHours());
        }

        // Persisted at once, so a restart during the purge resumes it.
        storage.save(true, this.purgeEndsAt, this.nextIntervalStartsAt, this.purgeDurationMillis);
        ensureTicking();
        updateBossBar();
        triggerStartEffects(duration);

        messagesManager.broadcast("purge-started", Map.of("duration", Long.toString(duration)));
        return true;
    }

    public boolean stopPurge(boolean manual) {
        if (!active) return false;
        this.active = false;
        this.purgeEndsAt = 0L;
        this.purgeDurationMillis = 0L;
        notifiedWarnings.clear();

        // The three-argument save stores duration 0; the interval start is kept so its countdown
        // continues.
        storage.save(false, 0L, this.nextIntervalStartsAt);
        removeBossBar();
        triggerEndEffects();

        messagesManager.broadcast("purge-ended", Map.of());
        return true;
    }

    private void tick() {
        long now = clock.millis();

        if (active) {
            // Expiry is checked first; stopPurge removes the bar, persists and broadcasts, so no
            // update runs after the end.
            if (now >= purgeEndsAt) {
                stopPurge(false);
                return;
            }
            updateBossBar();
            return;
        }

        // Only automatic starts depend on the enabled flag; an active purge is still expired
        // above.
        if (!config.enabled()) return;

        switch (config.mode()) {
            case SCHEDULE -> checkScheduleMode(now);
            case INTERVAL -> checkIntervalMode(now);
            default -> {}
        }
    }

    private void checkScheduleMode(long now) {
        // Reads wall-clock date and time in the system zone to match the configured days and the
        // hour and minute.
        LocalDateTime dateTimeNow = LocalDateTime.now(ZoneId.systemDefault());
        DayOfWeek dayNow = dateTimeNow.getDayOfWeek();

        // Verificar si hoy es día de purga
        if (!config.scheduleDays().contains(dayNow)) return;

        int currentHour = dateTimeNow.getHour();
        int currentMinute = dateTimeNow.getMinute();

        int targetHour = config.scheduleStartTime().getHour();
        int targetMinute = config.scheduleStartTime().getMinute();

        // Minutes until today's start time, e.g. target 20:00 at 19:45 gives 15; it turns negative
        // once that time has passed.
        int diffMinutes = (targetHour - currentHour) * 60 + (targetMinute - currentMinute);

        if (diffMinutes > 0 && config.warningMinutes().contains(diffMinutes)) {
            if (notifiedWarnings.add(diffMinutes)) {
                messagesManager.broadcast("purge-warning", Map.of("minutes", Integer.toString(diffMinutes)));
            }
        }

        // Only the first five seconds of the start minute match; after the first start, tick
        // returns early while active, so this fires once.
        if (currentHour == targetHour && currentMinute == targetMinute && dateTimeNow.getSecond() < 5) {
            startPurge(config.scheduleDurationMinutes(), false);
        }
    }

    private void checkIntervalMode(long now) {
        // A missing next start is set one interval ahead, and the tick stops there.
        if (nextIntervalStartsAt <= 0L) {
            nextIntervalStartsAt = now + TimeUnit.HOURS.toMillis(config.intervalHours());
            storage.save(false, 0L, nextIntervalStartsAt);
            return;
        }

        long millisLeft = nextIntervalStartsAt - now;
        // Truncated to whole minutes, e.g. 340,000 ms is 5, so a 5-minute warning goes out
        // anywhere from 5:59 down to 5:00 remaining.
        int minutesLeft = (int) TimeUnit.MILLISECONDS.toMinutes(millisLeft);

        if (minutesLeft > 0 && config.warningMinutes().contains(minutesLeft)) {
            if (notifiedWarnings.add(minutesLeft)) {
                messagesManager.broadcast("purge-warning", Map.of("minutes", Integer.toString(minutesLeft)));
            }
        }

        if (now >= nextIntervalStartsAt) {
            // startPurge moves nextIntervalStartsAt one interval forward, so this does not fire
            // again on the next tick.
            startPurge(config.intervalDurationMinutes(), false);
        }
    }

    private void updateBossBar() {
        // The bar is also torn down here when the config turns it off mid-purge.
        if (!config.bossBarEnabled() || !active) {
            removeBossBar();
            return;
        }

        String title = TextUtil.legacy(config.bossBarTitleActive().replace("%time_left%", formattedRemainingTime()));
        // Created lazily on the first update of a purge with everyone online; later joiners are
        // added by onPlayerJoin.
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

        long remaining = remainingPurgeTimeMillis();
        // Fraction of the duration still left, e.g. 15 of 60 minutes gives 0.25; clamped to 0..1
        // because Bukkit boss bars reject progress outside that range, and 0 when the duration is
        // unknown.
        double progress = purgeDurationMillis > 0L ? (double) remaining / (double) purgeDurationMillis : 0.0D;
        bossBar.setProgress(Math.max(0.0D, Math.min(1.0D, progress)));
    }

    private void removeBossBar() {
        if (bossBar != null) {
            bossBar.removeAll();
            bossBar = null;
        }
    }

    private void triggerStartEffects(long durationMinutes) {
        if (config.titleStartEnabled()) {
            Component main = TextUtil.component(config.titleStartTitle());
            // The %duration% placeholder becomes the purge length in minutes.
            Component sub = TextUtil.component(config.titleStartSubtitle().replace("%duration%", Long.toString(durationMinutes)));
            Title title = Title.title(main, sub);
            for (Player player : Bukkit.getOnlinePlayers()) {
                TextUtil.title(player, title);
            }
        }

        Sound startSound = config.titleStartSound();
        // A null sound from the config means no sound is played.
        if (startSound != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.playSound(player.getLocation(), startSound, 1.0F, 1.0F);
            }
        }
    }

    private void triggerEndEffects() {
        if (config.titleEndEnabled()) {
            Component main = TextUtil.component(config.titleEndTitle());
            Component sub = TextUtil.component(config.titleEndSubtitle());
            Title title = Title.title(main, sub);
            for (Player player : Bukkit.getOnlinePlayers()) {
                TextUtil.title(player, title);
            }
        }

        Sound endSound = config.titleEndSound();
        if (endSound != null) {
            for (Player player : Bukkit.getOnlinePlayers()) {
                player.playSound(player.getLocation(), endSound, 1.0F, 1.0F);
            }
        }
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // Only added to an existing bar; if none exists yet, the next update creates it with all
        // online players.
        if (active && bossBar != null && config.bossBarEnabled()) {
            bossBar.addPlayer(event.getPlayer());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        if (bossBar != null) {
            bossBar.removePlayer(event.getPlayer());
        }
    }
}
