/*
 * Runs protection backups: manual, on-claim and automatic captures, plus listing and restores that
 * are either confirmed in two steps or run directly. A backup request copies the region and checks
 * its volume against the configured limit. It then reserves the region id in runningBackups and
 * starts a capture task. The task's result is saved through runAsync, after which the id is
 * released and the caller's completion callback runs. A restore resolves the backup id
 * asynchronously, reserves the region in runningRestores, loads the file asynchronously and runs a
 * restore task whose callback frees the reservation and reports the outcome. reload() swaps the
 * volatile config and reschedules the automatic cycle, which backs up every region one after
 * another by chaining each backup's completion callback.
 */
package org.bralevan.axoprotectionblock.backup;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Coordinador de copias de seguridad de protecciones.
 */
public final class ProtectionBackupManager {

    /**
     * Minute-precision format for the "date" placeholder, applied in the system default zone.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final SchedulerAdapter schedulerAdapter;
    private final ProtectionBackupStorage storage;
    /**
     * One serializer instance, handed to both the capture and the restore tasks.
     */
    private final ProtectionBlockSnapshotSerializer serializer = new ProtectionBlockSnapshotSerializer();
    /**
     * Keyed by senderKey, so each sender holds at most one pending restore, and a new
     * prepareRestore replaces the earlier one.
     */
    private final ConcurrentMap<String, PendingRestore> pendingRestores = new ConcurrentHashMap<>();
    /**
     * Region ids with a backup in flight. A false result from add is how submitBackup rejects a
     * second concurrent backup of the same region. saveCaptureResult removes the id on both
     * failure and save.
     */
    private final Set<UUID> runningBackups = ConcurrentHashMap.newKeySet();
    /**
     * Region ids being restored. The id is removed when loading fails or when the restore task's
     * callback fires.
     */
    private final Set<UUID> runningRestores = ConcurrentHashMap.newKeySet();
    /**
     * True while an automatic cycle is walking the region list, so a timer tick that overlaps it
     * is skipped.
     */
    private final AtomicBoolean automaticRunning = new AtomicBoolean();

    /**
     * Replaced as a whole on reload. Each operation reads it once into a local, so it uses one
     * consistent set of settings even if a reload happens mid-way.
     */
    private volatile ProtectionBackupConfig backupConfig;
    /**
     * Handle of the repeating automatic task. It is null when automatic backups are off or after
     * shutdown.
     */
    private volatile SchedulerAdapter.ScheduledHandle automaticTask;

    public ProtectionBackupManager(
            JavaPlugin plugin,
            ConfigManager configManager,
            MessagesManager messagesManager,
            RegionManager regionManager,
            SchedulerAdapter schedulerAdapter
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.schedulerAdapter = schedulerAdapter;
        this.storage = new ProtectionBackupStorage(plugin);
        // The config is loaded here so that enabled() and the other getters work before start().
        // The automatic task is scheduled only by start() or reload().
        this.backupConfig = ProtectionBackupConfig.from(configManager);
    }

    public void start() {
        // The first scheduling goes through the same path as a config reload.
        reload();
    }

    public void reload() {
        this.backupConfig = ProtectionBackupConfig.from(configManager);
        restartAutomaticTask();
    }

    public void shutdown() {
        // The field is read once into a local so that cancel and the null check act on the same
        // handle.
        SchedulerAdapter.ScheduledHandle task = automaticTask;
        if (task != null) {
            task.cancel();
            automaticTask = null;
        }
        // Clearing the running sets frees every reservation. A task still in flight that later
        // removes its id finds nothing, which is a no-op for Set.remove.
        pendingRestores.clear();
        runningBackups.clear();
        runningRestores.clear();
    }

    public boolean enabled() {
        return backupConfig.enabled();
    }

    public List<ProtectionBackupMetadata> listMetadata(UUID regionId) {
        return storage.list(regionId);
    }

    public int maxBackupsPerProtection() {
        return backupConfig.maxBackupsPerProtection();
    }

    public void createManualBackup(CommandSender sender, ProtectionRegion region) {
        createManualBackup(sender, region, () -> { });
    }

