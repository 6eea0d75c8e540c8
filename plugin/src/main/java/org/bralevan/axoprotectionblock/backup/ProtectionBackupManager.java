/*
 * Backs up and restores protection zones. A backup copies the region, runs a capture task that
 * serializes its blocks, then saves the result to storage off the main thread. A restore loads a
 * stored backup off-thread and hands it to a restore task; it can run at once or through a
 * prepare/confirm step keyed by sender. A bulk path recreates regions that no longer exist from
 * the first listed metadata of each stored region. Per-region id sets stop backups or restores of
 * the same region from overlapping, and atomic flags stop overlapping automatic cycles and bulk
 * restores. start or reload must run before the automatic cycle is scheduled, and shutdown cancels
 * it and clears this state.
 */
package org.bralevan.axoprotectionblock.backup;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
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
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionLocation;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Coordina el ciclo de vida de backups/restauraciones y mantiene las tareas de progreso y sincronización controladas.
 */
public final class ProtectionBackupManager {

    /**
     * Minute-precision format in the system time zone, used only for the "date" placeholder in
     * metadataPlaceholders.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * Built from the plugin in the constructor; every read and write of stored backups, keyed by
     * region id, goes through it.
     */
    private final ProtectionBackupStorage storage;
    /**
     * One serializer instance is shared by every capture task and every restore task.
     */
    private final ProtectionBlockSnapshotSerializer serializer = new ProtectionBlockSnapshotSerializer();
    /**
     * Holds at most one pending restore per senderKey; a later prepareRestore from the same sender
     * replaces the earlier one, and confirmRestore removes it whatever the outcome.
     */
    private final ConcurrentMap<String, PendingRestore> pendingRestores = new ConcurrentHashMap<>();
    /**
     * Region ids with a backup in flight; add returning false means busy. The id is removed on
     * capture failure or in the finally block after saving.
     */
    private final Set<UUID> runningBackups = ConcurrentHashMap.newKeySet();
    /**
     * Region ids with a restore in flight, released on a load error or in the restore task's
     * callback.
     */
    private final Set<UUID> runningRestores = ConcurrentHashMap.newKeySet();
    /**
     * True while an automatic cycle walks the region list; runAutomaticBackup resets it after the
     * last region.
     */
    private final AtomicBoolean automaticRunning = new AtomicBoolean();
    /**
     * True while a bulk restore walks its queue; reset when the queue is empty or finished.
     */
    private final AtomicBoolean bulkRestoreRunning = new AtomicBoolean();

