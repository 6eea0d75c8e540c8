/*
 * Imports protection regions from a MaxProtections SQLite database, together with the
 * MaxProtections YAML block types and config defaults kept beside it, into this plugin's region
 * manager and active storage. Each run reads block definitions from YAML and region, member and
 * flag rows through a read-only JDBC connection, then converts each region row into a
 * ProtectionRegion. Each converted region is either skipped as already present, rejected as
 * overlapping, counted as an error, or accepted. A scan only counts what would be imported, while
 * a migrate also writes missing block-type files, reloads the block manager, takes one YAML backup
 * and saves each accepted region.
 */
package org.bralevan.axoprotectionblock.migration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.ProtectionStorage;
import org.bralevan.axoprotectionblock.region.RegionLocation;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.region.YamlProtectionStorage;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The source paths and the config-derived defaults are fixed at construction. Block definitions,
 * rows and existing ids are read again on every call to scan or migrate, so both can be repeated
 * against the same database.
 */
public final class MaxProtectionsMigrationService {

    /**
     * One constant serves as the default source folder name, the namespace in imported region
     * UUIDs and, lowercased, the prefix of generated block-type ids.
     */
    private static final String SOURCE_NAME = "MaxProtections";

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    /**
     * The converter reads the ids of already stored regions from here and saves each accepted
     * region here. A backup is taken only when this is a YamlProtectionStorage.
     */
    private final ProtectionStorage activeStorage;
    /**
     * Resolved once by resolveDatabaseFile, so the file may not exist yet; run checks for it
     * before opening anything.
     */
    private final File databaseFile;
    /**
     * The folder holding the database, where config.yml and the protections folder of block YAML
     * files are looked up.
     */
    private final File sourceFolder;
    /**
     * Message and lore fallbacks read once from the source config.yml, used whenever a region row
     * or block definition leaves them blank.
     */
    private final MaxDefaults defaults;

