/*
 * Moves protection regions between the plugin's own storage backends (YAML, SQLite, MySQL) and
 * imports regions from other protection plugins into the active storage. One atomic flag is shared
 * by every entry point that starts a migration, so only one migration can run at a time. At
 * startup the backend recorded in storage/backend.yml is compared with the configured one, and
 * missing regions are copied from the old backend into the active storage. The backend is recorded
 * again only when that run had no errors. Command-driven migrations are handed to the scheduler,
 * and their results go back to the sender through runAtSender.
 */
package org.bralevan.axoprotectionblock.migration;

import java.io.File;
import java.io.IOException;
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
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProtectionMigrationManager {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    /**
     * Destination of every copy this class performs. The SQL-specific paths also need it to be a
     * SqlProtectionStorage, and otherwise they skip or open a separate SQL storage.
     */
    private final ProtectionStorage activeStorage;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * Claimed with compareAndSet(false, true) and released with set(false). Every path that claims
     * it must release it, either in a finally block or right before an early return, or all later
     * migrations report busy.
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
     * Runs synchronously on the caller's thread and takes one of three paths. The first handles a
     * backend change since the last recorded run, the second a first run with no usable record,
     * and the third the same backend as before.
     */
    public void migrateChangedStorageOnStartup() {
        if (!this.migrationRunning.compareAndSet(false, true)) {
            this.plugin.getLogger().warning("No se inició la migración de almacenamiento porque ya hay una migración en curso.");
            return;
        }

        // Example: sql enabled with type "mysql" while backend.yml holds "sqlite" gives current
        // MYSQL and previous SQLITE, so the changed-backend branch below runs.
        StorageBackend currentBackend = StorageBackend.active(this.configManager);
        StorageBackend previousBackend = this.readLastBackend();
        // Starts true so that when the backend is unchanged and is YAML, no branch runs and the
        // backend is still recorded.
        boolean migrationSucceeded = true;
        try {
            if (previousBackend != null && previousBackend != currentBackend) {
                StorageMigrationSummary summary = this.migrateStorageBackend(previousBackend, currentBackend);
                this.plugin.getLogger().info("Migración de almacenamiento " + previousBackend.label() + " -> " + currentBackend.label() + " finalizada. " +
                    "Leídas=" + summary.sourceRegions() + ", insertadas=" + summary.inserted() + ", existentes=" + summary.skipped() + ", errores=" + summary.errors() + ".");
                // Any error keeps the old backend in the state file, so the next startup retries
                // the same copy. Regions copied this time are then counted as existing and
                // skipped.
                migrationSucceeded = summary.errors() == 0;
                // Returning inside the try still runs the finally block, which records the backend
                // on success and releases the flag.
                return;
            }

            // A missing state file, and a blank or unknown backend value in it, both reach this
            // branch.
            if (previousBackend == null) {
                migrationSucceeded = this.runFirstStartupCompatibilityMigrations(currentBackend);
                return;
            }

            // With an unchanged SQL backend, YAML files are scanned again so regions still only in
            // YAML reach SQL. A log line is written only when something was inserted or failed.
            if (currentBackend.isSql() && this.activeStorage instanceof SqlProtectionStorage sqlStorage) {
                MigrationResult result = this.runYamlToSqlMigration(sqlStorage, false);
                if (result.yamlRegions() > 0 && (result.inserted() > 0 || result.errors() > 0)) {
                    this.plugin.getLogger().info("Migración automática YAML -> SQL finalizada. Insertadas=" + result.inserted()
                        + ", duplicadas=" + result.skipped() + ", errores=" + result.errors() + ", backup=" + result.backupPath() + ".");
                }
                migrationSucceeded = result.errors() == 0;
            }
        } catch (Exception exception) {
            migrationSucceeded = false;
            this.plugin.getLogger().severe("Migración automática de almacenamiento fallida: " + exception.getMessage());
        } finally {
            // Recording only on success is what makes a failed startup migration repeat on the
            // next start.
            if (migrationSucceeded) {
                this.writeLastBackend(currentBackend);
            }
            this.migrationRunning.set(false);
        }
    }

    /**
     * Claims the flag on the calling thread before scheduling, so a second command gets
     * migration-busy at once. The actual work runs asynchronously.
     */
    public void migrateYamlToSql(CommandSender sender) {
        if (!this.migrationRunning.compareAndSet(false, true)) {
            this.messagesManager.send(sender, "migration-busy");
            return;
        }

        this.messagesManager.send(sender, "migration-started");
        this.schedulerAdapter.runAsync(() -> {
            // Marks whether the SQL storage was opened here; only such a storage is closed in the
            // finally block, and the active storage stays open.
            boolean ownTemporaryStorage = false;
            SqlProtectionStorage sqlStorage = null;
            try {
                try {
                    if (this.activeStorage instanceof SqlProtectionStorage activeSqlStorage) {
                        sqlStorage = activeSqlStorage;
                    } else {
                        // When the active backend is not SQL, a separate SQL storage is built from
                        // config. A RuntimeException while building it is reported to the sender
                        // as migration-sql-disabled.
                        sqlStorage = new SqlProtectionStorage(this.plugin, this.configManager);
                        ownTemporaryStorage = true;
                    }
                } catch (RuntimeException exception) {
                    this.plugin.getLogger().severe("No se pudo inicializar SQL para migrar: " + exception.getMessage());
                    this.schedulerAdapter.runAtSender(sender, () -> this.messagesManager.send(sender, "migration-sql-disabled"));
                    // This return is inside the outer try, so the outer finally still releases the
                    // flag; sqlStorage is null here, so nothing is closed.
                    return;
                }

                // Passes true only when inserts go into the active storage, so the region manager
                // reload can only run in that case.
                MigrationResult result = this.runYamlToSqlMigration(sqlStorage, !ownTemporaryStorage);
                // Messages are sent through runAtSender instead of from the async thread that did
                // the work.
                this.schedulerAdapter.runAtSender(sender, () -> this.messagesManager.send(sender, "migration-complete", result.placeholders()));
            } catch (Exception exception) {
                this.plugin.getLogger().severe("Migración YAML -> SQL fallida: " + exception.getMessage());
                this.schedulerAdapter.runAtSender(sender, () -> this.messagesManager.send(sender, "migration-failed"));
            } finally {
                if (ownTemporaryStorage && sqlStorage != null) {
                    sqlStorage.close();
                }
                this.migrationRunning.set(false);
            }
        });
    }

    /**
     * Synchronous startup variant limited to YAML into SQL. It returns before touching the flag
     * when the active storage is not SQL, and it neither reads nor writes backend.yml.
     */
    public void migrateYamlToSqlOnStartup() {
        if (!(this.activeStorage instanceof SqlProtectionStorage sqlStorage)) {
            return;
        }
        if (!this.migrationRunning.compareAndSet(false, true)) {
            this.plugin.getLogger().warning("No se inició la migración automática YAML -> SQL porque ya hay una migración en curso.");
            return;
        }

        try {
            MigrationResult result = this.runYamlToSqlMigration(sqlStorage, false);
            // Example: no YAML regions logs the first message; 10 YAML regions all present in SQL
            // give inserted 0 and errors 0, which logs the second; anything else logs the counts.
            if (result.yamlRegions() == 0) {
                this.plugin.getLogger().info("Migración automática YAML -> SQL: no hay protecciones YAML de usuarios para migrar.");
            } else if (result.inserted() == 0 && result.errors() == 0) {
                this.plugin.getLogger().info("Migración automática YAML -> SQL: SQL ya contiene las protecciones YAML de usuarios.");
            } else {
                this.plugin.getLogger().info("Migración automática YAML -> SQL finalizada. Insertadas=" + result.inserted()
                    + ", duplicadas=" + result.skipped() + ", errores=" + result.errors() + ", backup=" + result.backupPath() + ".");
            }
        } catch (Exception exception) {
            this.plugin.getLogger().severe("Migración automática YAML -> SQL fallida: " + exception.getMessage());
        } finally {
            this.migrationRunning.set(false);
        }
    }

    /**
     * Path for a run with no recorded backend. On MySQL with an empty destination it first tries a
     * local SQLite database, and if that held any regions it returns without importing YAML.
     */
    private boolean runFirstStartupCompatibilityMigrations(StorageBackend currentBackend) throws Exception {
        boolean success = true;

        // Only an empty MySQL store is filled from SQLite, so a MySQL store that already holds
        // regions is never merged with a local SQLite file.
        if (currentBackend == StorageBackend.MYSQL && this.activeStorage.regionIds().isEmpty()) {
            StorageMigrationSummary sqliteSummary = this.migrateOptionalSource(StorageBackend.SQLITE, currentBackend);
            // sourceRegions includes invalid rows. Example: 3 SQLite rows with 1 invalid give
            // inserted 2 and errors 1, so false is returned and the YAML step is skipped.
            if (sqliteSummary.sourceRegions() > 0) {
                this.plugin.getLogger().info("Migración automática SQLite -> MySQL finalizada. Leídas=" + sqliteSummary.sourceRegions()
                    + ", insertadas=" + sqliteSummary.inserted() + ", existentes=" + sqliteSummary.skipped() + ", errores=" + sqliteSummary.errors() + ".");
                return sqliteSummary.errors() == 0;
            }

            // Reached when the SQLite file is absent (all-zero summary) or holds no rows, so the
            // YAML step below still runs.
            success = sqliteSummary.errors() == 0;
        }

        if (currentBackend.isSql() && this.activeStorage instanceof SqlProtectionStorage sqlStorage) {
            MigrationResult yamlResult = this.runYamlToSqlMigration(sqlStorage, false);
            if (yamlResult.yamlRegions() == 0) {
                this.plugin.getLogger().info("Migración automática YAML -> SQL: no hay protecciones YAML de usuarios para migrar.");
            } else if (yamlResult.inserted() == 0 && yamlResult.errors() == 0) {
                this.plugin.getLogger().info("Migración automática YAML -> SQL: SQL ya contiene las protecciones YAML de usuarios.");
            } else {
                this.plugin.getLogger().info("Migración automática YAML -> SQL finalizada. Insertadas=" + yamlResult.inserted()
                    + ", duplicadas=" + yamlResult.skipped() + ", errores=" + yamlResult.errors() + ", backup=" + yamlResult.backupPath() + ".");
            }
            // Combined so that an earlier SQLite error still makes the whole first run count as
            // failed.
            success = success && yamlResult.errors() == 0;
        }

        return success;
    }

    /**
     * YAML into an active SQL storage uses the YAML-specific path, which also makes a backup.
     * Every other pair, such as SQLite to MySQL or MySQL to YAML, uses the generic copy.
     */
    private StorageMigrationSummary migrateStorageBackend(StorageBackend sourceBackend, StorageBackend destinationBackend) throws Exception {
        if (sourceBackend == destinationBackend) {
            return new StorageMigrationSummary(0, 0, 0, 0);
        }
        // If the destination is SQL but the active storage is not a SqlProtectionStorage, this
        // falls through to the generic copy instead.
        if (sourceBackend == StorageBackend.YAML && destinationBackend.isSql() && this.activeStorage instanceof SqlProtectionStorage sqlStorage) {
            MigrationResult result = this.runYamlToSqlMigration(sqlStorage, false);
            return new StorageMigrationSummary(result.yamlRegions(), result.inserted(), result.skipped(), result.errors());
        }
        return this.migrateOptionalSource(sourceBackend, destinationBackend);
    }

    /**
     * A source with no data on disk yields an all-zero summary, which callers treat as success
     * with nothing read.
     */
    private StorageMigrationSummary migrateOptionalSource(StorageBackend sourceBackend, StorageBackend destinationBackend) throws Exception {
        ProtectionStorage sourceStorage = null;
        boolean ownSource = false;
        try {
            if (!sourceBackend.available(this.plugin)) {
                this.plugin.getLogger().info("Migración " + sourceBackend.label() + " -> " + destinationBackend.label() + ": no se encontró almacenamiento origen.");
                return new StorageMigrationSummary(0, 0, 0, 0);
            }

            // When source and destination are the same backend, the active storage is reused, and
            // every valid region is then counted as skipped. ownSource keeps the finally block
            // from closing the active storage.
            sourceStorage = sourceBackend == destinationBackend ? this.activeStorage : this.createStorage(sourceBackend);
            ownSource = sourceStorage != this.activeStorage;
            return this.copyMissingRegions(sourceStorage, this.activeStorage);
        } finally {
            if (ownSource && sourceStorage != null) {
                sourceStorage.close();
            }
        }
    }

    /**
     * A switch expression over the enum with no default, so adding a backend constant without a
     * case here fails to compile.
     */
    private ProtectionStorage createStorage(StorageBackend backend) {
        return switch (backend) {
            case YAML -> new YamlProtectionStorage(this.plugin, this.configManager);
            case SQLITE -> new SqlProtectionStorage(this.plugin, this.configManager, "sqlite");
            case MYSQL -> new SqlProtectionStorage(this.plugin, this.configManager, "mysql");
        };
    }

    /**
     * Loads every source region and takes one snapshot of destination ids, then writes only the
     * regions that are missing. Each region lands in exactly one count, so sourceRegions equals
     * inserted plus skipped plus errors.
     */
    private StorageMigrationSummary copyMissingRegions(ProtectionStorage sourceStorage, ProtectionStorage destinationStorage) {
        int inserted = 0;
        int skipped = 0;
        int errors = 0;

        List<ProtectionRegion> sourceRegions = sourceStorage.load();
        // Adding each inserted id below means a duplicate id later in the same source list is
        // counted as skipped, not written twice. This relies on the returned set accepting add.
        Set<UUID> destinationIds = destinationStorage.regionIds();
        for (ProtectionRegion region : sourceRegions) {
            if (!this.isValid(region)) {
                errors++;
                this.plugin.getLogger().warning("Protección ignorada durante migración de almacenamiento por datos inválidos: " + (region == null ? "null" : region.getId()));
                continue;
            }
            if (destinationIds.contains(region.getId())) {
                skipped++;
                continue;
            }

            try {
                // Only RuntimeException is caught per region, so one failed write is counted and
                // the loop goes on with the rest.
                this.saveRegionStrict(destinationStorage, region);
                destinationIds.add(region.getId());
                inserted++;
            } catch (RuntimeException exception) {
                errors++;
                this.plugin.getLogger().warning("No se pudo migrar " + region.getId() + " al nuevo almacenamiento: " + exception.getMessage());
            }
        }

        return new StorageMigrationSummary(sourceRegions.size(), inserted, skipped, errors);
    }

    /**
     * SQL destinations use the SQL storage's own saveRegionStrict, and any other storage uses
     * plain saveRegion.
     */
    private void saveRegionStrict(ProtectionStorage storage, ProtectionRegion region) {
        if (storage instanceof SqlProtectionStorage sqlStorage) {
            sqlStorage.saveRegionStrict(region);
            return;
        }
        storage.saveRegion(region);
    }

    /**
     * Returns null both when the file is absent and when its backend key is blank or unknown; the
     * caller treats both as a first startup.
     */
    private StorageBackend readLastBackend() {
        File stateFile = this.storageStateFile();
        if (!stateFile.exists()) {
            return null;
        }

        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(stateFile);
        return StorageBackend.fromId(configuration.getString("backend", ""));
    }

    /**
     * The id written here is what fromId reads back, and the label and timestamp are only stored.
     * A folder or save failure only logs a warning, so the next start sees the older state or no
     * state at all.
     */
    private void writeLastBackend(StorageBackend backend) {
        File stateFile = this.storageStateFile();
        File folder = stateFile.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            this.plugin.getLogger().warning("No se pudo crear la carpeta " + folder.getPath());
            return;
        }

        YamlConfiguration configuration = new YamlConfiguration();
        configuration.set("backend", backend.id());
        configuration.set("storage", backend.label());
        configuration.set("updated-at", System.currentTimeMillis());
        try {
            configuration.save(stateFile);
        } catch (IOException exception) {
            this.plugin.getLogger().warning("No se pudo guardar el estado de almacenamiento: " + exception.getMessage());
        }
    }

    /**
     * Lives in the same storage folder as the SQLite database file.
     */
    private File storageStateFile() {
        return new File(new File(this.plugin.getDataFolder(), "storage"), "backend.yml");
    }

    /**
     * Scan variants call the import service's scan() and migrate variants call migrate(). Both
     * share the busy flag and the same start, complete and failure messages.
     */
    public void scanProtectionStones(CommandSender sender) {
        this.runProtectionStones(sender, true);
    }

    public void migrateProtectionStones(CommandSender sender) {
        this.runProtectionStones(sender, false);
    }

    public void scanRoyaleProtectionBlocks(CommandSender sender, String sourcePath) {
        this.runRoyaleProtectionBlocks(sender, sourcePath, true);
    }

    public void migrateRoyaleProtectionBlocks(CommandSender sender, String sourcePath) {
        this.runRoyaleProtectionBlocks(sender, sourcePath, false);
    }

    public void scanMaxProtections(CommandSender sender, String sourcePath) {
        this.runMaxProtections(sender, sourcePath, true);
    }

    public void migrateMaxProtections(CommandSender sender, String sourcePath) {
        this.runMaxProtections(sender, sourcePath, false);
    }

    /**
     * Checks that WorldGuard is enabled before scheduling. The flag is released by hand on this
     * early return because no finally block covers it yet.
     */
    private void runProtectionStones(CommandSender sender, boolean dryRun) {
        if (!this.migrationRunning.compareAndSet(false, true)) {
            this.messagesManager.send(sender, "migration-busy");
            return;
        }
        if (!this.plugin.getServer().getPluginManager().isPluginEnabled("WorldGuard")) {
            this.migrationRunning.set(false);
            this.messagesManager.send(sender, "migration-protectionstones-worldguard-missing");
            return;
        }

        this.messagesManager.send(sender, dryRun ? "migration-protectionstones-scan-started" : "migration-protectionstones-started");
        // Runs through runGlobal, unlike the other imports, which use runAsync.
        this.schedulerAdapter.runGlobal(() -> {
            try {
                ProtectionStonesMigrationService migrationService = new ProtectionStonesMigrationService(
                    this.plugin,
                    this.configManager,
                    this.regionManager,
                    this.protectionBlockManager,
                    this.activeStorage
                );
                ProtectionStonesMigrationService.ProtectionStonesMigrationSummary result = dryRun ? migrationService.scan() : migrationService.migrate();
                this.schedulerAdapter.runAtSender(sender, () -> this.messagesManager.send(
                    sender,
                    dryRun ? "migration-protectionstones-scan-complete" : "migration-protectionstones-complete",
                    result.placeholders()
                ));
            } catch (NoClassDefFoundError error) {
                this.plugin.getLogger().severe("WorldGuard no esta disponible para migrar ProtectionStones: " + error.getMessage());
                this.schedulerAdapter.runAtSender(sender, () -> this.messagesManager.send(sender, "migration-protectionstones-worldguard-missing"));
            } catch (Exception exception) {
                this.plugin.getLogger().severe("Migracion ProtectionStones fallida: " + exception.getMessage());
                this.schedulerAdapter.runAtSender(sender, () -> this.messagesManager.send(sender, "migration-failed"));
            } finally {
                this.migrationRunning.set(false);
            }
        });
    }

    /**
     * Resolves the source database file first, and a missing file releases the flag and reports
     * the resolved path. The service receives sourcePath, not the resolved file.
     */
    private void runRoyaleProtectionBlocks(CommandSender sender, String sourcePath, boolean dryRun) {
        if (!this.migrationRunning.compareAndSet(false, true)) {
            this.messagesManager.send(sender, "migration-busy");
            return;
        }

        File databaseFile = RoyaleProtectionBlocksMigrationService.resolveDatabaseFile(this.plugin, sourcePath);
        if (!databaseFile.isFile()) {
            this.migrationRunning.set(false);
            this.messagesManager.send(sender, "migration-royale-source-missing", Map.of("source", databaseFile.getPath()));
            return;
        }

        this.messagesManager.send(sender, dryRun ? "migration-royale-scan-started" : "migration-royale-started", Map.of("source", databaseFile.getPath()));
        this.schedulerAdapter.runAsync(() -> {
            try {
                RoyaleProtectionBlocksMigrationService migrationService = new RoyaleProtectionBlocksMigrationService(
                    this.plugin,
                    this.configManager,
                    this.regionManager,
                    this.protectionBlockManager,
                    this.activeStorage,
                    sourcePath
                );
                RoyaleProtectionBlocksMigrationService.RoyaleMigrationSummary result = dryRun ? migrationService.scan() : migrationService.migrate();
                this.schedulerAdapter.runAtSender(sender, () -> this.messagesManager.send(
                    sender,
                    dryRun ? "migration-royale-scan-complete" : "migration-royale-complete",
                    result.placeholders()
                ));
            } catch (Exception exception) {
                this.plugin.getLogger().severe("Migracion RoyaleProtectionBlocks fallida: " + exception.getMessage());
                this.schedulerAdapter.runAtSender(sender, () -> this.messagesManager.send(sender, "migration-failed"));
            } finally {
                this.migrationRunning.set(false);
            }
        });
    }

    /**
     * Same flow as the RoyaleProtectionBlocks import, with its own resolver, service and message
     * keys.
     */
    private void runMaxProtections(CommandSender sender, String sourcePath, boolean dryRun) {
        if (!this.migrationRunning.compareAndSet(false, true)) {
            this.messagesManager.send(sender, "migration-busy");
            return;
        }

        File databaseFile = MaxProtectionsMigrationService.resolveDatabaseFile(this.plugin, sourcePath);
        if (!databaseFile.isFile()) {
            this.migrationRunning.set(false);
            this.messagesManager.send(sender, "migration-maxprotections-source-missing", Map.of("source", databaseFile.getPath()));
            return;
        }

        this.messagesManager.send(sender, dryRun ? "migration-maxprotections-scan-started" : "migration-maxprotections-started", Map.of("source", databaseFile.getPath()));
        this.schedulerAdapter.runAsync(() -> {
            try {
                MaxProtectionsMigrationService migrationService = new MaxProtectionsMigrationService(
                    this.plugin,
                    this.configManager,
                    this.regionManager,
                    this.protectionBlockManager,
                    this.activeStorage,
                    sourcePath
                );
                MaxProtectionsMigrationService.MaxProtectionsMigrationSummary result = dryRun ? migrationService.scan() : migrationService.migrate();
                this.schedulerAdapter.runAtSender(sender, () -> this.messagesManager.send(
                    sender,
                    dryRun ? "migration-maxprotections-scan-complete" : "migration-maxprotections-complete",
                    result.placeholders()
                ));
            } catch (Exception exception) {
                this.plugin.getLogger().severe("Migracion MaxProtections fallida: " + exception.getMessage());
                this.schedulerAdapter.runAtSender(sender, () -> this.messagesManager.send(sender, "migration-failed"));
            } finally {
                this.migrationRunning.set(false);
            }
        });
    }

    /**
     * Loads all YAML regions and one snapshot of SQL ids, then inserts the valid regions that are
     * missing. The result carries the YAML count and the backup folder, which is null when no
     * backup was made.
     */
    private MigrationResult runYamlToSqlMigration(SqlProtectionStorage sqlStorage, boolean reloadActiveStorage) throws Exception {
        int inserted = 0;
        int skipped = 0;
        int errors = 0;
        File backupFolder = null;

        YamlProtectionStorage yamlStorage = new YamlProtectionStorage(this.plugin, this.configManager);
        List<ProtectionRegion> yamlRegions = yamlStorage.load();
        Set<UUID> existingSqlIds = sqlStorage.regionIds();

        // Checked before the loop, so a rerun where SQL already holds every valid region makes no
        // new backup.
        boolean hasMissingValidRegion = this.hasMissingValidRegion(yamlRegions, existingSqlIds);
        if (hasMissingValidRegion) {
            // The backup is taken before any insert, so if it throws, the exception leaves the
            // method and nothing is written.
            backupFolder = yamlStorage.backup("yaml-to-sql");
            this.plugin.getLogger().info("Backup YAML creado antes de migrar: " + backupFolder.getPath());
        }

        this.plugin.getLogger().info("Iniciando migración YAML -> SQL. Regiones YAML de usuarios: " + yamlRegions.size());
        for (int index = 0; index < yamlRegions.size(); index++) {
            ProtectionRegion region = yamlRegions.get(index);
            if (!this.isValid(region)) {
                errors++;
                this.plugin.getLogger().warning("Región YAML ignorada por datos inválidos: " + (region == null ? "null" : region.getId()));
            } else if (existingSqlIds.contains(region.getId())) {
                skipped++;
            } else {
                try {
                    sqlStorage.saveRegionStrict(region);
                    existingSqlIds.add(region.getId());
                    inserted++;
                } catch (RuntimeException exception) {
                    errors++;
                    this.plugin.getLogger().warning("No se pudo migrar " + region.getId() + ": " + exception.getMessage());
                }
                // Sits inside the insert branch, so progress is logged only when an insert was
                // attempted at that position. Example: with 60 regions a line appears at 25, 50
                // and 60 only if those positions were insert attempts.
                if ((index + 1) % 25 == 0 || index + 1 == yamlRegions.size()) {
                    this.plugin.getLogger().info("Migración YAML -> SQL: " + (index + 1) + "/" + yamlRegions.size()
                        + " procesadas, " + inserted + " insertadas, " + skipped + " duplicadas, " + errors + " errores.");
                }
            }
        }

        // The reload is skipped when nothing new was written or when the target is a temporary
        // storage.
        if (reloadActiveStorage && inserted > 0) {
            this.regionManager.load();
        }
        this.plugin.getLogger().info("Migración YAML -> SQL finalizada. Insertadas=" + inserted + ", duplicadas=" + skipped + ", errores=" + errors + ".");
        return new MigrationResult(yamlRegions.size(), inserted, skipped, errors, backupFolder);
    }

    /**
     * Returns at the first valid region whose id is absent from the set.
     */
    private boolean hasMissingValidRegion(List<ProtectionRegion> regions, Set<UUID> existingIds) {
        for (ProtectionRegion region : regions) {
            if (this.isValid(region) && !existingIds.contains(region.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A region needs an id, an owner, a non-blank world name and a protection block material whose
     * isBlock() is true. Anything else is counted as an error by the callers.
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

    /**
     * backupPath turns a null folder into an empty string, which keeps Map.of in placeholders from
     * receiving null, since Map.of rejects null values.
     */
    private record MigrationResult(int yamlRegions, int inserted, int skipped, int errors, File backupFolder) {
        private Map<String, String> placeholders() {
            return Map.of(
                "inserted", Integer.toString(this.inserted),
                "skipped", Integer.toString(this.skipped),
                "errors", Integer.toString(this.errors),
                "backup", this.backupPath()
            );
        }

        private String backupPath() {
            return this.backupFolder == null ? "" : this.backupFolder.getPath();
        }
    }

    /**
     * id is the value stored in backend.yml and matched by fromId; label is used only in log text.
     */
    private enum StorageBackend {
        YAML("yaml", "YAML"),
        SQLITE("sqlite", "SQLite"),
        MYSQL("mysql", "MySQL/MariaDB");

        private final String id;
        private final String label;

        StorageBackend(String id, String label) {
            this.id = id;
            this.label = label;
        }

        /**
         * Example: SQL disabled gives YAML; type "MySQL" gives MYSQL, since the match ignores
         * case; "sqlite" or any other type gives SQLITE.
         */
        private static StorageBackend active(ConfigManager configManager) {
            if (!configManager.sqlEnabled()) {
                return YAML;
            }
            return configManager.sqlType().equalsIgnoreCase("mysql") ? MYSQL : SQLITE;
        }

        /**
         * Case-insensitive match on id, so "SQLite" in the state file maps to SQLITE; unknown
         * values give null.
         */
        private static StorageBackend fromId(String value) {
            if (value == null || value.isBlank()) {
                return null;
            }
            for (StorageBackend backend : values()) {
                if (backend.id.equalsIgnoreCase(value)) {
                    return backend;
                }
            }
            return null;
        }

        private boolean isSql() {
            return this == SQLITE || this == MYSQL;
        }

        /**
         * YAML counts as present when either the protecciones folder or regions.yml exists. MySQL
         * is always reported present, so any problem reaching it shows up only when its storage is
         * created or read.
         */
        private boolean available(JavaPlugin plugin) {
            return switch (this) {
                case YAML -> yamlRegionsFolder(plugin).exists() || legacyRegionsFile(plugin).exists();
                case SQLITE -> sqliteDatabaseFile(plugin).exists();
                case MYSQL -> true;
            };
        }

        private String id() {
            return this.id;
        }

        private String label() {
            return this.label;
        }

        private static File yamlRegionsFolder(JavaPlugin plugin) {
            return new File(plugin.getDataFolder(), "protecciones");
        }

        private static File legacyRegionsFile(JavaPlugin plugin) {
            return new File(plugin.getDataFolder(), "regions.yml");
        }

        private static File sqliteDatabaseFile(JavaPlugin plugin) {
            return new File(new File(plugin.getDataFolder(), "storage"), "protections.db");
        }
    }

    /**
     * sourceRegions counts every region read from the source, including invalid ones.
     */
    private record StorageMigrationSummary(int sourceRegions, int inserted, int skipped, int errors) {
    }
}