    // volatile: reload() recrea el snapshot desde el hilo principal mientras las
    // tareas asíncronas del scheduler lo leen sin sincronización.
    private volatile ProtectionBackupConfig backupConfig;
    /**
     * Handle of the repeating automatic-backup job, or null when automatic backups are off or
     * after shutdown.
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
        // Config is read here too, so enabled() and the command paths work before start() is
        // called.
        this.backupConfig = ProtectionBackupConfig.from(configManager);
    }

    public void start() {
        // The first reload both reads config and schedules the automatic task.
        reload();
    }

    public void reload() {
        this.backupConfig = ProtectionBackupConfig.from(configManager);
        // Rescheduled after the config swap so a changed interval or enabled flag takes effect
        // right away.
        restartAutomaticTask();
    }

    public void shutdown() {
        // Copied to a local because the field is volatile and is set to null below.
        SchedulerAdapter.ScheduledHandle task = automaticTask;
        if (task != null) {
            task.cancel();
            automaticTask = null;
        }
        // In-flight tasks that remove ids from these sets later just find nothing there.
        pendingRestores.clear();
        runningBackups.clear();
        runningRestores.clear();
        bulkRestoreRunning.set(false);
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
        // Overload with a no-op completion callback.
        createManualBackup(sender, region, () -> {
        });
    }

    public void createManualBackup(CommandSender sender, ProtectionRegion region, Runnable afterCompletion) {
        // Snapshot local del config: evita mezclar valores de dos configs distintas durante una recarga.
        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled()) {
            send(sender, "backups-disabled", Map.of());
            // The callback still runs when backups are disabled, so a caller that chains work on
            // completion is never left waiting.
            if (afterCompletion != null) {
                afterCompletion.run();
            }
            return;
        }

        // A null callback becomes a no-op because submitBackup runs afterCompletion
        // unconditionally on every exit path.
        submitBackup(sender, region, "manual", true, afterCompletion == null ? () -> {
        } : afterCompletion);
    }

    public void createOnClaim(ProtectionRegion region) {
        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled() || !config.createOnClaim()) {
            return;
        }
        // Claim backups have no sender and notifySender is false, so size, busy and save problems
        // go only to the log.
        submitBackup(null, region, "claim", false, () -> {
        });
    }

    public void listBackups(CommandSender sender, ProtectionRegion region) {
        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled()) {
            send(sender, "backups-disabled", Map.of());
            return;
        }
        // Storage is read on an async thread, then the messages are sent from the sender's thread
        // via runAtSender.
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

    public void prepareRestore(CommandSender sender, ProtectionRegion region, String backupId) {
        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled()) {
            send(sender, "backups-disabled", Map.of());
            return;
        }
        schedulerAdapter.runAsync(() -> {
            // Resolution allows a unique id prefix, and the pending entry stores the full resolved
            // id so confirmation does not resolve again.
            Optional<ProtectionBackupMetadata> metadata = resolveBackup(region.getId(), backupId);
            schedulerAdapter.runAtSender(sender, () -> {
                if (metadata.isEmpty()) {
                    messagesManager.send(sender, "backup-not-found", placeholders(
                            "region", region.getName(),
                            "backup", backupId
                    ));
                    return;
                }
                pendingRestores.put(
                        senderKey(sender),
                        new PendingRestore(region.getId(), metadata.get().id(), System.currentTimeMillis())
                );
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
        // The pending entry is removed before any check, so an expired or orphaned confirmation is
        // consumed and a second confirm reports it missing.
        PendingRestore pending = pendingRestores.remove(senderKey(sender));
        if (pending == null) {
            messagesManager.send(sender, "backup-confirm-missing");
            return;
        }
        // With a 30 second timeout the limit is 30000 ms, so an entry created 31000 ms ago is
        // rejected as expired.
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

    public void restoreBackup(CommandSender sender, ProtectionRegion region, String backupId) {
        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled()) {
            send(sender, "backups-disabled", Map.of());
            return;
        }
        // A null region or backup id turns into empty placeholder strings; send also drops the
        // message if the sender is null.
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
                // Unlike prepareRestore, this path starts the restore with no confirmation step.
                startRestore(sender, region, metadata.get().id(), config);
            });
        });
    }

    private void startRestore(CommandSender sender, ProtectionRegion region, String backupId, ProtectionBackupConfig config) {
        // Acts as a per-region lock; a second restore of the same region is refused until the
        // first releases it.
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
        // LOAD progress goes from 0.0 before reading storage to 1.0 once the backup is in memory.
        progress.update(ProtectionBackupProgress.Phase.LOAD, 0.0);
        schedulerAdapter.runAsync(() -> {
            final ProtectionBackup backup;
            try {
                backup = storage.load(region.getId(), backupId);
            } catch (IOException exception) {
                // The lock is released before reporting, so the user can retry right after an I/O
                // error.
                runningRestores.remove(region.getId());
                progress.fail();
                send(sender, "backup-restore-error", placeholders(
                        "region", region.getName(),
                        "backup", backupId,
                        "error", exception.getMessage()
                ));
                return;
            }
            progress.update(ProtectionBackupProgress.Phase.LOAD, 1.0);
            // The task receives the config snapshot taken when the command ran, and its callback
            // releases the region lock before finishing the progress display and notifying.
            new ProtectionBackupRestoreTask(schedulerAdapter, serializer, config, backup, progress, result -> {
                runningRestores.remove(region.getId());
                if (result.success()) {
                    progress.complete();
                } else {
                    progress.fail();
                }
                notifyRestoreResult(sender, region, backup.metadata(), result);
            }).start();
        });
    }

    /**
     * Restaura todos los backups existentes que no tengan una zona de protección asociada.
     *
     * @param sender Remitente que ejecuta el comando (consola o jugador).
     */
    public void restoreAll(CommandSender sender) {
        ProtectionBackupConfig config = backupConfig;
        if (!config.enabled()) {
            send(sender, "backups-disabled", Map.of());
            return;
        }
        // compareAndSet allows only one bulk run at a time; the flag is cleared when the id list
        // is empty or when the queue reaches its end.
        if (!bulkRestoreRunning.compareAndSet(false, true)) {
            send(sender, "backup-restore-all-busy", Map.of());
            return;
        }
        schedulerAdapter.runAsync(() -> {
            // Listing ids and the whole queue walk run inside this one async task.
            List<UUID> regionIds = storage.listAllRegionIdsWithBackups();
            if (regionIds.isEmpty()) {
                bulkRestoreRunning.set(false);
                send(sender, "backup-restore-all-none", Map.of());
                return;
            }

            send(sender, "backup-restore-all-started", Map.of("count", Integer.toString(regionIds.size())));
            plugin.getLogger().info("[Backups] Iniciando restauracion masiva de " + regionIds.size() + " protecciones desde backups...");

            // Queue starts at index 0 with all three counters at zero.
            processBulkRestoreQueue(sender, regionIds, 0, 0, 0, 0, config);
        });
    }

