/*
 * Runs data migrations into the plugin's region storage: YAML to SQL (from a command or at
 * startup), and imports from ProtectionStones through WorldGuard and from a RoyaleProtectionBlocks
 * database file. Each import also has a scan variant that runs as a dry run. One AtomicBoolean
 * makes sure only one migration runs at a time across all entry points; every path claims it with
 * compareAndSet and releases it on early exit or in a finally block. Command-started work runs on
 * the scheduler, async for YAML and Royale and on the global scheduler for ProtectionStones, and
 * its results go back to the sender through runAtSender. The startup migration runs synchronously
 * and only logs.
 */
package org.bralevan.axoprotectionblock.migration;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.ProtectionStorage;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.region.SqlProtectionStorage;
import org.bralevan.axoprotectionblock.region.YamlProtectionStorage;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProtectionMigrationManager {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final ProtectionStorage activeStorage;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * Shared busy flag for every migration. Once it is claimed, each exit path must set it back to
     * false, or all later migrations would answer "busy" until restart.
     */
    private final AtomicBoolean migrationRunning = new AtomicBoolean(false);

    public ProtectionMigrationManager(
            JavaPlugin plugin,
            ConfigManager configManager,
            MessagesManager messagesManager,
            RegionManager regionManager,
            ProtectionBlockManager protectionBlockManager,
            ProtectionStorage activeStorage,
            SchedulerAdapter schedulerAdapter
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.activeStorage = activeStorage;
        this.schedulerAdapter = schedulerAdapter;
    }

    /**
     * If the active storage is already SQL it is reused and the region manager is reloaded
     * afterwards. Otherwise a temporary SQL storage is opened, no reload happens, and the storage
     * is closed in the finally block.
     */
    public void migrateYamlToSql(CommandSender sender) {
        if (!migrationRunning.compareAndSet(false, true)) {
            messagesManager.send(sender, "migration-busy");
            return;
        }
        messagesManager.send(sender, "migration-started");
        schedulerAdapter.runAsync(() -> {
            SqlProtectionStorage sqlStorage = null;
            boolean closeAfterMigration = false;
            try {
                try {
                    if (activeStorage instanceof SqlProtectionStorage activeSqlStorage) {
                        sqlStorage = activeSqlStorage;
                    } else {
                        sqlStorage = new SqlProtectionStorage(plugin, configManager);
                        closeAfterMigration = true;
                    }
                } catch (RuntimeException exception) {
                    plugin.getLogger().severe("No se pudo inicializar SQL para migrar: " + exception.getMessage());
                    schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, "migration-sql-disabled"));
                    return;
                }

                // Reload is passed as !closeAfterMigration. For example, with YAML active,
                // closeAfterMigration is true, so reload is false, because the live storage was
                // not changed.
                MigrationResult result = runYamlToSqlMigration(sqlStorage, !closeAfterMigration);
                schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, "migration-complete", result.placeholders()));
            } catch (Exception exception) {
                plugin.getLogger().severe("Migración YAML -> SQL fallida: " + exception.getMessage());
                schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, "migration-failed"));
            } finally {
                // The temporary storage is closed whether the migration succeeded, failed or
                // returned early; an active storage that was reused is left open.
                if (closeAfterMigration && sqlStorage != null) {
                    sqlStorage.close();
                }
                migrationRunning.set(false);
            }
        });
    }

    /**
     * Only runs when the active storage is SQL. It uses the calling thread, has no sender to
     * notify, and does not reload regions.
     */
    public void migrateYamlToSqlOnStartup() {
        if (!(activeStorage instanceof SqlProtectionStorage sqlStorage)) {
            return;
        }
        if (!migrationRunning.compareAndSet(false, true)) {
            plugin.getLogger().warning("No se inició la migración automática YAML -> SQL porque ya hay una migración en curso.");
            return;
        }
        try {
            MigrationResult result = runYamlToSqlMigration(sqlStorage, false);
            // There are three log outcomes. Ten YAML regions that are all already in SQL give
            // inserted 0 and errors 0, which selects the second branch. The summary's backup path
            // is empty when no backup was made.
            if (result.yamlRegions() == 0) {
                plugin.getLogger().info("Migración automática YAML -> SQL: no hay protecciones YAML de usuarios para migrar.");
            } else if (result.inserted() == 0 && result.errors() == 0) {
                plugin.getLogger().info("Migración automática YAML -> SQL: SQL ya contiene las protecciones YAML de usuarios.");
            } else {
                plugin.getLogger().info("Migración automática YAML -> SQL finalizada. Insertadas=" + result.inserted()
                        + ", duplicadas=" + result.skipped()
                        + ", errores=" + result.errors()
                        + ", backup=" + result.backupPath() + ".");
            }
        } catch (Exception exception) {
            plugin.getLogger().severe("Migración automática YAML -> SQL fallida: " + exception.getMessage());
        } finally {
            migrationRunning.set(false);
        }
    }

    public void scanProtectionStones(CommandSender sender) {
        runProtectionStones(sender, true);
    }

    public void migrateProtectionStones(CommandSender sender) {
        runProtectionStones(sender, false);
    }

    public void scanRoyaleProtectionBlocks(CommandSender sender, String sourcePath) {
        runRoyaleProtectionBlocks(sender, sourcePath, true);
    }

    public void migrateRoyaleProtectionBlocks(CommandSender sender, String sourcePath) {
        runRoyaleProtectionBlocks(sender, sourcePath, false);
    }

    /**
     * WorldGuard being enabled is checked on the calling thread before scheduling; if it is
     * missing, the busy flag is released before the message is sent.
     */
    private void runProtectionStones(CommandSender sender, boolean dryRun) {
        if (!migrationRunning.compareAndSet(false, true)) {
            messagesManager.send(sender, "migration-busy");
            return;
        }
        if (plugin.getServer().getPluginManager().isPluginEnabled("WorldGuard")) {
            messagesManager.send(sender, dryRun ? "migration-protectionstones-scan-started" : "migration-protectionstones-started");
        } else {
            migrationRunning.set(false);
            messagesManager.send(sender, "migration-protectionstones-worldguard-missing");
            return;
        }

        schedulerAdapter.runGlobal(() -> {
            try {
                ProtectionStonesMigrationService migrationService = new ProtectionStonesMigrationService(
                        plugin,
                        configManager,
                        regionManager,
                        protectionBlockManager,
                        activeStorage
                );
                // A fresh service is built for each run; dryRun only decides between scan and
                // migrate and which completion message is sent.
                ProtectionStonesMigrationService.ProtectionStonesMigrationSummary result = dryRun ? migrationService.scan() : migrationService.migrate();
                schedulerAdapter.runAtSender(sender, () -> messagesManager.send(
                        sender,
                        dryRun ? "migration-protectionstones-scan-complete" : "migration-protectionstones-complete",
                        result.placeholders()
                ));
            } catch (NoClassDefFoundError error) {
                plugin.getLogger().severe("WorldGuard no esta disponible para migrar ProtectionStones: " + error.getMessage());
                schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, "migration-protectionstones-worldguard-missing"));
            } catch (Exception exception) {
                plugin.getLogger().severe("Migracion ProtectionStones fallida: " + exception.getMessage());
                schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, "migration-failed"));
            } finally {
                migrationRunning.set(false);
            }
        });
    }

    private void runRoyaleProtectionBlocks(CommandSender sender, String sourcePath, boolean dryRun) {
        if (!migrationRunning.compareAndSet(false, true)) {
            messagesManager.send(sender, "migration-busy");
            return;
        }
        // The source path is resolved only to check that the file exists and to report it; the raw
        // sourcePath is passed on to the service as well.
        File databaseFile = RoyaleProtectionBlocksMigrationService.resolveDatabaseFile(plugin, sourcePath);
        if (!databaseFile.isFile()) {
            migrationRunning.set(false);
            messagesManager.send(sender, "migration-royale-source-missing", Map.of("source", databaseFile.getPath()));
            return;
        }
        messagesManager.send(sender, dryRun ? "migration-royale-scan-started" : "migration-royale-started", Map.of("source", databaseFile.getPath()));

        schedulerAdapter.runAsync(() -> {
            try {
                RoyaleProtectionBlocksMigrationService migrationService = new RoyaleProtectionBlocksMigrationService(
                        plugin,
                        configManager,
                        regionManager,
                        protectionBlockManager,
                        activeStorage,
                        sourcePath
                );
                RoyaleProtectionBlocksMigrationService.RoyaleMigrationSummary result = dryRun ? migrationService.scan() : migrationService.migrate();
                schedulerAdapter.runAtSender(sender, () -> messagesManager.send(
                        sender,
                        dryRun ? "migration-royale-scan-complete" : "migration-royale-complete",
                        result.placeholders()
                ));
            } catch (Exception exception) {
                plugin.getLogger().severe("Migracion RoyaleProtectionBlocks fallida: " + exception.getMessage());
                schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, "migration-failed"));
            } finally {
                migrationRunning.set(false);
            }
        });
    }

    /**
     * Loads every YAML region and the set of region IDs already in SQL, then sorts each region
     * into one bucket. Invalid regions count as errors, an ID already present counts as skipped,
     * and anything else is saved strictly. A backup is made only when at least one valid region is
     * still missing from SQL, so repeat runs with nothing new create no backup folder.
     */
    private MigrationResult runYamlToSqlMigration(SqlProtectionStorage sqlStorage, boolean reloadActiveStorage) throws Exception {
        int inserted = 0;
        int skipped = 0;
        int errors = 0;
        File backupFolder = null;
        YamlProtectionStorage yamlStorage = new YamlProtectionStorage(plugin, configManager);
        List<ProtectionRegion> yamlRegions = yamlStorage.load();
        Set<UUID> existingSqlIds = sqlStorage.regionIds();
        boolean hasMissingValidRegion = hasMissingValidRegion(yamlRegions, existingSqlIds);
        if (hasMissingValidRegion) {
            backupFolder = yamlStorage.backup("yaml-to-sql");
            plugin.getLogger().info("Backup YAML creado antes de migrar: " + backupFolder.getPath());
        }
        plugin.getLogger().info("Iniciando migración YAML -> SQL. Regiones YAML de usuarios: " + yamlRegions.size());
        for (int index = 0; index < yamlRegions.size(); index++) {
            ProtectionRegion region = yamlRegions.get(index);
            if (!isValid(region)) {
                errors++;
                plugin.getLogger().warning("Región YAML ignorada por datos inválidos: " + (region == null ? "null" : region.getId()));
            } else if (existingSqlIds.contains(region.getId())) {
                skipped++;
            } else {
                try {
                    sqlStorage.saveRegionStrict(region);
                    // After a save the ID is added to the set, so a later YAML entry with the same
                    // ID is counted as skipped instead of being inserted again.
                    existingSqlIds.add(region.getId());
                    inserted++;
                } catch (RuntimeException exception) {
                    errors++;
                    plugin.getLogger().warning("No se pudo migrar " + region.getId() + ": " + exception.getMessage());
                }
                // The progress check is only evaluated for regions that reach the insert branch.
                // The 25th region (index 24) logs if it is inserted, and the last region logs if
                // it is inserted.
                if ((index + 1) % 25 == 0 || index + 1 == yamlRegions.size()) {
                    plugin.getLogger().info("Migración YAML -> SQL: " + (index + 1) + "/" + yamlRegions.size()
                            + " procesadas, " + inserted + " insertadas, " + skipped + " duplicadas, " + errors + " errores.");
                }
            }
        }
        // Reloads only when asked to and when at least one region was actually inserted.
        if (reloadActiveStorage && inserted > 0) {
            regionManager.load();
        }
        plugin.getLogger().info("Migración YAML -> SQL finalizada. Insertadas=" + inserted
                + ", duplicadas=" + skipped
                + ", errores=" + errors + ".");
        // yamlRegions counts every loaded entry, invalid ones included, which is why the startup
        // log can take the summary branch because of errors alone.
        return new MigrationResult(yamlRegions.size(), inserted, skipped, errors, backupFolder);
    }

    /**
     * Stops at the first valid region whose ID is not yet in SQL.
     */
    private boolean hasMissingValidRegion(List<ProtectionRegion> yamlRegions, Set<UUID> existingSqlIds) {
        for (ProtectionRegion region : yamlRegions) {
            if (isValid(region) && !existingSqlIds.contains(region.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A region is valid only if it has a non-null ID, an owner UUID, a non-blank world name and a
     * protection material that is a block.
     */
    private boolean isValid(ProtectionRegion region) {
        return region != null
                && region.getId() != null
                && region.getOwnerUuid() != null
                && region.getWorldName() != null
                && !region.getWorldName().isBlank()
                && region.getProtectionBlockMaterial() != null
                && region.getProtectionBlockMaterial().isBlock();
    }

    private record MigrationResult(int yamlRegions, int inserted, int skipped, int errors, File backupFolder) {
        /**
         * Map.of rejects null values, which is why the backup placeholder goes through backupPath
         * instead of using the folder directly.
         */
        private Map<String, String> placeholders() {
            return Map.of(
                    "inserted", Integer.toString(inserted),
                    "skipped", Integer.toString(skipped),
                    "errors", Integer.toString(errors),
                    "backup", backupPath()
            );
        }

        private String backupPath() {
            // With no backup folder this gives an empty string rather than null.
            return backupFolder == null ? "" : backupFolder.getPath();
        }
    }
}