    public void createManualBackup(CommandSender sender, ProtectionRegion region, Runnable afterCompletion) {
        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled()) {
            send(sender, "backups-disabled", Map.of());
            // The callback also runs on this early exit, so a caller waiting on it is not left
            // without a signal.
            if (afterCompletion != null) {
                afterCompletion.run();
            }
            return;
        }
        // A null callback becomes a no-op because submitBackup calls afterCompletion without a
        // null check.
        submitBackup(sender, region, "manual", true, afterCompletion == null ? () -> { } : afterCompletion);
    }

    public void createOnClaim(ProtectionRegion region) {
        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled() || !config.createOnClaim()) {
            return;
        }
        // With a null sender, send() drops every message. Size and failure problems are written to
        // the plugin log instead.
        submitBackup(null, region, "claim", false, () -> { });
    }

    public void listBackups(CommandSender sender, ProtectionRegion region) {
        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled()) {
            send(sender, "backups-disabled", Map.of());
            return;
        }
        // Storage is read on the async scheduler, and the messages go back through runAtSender to
        // the sender's context.
        schedulerAdapter.runAsync(() -> {
            List<ProtectionBackupMetadata> backups = storage.list(region.getId());
            schedulerAdapter.runAtSender(sender, () -> {
                if (backups.isEmpty()) {
                    messagesManager.send(sender, "backups-empty", placeholders("region", region.getName()));
                    return;
                }

                messagesManager.send(sender, "backups-header", placeholders(
                        "region", region.getName(),
                        "count", Integer.toString(backups.size())
                ));

                for (ProtectionBackupMetadata metadata : backups) {
                    messagesManager.send(sender, "backups-entry", metadataPlaceholders(metadata));
                }
            });
        });
    }

    /**
     * First step of a confirmed restore: it resolves the id and records a PendingRestore that
     * confirmRestore later consumes.
     */
    public void prepareRestore(CommandSender sender, ProtectionRegion region, String backupId) {
        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled()) {
            send(sender, "backups-disabled", Map.of());
            return;
        }
        schedulerAdapter.runAsync(() -> {
            Optional<ProtectionBackupMetadata> metadata = resolveBackup(region.getId(), backupId);
            schedulerAdapter.runAtSender(sender, () -> {
                if (metadata.isEmpty()) {
                    messagesManager.send(sender, "backup-not-found", placeholders(
                            "region", region.getName(),
                            "backup", backupId
                    ));
                    return;
                }

                // The resolved full id is stored, not the prefix the sender typed, together with
                // the creation time used for the expiry check.
                pendingRestores.put(senderKey(sender), new PendingRestore(
                        region.getId(),
                        metadata.get().id(),
                        System.currentTimeMillis()
                ));
                messagesManager.send(sender, "backup-restore-confirm-required", metadataPlaceholders(metadata.get()));
            });
        });
    }

    public void confirmRestore(CommandSender sender) {
        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled()) {
            send(sender, "backups-disabled", Map.of());
            return;
        }
        // remove rather than get: the pending entry is consumed even if it turns out to be expired
        // or its region is gone, so a repeated confirm reports it missing.
        PendingRestore pending = pendingRestores.remove(senderKey(sender));
        if (pending == null) {
            messagesManager.send(sender, "backup-confirm-missing");
            return;
        }
        // Seconds become milliseconds using the timeout in force at confirm time. For example,
        // with a 30-second timeout the limit is 30000 ms, and a confirm 31000 ms after
        // prepareRestore counts as expired.
        if (System.currentTimeMillis() - pending.createdAtMillis() > config.confirmTimeoutSeconds() * 1000L) {
            messagesManager.send(sender, "backup-confirm-expired");
            return;
        }

        // The region is looked up again by id because it may have been deleted between prepare and
        // confirm.
        ProtectionRegion region = regionManager.getRegionById(pending.regionId()).orElse(null);
        if (region == null) {
            messagesManager.send(sender, "region-not-found");
            return;
        }
        startRestore(sender, region, pending.backupId(), config);
    }

    /**
     * Restores directly, with no confirmation step. The arguments are validated before any storage
     * access.
     */
    public void restoreBackup(CommandSender sender, ProtectionRegion region, String backupId) {
        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled()) {
            send(sender, "backups-disabled", Map.of());
            return;
        }
        // Null values turn into empty placeholders so the not-found message can still be sent.
        if (region == null || backupId == null || backupId.isBlank()) {
            send(sender, "backup-not-found", placeholders(
                    "region", region == null ? "" : region.getName(),
                    "backup", backupId == null ? "" : backupId
            ));
            return;
        }
        schedulerAdapter.runAsync(() -> {
            Optional<ProtectionBackupMetadata> metadata = resolveBackup(region.getId(), backupId);
            schedulerAdapter.runAtSender(sender, () -> {
                if (metadata.isEmpty()) {
                    messagesManager.send(sender, "backup-not-found", placeholders(
                            "region", region.getName(),
                            "backup", backupId
                    ));
                    return;
                }
                // The resolved metadata id is used, so a unique prefix restores the full backup.
                startRestore(sender, region, metadata.get().id(), config);
            });
        });
    }

    /**
     * Shared final step of both restore paths: it reserves the region, creates a boss-bar progress
     * and hands the file load to the async scheduler.
     */
    private void startRestore(CommandSender sender, ProtectionRegion region, String backupId, ProtectionBackupConfig config) {
        // A false add means another restore of this region already holds the reservation.
        if (!runningRestores.add(region.getId())) {
            messagesManager.send(sender, "backup-restore-busy", placeholders("region", region.getName()));
            return;
        }
        messagesManager.send(sender, "backup-restore-started", placeholders(
                "region", region.getName(),
                "backup", backupId
        ));
        ProtectionBackupProgress progress = ProtectionBackupBossBarProgress.create(
                messagesManager,
                schedulerAdapter,
                sender,
                ProtectionBackupBossBarProgress.Mode.RESTORE,
                region.getName(),
                backupId
        );
        // The bar shows the LOAD phase at 0 before the async load begins.
        progress.update(ProtectionBackupProgress.Phase.LOAD, 0.0D);
        schedulerAdapter.runAsync(() -> loadAndRestore(sender, region, backupId, config, progress));
    }

    private void loadAndRestore(
            CommandSender sender,
            ProtectionRegion region,
            String backupId,
            ProtectionBackupConfig config,
            ProtectionBackupProgress progress
    ) {
        ProtectionBackup backup;
        try {
            backup = storage.load(region.getId(), backupId);
        } catch (IOException exception) {
            // The reservation must be released here; otherwise the region would report busy until
            // shutdown clears the set.
            runningRestores.remove(region.getId());
            progress.fail();
            send(sender, "backup-restore-error", placeholders(
                    "region", region.getName(),
                    "backup", backupId,
                    "error", exception.getMessage()
            ));
            return;
        }
        // Loading is complete, so the progress moves to the end of the LOAD phase before the
        // restore task reports its own phases.
        progress.update(ProtectionBackupProgress.Phase.LOAD, 1.0D);

        // The callback releases the reservation first, then sets the bar's end state, then sends
        // the result message.
        new ProtectionBackupRestoreTask(schedulerAdapter, serializer, config, backup, progress, result -> {
            runningRestores.remove(region.getId());
            if (result.success()) {
                progress.complete();
            } else {
                progress.fail();
            }
            notifyRestoreResult(sender, region, backup.metadata(), result);
        }).start();
    }

    /**
     * Common path for manual, claim and automatic backups. source is recorded in the metadata, and
     * notifySender chooses between messages to the sender and log warnings.
     */
    private void submitBackup(
            CommandSender sender,
            ProtectionRegion sourceRegion,
            String source,
            boolean notifySender,
            Runnable afterCompletion
    ) {
        ProtectionBackupConfig config = backupConfig;
        // The capture works on a copy rather than on the live region object.
        ProtectionRegion region = sourceRegion.copy();
        long volume = volume(region);
        // Example: with a limit of 1000000, a 100×200×100 region has a volume of 2000000 and is
        // skipped without being reserved.
        if (volume > config.maxZoneBlocks()) {
            if (notifySender) {
                send(sender, "backup-zone-too-large", placeholders(
                        "region", region.getName(),
                        "blocks", Long.toString(volume),
                        "max_blocks", Long.toString(config.maxZoneBlocks())
                ));
            } else {
                plugin.getLogger().warning("[Backups] Backup omitido por tamano: "
                        + region.getName() + " (" + volume + " bloques).");
            }
            afterCompletion.run();
            return;
        }
        // If this region already has a backup running, the request is dropped but the callback
        // still runs, so an automatic chain moves on to the next region.
        if (!runningBackups.add(region.getId())) {
            if (notifySender) {
                send(sender, "backup-busy", placeholders("region", region.getName()));
            }
            afterCompletion.run();
            return;
        }

        // The id is a seconds-precision local timestamp followed by the first eight characters of
        // a random UUID, so two backups started in the same second still differ.
        String backupId = newBackupId();
        long createdAt = System.currentTimeMillis();
        if (notifySender) {
            send(sender, "backup-started", placeholders(
                    "region", region.getName(),
                    "backup", backupId,
                    "blocks", Long.toString(volume)
            ));
        }

        // sender is null for claim and automatic backups. It is passed through as is to the
        // progress factory.
        ProtectionBackupProgress progress = ProtectionBackupBossBarProgress.create(
                messagesManager,
                schedulerAdapter,
                sender,
                ProtectionBackupBossBarProgress.Mode.BACKUP,
                region.getName(),
                backupId
        );
        new ProtectionBackupCaptureTask(
                schedulerAdapter,
                serializer,
                config,
                region,
                backupId,
                createdAt,
                source,
                volume,
                progress,
                result -> saveCaptureResult(sender, region, config, result, notifySender, afterCompletion, progress)
        ).start();
    }

    private void saveCaptureResult(
            CommandSender sender,
            ProtectionRegion region,
            ProtectionBackupConfig config,
            ProtectionBackupCaptureTask.CaptureResult result,
            boolean notifySender,
            Runnable afterCompletion,
            ProtectionBackupProgress progress
    ) {
        // On a failed capture the reservation is released and the bar fails. The task's
        // errorMessageKey is used directly as the message key.
        if (!result.success()) {
            runningBackups.remove(region.getId());
            progress.fail();
            if (notifySender) {
                send(sender, result.errorMessageKey(), placeholders("region", region.getName()));
            } else {
                plugin.getLogger().warning("[Backups] No se pudo crear backup de "
                        + region.getName() + ": " + result.errorMessageKey());
            }
            afterCompletion.run();
            return;
        }

        // Saving runs on the async scheduler. The finally block below releases the reservation and
        // runs the callback whatever the outcome.
        schedulerAdapter.runAsync(() -> {
            try {
                progress.update(ProtectionBackupProgress.Phase.SAVE, 0.95D);
                // A false result means storage did not write a new backup. That outcome is
                // reported as unchanged, not as an error.
                boolean saved = storage.save(result.backup(), config.maxBackupsPerProtection());
                progress.update(ProtectionBackupProgress.Phase.SAVE, 1.0D);
                if (!saved) {
                    // By default unchanged() ends the bar the same way as complete().
                    progress.unchanged();
                    if (notifySender) {
                        send(sender, "backup-unchanged", metadataPlaceholders(result.backup().metadata()));
                    }
                    return;
                }
                progress.complete();
                if (notifySender) {
                    send(sender, "backup-created", metadataPlaceholders(result.backup().metadata()));
                } else if ("auto".equalsIgnoreCase(result.backup().metadata().source())) {
                    sendConsole("backup-auto-completed", metadataPlaceholders(result.backup().metadata()));
                }
            } catch (IOException exception) {
                if (notifySender) {
                    send(sender, "backup-create-failed", placeholders(
                            "region", region.getName(),
                            "error", exception.getMessage()
                    ));
                } else {
                    plugin.getLogger().warning("[Backups] No se pudo guardar backup de "
                            + region.getName() + ": " + exception.getMessage());
                }
                progress.fail();
            } finally {
                // This also runs on the early return for an unchanged backup, so no path through
                // the save leaves the region reserved.
                runningBackups.remove(region.getId());
                afterCompletion.run();
            }
        });
    }

    private void notifyRestoreResult(
            CommandSender sender,
            ProtectionRegion region,
            ProtectionBackupMetadata metadata,
            ProtectionBackupRestoreTask.RestoreResult result
    ) {
        // A failed restore sends the task's own message key with the backup's metadata
        // placeholders.
        if (!result.success()) {
            send(sender, result.errorMessageKey(), metadataPlaceholders(metadata));
            return;
        }
        send(sender, "backup-restored", placeholders(
                "region", region.getName(),
                "backup", metadata.id(),
                "blocks", Integer.toString(result.restoredBlocks()),
                "skipped", Integer.toString(result.skippedBlocks()),
                "failed", Integer.toString(result.failedBlocks())
        ));
    }

    /**
     * Cancels any previous timer before scheduling, so a reload never leaves two automatic tasks
     * running.
     */
    private void restartAutomaticTask() {
        SchedulerAdapter.ScheduledHandle previous = automaticTask;
        if (previous != null) {
            previous.cancel();
            automaticTask = null;
        }

        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled() || !config.autoBackupEnabled()) {
            return;
        }
        // The initial delay equals the interval, so the first automatic cycle runs one full
        // interval after the reload, not immediately.
        automaticTask = schedulerAdapter.runAsyncAtFixedRate(
                this::runAutomaticCycle,
                config.autoBackupIntervalMinutes(),
                config.autoBackupIntervalMinutes(),
                TimeUnit.MINUTES
        );
    }

    private void runAutomaticCycle() {
        ProtectionBackupConfig config = backupConfig;
        // The config is checked again at each tick because it may have been reloaded since the
        // task was scheduled.
        if (!config.enabled() || !config.autoBackupEnabled()) {
            return;
        }
        // Only one cycle at a time. The flag is cleared only when the chain passes the last
        // region.
        if (!automaticRunning.compareAndSet(false, true)) {
            plugin.getLogger().info("[Backups] Ciclo automatico omitido: ya hay otro ciclo en curso.");
            return;
        }
        // The region list is taken once here, and the whole cycle walks this list.
        List<ProtectionRegion> regions = regionManager.getAllRegions();
        runAutomaticBackup(regions, 0);
    }

    /**
     * Steps by callbacks rather than a loop. With 3 regions, index 0 is submitted, its completion
     * submits 1, then 2, and the call with index 3 clears automaticRunning.
     */
    private void runAutomaticBackup(List<ProtectionRegion> regions, int index) {
        if (index >= regions.size()) {
            automaticRunning.set(false);
            return;
        }
        submitBackup(null, regions.get(index), "auto", false, () -> runAutomaticBackup(regions, index + 1));
    }

    private Optional<ProtectionBackupMetadata> resolveBackup(UUID regionId, String backupId) {
        // Matching ignores case and surrounding spaces. A null or blank id finds nothing.
        String normalized = backupId == null ? "" : backupId.trim().toLowerCase(Locale.ROOT);
        if (normalized.isBlank()) {
            return Optional.empty();
        }

        List<ProtectionBackupMetadata> backups = storage.list(regionId);
        // An exact id match wins over any prefix match.
        Optional<ProtectionBackupMetadata> exact = backups.stream()
                .filter(metadata -> metadata.id().equalsIgnoreCase(normalized))
                .findFirst();
        if (exact.isPresent()) {
            return exact;
        }

        // A prefix resolves only when it is unambiguous. If it matches two or more ids, or none,
        // the result is empty and callers report the backup as not found.
        List<ProtectionBackupMetadata> prefixMatches = backups.stream()
                .filter(metadata -> metadata.id().toLowerCase(Locale.ROOT).startsWith(normalized))
                .toList();
        return prefixMatches.size() == 1 ? Optional.of(prefixMatches.getFirst()) : Optional.empty();
    }

    private void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // Claim and automatic backups pass a null sender, so their messages are dropped here. A
        // null or blank key is ignored as well.
        if (sender == null || key == null || key.isBlank()) {
            return;
        }
        schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, key, placeholders));
    }

    private void sendConsole(String key, Map<String, String> placeholders) {
        // Console messages are sent through the global scheduler instead of a sender's context.
        schedulerAdapter.runGlobal(() -> messagesManager.send(Bukkit.getConsoleSender(), key, placeholders));
    }

    private Map<String, String> metadataPlaceholders(ProtectionBackupMetadata metadata) {
        return placeholders(
                "region", metadata.regionName(),
                "backup", metadata.id(),
                "source", metadata.source(),
                "date", DATE_FORMAT.format(Instant.ofEpochMilli(metadata.createdAt()).atZone(ZoneId.systemDefault())),
                "blocks", Integer.toString(metadata.blockCount()),
                "world", metadata.worldName(),
                "owner", metadata.ownerName()
        );
    }

    private Map<String, String> placeholders(String... values) {
        HashMap<String, String> placeholders = new HashMap<>();
        // Arguments are read as key/value pairs. A trailing unpaired value is ignored; for
        // example, ("a", "1", "b") gives {a=1}.
        for (int index = 0; index + 1 < values.length; index += 2) {
            placeholders.put(values[index], values[index + 1]);
        }
        return placeholders;
    }

    private String senderKey(CommandSender sender) {
        // Players are keyed by UUID. Other senders are keyed by a "console:" prefix plus their
        // lowercased name, so the two kinds cannot collide.
        if (sender instanceof Player player) {
            return player.getUniqueId().toString();
        }
        return "console:" + sender.getName().toLowerCase(Locale.ROOT);
    }

    private String newBackupId() {
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
                .format(Instant.now().atZone(ZoneId.systemDefault()));
        return timestamp + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private long volume(ProtectionRegion region) {
        return region.volume();
    }

    /**
     * Pending confirmation: the region id, the resolved backup id and the creation time in epoch
     * milliseconds.
     */
    private record PendingRestore(UUID regionId, String backupId, long createdAtMillis) {
    }
}