    /**
     * Walks the ids by recursion, one call per id, and passes the counters as arguments; each id
     * adds to exactly one of success, existing or failed. For three ids where one region exists,
     * one rebuilds and one has no listed backups, it ends with success 1, existing 1 and failed 1.
     */
    private void processBulkRestoreQueue(CommandSender sender, List<UUID> regionIds, int index, int successCount, int existingCount, int failedCount, ProtectionBackupConfig config) {
        if (index >= regionIds.size()) {
            bulkRestoreRunning.set(false);
            send(sender, "backup-restore-all-complete", Map.of(
                    "success", Integer.toString(successCount),
                    "existing", Integer.toString(existingCount),
                    "failed", Integer.toString(failedCount)
            ));
            plugin.getLogger().info("[Backups] Restauracion completada: " + successCount + " nuevas registradas, " + existingCount + " ya existentes, " + failedCount + " con errores.");
            return;
        }

        UUID regionId = regionIds.get(index);
        // A region already present is counted as existing and left untouched.
        if (regionManager.getRegionById(regionId).isPresent()) {
            // Ya existe la región; se omite.
            processBulkRestoreQueue(sender, regionIds, index + 1, successCount, existingCount + 1, failedCount, config);
            return;
        }

        // An id with no listed backups counts as failed.
        List<ProtectionBackupMetadata> list = storage.list(regionId);
        if (list.isEmpty()) {
            processBulkRestoreQueue(sender, regionIds, index + 1, successCount, existingCount, failedCount + 1, config);
            return;
        }

        // Only the first entry storage.list returns is used, and reconstructRegion gets null for
        // the backup, so the region is rebuilt from metadata fields alone and no blocks are placed
        // from backup data.
        ProtectionBackupMetadata latestMetadata = list.getFirst();
        try {
            ProtectionRegion reconstructed = reconstructRegion(latestMetadata, null);
            // addRegion returning false counts as failed, and the region is not saved.
            if (regionManager.addRegion(reconstructed)) {
                // Persistir de forma explícita e informar por consola.
                regionManager.storage().saveRegion(reconstructed);
                // Places the protector block afterwards on the scheduler thread for that block
                // position.
                ensureProtectorBlock(reconstructed);
                plugin.getLogger().info("[Backups] Proteccion restaurada en BD: " + reconstructed.getName() + " (" + regionId + ") para " + reconstructed.getOwnerName() + " en " + reconstructed.getWorldName() + ".");
                
                // Notificar progreso intermedio
                int currentIdx = index + 1;
                int total = regionIds.size();
                send(sender, "backup-restore-all-progress", Map.of(
                        "current", Integer.toString(currentIdx),
                        "total", Integer.toString(total),
                        "region", reconstructed.getName()
                ));
                
                processBulkRestoreQueue(sender, regionIds, index + 1, successCount + 1, existingCount, failedCount, config);
            } else {
                processBulkRestoreQueue(sender, regionIds, index + 1, successCount, existingCount, failedCount + 1, config);
            }
        } catch (Exception exception) {
            plugin.getLogger().warning("[Backups] Error al reconstruir region " + regionId + ": " + exception.getMessage());
            processBulkRestoreQueue(sender, regionIds, index + 1, successCount, existingCount, failedCount + 1, config);
        }
    }