    public MaxProtectionsMigrationService(JavaPlugin plugin,
                                          ConfigManager configManager,
                                          RegionManager regionManager,
                                          ProtectionBlockManager protectionBlockManager,
                                          ProtectionStorage activeStorage,
                                          String sourcePath) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.activeStorage = activeStorage;
        // The order matters: the source folder is derived from the database file, and the defaults
        // are loaded from that folder.
        this.databaseFile = resolveDatabaseFile(plugin, sourcePath);
        // A bare file name such as "protections.db" has no parent, so the parent of this plugin's
        // data folder is used as the source folder instead.
        this.sourceFolder = databaseFile.getParentFile() == null
                ? plugin.getDataFolder().getParentFile()
                : databaseFile.getParentFile();
        this.defaults = loadDefaults(sourceFolder);
    }

    /**
     * Resolves the database location from a user-supplied path. A blank path gives the
     * MaxProtections folder beside this plugin's data folder plus protections.db. A directory gets
     * protections.db appended. Any other path is returned as given, whether or not it exists.
     */
    public static File resolveDatabaseFile(JavaPlugin plugin, String sourcePath) {
        // Surrounding quotes are stripped first, so a pasted path such as "C:/srv/MaxProtections"
        // still resolves.
        String cleanedPath = cleanPath(sourcePath);
        File source = cleanedPath.isBlank()
                ? new File(plugin.getDataFolder().getParentFile(), SOURCE_NAME + File.separator + "protections.db")
                : new File(cleanedPath);
        if (source.isDirectory()) {
            return new File(source, "protections.db");
        }
        return source;
    }

    /**
     * Dry run: reports the counts that migrate would produce without writing block files, regions
     * or backups.
     */
    public MaxProtectionsMigrationSummary scan() {
        return run(true);
    }

    /**
     * Real import: generates missing block types, adds regions to the region manager and saves
     * them to storage.
     */
    public MaxProtectionsMigrationSummary migrate() {
        return run(false);
    }

    /**
     * Shared body of scan and migrate; dryRun only gates the writing steps, so both paths count
     * regions the same way. A region row with a blank required column throws while loading, before
     * the loop, and ends the whole run instead of being counted as an error.
     */
    private MaxProtectionsMigrationSummary run(boolean dryRun) {
        // Precondition: the resolved path must be an existing regular file, otherwise the caller
        // gets an IllegalArgumentException naming it.
        if (!databaseFile.isFile()) {
            throw new IllegalArgumentException("No existe " + databaseFile.getPath());
        }

        int found = 0;
        int importable = 0;
        int inserted = 0;
        int skipped = 0;
        int conflicts = 0;
        int errors = 0;
        int generatedBlockTypes = 0;
        File backupFolder = null;

        // The connection is closed when the block ends, including when a SQLException is rethrown
        // below.
        try (Connection connection = openReadOnlyConnection()) {
            // Regions are loaded before fallbacks are added, so every protection id used by a
            // region row gets a definition even if its YAML file is missing.
            Map<String, MaxBlockDefinition> blockDefinitions = loadBlockDefinitions();
            List<MaxRegionRow> regions = loadRegions(connection);
            addFallbackBlockDefinitions(blockDefinitions, regions);

            // Types are generated and reloaded before any region is converted, so resolveTypeId in
            // convertRegion can find the newly written types by id.
            if (!dryRun) {
                generatedBlockTypes = ensureAxoBlockDefinitions(blockDefinitions.values());
                if (generatedBlockTypes > 0) {
                    // The reload is only needed when at least one file was written.
                    protectionBlockManager.reload();
                }
            }

            // Member and flag rows are grouped by region id; regions with none get an empty list
            // through getOrDefault.
            Map<String, List<MaxMemberRow>> members = loadMembers(connection);
            Map<String, List<MaxFlagRow>> flagRows = loadFlagRows(connection);
            // Seeded with stored ids and extended as regions are accepted. Because imported ids
            // are derived from the source region id, a region imported by an earlier migrate is
            // counted as skipped rather than imported twice.
            Set<UUID> existingIds = activeStorage.regionIds();
            // Tracks regions accepted in this run so that overlaps between two source regions are
            // caught even in a dry run, where nothing is added to the region manager.
            List<ProtectionRegion> acceptedThisRun = new ArrayList<>();

            for (MaxRegionRow sourceRegion : regions) {
                found++;
                try {
                    ProtectionRegion importedRegion = convertRegion(
                            sourceRegion,
                            blockDefinitions,
                            members.getOrDefault(sourceRegion.regionId(), List.of()),
                            flagRows.getOrDefault(sourceRegion.regionId(), List.of())
                    );

                    // Checked before overlap: a region already present would also overlap itself,
                    // and it should be counted as skipped, not as a conflict.
                    if (existingIds.contains(importedRegion.getId())) {
                        skipped++;
                        continue;
                    }
                    // Regions are processed in region_id order, so when two source regions overlap
                    // the one with the lower id is accepted and the other is counted as a
                    // conflict.
                    if (hasConflict(importedRegion, acceptedThisRun)) {
                        conflicts++;
                        continue;
                    }

                    importable++;
                    if (!dryRun) {
                        // The backup is made lazily, at most once per run, just before the first
                        // real write. A scan or a run with nothing to import takes none.
                        if (backupFolder == null && activeStorage instanceof YamlProtectionStorage yamlStorage) {
                            try {
                                backupFolder = yamlStorage.backup("maxprotections-import");
                            } catch (IOException exception) {
                                // This exception is caught by the per-region handler below and
                                // counted as an error; backupFolder stays null, so the next
                                // importable region tries the backup again.
                                throw new IllegalStateException("no se pudo crear backup YAML: " + exception.getMessage(), exception);
                            }
                            plugin.getLogger().info("Backup YAML creado antes de importar MaxProtections: " + backupFolder.getPath());
                        }
                        // The region manager can still refuse the region, so the optimistic
                        // importable count is undone and it is recorded as a conflict instead.
                        if (!regionManager.addRegion(importedRegion)) {
                            conflicts++;
                            importable--;
                            continue;
                        }
                        activeStorage.saveRegion(importedRegion);
                        inserted++;
                    }
                    // Reached in both modes, so later rows in the same run see this region both as
                    // an existing id and as an accepted area.
                    existingIds.add(importedRegion.getId());
                    acceptedThisRun.add(importedRegion);
                } catch (RuntimeException exception) {
                    errors++;
                    plugin.getLogger().warning("No se pudo importar la region MaxProtections " + sourceRegion.regionId() + ": " + exception.getMessage());
                }
            }

            plugin.getLogger().info("Migracion MaxProtections finalizada. "
                    + "Encontradas=" + found
                    + ", importables=" + importable
                    + ", importadas=" + inserted
                    + ", existentes=" + skipped
                    + ", conflictos=" + conflicts
                    + ", errores=" + errors
                    + ", tipos=" + blockDefinitions.size()
                    + ", tipos_generados=" + generatedBlockTypes
                    + ".");
            return new MaxProtectionsMigrationSummary(
                    found,
                    importable,
                    inserted,
                    skipped,
                    conflicts,
                    errors,
                    blockDefinitions.size(),
                    generatedBlockTypes,
                    databaseFile,
                    backupFolder
            );
        } catch (SQLException exception) {
            // SQL failures anywhere in the run, including missing tables or columns in the
            // protections query, are wrapped with the database path.
            throw new IllegalStateException("No se pudo leer " + databaseFile.getPath() + ": " + exception.getMessage(), exception);
        }
    }

    /**
     * Opens the database through an SQLite JDBC URI built from the absolute file URI with mode=ro,
     * so the import only reads the source file.
     */
    private Connection openReadOnlyConnection() throws SQLException {
        String uri = databaseFile.toPath().toAbsolutePath().toUri().toString();
        return DriverManager.getConnection("jdbc:sqlite:" + uri + "?mode=ro");
    }

    /**
     * Reads each MaxProtections block type from the protections folder into a map keyed by
     * protection id, kept in file-listing order.
     */
    private Map<String, MaxBlockDefinition> loadBlockDefinitions() {
        File folder = new File(sourceFolder, "protections");
        // Extensions are matched case-insensitively, so Gold.YML is read too. listFiles returns
        // null when the folder is missing, which is handled just below.
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase(Locale.ROOT).endsWith(".yml") || name.toLowerCase(Locale.ROOT).endsWith(".yaml"));
        if (files == null || files.length == 0) {
            return new LinkedHashMap<>();
        }
        Map<String, MaxBlockDefinition> definitions = new LinkedHashMap<>();
        for (File file : files) {
            try {
                MaxBlockDefinition definition = readBlockDefinition(file);
                // When two files declare the same protection.id, the one listed later replaces the
                // earlier one.
                definitions.put(definition.id(), definition);
            } catch (RuntimeException exception) {
                // An unreadable file only loses its own type; its regions then fall back to a
                // generated definition.
                plugin.getLogger().warning("No se pudo leer MaxProtections/protections/" + file.getName() + ": " + exception.getMessage());
            }
        }
        return definitions;
    }

    /**
     * Builds one definition from a block YAML file. Every field has a fallback, and only a blank
     * id throws.
     */
    private MaxBlockDefinition readBlockDefinition(File file) {
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        // The id defaults to the file name without extension, so gold.yml with no protection.id
        // gives the id gold.
        String id = requiredText(configuration.getString("protection.id", fileNameWithoutExtension(file.getName())), "protection.id");
        // Negative radii are clamped to 0; a missing radius takes this plugin's configured
        // default.
        int radius = Math.max(0, configuration.getInt("protection.radius", configManager.defaultRadius()));
        ItemStack itemStack = readItemStack(configuration, "item.block");
        // The material is taken from the serialised item if it is a block, else from
        // item.block.id, else the configured protection block material is used.
        Material material = materialFromItemStack(itemStack)
                .or(() -> parseMaterial(configuration.getString("item.block.id", "")))
                .orElse(configManager.protectionBlockMaterial());
        List<String> lore = configuration.getStringList("item.lore");
        // Flags start from this plugin's default flags, and the WorldGuard section of the file is
        // laid over them.
        FlagAccess access = new FlagAccess(configManager.defaultFlags(), new LinkedHashMap<>());
        applyWorldGuardFlags(access, configuration.getConfigurationSection("worldguard.flags"));

        // Priority defaults to 1, price is clamped to at least 0, and blank or literal null
        // actionbar texts become null so later fallbacks apply.
        return new MaxBlockDefinition(
                id,
                material,
                radius,
                configuration.getInt("protection.priority", 1),
                Math.max(0D, configuration.getDouble("price", 0D)),
                configuration.getString("protection.display-name", "&b&lMaxProtections &f" + id),
                lore.isEmpty() ? defaults.itemLore() : lore,
                nullIfBlank(configuration.getString("actionbar.enter")),
                nullIfBlank(configuration.getString("actionbar.exit")),
                access.normalFlags(),
                access.guestFlags(),
                itemStack
        );
    }

    /**
     * Only the top-level keys of the section are read. A key whose value is not a recognised
     * state, or whose name maps to no flag, changes nothing.
     */
    private void applyWorldGuardFlags(FlagAccess access, ConfigurationSection section) {
        if (section == null) {
            return;
        }
        for (String sourceFlag : section.getKeys(false)) {
            Boolean allowed = stateValue(section.getString(sourceFlag));
            if (allowed == null) {
                continue;
            }
            for (ProtectionFlag flag : sourceFlags(sourceFlag)) {
                applyBinaryAccess(access, flag, allowed);
            }
        }
    }

    /**
     * Adds a minimal definition for any protection id used by a region row that no YAML file
     * defined. This lets convertRegion find a definition for every loaded region.
     */
    private void addFallbackBlockDefinitions(Map<String, MaxBlockDefinition> blockDefinitions, List<MaxRegionRow> regions) {
        for (MaxRegionRow region : regions) {
            if (blockDefinitions.containsKey(region.protectionId())) {
                continue;
            }
            // The radius is taken from the distance between the max corner and the stone only. For
            // example, a stone at x 100 and z 40 with maxX 115 and maxZ 52 gives max(15, 12) = 15.
            int radius = Math.max(
                    Math.abs(region.maxX() - region.stoneX()),
                    Math.abs(region.maxZ() - region.stoneZ())
            );
            FlagAccess access = new FlagAccess(configManager.defaultFlags(), new LinkedHashMap<>());
            blockDefinitions.put(region.protectionId(), new MaxBlockDefinition(
                    region.protectionId(),
                    configManager.protectionBlockMaterial(),
                    radius,
                    1,
                    0D,
                    "&b&lMaxProtections &f" + region.protectionId(),
                    defaults.itemLore(),
                    null,
                    null,
                    access.normalFlags(),
                    access.guestFlags(),
                    null
            ));
        }
    }

    /**
     * Optional table: a database without protection_members yields no members, so every region
     * keeps only its owner.
     */
    private Map<String, List<MaxMemberRow>> loadMembers(Connection connection) throws SQLException {
        if (!tableExists(connection, "protection_members")) {
            return Map.of();
        }
        Map<String, List<MaxMemberRow>> members = new HashMap<>();
        String sql = "SELECT region_id, member_uuid, member_name, rank FROM protection_members";
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                String regionId = resultSet.getString("region_id");
                // Rows whose member UUID is blank or not parseable are dropped, since members are
                // keyed by UUID.
                UUID uuid = parseUuid(resultSet.getString("member_uuid")).orElse(null);
                if (regionId == null || uuid == null) {
                    continue;
                }
                members.computeIfAbsent(regionId, ignored -> new ArrayList<>()).add(new MaxMemberRow(
                        uuid,
                        playerName(resultSet.getString("member_name")),
                        nullIfBlank(resultSet.getString("rank"))
                ));
            }
        }
        return members;
    }

    /**
     * Optional table, grouped by region id in row order, which decides which row wins when one
     * region lists the same flag twice.
     */
    private Map<String, List<MaxFlagRow>> loadFlagRows(Connection connection) throws SQLException {
        if (!tableExists(connection, "protection_flags")) {
            return Map.of();
        }
        Map<String, List<MaxFlagRow>> flags = new HashMap<>();
        String sql = "SELECT region_id, flag_id, level FROM protection_flags";
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                String regionId = resultSet.getString("region_id");
                String flagId = resultSet.getString("flag_id");
                String level = resultSet.getString("level");
                // The level is kept even when null; applyLevelAccess normalises null to an empty
                // key, which matches no branch and leaves the flag unchanged.
                if (regionId == null || flagId == null || flagId.isBlank()) {
                    continue;
                }
                flags.computeIfAbsent(regionId, ignored -> new ArrayList<>()).add(new MaxFlagRow(flagId, level));
            }
        }
        return flags;
    }

    /**
     * Reads every protection row. Required text columns throw when blank, while numeric columns
     * read as 0 and custom_home as false when the column is SQL NULL, following JDBC getInt,
     * getDouble and getBoolean.
     */
    private List<MaxRegionRow> loadRegions(Connection connection) throws SQLException {
        List<MaxRegionRow> regions = new ArrayList<>();
        String sql = """
                SELECT region_id, protection_id, alias, owner_uuid, owner_name, world_name,
                       stone_x, stone_y, stone_z, min_x, min_y, min_z, max_x, max_y, max_z,
                       created_at, actionbar_enter, actionbar_exit, custom_home,
                       home_x, home_y, home_z, home_yaw, home_pitch
                  FROM protections
                 ORDER BY region_id
                """;
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                // A negative created_at is clamped to 0, which convertRegion later replaces with
                // the current time.
                regions.add(new MaxRegionRow(
                        requiredText(resultSet.getString("region_id"), "region_id"),
                        requiredText(resultSet.getString("protection_id"), "protection_id"),
                        nullIfBlank(resultSet.getString("alias")),
                        parseUuid(resultSet.getString("owner_uuid")).orElse(null),
                        playerName(resultSet.getString("owner_name")),
                        requiredText(resultSet.getString("world_name"), "world_name"),
                        resultSet.getInt("stone_x"),
                        resultSet.getInt("stone_y"),
                        resultSet.getInt("stone_z"),
                        resultSet.getInt("min_x"),
                        resultSet.getInt("min_y"),
                        resultSet.getInt("min_z"),
                        resultSet.getInt("max_x"),
                        resultSet.getInt("max_y"),
                        resultSet.getInt("max_z"),
                        Math.max(0L, resultSet.getLong("created_at")),
                        nullIfBlank(resultSet.getString("actionbar_enter")),
                        nullIfBlank(resultSet.getString("actionbar_exit")),
                        resultSet.getBoolean("custom_home"),
                        resultSet.getDouble("home_x"),
                        resultSet.getDouble("home_y"),
                        resultSet.getDouble("home_z"),
                        (float) resultSet.getDouble("home_yaw"),
                        (float) resultSet.getDouble("home_pitch")
                ));
            }
        }
        return regions;
    }

    /**
     * Looks the name up in sqlite_master, which lists every table of an SQLite database, and
     * reports whether any row matched.
     */
    private boolean tableExists(Connection connection, String tableName) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(
                "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?"
        )) {
            statement.setString(1, tableName);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next();
            }
        }
    }

    /**
     * Turns one source row into a ProtectionRegion, combining the row, its block definition, its
     * member rows and its flag rows.
     */
    private ProtectionRegion convertRegion(MaxRegionRow sourceRegion,
                                           Map<String, MaxBlockDefinition> blockDefinitions,
                                           List<MaxMemberRow> memberRows,
                                           List<MaxFlagRow> flagRows) {
        // A row whose owner UUID was blank or unparseable is rejected here, which run counts as an
        // error.
        if (sourceRegion.ownerUuid() == null) {
            throw new IllegalArgumentException("la region no tiene owner");
        }

        MaxBlockDefinition blockDefinition = blockDefinitions.get(sourceRegion.protectionId());
        if (blockDefinition == null) {
            throw new IllegalArgumentException("tipo de proteccion no encontrado: " + sourceRegion.protectionId());
        }

        // Both flag maps are copied first, the normal ones by the FlagAccess constructor and the
        // guest ones deeply, so per-region flag rows cannot alter the shared definition that other
        // regions use.
        FlagAccess access = new FlagAccess(blockDefinition.flags(), copyGuestFlags(blockDefinition.guestFlags()));
        // Each row is applied in order over the definition's flags, so a row level overrides the
        // block type default for that flag.
        for (MaxFlagRow flagRow : flagRows) {
            for (ProtectionFlag flag : sourceFlags(flagRow.flagId())) {
                applyLevelAccess(access, flag, flagRow.level());
            }
        }

        // Each radius is the larger distance from the stone to either edge, which covers
        // off-centre regions. For example, stone x 100 with minX 88 and maxX 110 gives max(12, 10)
        // = 12.
        int xRadius = Math.max(
                Math.abs(sourceRegion.stoneX() - sourceRegion.minX()),
                Math.abs(sourceRegion.maxX() - sourceRegion.stoneX())
        );
        int zRadius = Math.max(
                Math.abs(sourceRegion.stoneZ() - sourceRegion.minZ()),
                Math.abs(sourceRegion.maxZ() - sourceRegion.stoneZ())
        );
        int yRadius = resolveYRadius(sourceRegion);

        // A missing or zero creation time becomes the current time, and the same value fills both
        // time arguments below.
        long createdAt = sourceRegion.createdAt() > 0L ? sourceRegion.createdAt() : System.currentTimeMillis();
        Material material = blockDefinition.material();
        // Deterministic id so repeated imports of the same source region are recognised as existing
        return new ProtectionRegion(
                UUID.nameUUIDFromBytes((SOURCE_NAME.toLowerCase(Locale.ROOT) + ":" + sourceRegion.regionId())
                        .getBytes(StandardCharsets.UTF_8)),
                sourceRegion.ownerUuid(),
                sourceRegion.ownerName(),
                sourceRegion.worldName(),
                sourceRegion.stoneX(),
                sourceRegion.stoneY(),
                sourceRegion.stoneZ(),
                sourceRegion.minX(),
                sourceRegion.minY(),
                sourceRegion.minZ(),
                sourceRegion.maxX(),
                sourceRegion.maxY(),
                sourceRegion.maxZ(),
                xRadius,
                yRadius,
                zRadius,
                createdAt,
                createdAt,
                true,
                false,
                false,
                resolveCoOwners(sourceRegion.ownerUuid(), memberRows),
                resolveMembers(sourceRegion.ownerUuid(), memberRows),
                Map.of(),
                access.guestFlags(),
                Map.of(),
                Map.of(),
                Set.of(),
                access.normalFlags(),
                resolveRegionName(sourceRegion, blockDefinition),
                resolveHome(sourceRegion),
                material,
                resolveTypeId(material, Math.max(xRadius, zRadius), blockDefinition),
                firstNonBlank(sourceRegion.actionbarEnter(), blockDefinition.enterMessage(), defaults.enterMessage()),
                firstNonBlank(sourceRegion.actionbarExit(), blockDefinition.leaveMessage(), defaults.leaveMessage())
        );
    }

    /**
     * Returns -1 when the source region spans the full height of its world, otherwise the larger
     * vertical distance from the stone. For example, stone y 64 with minY 54 and maxY 80 gives
     * max(10, 16) = 16.
     */
    private int resolveYRadius(MaxRegionRow sourceRegion) {
        int minY = minY(sourceRegion.worldName());
        int maxY = maxY(sourceRegion.worldName());
        // -1 marks a region spanning the whole world height
        if (sourceRegion.minY() <= minY && sourceRegion.maxY() >= maxY) {
            return -1;
        }
        // With the fallback bounds -64 and 319, a region from -64 to 319 returns -1 even when its
        // world is not loaded.
        return Math.max(
                Math.abs(sourceRegion.stoneY() - sourceRegion.minY()),
                Math.abs(sourceRegion.maxY() - sourceRegion.stoneY())
        );
    }

    /**
     * resolveCoOwners and resolveMembers split the same rows with opposite rank tests, so each
     * non-owner row lands in exactly one of the two maps. A UUID listed twice keeps its first
     * position and the last name given for it.
     */
    private Map<UUID, String> resolveCoOwners(UUID ownerUuid, List<MaxMemberRow> memberRows) {
        Map<UUID, String> coOwners = new LinkedHashMap<>();
        for (MaxMemberRow memberRow : memberRows) {
            if (memberRow.uuid().equals(ownerUuid)) {
                continue;
            }
            if (isManagerRank(memberRow.rank())) {
                coOwners.put(memberRow.uuid(), memberRow.name());
            }
        }
        return coOwners;
    }

    /**
     * Any rank that is not a manager rank, including a null one, makes the player a plain member.
     */
    private Map<UUID, String> resolveMembers(UUID ownerUuid, List<MaxMemberRow> memberRows) {
        Map<UUID, String> members = new LinkedHashMap<>();
        for (MaxMemberRow memberRow : memberRows) {
            if (memberRow.uuid().equals(ownerUuid)) {
                continue;
            }
            if (!isManagerRank(memberRow.rank())) {
                members.put(memberRow.uuid(), memberRow.name());
            }
        }
        return members;
    }

    /**
     * Ranks are normalised first, so Co-Owner, co owner and CO_OWNER all match co_owner.
     */
    private boolean isManagerRank(String rank) {
        String normalized = normalizeKey(rank);
        return normalized.equals("owner")
                || normalized.equals("co_owner")
                || normalized.equals("coowner")
                || normalized.equals("admin")
                || normalized.equals("manager");
    }

    /**
     * A custom home is copied as stored. Otherwise the home is set to the centre of the block
     * above the stone, for example stone 10, 64, -5 gives 10.5, 65.0, -4.5, facing yaw 0 and pitch
     * 0.
     */
    private RegionLocation resolveHome(MaxRegionRow sourceRegion) {
        if (sourceRegion.customHome()) {
            return new RegionLocation(
                    sourceRegion.worldName(),
                    sourceRegion.homeX(),
                    sourceRegion.homeY(),
                    sourceRegion.homeZ(),
                    sourceRegion.homeYaw(),
                    sourceRegion.homePitch()
            );
        }
        return new RegionLocation(
                sourceRegion.worldName(),
                sourceRegion.stoneX() + 0.5D,
                sourceRegion.stoneY() + 1D,
                sourceRegion.stoneZ() + 0.5D,
                0F,
                0F
        );
    }

    private String resolveRegionName(MaxRegionRow sourceRegion, MaxBlockDefinition blockDefinition) {
        // The alias wins when present, otherwise the source protection id names the region.
        return firstNonBlank(sourceRegion.alias(), sourceRegion.protectionId(), blockDefinition.displayName());
    }

    /**
     * Prefers the type generated under this definition's id, then any existing type with the same
     * material and radius. If neither exists, as in a scan before types are generated, it returns
     * the generated id anyway.
     */
    private String resolveTypeId(Material material, int radius, MaxBlockDefinition blockDefinition) {
        return protectionBlockManager.findTypeById(blockDefinition.axoTypeId())
                .or(() -> protectionBlockManager.findType(material, radius))
                .map(ProtectionBlockType::id)
                .orElse(blockDefinition.axoTypeId());
    }

    /**
     * An overlap with live regions or with any region accepted earlier in this run counts as a
     * conflict.
     */
    private boolean hasConflict(ProtectionRegion region, List<ProtectionRegion> acceptedThisRun) {
        if (regionManager.hasOverlap(region)) {
            return true;
        }
        for (ProtectionRegion accepted : acceptedThisRun) {
            if (region.intersects(accepted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a block-type YAML file for each definition that this plugin cannot already match, and
     * returns how many files were saved, so the caller knows whether to reload.
     */
    private int ensureAxoBlockDefinitions(Iterable<MaxBlockDefinition> blockDefinitions) {
        int generated = 0;
        File folder = protectionBlockManager.definitionsFolder();
        // If the folder cannot be created, nothing is generated and the run continues with the
        // existing types only.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta blocks para importar tipos de MaxProtections.");
            return 0;
        }

        for (MaxBlockDefinition blockDefinition : blockDefinitions) {
            // A definition is skipped when a type with its generated id exists, or when a type
            // with the same material and radius already covers it.
            if (protectionBlockManager.findTypeById(blockDefinition.axoTypeId()).isPresent()
                    || protectionBlockManager.findType(blockDefinition.material(), blockDefinition.radius()).isPresent()) {
                continue;
            }

            File target = new File(folder, blockDefinition.axoTypeId() + ".yml");
            // An existing file is left untouched even if it is not loaded as a type, so repeated
            // migrations do not overwrite edited files.
            if (target.exists()) {
                continue;
            }

            YamlConfiguration configuration = new YamlConfiguration();
            writeBlockDefinition(configuration, blockDefinition);
            try {
                configuration.save(target);
                generated++;
            } catch (IOException exception) {
                // A failed save is logged but not counted, so the caller does not reload for it.
                plugin.getLogger().warning("No se pudo crear blocks/" + target.getName() + " desde MaxProtections: " + exception.getMessage());
            }
        }
        return generated;
    }

    /**
     * Fills every section of the plugin's block-type file from one definition, taking fixed values
     * for settings that MaxProtections does not supply.
     */
    private void writeBlockDefinition(YamlConfiguration configuration, MaxBlockDefinition blockDefinition) {
        configuration.set("type", blockDefinition.material().name());
        configuration.set("alias", "mp-" + blockDefinition.id());
        configuration.set("description", "MaxProtections " + blockDefinition.id() + " (radio " + blockDefinition.radius() + ").");
        configuration.set("restrict-obtaining", true);
        configuration.set("worlds.list-type", "blacklist");
        configuration.set("worlds.list", List.of());
        configuration.set("prevent-block-place-in-restricted-world", true);
        configuration.set("allow-placing-in-wild", true);

        configuration.set("region.x_radius", blockDefinition.radius());
        // Generated types use -1 for the vertical radius, the same full-height marker that
        // resolveYRadius returns.
        configuration.set("region.y_radius", -1);
        configuration.set("region.z_radius", blockDefinition.radius());
        configuration.set("region.home-offset.x", 0.5D);
        configuration.set("region.home-offset.y", 1D);
        configuration.set("region.home-offset.z", 0.5D);
        configuration.set("region.home-offset.yaw", 0D);
        configuration.set("region.home-offset.pitch", 0D);
        // Flags are written under their enum names, so the definition's flags become the defaults
        // of the new type.
        blockDefinition.flags().forEach((flag, value) -> configuration.set("region.flags." + flag.name(), value));
        configuration.set("region.fly-flag.enabled", false);
        configuration.set("region.fly-flag.fly", false);
        // Blank definition messages fall back to the source config defaults, the same fallback
        // convertRegion uses for regions.
        configuration.set("region.messages.enter", firstNonBlank(blockDefinition.enterMessage(), defaults.enterMessage()));
        configuration.set("region.messages.leave", firstNonBlank(blockDefinition.leaveMessage(), defaults.leaveMessage()));

        configuration.set("block-data.display-name", blockDefinition.displayName());
        configuration.set("block-data.lore", blockDefinition.lore());
        // The glow and enchanted effect are turned on only when the source item carries at least
        // one enchantment.
        configuration.set("block-data.enchanted-effect", blockDefinition.itemStack() != null && !blockDefinition.itemStack().getEnchantments().isEmpty());
        configuration.set("block-data.custom-model-data", -1);
        configuration.set("block-data.price", blockDefinition.price());
        if (blockDefinition.itemStack() != null) {
            // The full serialised item is kept only when the source file had one; fallback
            // definitions have none.
            configuration.set("block-data.item-stack", blockDefinition.itemStack());
        }
        configuration.set("block-data.recipe.enabled", false);
        configuration.set("block-data.recipe.amount", 1);
        configuration.set("block-data.recipe.shape", List.of());

        configuration.set("shop.enabled", true);
        configuration.set("shop.price", blockDefinition.price());
        configuration.set("shop.material", blockDefinition.material().name());
        configuration.set("shop.custom-model-data", -1);
        configuration.set("shop.glow", blockDefinition.itemStack() != null && !blockDefinition.itemStack().getEnchantments().isEmpty());
        configuration.set("shop.slot", "auto");
        // A negative source priority is written as 0.
        configuration.set("shop.priority", Math.max(0, blockDefinition.priority()));
        configuration.set("shop.name", blockDefinition.displayName());
        configuration.set("shop.lore", blockDefinition.lore());

        configuration.set("behaviour.no-drop", false);
        configuration.set("behaviour.prevent-piston-push", true);
        configuration.set("behaviour.prevent-explode", true);
        configuration.set("behaviour.destroy-region-when-explode", false);
        configuration.set("behaviour.prevent-silk-touch", false);
        configuration.set("behaviour.cost-to-place", 0D);
        configuration.set("behaviour.allow-smelt-item", false);
        configuration.set("behaviour.allow-use-in-crafting", false);

        configuration.set("player.permission", "");
        configuration.set("player.allow-shift-right-break", false);
        configuration.set("player.prevent-teleport-in", false);
        configuration.set("player.no-moving-when-tp-waiting", true);
        configuration.set("player.tp-waiting-seconds", 0);
        configuration.set("player.prevent-protection-get", false);
        configuration.set("player.prevent-protection-home", false);
        configuration.set("event.enable", false);
        configuration.set("event.on-region-create", List.of());
        configuration.set("event.on-region-destroy", List.of());
    }

    /**
     * Starts from built-in enter, leave and lore texts and replaces each with the source
     * config.yml value when that file exists and the value is not blank.
     */
    private MaxDefaults loadDefaults(File folder) {
        File configFile = new File(folder, "config.yml");
        String enterMessage = "%prefix%&aEntrando a la protección de &f%owner%&a.";
        String leaveMessage = "%prefix%&eSaliendo de la protección de &f%owner%&e.";
        List<String> itemLore = List.of("&7Protection Stone", "&7ID: &f%id%", "&7Radius: &f%radius%");

        if (configFile.isFile()) {
            YamlConfiguration configuration = YamlConfiguration.loadConfiguration(configFile);
            enterMessage = firstNonBlank(
                    configuration.getString("protection.default-actionbar.enter"),
                    enterMessage
            );
            leaveMessage = firstNonBlank(
                    configuration.getString("protection.default-actionbar.exit"),
                    leaveMessage
            );
            // Lore is looked up under protection.item-lore first and then settings.item-lore; an
            // empty list at both keeps the built-in lore.
            List<String> configuredLore = configuration.getStringList("protection.item-lore");
            if (configuredLore.isEmpty()) {
                configuredLore = configuration.getStringList("settings.item-lore");
            }
            if (!configuredLore.isEmpty()) {
                itemLore = configuredLore;
            }
        }
        return new MaxDefaults(enterMessage, leaveMessage, itemLore);
    }

    /**
     * Maps a MaxProtections access level onto the normal and role flag maps. Open levels allow the
     * flag for everyone, member levels deny it to the public but allow it to default members, and
     * owner or nobody levels deny it to both. An unknown level changes nothing.
     */
    private void applyLevelAccess(FlagAccess access, ProtectionFlag flag, String level) {
        String normalized = normalizeKey(level);
        if (normalized.equals("everyone")
                || normalized.equals("all")
                || normalized.equals("allow")
                || normalized.equals("allowed")
                || normalized.equals("true")
                || normalized.equals("enabled")) {
            applyBinaryAccess(access, flag, true);
            return;
        }

        // Member-level flags stay denied in the normal map and for public guests. Only flags that
        // isSecondaryPermissionFlag accepts get an allow entry for the default member role.
        if (normalized.equals("members") || normalized.equals("member") || normalized.equals("trusted")) {
            access.normalFlags().put(flag, false);
            if (ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
                putRoleFlag(access.guestFlags(), ProtectionRegion.PUBLIC_GUEST_ID, flag, false);
            }
            if (ProtectionFlag.isSecondaryPermissionFlag(flag)) {
                putRoleFlag(access.guestFlags(), ProtectionRegion.DEFAULT_MEMBER_ID, flag, true);
            }
            return;
        }

        // Owner-only and nobody levels are treated alike, since members and guests are both
        // denied.
        if (normalized.equals("owners")
                || normalized.equals("owner")
                || normalized.equals("admins")
                || normalized.equals("admin")
                || normalized.equals("nobody")
                || normalized.equals("none")
                || normalized.equals("deny")
                || normalized.equals("denied")
                || normalized.equals("false")
                || normalized.equals("disabled")) {
            access.normalFlags().put(flag, false);
            if (ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
                putRoleFlag(access.guestFlags(), ProtectionRegion.PUBLIC_GUEST_ID, flag, false);
            }
            if (ProtectionFlag.isSecondaryPermissionFlag(flag)) {
                putRoleFlag(access.guestFlags(), ProtectionRegion.DEFAULT_MEMBER_ID, flag, false);
            }
        }
    }

    /**
     * Sets the normal flag and, for public guest permission flags, the public guest entry. The
     * default member entry is left untouched.
     */
    private void applyBinaryAccess(FlagAccess access, ProtectionFlag flag, boolean allowed) {
        access.normalFlags().put(flag, allowed);
        if (ProtectionFlag.isPublicGuestPermissionFlag(flag)) {
            putRoleFlag(access.guestFlags(), ProtectionRegion.PUBLIC_GUEST_ID, flag, allowed);
        }
    }

    /**
     * Each role holder gets its own EnumMap on first use, so holders never share a flag map.
     */
    private void putRoleFlag(Map<UUID, Map<ProtectionFlag, Boolean>> roleFlags,
                             UUID holder,
                             ProtectionFlag flag,
                             boolean value) {
        roleFlags.computeIfAbsent(holder, ignored -> new EnumMap<>(ProtectionFlag.class)).put(flag, value);
    }

    /**
     * Copies two levels deep: the outer map and each holder's flag map. This keeps per-region
     * changes out of the block definition.
     */
    private Map<UUID, Map<ProtectionFlag, Boolean>> copyGuestFlags(Map<UUID, Map<ProtectionFlag, Boolean>> source) {
        Map<UUID, Map<ProtectionFlag, Boolean>> copy = new LinkedHashMap<>();
        source.forEach((uuid, flags) -> copy.put(uuid, new EnumMap<>(flags)));
        return copy;
    }

    /**
     * Translates a MaxProtections or WorldGuard flag name, after normalisation, into this plugin's
     * flags. An unknown name returns an empty list, so callers skip it without a special case.
     */
    private List<ProtectionFlag> sourceFlags(String rawFlag) {
        String normalized = normalizeKey(rawFlag);
        return switch (normalized) {
            case "block_break", "break_blocks", "break" -> List.of(ProtectionFlag.BLOCK_BREAK);
            case "block_place", "place_blocks", "place" -> List.of(ProtectionFlag.BLOCK_PLACE);
            case "chest_access", "chestaccess", "container_access", "containers" -> List.of(ProtectionFlag.CONTAINER_ACCESS);
            case "door", "doors" -> List.of(ProtectionFlag.DOORS);
            case "button", "buttons" -> List.of(ProtectionFlag.BUTTONS);
            case "lever", "levers" -> List.of(ProtectionFlag.LEVERS);
            case "interact", "use", "pressure_plates", "pressure_plate", "crafting" -> List.of(ProtectionFlag.INTERACT);
            case "pvp" -> List.of(ProtectionFlag.PVP);
            // One source flag can drive two flags here: pvp_mobs and mob_damage set both mob and
            // entity damage.
            case "pvp_mobs", "mob_damage" -> List.of(ProtectionFlag.MOB_DAMAGE, ProtectionFlag.ENTITY_DAMAGE);
            case "damage_animals", "entity_damage" -> List.of(ProtectionFlag.ENTITY_DAMAGE);
            case "entry", "allow_entry" -> List.of(ProtectionFlag.ENTRY);
            case "tnt", "other_explosion", "other_explosions", "explosion", "explosions" -> List.of(ProtectionFlag.EXPLOSIONS);
            case "creeper_explosion", "creeper_explosions" -> List.of(ProtectionFlag.CREEPER_EXPLOSION);
            case "wither_damage", "wither" -> List.of(ProtectionFlag.WITHER_DAMAGE);
            case "ghast_fireball", "ghast_fireballs" -> List.of(ProtectionFlag.GHAST_FIREBALL);
            case "water_flow", "lava_flow", "liquid_flow", "flow" -> List.of(ProtectionFlag.LIQUID_FLOW);
            case "pistons", "piston" -> List.of(ProtectionFlag.PISTONS);
            case "fire_spread", "lava_fire" -> List.of(ProtectionFlag.FIRE_SPREAD);
            case "lighter", "flint_and_steel" -> List.of(ProtectionFlag.LIGHTER);
            case "ender_build", "enderman_grief" -> List.of(ProtectionFlag.ENDERMAN_GRIEF);
            case "trample_blocks", "trampling", "farmland_trampling" -> List.of(ProtectionFlag.TRAMPLE_BLOCKS);
            case "invincible", "invulnerability" -> List.of(ProtectionFlag.INVINCIBLE);
            default -> List.of();
        };
    }

    /**
     * Reads a WorldGuard-style state as allowed, denied or null, where null means unrecognised.
     * For example, " Allow " normalises to allow and gives true.
     */
    private Boolean stateValue(String value) {
        String normalized = normalizeKey(value);
        if (normalized.equals("allow")
                || normalized.equals("allowed")
                || normalized.equals("true")
                || normalized.equals("enabled")
                || normalized.equals("everyone")
                || normalized.equals("all")) {
            return true;
        }
        if (normalized.equals("deny")
                || normalized.equals("denied")
                || normalized.equals("false")
                || normalized.equals("disabled")
                || normalized.equals("none")
                || normalized.equals("nobody")) {
            return false;
        }
        return null;
    }

    /**
     * Returns null when the item is missing, air or fails to deserialise, so one broken item
     * section does not stop the whole block file from loading.
     */
    private ItemStack readItemStack(YamlConfiguration configuration, String path) {
        try {
            ItemStack itemStack = configuration.getItemStack(path);
            // The item is cloned so the definition does not share its instance with the loaded
            // configuration.
            return itemStack == null || itemStack.getType().isAir() ? null : itemStack.clone();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Only materials that are blocks are accepted; an item-only material falls through to the next
     * material source.
     */
    private Optional<Material> materialFromItemStack(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir() || !itemStack.getType().isBlock()) {
            return Optional.empty();
        }
        return Optional.of(itemStack.getType());
    }

    /**
     * Accepts namespaced ids, so minecraft:gold_block is stripped to gold_block and matched as
     * GOLD_BLOCK. Unknown, air and non-block materials give an empty result.
     */
    private Optional<Material> parseMaterial(String rawMaterial) {
        if (rawMaterial == null || rawMaterial.isBlank()) {
            return Optional.empty();
        }
        String cleaned = rawMaterial.trim();
        int namespaceSeparator = cleaned.indexOf(':');
        // A trailing colon with nothing after it leaves the string unchanged, and then it fails to
        // match.
        if (namespaceSeparator >= 0 && namespaceSeparator + 1 < cleaned.length()) {
            cleaned = cleaned.substring(namespaceSeparator + 1);
        }
        Material material = Material.matchMaterial(cleaned.toUpperCase(Locale.ROOT));
        return material == null || material.isAir() || !material.isBlock()
                ? Optional.empty()
                : Optional.of(material);
    }

    /**
     * The world's real minimum height is used when the world is loaded; otherwise -64 is assumed.
     */
    private int minY(String worldName) {
        World world = Bukkit.getWorld(worldName);
        return world == null ? -64 : world.getMinHeight();
    }

    /**
     * getMaxHeight is exclusive, so one is subtracted to get the highest block y; an unloaded
     * world assumes 319.
     */
    private int maxY(String worldName) {
        World world = Bukkit.getWorld(worldName);
        return world == null ? 319 : world.getMaxHeight() - 1;
    }

    /**
     * Blank or malformed UUID text gives an empty result instead of throwing.
     */
    private Optional<UUID> parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Blank names become Unknown; other names are trimmed.
     */
    private String playerName(String value) {
        return value == null || value.isBlank() ? "Unknown" : value.trim();
    }

    /**
     * Throws with the column or key label, which surfaces in the run's log and error messages.
     */
    private String requiredText(String value, String label) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("falta " + label);
        }
        return value.trim();
    }

    /**
     * Treats the literal text null, in any case, like a missing value, so these texts can fall
     * back to defaults.
     */
    private String nullIfBlank(String value) {
        return value == null || value.isBlank() || value.equalsIgnoreCase("null") ? null : value.trim();
    }

    /**
     * Returns the first value that is not null or blank, unchanged and untrimmed, or an empty
     * string when none qualifies.
     */
    private String firstNonBlank(String... values) {
        if (values == null) {
            return "";
        }
        for (String value : values) {
            if (value != null && !value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Only the last extension is removed. A name starting with its only dot, such as .yml, is kept
     * whole.
     */
    private String fileNameWithoutExtension(String fileName) {
        int dotIndex = fileName.lastIndexOf('.');
        return dotIndex <= 0 ? fileName : fileName.substring(0, dotIndex);
    }

    /**
     * Lowercases and trims the value and turns dashes, spaces and plus signs into underscores, so
     * Co-Owner becomes co_owner. A null value gives an empty key that matches nothing.
     */
    private String normalizeKey(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT)
                .replace('-', '_')
                .replace(' ', '_')
                .replace('+', '_');
    }

    /**
     * Trims the path and removes one pair of matching surrounding double or single quotes; a null
     * or blank path gives an empty string.
     */
    private static String cleanPath(String sourcePath) {
        if (sourcePath == null || sourcePath.isBlank()) {
            return "";
        }
        String trimmed = sourcePath.trim();
        if ((trimmed.startsWith("\"") && trimmed.endsWith("\""))
                || (trimmed.startsWith("'") && trimmed.endsWith("'"))) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Counts from one run, plus the database file and the backup folder, which stays null when no
     * backup was made.
     */
    public record MaxProtectionsMigrationSummary(int found,
                                                 int importable,
                                                 int inserted,
                                                 int skipped,
                                                 int conflicts,
                                                 int errors,
                                                 int blockTypes,
                                                 int generatedBlockTypes,
                                                 File source,
                                                 File backupFolder) {

        /**
         * Exposes the counts and paths as text under short keys. Null files give empty strings, so
         * every key is always present.
         */
        public Map<String, String> placeholders() {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("found", Integer.toString(found));
            placeholders.put("importable", Integer.toString(importable));
            placeholders.put("inserted", Integer.toString(inserted));
            placeholders.put("skipped", Integer.toString(skipped));
            placeholders.put("conflicts", Integer.toString(conflicts));
            placeholders.put("errors", Integer.toString(errors));
            placeholders.put("types", Integer.toString(blockTypes));
            placeholders.put("generated", Integer.toString(generatedBlockTypes));
            placeholders.put("source", source == null ? "" : source.getPath());
            placeholders.put("backup", backupFolder == null ? "" : backupFolder.getPath());
            return placeholders;
        }
    }

    /**
     * Fallbacks from the source config.yml, loaded once at construction.
     */
    private record MaxDefaults(String enterMessage,
                               String leaveMessage,
                               List<String> itemLore) {
    }

    /**
     * One MaxProtections block type, either read from YAML or built as a fallback. itemStack is
     * null when the source had no usable item.
     */
    private record MaxBlockDefinition(String id,
                                      Material material,
                                      int radius,
                                      int priority,
                                      double price,
                                      String displayName,
                                      List<String> lore,
                                      String enterMessage,
                                      String leaveMessage,
                                      Map<ProtectionFlag, Boolean> flags,
                                      Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags,
                                      ItemStack itemStack) {

        /**
         * Builds the id of the generated type by lowercasing and replacing each character outside
         * letters, digits, dot, underscore and dash with a dash. For example, Gold Stone becomes
         * maxprotections-gold-stone.
         */
        private String axoTypeId() {
            return MaxProtectionsMigrationService.SOURCE_NAME.toLowerCase(Locale.ROOT)
                    + "-" + id.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "-");
        }
    }

    /**
     * One protections row. Text fields are already trimmed or nulled, and numeric columns that
     * were NULL read as 0.
     */
    private record MaxRegionRow(String regionId,
                                String protectionId,
                                String alias,
                                UUID ownerUuid,
                                String ownerName,
                                String worldName,
                                int stoneX,
                                int stoneY,
                                int stoneZ,
                                int minX,
                                int minY,
                                int minZ,
                                int maxX,
                                int maxY,
                                int maxZ,
                                long createdAt,
                                String actionbarEnter,
                                String actionbarExit,
                                boolean customHome,
                                double homeX,
                                double homeY,
                                double homeZ,
                                float homeYaw,
                                float homePitch) {
    }

    /**
     * One member row. The UUID is never null here because loadMembers drops such rows.
     */
    private record MaxMemberRow(UUID uuid,
                                String name,
                                String rank) {
    }

    /**
     * One flag row whose level may be null.
     */
    private record MaxFlagRow(String flagId,
                              String level) {
    }

    /**
     * Working pair of flag maps that the apply methods mutate in place. normalFlags is always a
     * fresh EnumMap, while guestFlags is used as passed in.
     */
    private record FlagAccess(EnumMap<ProtectionFlag, Boolean> normalFlags,
                              Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags) {

        /**
         * Copies the normal flags so callers' maps stay untouched, and replaces a null guest map
         * with an empty one.
         */
        private FlagAccess(Map<ProtectionFlag, Boolean> normalFlags,
                           Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags) {
            this(new EnumMap<ProtectionFlag, Boolean>(normalFlags),
                    guestFlags == null ? new LinkedHashMap<>() : guestFlags);
        }
    }
}