    /**
     * Does nothing if the world is not loaded; otherwise it runs on the scheduler thread for the
     * protector's x and z, and it sets the block only when that block is empty or air, so an
     * existing block is kept.
     */
    private void ensureProtectorBlock(ProtectionRegion region) {
        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) {
            return;
        }
        schedulerAdapter.runAtBlock(world, region.getProtectorX(), region.getProtectorZ(), () -> {
            try {
                Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
                if (block.isEmpty() || block.getType().isAir()) {
                    Material mat = region.getProtectionBlockMaterial();
                    // A missing or air material falls back to emerald block so a visible block is
                    // always placed.
                    if (mat == null || mat.isAir()) {
                        mat = Material.EMERALD_BLOCK;
                    }
                    block.setType(mat);
                }
            } catch (Exception ignored) {
            }
        });
    }

    /**
     * Rebuilds a region from stored bounds and names alone; the backup parameter is not read here.
     */
    private ProtectionRegion reconstructRegion(ProtectionBackupMetadata metadata, ProtectionBackup backup) {
        UUID regionId = metadata.regionId();
        // A missing or blank owner name becomes "Unknown", which also feeds the region name and
        // the fallback UUID.
        String ownerName = metadata.ownerName() != null && !metadata.ownerName().isBlank() ? metadata.ownerName() : "Unknown";
        UUID ownerUuid = null;
        try {
            // Lookup by name; any exception is ignored and leads to the name-based UUID below.
            OfflinePlayer offline = Bukkit.getOfflinePlayer(ownerName);
            if (offline != null && offline.getUniqueId() != null) {
                ownerUuid = offline.getUniqueId();
            }
        } catch (Exception ignored) {
        }
        
        // Si no se pudo resolver el UUID, generar uno offline consistente basado en el nombre en minúsculas.
        if (ownerUuid == null) {
            // Because the name is lower-cased first, "Steve" and "steve" give the same UUID.
            ownerUuid = UUID.nameUUIDFromBytes(("offline:" + ownerName.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
        }
        
        int minX = metadata.minX();
        int minY = metadata.minY();
        int minZ = metadata.minZ();
        int maxX = metadata.maxX();
        int maxY = metadata.maxY();
        int maxZ = metadata.maxZ();
        
        // Integer halves of the spans, floored at zero for inverted bounds. With x from 100 to 120
        // and z from 50 to 66 the radii are 10 and 8, so radius is 10.
        int radiusX = Math.max(0, (maxX - minX) / 2);
        int radiusZ = Math.max(0, (maxZ - minZ) / 2);
        int radius = Math.max(radiusX, radiusZ);
        
        // The protector sits at the horizontal centre, (100 + 120) / 2 = 110 in the example, on
        // the bottom layer minY.
        int protectorX = (minX + maxX) / 2;
        int protectorY = minY;
        int protectorZ = (minZ + maxZ) / 2;
        
        // The rebuilt region always uses emerald block with no custom block type id.
        Material blockMaterial = Material.EMERALD_BLOCK;
        String blockTypeId = null;
        
        // Without a stored region name, the name is built from the owner name.
        String regionName = metadata.regionName() != null && !metadata.regionName().isBlank() ? metadata.regionName() : "Proteccion de " + ownerName;
        
        // Flags come from the configured defaults, and the member map below is empty.
        Map<ProtectionFlag, Boolean> flags = configManager.defaultFlags();
        // Home is centred on the protector block, one block above it, with zero yaw and pitch.
        RegionLocation home = new RegionLocation(metadata.worldName(), protectorX + 0.5, protectorY + 1.0, protectorZ + 0.5, 0.0f, 0.0f);
        
        ProtectionRegion region = new ProtectionRegion(
                regionId,
                ownerUuid,
                ownerName,
                metadata.worldName(),
                protectorX,
                protectorY,
                protectorZ,
                minX,
                minY,
                minZ,
                maxX,
                maxY,
                maxZ,
                radius,
                metadata.createdAt() > 0 ? metadata.createdAt() : System.currentTimeMillis(),
                Map.of(),
                flags,
                regionName,
                home,
                blockMaterial,
                blockTypeId,
                "%prefix%&aEntrando a la protección de &f%owner%&a.",
                "%prefix%&eSaliendo de la protección de &f%owner%&e."
        );
        
        // Server id comes from "network.server-id" in the config, defaulting to "local".
        region.setServerId(configManager.config().getString("network.server-id", "local"));
        return region;
    }

    private void submitBackup(
            CommandSender sender,
            ProtectionRegion sourceRegion,
            String source,
            boolean notifySender,
            Runnable afterCompletion
    ) {
        ProtectionBackupConfig config = backupConfig;
        // Capture works on the copy returned by copy() rather than on the region passed in.
        ProtectionRegion region = sourceRegion.copy();
        long volume = volume(region);
        // Size is checked before taking the lock: with maxZoneBlocks 1000000, a zone of 1200000
        // blocks is refused.
        if (volume > config.maxZoneBlocks()) {
            if (notifySender) {
                send(sender, "backup-zone-too-large", placeholders(
                        "region", region.getName(),
                        "blocks", Long.toString(volume),
                        "max_blocks", Long.toString(config.maxZoneBlocks())
                ));
            } else {
                plugin.getLogger().warning("[Backups] Backup omitido por tamano: " + region.getName() + " (" + volume + " bloques).");
            }
            // afterCompletion runs on every exit so the automatic chain moves on to the next
            // region.
            afterCompletion.run();
            return;
        }
        // Per-region lock; a second backup of the same region is refused while one is in flight.
        if (!runningBackups.add(region.getId())) {
            if (notifySender) {
                send(sender, "backup-busy", placeholders("region", region.getName()));
            }
            afterCompletion.run();
            return;
        }
        // The id and the timestamp are fixed here and passed to the capture task, so they are
        // known before capture starts.
        String backupId = newBackupId();
        long createdAt = System.currentTimeMillis();
        if (notifySender) {
            send(sender, "backup-started", placeholders(
                    "region", region.getName(),
                    "backup", backupId,
                    "blocks", Long.toString(volume)
            ));
        }
        ProtectionBackupProgress progress = ProtectionBackupBossBarProgress.create(
                messagesManager,
                schedulerAdapter,
                sender,
                ProtectionBackupBossBarProgress.Mode.BACKUP,
                region.getName(),
                backupId
        );
        // The capture task's callback passes its result to saveCaptureResult, along with this
        // call's sender, config snapshot and callback.
        new ProtectionBackupCaptureTask(schedulerAdapter, serializer, config, region, backupId, createdAt, source, volume, progress, result ->
                saveCaptureResult(sender, region, config, result, notifySender, afterCompletion, progress)
        ).start();
    }

    /**
     * Every path here releases the region lock and runs afterCompletion once: the failure branch
     * does both directly, and the success branch does both in the async finally block, including
     * after the early return for an unchanged backup.
     */
    private void saveCaptureResult(
            CommandSender sender,
            ProtectionRegion region,
            ProtectionBackupConfig config,
            ProtectionBackupCaptureTask.CaptureResult result,
            boolean notifySender,
            Runnable afterCompletion,
            ProtectionBackupProgress progress
    ) {
        if (!result.success()) {
            runningBackups.remove(region.getId());
            progress.fail();
            if (notifySender) {
                send(sender, result.errorMessageKey(), placeholders("region", region.getName()));
            } else {
                plugin.getLogger().warning("[Backups] No se pudo crear backup de " + region.getName() + ": " + result.errorMessageKey());
            }
            afterCompletion.run();
            return;
        }
        schedulerAdapter.runAsync(() -> {
            try {
                progress.update(ProtectionBackupProgress.Phase.SAVE, 0.95);
                // The per-protection cap is passed to storage; false means storage did not write
                // the backup, which is reported as unchanged.
                boolean saved = storage.save(result.backup(), config.maxBackupsPerProtection());
                progress.update(ProtectionBackupProgress.Phase.SAVE, 1.0);
                if (!saved) {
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
                    plugin.getLogger().warning("[Backups] No se pudo guardar backup de " + region.getName() + ": " + exception.getMessage());
                }
                // On a save error the progress display is failed after the notice; the finally
                // block still releases the lock.
                progress.fail();
            } finally {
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
        // A failed restore uses the task's own message key with the metadata placeholders.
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
     * Cancels any previous job before scheduling, so at most one automatic job is active.
     */
    private void restartAutomaticTask() {
        SchedulerAdapter.ScheduledHandle previous = automaticTask;
        if (previous != null) {
            previous.cancel();
            automaticTask = null;
        }
        ProtectionBackupConfig config = this.backupConfig;
        if (!config.enabled() || !config.autoBackupEnabled()) {
            return;
        }
        // The initial delay equals the interval, so with 60 minutes the first cycle runs 60
        // minutes after reload, not at once.
        automaticTask = schedulerAdapter.runAsyncAtFixedRate(
                this::runAutomaticCycle,
                config.autoBackupIntervalMinutes(),
                config.autoBackupIntervalMinutes(),
                TimeUnit.MINUTES
        );
    }

    private void runAutomaticCycle() {
        ProtectionBackupConfig config = this.backupConfig;
        // Checked again on each run because reload may have swapped the config since scheduling.
        if (!config.enabled() || !config.autoBackupEnabled()) {
            return;
        }
        // A cycle that is still walking regions when the timer fires makes the new run skip.
        if (!automaticRunning.compareAndSet(false, true)) {
            plugin.getLogger().info("[Backups] Ciclo automatico omitido: ya hay otro ciclo en curso.");
            return;
        }
        // The region list is taken once per cycle and walked by index.
        List<ProtectionRegion> regions = regionManager.getAllRegions();
        runAutomaticBackup(regions, 0);
    }

    private void runAutomaticBackup(List<ProtectionRegion> regions, int index) {
        if (index >= regions.size()) {
            automaticRunning.set(false);
            return;
        }
        // The next region is submitted only from the previous one's completion callback, so an
        // automatic cycle backs up one region at a time.
        submitBackup(null, regions.get(index), "auto", false, () -> runAutomaticBackup(regions, index + 1));
    }

    /**
     * Exact case-insensitive match first; otherwise a prefix counts only if exactly one id
     * matches. With ids "abc1" and "abd2", "ab" resolves to nothing and "abc" resolves to "abc1".
     */
    private Optional<ProtectionBackupMetadata> resolveBackup(UUID regionId, String backupId) {
        String normalized = backupId == null ? "" : backupId.trim().toLowerCase(java.util.Locale.ROOT);
        if (normalized.isBlank()) {
            return Optional.empty();
        }
        List<ProtectionBackupMetadata> backups = storage.list(regionId);
        Optional<ProtectionBackupMetadata> exact = backups.stream()
                .filter(metadata -> metadata.id().equalsIgnoreCase(normalized))
                .findFirst();
        if (exact.isPresent()) {
            return exact;
        }
        List<ProtectionBackupMetadata> prefixMatches = backups.stream()
                .filter(metadata -> metadata.id().toLowerCase(java.util.Locale.ROOT).startsWith(normalized))
                .toList();
        return prefixMatches.size() == 1 ? Optional.of(prefixMatches.getFirst()) : Optional.empty();
    }

    private void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // A null sender, as on automatic and claim backups, drops the message silently.
        if (sender == null || key == null || key.isBlank()) {
            return;
        }
        // Delivered on the sender's thread because callers run on async threads.
        schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, key, placeholders));
    }

    private void sendConsole(String key, Map<String, String> placeholders) {
        // Runs on the global scheduler thread and always targets the console sender.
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

    /**
     * Reads arguments as key/value pairs; an odd trailing key is dropped, so ("a", "1", "b") gives
     * {a=1}.
     */
    private Map<String, String> placeholders(String... values) {
        HashMap<String, String> placeholders = new HashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            placeholders.put(values[index], values[index + 1]);
        }
        return placeholders;
    }

    /**
     * Players are keyed by UUID; other senders by a lower-cased name with a "console:" prefix, so
     * they cannot clash with a UUID key.
     */
    private String senderKey(CommandSender sender) {
        if (sender instanceof Player player) {
            return player.getUniqueId().toString();
        }
        return "console:" + sender.getName().toLowerCase(java.util.Locale.ROOT);
    }

    private String newBackupId() {
        // Produces "yyyyMMdd-HHmmss-" followed by the first 8 characters of a random UUID, so ids
        // made in the same second still differ.
        String timestamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(Instant.now().atZone(ZoneId.systemDefault()));
        return timestamp + "-" + UUID.randomUUID().toString().substring(0, 8);
    }

    private long volume(ProtectionRegion region) {
        return region.volume();
    }

    /**
     * Holds what confirmRestore needs: the region id, the resolved full backup id, and the
     * creation time for the timeout check.
     */
    private record PendingRestore(
            UUID regionId,
            String backupId,
            long createdAtMillis
    ) {
    }
}
