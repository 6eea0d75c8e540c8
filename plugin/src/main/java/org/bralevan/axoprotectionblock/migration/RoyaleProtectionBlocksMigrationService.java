/*
 * Imports protection regions from a RoyaleProtectionBlocks SQLite database, with optional YAML
 * side files next to it, into this plugin's region manager and active storage. The constructor
 * resolves the database path and reads default permissions, settings and messages once; scan() and
 * migrate() both run the same pass, but only migrate() writes anything. Each pass loads block
 * types, owners, members, permissions, settings and regions into maps keyed by the source region
 * id, converts each region, and filters out blocked, already present and overlapping regions. In
 * migrate mode it also generates missing block type files, backs up YAML storage once before the
 * first insert, and saves each accepted region.
 */
package org.bralevan.axoprotectionblock.migration;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class RoyaleProtectionBlocksMigrationService {

    /**
     * Captures the path after a "minecraft:" namespace inside a serialized item blob; the captured
     * key may carry trailing characters, which materialFromSerializedItem trims off.
     */
    private static final Pattern MINECRAFT_KEY_PATTERN = Pattern.compile("minecraft:([a-z0-9_./-]+)");
    /**
     * Lowercased and prefixed to each source region id to seed the name-based UUID of the imported
     * region, so the same source region always maps to the same id.
     */
    private static final String SOURCE_NAME = "RoyaleProtectionBlocks";

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final ProtectionStorage activeStorage;
    /**
     * The SQLite file that is read; its parent folder is where blocks.yml and the Protection-*.yml
     * defaults are looked up.
     */
    private final File databaseFile;
    private final File sourceFolder;
    /**
     * Read once in the constructor, so changes to the source YAML files are only seen by a newly
     * built service.
     */
    private final RoyaleDefaults royaleDefaults;

    public RoyaleProtectionBlocksMigrationService(
            JavaPlugin plugin,
            ConfigManager configManager,
            RegionManager regionManager,
            ProtectionBlockManager protectionBlockManager,
            ProtectionStorage activeStorage,
            String sourcePath
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.activeStorage = activeStorage;
        // Must be resolved first because sourceFolder and the defaults are derived from it; a bare
        // relative file name has no parent, giving a null folder that File(File, String) treats as
        // relative to the working directory.
        this.databaseFile = resolveDatabaseFile(plugin, sourcePath);
        this.sourceFolder = databaseFile.getParentFile();
        this.royaleDefaults = loadRoyaleDefaults(sourceFolder);
    }

    /**
     * Blank input defaults to RoyaleProtectionBlocks/DB.sqlite beside this plugin's data folder,
     * and a directory gets DB.sqlite appended; for example "'/srv/rpb'" is unquoted to /srv/rpb
     * and, if that is a folder, becomes /srv/rpb/DB.sqlite. Any other path is returned as given,
     * existing or not.
     */
    public static File resolveDatabaseFile(JavaPlugin plugin, String sourcePath) {
        String cleanedPath = cleanPath(sourcePath);
        File source = cleanedPath.isBlank()
                ? new File(plugin.getDataFolder().getParentFile(), "RoyaleProtectionBlocks" + File.separator + "DB.sqlite")
                : new File(cleanedPath);
        if (source.isDirectory()) {
            return new File(source, "DB.sqlite");
        }
        return source;
    }

    /**
     * Dry run: counts what would be imported without generating types, backing up, adding or
     * saving regions.
     */
    public RoyaleMigrationSummary scan() {
        return run(true);
    }

    public RoyaleMigrationSummary migrate() {
        return run(false);
    }

    /**
     * A missing file fails at once; SQL errors are rethrown as IllegalStateException, while a
     * blank required column while loading rows throws IllegalArgumentException out of this method.
     * Errors during conversion or import of a single region are counted and logged, and the loop
     * continues.
     */
    private RoyaleMigrationSummary run(boolean dryRun) {
        if (!databaseFile.isFile()) {
            throw new IllegalArgumentException("No existe " + databaseFile.getPath());
        }

        // found counts every source row; importable counts rows that passed all filters; inserted
        // counts rows actually saved, so it stays 0 on a dry run.
        int found = 0;
        int importable = 0;
        int inserted = 0;
        int skipped = 0;
        int conflicts = 0;
        int blocked = 0;
        int errors = 0;
        int generatedBlockTypes = 0;
        File backupFolder = null;

        try (Connection connection = openReadOnlyConnection()) {
            Map<String, RoyaleBlockDefinition> blockDefinitions = loadBlockDefinitions(connection);
            // Block types are generated before regions are converted so the reloaded manager can
            // resolve type ids for the new regions.
            if (!dryRun) {
                generatedBlockTypes = ensureAxoBlockDefinitions(blockDefinitions.values());
                if (generatedBlockTypes > 0) {
                    protectionBlockManager.reload();
                }
            }
            // The relation, permission and setting tables are each read once into maps keyed by
            // source region id, so conversion needs no query per region.
            Map<String, List<UUID>> members = loadUuidRelations(connection, "ProtectionMembers", "MemberUuid");
            Map<String, List<UUID>> owners = loadUuidRelations(connection, "ProtectionOwners", "OwnerUuid");
            Map<String, List<RoyalePermissionRow>> permissions = loadPermissions(connection);
            Map<String, List<RoyaleSettingRow>> settings = loadSettings(connection);
            List<RoyaleRegionRow> regions = loadRegions(connection);

            // Ids already stored, extended below with each accepted region so a later row with the
            // same derived id counts as skipped.
            Set<UUID> existingIds = activeStorage.regionIds();
            // On a dry run nothing reaches the region manager, so this list is what lets overlaps
            // between regions of the same batch be detected.
            List<ProtectionRegion> acceptedThisRun = new ArrayList<>();
            for (RoyaleRegionRow sourceRegion : regions) {
                found++;
                try {
                    // Blocked regions are counted and never converted, so they also never count as
                    // errors.
                    if (sourceRegion.blocked()) {
                        blocked++;
                        continue;
                    }

                    ProtectionRegion importedRegion = convertRegion(
                            sourceRegion,
                            blockDefinitions,
                            owners.getOrDefault(sourceRegion.regionId(), List.of()),
                            members.getOrDefault(sourceRegion.regionId(), List.of()),
                            permissions.getOrDefault(sourceRegion.regionId(), List.of()),
                            settings.getOrDefault(sourceRegion.regionId(), List.of())
                    );
                    if (existingIds.contains(importedRegion.getId())) {
                        skipped++;
                        continue;
                    }
                    if (hasConflict(importedRegion, acceptedThisRun)) {
                        conflicts++;
                        continue;
                    }

                    importable++;
                    if (!dryRun) {
                        // The backup is made lazily and at most once, only when storage is YAML
                        // and at least one region is about to be written, so a run with nothing
                        // importable leaves no backup.
                        if (backupFolder == null && activeStorage instanceof YamlProtectionStorage yamlStorage) {
                            try {
                                backupFolder = yamlStorage.backup("royaleprotectionblocks-import");
                            } catch (IOException exception) {
                                throw new IllegalStateException(
                                        "no se pudo crear backup YAML: " + exception.getMessage(),
                                        exception
                                );
                            }
                            plugin.getLogger().info(
                                    "Backup YAML creado antes de importar RoyaleProtectionBlocks: "
                                            + backupFolder.getPath()
                            );
                        }
                        // The manager can still refuse a region that passed hasConflict; it is
                        // then reclassified from importable to conflict.
                        if (!regionManager.addRegion(importedRegion)) {
                            conflicts++;
                            importable--;
                            continue;
                        }
                        // Added to the in-memory manager first and persisted only if that
                        // succeeded.
                        activeStorage.saveRegion(importedRegion);
                        inserted++;
                    }
                    // Runs in both modes so that dry-run counts match what migrate would do for
                    // later rows.
                    existingIds.add(importedRegion.getId());
                    acceptedThisRun.add(importedRegion);
                } catch (RuntimeException exception) {
                    errors++;
                    plugin.getLogger().warning(
                            "No se pudo importar la region RoyaleProtectionBlocks "
                                    + sourceRegion.regionId()
                                    + ": " + exception.getMessage()
                    );
                }
            }

            plugin.getLogger().info(
                    "Migracion RoyaleProtectionBlocks finalizada. "
                            + "Encontradas=" + found
                            + ", importables=" + importable
                            + ", importadas=" + inserted
                            + ", existentes=" + skipped
                            + ", conflictos=" + conflicts
                            + ", bloqueadas=" + blocked
                            + ", errores=" + errors
                            + ", tipos=" + blockDefinitions.size()
                            + ", tipos_generados=" + generatedBlockTypes
                            + "."
            );
            // blockTypes is the number of source block definitions, not the number of types that
            // exist in this plugin.
            return new RoyaleMigrationSummary(
                    found,
                    importable,
                    inserted,
                    skipped,
                    conflicts,
                    blocked,
                    errors,
                    blockDefinitions.size(),
                    generatedBlockTypes,
                    databaseFile,
                    backupFolder
            );
        } catch (SQLException exception) {
            throw new IllegalStateException("No se pudo leer " + databaseFile.getPath() + ": " + exception.getMessage(), exception);
        }
    }

    private Connection openReadOnlyConnection() throws SQLException {
        // Turns the absolute path into a file: URI, which percent-encodes spaces and similar
        // characters, so the SQLite mode=ro query parameter can be appended to request a read-only
        // connection.
        String uri = databaseFile.toPath().toAbsolutePath().toUri().toString();
        return DriverManager.getConnection("jdbc:sqlite:" + uri + "?mode=ro");
    }

    /**
     * Builds one definition per ProtectionBlocks row, ordered by Id, merging data from blocks.yml
     * and the allowed-worlds table.
     */
    private Map<String, RoyaleBlockDefinition> loadBlockDefinitions(Connection connection) throws SQLException {
        Map<String, RoyaleYamlBlockDefinition> yamlDefinitions = loadYamlBlockDefinitions();
        Map<String, List<String>> allowedWorlds = loadAllowedWorlds(connection);
        Map<String, RoyaleBlockDefinition> definitions = new LinkedHashMap<>();
        String sql = """
                SELECT Id, Item, BlocksX, BlocksY, BlocksZ, Permission, RecipePermission, Price
                  FROM ProtectionBlocks
                 ORDER BY Id
                """;
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                String id = requiredString(resultSet, "Id");
                RoyaleYamlBlockDefinition yamlDefinition = yamlDefinitions.get(id);
                // Material precedence: a block key found in the serialized item, then the
                // blocks.yml Item.Type for the same id, then the configured default protection
                // block material.
                Material material = materialFromSerializedItem(resultSet.getBytes("Item"))
                        .or(() -> yamlDefinition == null ? Optional.empty() : Optional.ofNullable(yamlDefinition.material()))
                        .orElse(configManager.protectionBlockMaterial());
                int blocksX = resultSet.getInt("BlocksX");
                int blocksY = resultSet.getInt("BlocksY");
                int blocksZ = resultSet.getInt("BlocksZ");
                BigDecimal price = resultSet.getBigDecimal("Price");
                definitions.put(id, new RoyaleBlockDefinition(
                        id,
                        material,
                        Math.max(0, blocksX),
                        Math.max(-1, blocksY),
                        Math.max(0, blocksZ),
                        nullIfBlank(resultSet.getString("Permission")),
                        nullIfBlank(resultSet.getString("RecipePermission")),
                        price == null ? 0D : Math.max(0D, price.doubleValue()),
                        yamlDefinition == null ? defaultBlockName(id, blocksX, blocksZ) : yamlDefinition.displayName(),
                        yamlDefinition == null ? List.of("&7RoyaleProtectionBlocks", "&7Radio: &f" + Math.max(blocksX, blocksZ)) : yamlDefinition.lore(),
                        allowedWorlds.getOrDefault(id, List.of())
                ));
            }
        }
        return definitions;
    }

    /**
     * Returns an empty map when blocks.yml is absent; top-level keys are block ids matching the Id
     * column of ProtectionBlocks.
     */
    private Map<String, RoyaleYamlBlockDefinition> loadYamlBlockDefinitions() {
        File blocksFile = new File(sourceFolder, "blocks.yml");
        if (!blocksFile.isFile()) {
            return Map.of();
        }
        Map<String, RoyaleYamlBlockDefinition> definitions = new HashMap<>();
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(blocksFile);
        for (String key : configuration.getKeys(false)) {
            ConfigurationSection section = configuration.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            // matchMaterial on an empty string yields null, so entries without a valid placeable,
            // non-air Item.Type are dropped and the database row falls back to the configured
            // material.
            Material material = Material.matchMaterial(section.getString("Item.Type", ""));
            if (material == null || !material.isBlock() || material.isAir()) {
                continue;
            }
            List<String> lore = section.getStringList("Item.Lore");
            definitions.put(key, new RoyaleYamlBlockDefinition(
                    material,
                    section.getString("Item.Name", defaultBlockName(key, section.getInt("Blocks-x"), section.getInt("Blocks-z"))),
                    lore.isEmpty() ? List.of("&7RoyaleProtectionBlocks") : lore,
                    section.getStringList("Allowed-worlds")
            ));
        }
        return definitions;
    }

    /**
     * Groups world names by block id; rows with a null id or blank world name are ignored, and
     * duplicates are kept as listed.
     */
    private Map<String, List<String>> loadAllowedWorlds(Connection connection) throws SQLException {
        Map<String, List<String>> allowedWorlds = new HashMap<>();
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery("SELECT ProtectionBlockId, WorldName FROM ProtectionBlockAllowedWorlds")) {
            while (resultSet.next()) {
                String blockId = resultSet.getString("ProtectionBlockId");
                String worldName = resultSet.getString("WorldName");
                if (blockId != null && worldName != null && !worldName.isBlank()) {
                    allowedWorlds.computeIfAbsent(blockId, ignored -> new ArrayList<>()).add(worldName);
                }
            }
        }
        return allowedWorlds;
    }

    /**
     * Table and column names are concatenated into the SQL, so callers must pass fixed identifiers
     * as the two calls in run do; rows with a null region id or an unparsable UUID are dropped.
     */
    private Map<String, List<UUID>> loadUuidRelations(Connection connection, String tableName, String uuidColumn) throws SQLException {
        Map<String, List<UUID>> relations = new HashMap<>();
        String sql = "SELECT RegionId, " + uuidColumn + " FROM " + tableName;
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                String regionId = resultSet.getString("RegionId");
                UUID uuid = parseUuid(resultSet.getString(uuidColumn)).orElse(null);
                if (regionId == null || uuid == null) {
                    continue;
                }
                relations.computeIfAbsent(regionId, ignored -> new ArrayList<>()).add(uuid);
            }
        }
        return relations;
    }

    /**
     * A null boolean column is read as false by ResultSet.getBoolean.
     */
    private Map<String, List<RoyalePermissionRow>> loadPermissions(Connection connection) throws SQLException {
        Map<String, List<RoyalePermissionRow>> permissions = new HashMap<>();
        String sql = """
                SELECT RegionId, PermissionId, NonMembersValue, MembersValue, OwnersValue
                  FROM ProtectionPermissions
                """;
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                String regionId = resultSet.getString("RegionId");
                if (regionId == null) {
                    continue;
                }
                permissions.computeIfAbsent(regionId, ignored -> new ArrayList<>()).add(new RoyalePermissionRow(
                        resultSet.getString("PermissionId"),
                        resultSet.getBoolean("NonMembersValue"),
                        resultSet.getBoolean("MembersValue"),
                        resultSet.getBoolean("OwnersValue")
                ));
            }
        }
        return permissions;
    }

    /**
     * SettingValue is kept as raw bytes and only interpreted later by
     * RoyaleSettingRow.booleanValue.
     */
    private Map<String, List<RoyaleSettingRow>> loadSettings(Connection connection) throws SQLException {
        Map<String, List<RoyaleSettingRow>> settings = new HashMap<>();
        String sql = "SELECT RegionId, SettingId, SettingGroup, SettingValue FROM ProtectionSettings";
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                String regionId = resultSet.getString("RegionId");
                if (regionId == null) {
                    continue;
                }
                settings.computeIfAbsent(regionId, ignored -> new ArrayList<>()).add(new RoyaleSettingRow(
                        resultSet.getString("SettingId"),
                        resultSet.getString("SettingGroup"),
                        resultSet.getBytes("SettingValue")
                ));
            }
        }
        return settings;
    }

    /**
     * RegionId, ProtectionBlockId and WorldName are mandatory; one blank value throws and aborts
     * the whole load rather than skipping that row.
     */
    private List<RoyaleRegionRow> loadRegions(Connection connection) throws SQLException {
        List<RoyaleRegionRow> regions = new ArrayList<>();
        String sql = """
                SELECT RegionId, ParentRegionId, OwnerUuid, ProtectionBlockId, WorldName, DisplayName,
                       CreatedDate, LocationX, LocationY, LocationZ, Blocked, BlockReason, PublicAccess, Price
                  FROM Protections
                 ORDER BY RegionId
                """;
        try (Statement statement = connection.createStatement();
             ResultSet resultSet = statement.executeQuery(sql)) {
            while (resultSet.next()) {
                BigDecimal price = resultSet.getBigDecimal("Price");
                regions.add(new RoyaleRegionRow(
                        requiredString(resultSet, "RegionId"),
                        nullIfBlank(resultSet.getString("ParentRegionId")),
                        parseUuid(resultSet.getString("OwnerUuid")).orElse(null),
                        requiredString(resultSet, "ProtectionBlockId"),
                        requiredString(resultSet, "WorldName"),
                        resultSet.getString("DisplayName"),
                        Math.max(0L, resultSet.getLong("CreatedDate")),
                        resultSet.getInt("LocationX"),
                        resultSet.getInt("LocationY"),
                        resultSet.getInt("LocationZ"),
                        resultSet.getBoolean("Blocked"),
                        nullIfBlank(resultSet.getString("BlockReason")),
                        resultSet.getBoolean("PublicAccess"),
                        price == null ? 0D : Math.max(0D, price.doubleValue())
                ));
            }
        }
        return regions;
    }

    /**
     * Throws IllegalArgumentException when the block type is unknown or no owner can be found,
     * which run counts as an error for that region.
     */
    private ProtectionRegion convertRegion(
            RoyaleRegionRow sourceRegion,
            Map<String, RoyaleBlockDefinition> blockDefinitions,
            List<UUID> ownerRelations,
            List<UUID> memberRelations,
            List<RoyalePermissionRow> permissionRows,
            List<RoyaleSettingRow> settingRows
    ) {
        RoyaleBlockDefinition blockDefinition = blockDefinitions.get(sourceRegion.protectionBlockId());
        if (blockDefinition == null) {
            throw new IllegalArgumentException("tipo de bloque no encontrado: " + sourceRegion.protectionBlockId());
        }

        // The owner column of the region row wins; otherwise the first row from ProtectionOwners
        // is used.
        UUID ownerUuid = sourceRegion.ownerUuid() == null
                ? ownerRelations.stream().findFirst().orElse(null)
                : sourceRegion.ownerUuid();
        if (ownerUuid == null) {
            throw new IllegalArgumentException("la region no tiene owner");
        }

        // Example: location (100, 64, 200) with radii 10, 5, 10 gives X 90..110, Y 59..69 and Z
        // 190..210; with a Y radius of -1 the Y range is the world's full height instead.
        int minY = minY(sourceRegion.worldName());
        int maxY = maxY(sourceRegion.worldName());
        int yRadius = blockDefinition.blocksY();
        // A negative Y radius means the region spans the full world height.
        int regionMinY = yRadius < 0 ? minY : sourceRegion.locationY() - Math.max(0, yRadius);
        int regionMaxY = yRadius < 0 ? maxY : sourceRegion.locationY() + Math.max(0, yRadius);
        // Only the larger horizontal radius is used to look up a matching type by material and
        // size.
        int radius = Math.max(blockDefinition.blocksX(), blockDefinition.blocksZ());
        long createdAt = sourceRegion.createdDate() > 0L ? sourceRegion.createdDate() : System.currentTimeMillis();
        Material material = blockDefinition.material();
        String typeId = resolveTypeId(material, radius, blockDefinition);

        // nameUUIDFromBytes gives a version 3 UUID from "royaleprotectionblocks:" plus the source
        // id, so rerunning the import finds the same id in existingIds and skips it.
        return new ProtectionRegion(
                UUID.nameUUIDFromBytes((
                        SOURCE_NAME.toLowerCase(Locale.ROOT)
                                + ":" + sourceRegion.regionId()
                ).getBytes(StandardCharsets.UTF_8)),
                ownerUuid,
                resolvePlayerName(ownerUuid, "Unknown"),
                sourceRegion.worldName(),
                sourceRegion.locationX(),
                sourceRegion.locationY(),
                sourceRegion.locationZ(),
                sourceRegion.locationX() - blockDefinition.blocksX(),
                regionMinY,
                sourceRegion.locationZ() - blockDefinition.blocksZ(),
                sourceRegion.locationX() + blockDefinition.blocksX(),
                regionMaxY,
                sourceRegion.locationZ() + blockDefinition.blocksZ(),
                blockDefinition.blocksX(),
                yRadius,
                blockDefinition.blocksZ(),
                createdAt,
                createdAt,
                true,
                resolveMembers(ownerUuid, ownerRelations, memberRelations),
                resolveFlags(permissionRows, settingRows),
                sourceRegion.displayName(),
                new RegionLocation(
                        sourceRegion.worldName(),
                        sourceRegion.locationX() + 0.5D,
                        sourceRegion.locationY() + 1D,
                        sourceRegion.locationZ() + 0.5D,
                        0F,
                        0F
                ),
                material,
                typeId,
                royaleDefaults.enterMessage(),
                royaleDefaults.leaveMessage()
        );
    }

    /**
     * Extra owners are inserted first and then members; the primary owner is excluded from both,
     * putIfAbsent keeps an owner entry when the same UUID is also a member, and LinkedHashMap
     * keeps that order.
     */
    private Map<UUID, String> resolveMembers(UUID ownerUuid, List<UUID> ownerRelations, List<UUID> memberRelations) {
        Map<UUID, String> members = new LinkedHashMap<>();
        for (UUID uuid : ownerRelations) {
            if (!uuid.equals(ownerUuid)) {
                members.put(uuid, resolvePlayerName(uuid, "Unknown"));
            }
        }
        for (UUID uuid : memberRelations) {
            if (!uuid.equals(ownerUuid)) {
                members.putIfAbsent(uuid, resolvePlayerName(uuid, "Unknown"));
            }
        }
        return members;
    }

    private Map<ProtectionFlag, Boolean> resolveFlags(List<RoyalePermissionRow> permissionRows, List<RoyaleSettingRow> settingRows) {
        // Layers are applied in order, with later ones overriding: plugin default flags, Royale
        // permission defaults, the region's permission rows, Royale setting defaults, then the
        // region's own settings.
        EnumMap<ProtectionFlag, Boolean> flags = new EnumMap<>(configManager.defaultFlags());
        royaleDefaults.permissionDefaults().values().forEach(defaultPermission -> applyPermission(flags, defaultPermission));
        for (RoyalePermissionRow permission : permissionRows) {
            applyPermission(flags, permission);
        }
        royaleDefaults.settingDefaults().forEach((settingId, enabled) -> applySetting(flags, settingId, enabled));
        for (RoyaleSettingRow setting : settingRows) {
            Optional<Boolean> value = setting.booleanValue();
            // Settings whose value cannot be read as a boolean are skipped and leave the earlier
            // layer in place.
            value.ifPresent(booleanValue -> applySetting(flags, setting.settingId(), booleanValue));
        }
        return flags;
    }

    private void applyPermission(EnumMap<ProtectionFlag, Boolean> flags, RoyalePermissionRow permission) {
        // Permission ids without a mapped flag are ignored.
        ProtectionFlag flag = permissionFlag(permission.permissionId());
        if (flag == null) {
            return;
        }
        // PVP is only enabled when every group allows it.
        if (flag == ProtectionFlag.PVP) {
            flags.put(flag, permission.nonMembersValue() && permission.membersValue() && permission.ownersValue());
            return;
        }
        // For every other mapped flag only the non-members value is used; the members and owners
        // values are ignored.
        flags.put(flag, permission.nonMembersValue());
    }

    private ProtectionFlag permissionFlag(String permissionId) {
        // Ids are trimmed, lowercased and have hyphens turned into underscores, so "Chest-Access"
        // becomes "chest_access"; both spellings of chest access and two ids mapping to INTERACT
        // are accepted.
        String normalized = normalizeKey(permissionId);
        return switch (normalized) {
            case "break" -> ProtectionFlag.BLOCK_BREAK;
            case "place" -> ProtectionFlag.BLOCK_PLACE;
            case "interact", "ride_vehicles" -> ProtectionFlag.INTERACT;
            case "chestaccess", "chest_access" -> ProtectionFlag.CONTAINER_ACCESS;
            case "pvp" -> ProtectionFlag.PVP;
            default -> null;
        };
    }

    private void applySetting(EnumMap<ProtectionFlag, Boolean> flags, String settingId, boolean value) {
        String normalized = normalizeKey(settingId);
        // Only the tnt-explosions setting is mapped; every other setting id has no effect.
        if (normalized.equals("tnt_explosions")) {
            flags.put(ProtectionFlag.EXPLOSIONS, value);
        }
    }

    /**
     * Looks up the generated type id first, then any type with the same material and radius; if
     * neither exists, as on a dry run before generation, the generated id is returned anyway.
     */
    private String resolveTypeId(Material material, int radius, RoyaleBlockDefinition blockDefinition) {
        return protectionBlockManager.findTypeById(blockDefinition.axoTypeId())
                .or(() -> protectionBlockManager.findType(material, radius))
                .map(ProtectionBlockType::id)
                .orElse(blockDefinition.axoTypeId());
    }

    /**
     * Checks overlap against regions already in the manager and against regions accepted earlier
     * in this run.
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
     * Returns how many new type files were written; a failure to create the folder returns 0 and a
     * failed save is only logged.
     */
    private int ensureAxoBlockDefinitions(Iterable<RoyaleBlockDefinition> blockDefinitions) {
        int generated = 0;
        File folder = protectionBlockManager.definitionsFolder();
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta blocks para importar tipos de RoyaleProtectionBlocks.");
            return 0;
        }
        for (RoyaleBlockDefinition blockDefinition : blockDefinitions) {
            // Uses the same two lookups as resolveTypeId, so no file is generated for a type that
            // conversion would already resolve.
            if (protectionBlockManager.findTypeById(blockDefinition.axoTypeId()).isPresent()
                    || protectionBlockManager.findType(blockDefinition.material(), blockDefinition.radius()).isPresent()) {
                continue;
            }
            File target = new File(folder, blockDefinition.axoTypeId() + ".yml");
            // An existing file with that name is never overwritten, even if the manager did not
            // load it.
            if (target.exists()) {
                continue;
            }
            YamlConfiguration configuration = new YamlConfiguration();
            writeBlockDefinition(configuration, blockDefinition);
            try {
                configuration.save(target);
                generated++;
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo crear blocks/" + target.getName() + " desde RoyaleProtectionBlocks: " + exception.getMessage());
            }
        }
        return generated;
    }

    private void writeBlockDefinition(YamlConfiguration configuration, RoyaleBlockDefinition blockDefinition) {
        // Writes one complete type definition: material, alias, radii, home offset, flags,
        // messages, item data, shop, behaviour, player and event settings.
        configuration.set("type", blockDefinition.material().name());
        configuration.set("alias", "rpb-" + blockDefinition.id());
        configuration.set("description", "RoyaleProtectionBlocks " + blockDefinition.id()
                + " (" + blockDefinition.blocksX() + "x" + blockDefinition.blocksZ() + ").");
        configuration.set("restrict-obtaining", true);
        // An empty allowed-worlds list is written as an empty blacklist rather than an empty
        // whitelist.
        configuration.set("worlds.list-type", blockDefinition.allowedWorlds().isEmpty() ? "blacklist" : "whitelist");
        configuration.set("worlds.list", blockDefinition.allowedWorlds());
        configuration.set("prevent-block-place-in-restricted-world", true);
        configuration.set("allow-placing-in-wild", true);
        configuration.set("region.x_radius", blockDefinition.blocksX());
        configuration.set("region.y_radius", blockDefinition.blocksY());
        configuration.set("region.z_radius", blockDefinition.blocksZ());
        configuration.set("region.home-offset.x", 0.5D);
        configuration.set("region.home-offset.y", 1D);
        configuration.set("region.home-offset.z", 0.5D);
        configuration.set("region.home-offset.yaw", 0D);
        configuration.set("region.home-offset.pitch", 0D);
        // With no region rows, only the plugin defaults and Royale default permissions and
        // settings end up in the type's flags.
        resolveFlags(List.of(), List.of()).forEach((flag, value) -> configuration.set("region.flags." + flag.name(), value));
        configuration.set("region.messages.enter", royaleDefaults.enterMessage());
        configuration.set("region.messages.leave", royaleDefaults.leaveMessage());
        configuration.set("block-data.display-name", blockDefinition.displayName());
        configuration.set("block-data.lore", blockDefinition.lore());
        configuration.set("block-data.enchanted-effect", true);
        configuration.set("block-data.custom-model-data", -1);
        configuration.set("block-data.price", blockDefinition.price());
        configuration.set("block-data.recipe.enabled", false);
        configuration.set("block-data.recipe.amount", 1);
        configuration.set("block-data.recipe.shape", List.of());
        configuration.set("shop.enabled", true);
        configuration.set("shop.price", blockDefinition.price());
        configuration.set("shop.material", blockDefinition.material().name());
        configuration.set("shop.custom-model-data", -1);
        configuration.set("shop.glow", true);
        configuration.set("shop.slot", "auto");
        configuration.set("shop.priority", 1);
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
        // A missing permission is written as an empty string, not null.
        configuration.set("player.permission", blockDefinition.permission() == null ? "" : blockDefinition.permission());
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
     * Reads Protection-Permissions.yml and Protection-Settings.yml from the source folder; a
     * missing file keeps the built-in defaults below.
     */
    private RoyaleDefaults loadRoyaleDefaults(File folder) {
        Map<String, RoyalePermissionRow> permissionDefaults = new LinkedHashMap<>();
        Map<String, Boolean> settingDefaults = new HashMap<>();
        String enterMessage = "%prefix%&aEntrando a la protección de &f%owner%&a.";
        String leaveMessage = "%prefix%&eSaliendo de la protección de &f%owner%&e.";

        File permissionsFile = new File(folder, "Protection-Permissions.yml");
        if (permissionsFile.isFile()) {
            YamlConfiguration configuration = YamlConfiguration.loadConfiguration(permissionsFile);
            ConfigurationSection permissionsSection = configuration.getConfigurationSection("Permissions");
            if (permissionsSection != null) {
                for (String permissionId : permissionsSection.getKeys(false)) {
                    ConfigurationSection section = permissionsSection.getConfigurationSection(permissionId);
                    // Only permissions that map to a flag are kept, keyed by normalized id, so
                    // variants like "Break" and "break" collapse to one entry and the later one
                    // wins; missing values default to false except Owners-value, which defaults to
                    // true.
                    if (section != null && permissionFlag(permissionId) != null) {
                        permissionDefaults.put(normalizeKey(permissionId), new RoyalePermissionRow(
                                permissionId,
                                section.getBoolean("Non-members-value", false),
                                section.getBoolean("Members-value", false),
                                section.getBoolean("Owners-value", true)
                        ));
                    }
                }
            }
        }

        File settingsFile = new File(folder, "Protection-Settings.yml");
        if (settingsFile.isFile()) {
            YamlConfiguration configuration = YamlConfiguration.loadConfiguration(settingsFile);
            // The key is stored with a hyphen and matched through normalizeKey in applySetting.
            if (configuration.contains("Settings.tnt-explosions.Value")) {
                settingDefaults.put("tnt-explosions", configuration.getBoolean("Settings.tnt-explosions.Value"));
            }
            List<String> greeting = configuration.getStringList("Settings.greeting-farewell-messages.Default-greeting-message");
            List<String> farewell = configuration.getStringList("Settings.greeting-farewell-messages.Default-farewell-message");
            if (!greeting.isEmpty()) {
                // Multi-line messages are joined with single spaces; for example ["Hi",
                // "{owner_name}"] becomes "Hi %owner%".
                enterMessage = convertPlaceholders(String.join(" ", greeting));
            }
            if (!farewell.isEmpty()) {
                leaveMessage = convertPlaceholders(String.join(" ", farewell));
            }
        }

        return new RoyaleDefaults(permissionDefaults, settingDefaults, enterMessage, leaveMessage);
    }

    private Optional<Material> materialFromSerializedItem(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return Optional.empty();
        }
        // ISO-8859-1 maps every byte to one character, so any blob decodes without error and can
        // be scanned for the ASCII key.
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        Matcher matcher = MINECRAFT_KEY_PATTERN.matcher(text);
        while (matcher.find()) {
            // For example a captured "stonex" tries STONEX, then STONE, and returns STONE if that
            // is a placeable, non-air block.
            String rawKey = matcher.group(1);
            // The serialized blob may glue extra bytes onto the key, so try ever shorter prefixes.
            for (int length = rawKey.length(); length > 0; length--) {
                String candidate = rawKey.substring(0, length).toUpperCase(Locale.ROOT);
                Material material = Material.matchMaterial(candidate);
                if (material != null && material.isBlock() && !material.isAir()) {
                    return Optional.of(material);
                }
            }
        }
        return Optional.empty();
    }

    private int minY(String worldName) {
        World world = Bukkit.getWorld(worldName);
        // Falls back to -64 when the world is not loaded.
        return world == null ? -64 : world.getMinHeight();
    }

    private int maxY(String worldName) {
        World world = Bukkit.getWorld(worldName);
        // getMaxHeight is exclusive, hence the -1; 319 is used when the world is not loaded.
        return world == null ? 319 : world.getMaxHeight() - 1;
    }

    private String resolvePlayerName(UUID uuid, String fallback) {
        // Players never seen by the server may have no name, in which case the fallback is
        // returned.
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        String name = player.getName();
        return name == null || name.isBlank() ? fallback : name;
    }

    private Optional<UUID> parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            // Malformed UUID text is treated as absent rather than thrown.
            return Optional.of(UUID.fromString(value));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Throws IllegalArgumentException, not SQLException, for a null or blank column.
     */
    private String requiredString(ResultSet resultSet, String column) throws SQLException {
        String value = resultSet.getString(column);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("falta " + column);
        }
        return value;
    }

    private String nullIfBlank(String value) {
        // The literal text "null", in any case, is treated as a missing value as well.
        return value == null || value.isBlank() || value.equalsIgnoreCase("null") ? null : value;
    }

    private String defaultBlockName(String id, int blocksX, int blocksZ) {
        // For example id "small" with radii 5 and 5 gives "&b&lRoyale &fsmall &7(5x5)"; negative
        // radii show as 0.
        return "&b&lRoyale &f" + id + " &7(" + Math.max(0, blocksX) + "x" + Math.max(0, blocksZ) + ")";
    }

    private String convertPlaceholders(String value) {
        // Converts Royale placeholders to this plugin's %player%, %region% and %owner% forms; null
        // becomes an empty string.
        return value == null ? "" : value
                .replace("{player_name}", "%player%")
                .replace("{protection_name}", "%region%")
                .replace("{owner_name}", "%owner%");
    }

    private String normalizeKey(String value) {
        // For example " Chest-Access " becomes "chest_access"; null becomes an empty string, which
        // matches no key.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    private static String cleanPath(String sourcePath) {
        if (sourcePath == null || sourcePath.isBlank()) {
            return "";
        }
        String trimmed = sourcePath.trim();
        // Strips one matching pair of surrounding double or single quotes, as pasted paths often
        // carry.
        if (trimmed.startsWith("\"") && trimmed.endsWith("\"") || trimmed.startsWith("'") && trimmed.endsWith("'")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Counts for one pass plus the source file and the backup folder, which is null unless a YAML
     * backup was made.
     */
    public record RoyaleMigrationSummary(
            int found,
            int importable,
            int inserted,
            int skipped,
            int conflicts,
            int blocked,
            int errors,
            int blockTypes,
            int generatedBlockTypes,
            File source,
            File backupFolder
    ) {
        /**
         * Exposes every count as a string for message templates; a null file becomes an empty
         * string.
         */
        public Map<String, String> placeholders() {
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("found", Integer.toString(found));
            placeholders.put("importable", Integer.toString(importable));
            placeholders.put("inserted", Integer.toString(inserted));
            placeholders.put("skipped", Integer.toString(skipped));
            placeholders.put("conflicts", Integer.toString(conflicts));
            placeholders.put("blocked", Integer.toString(blocked));
            placeholders.put("errors", Integer.toString(errors));
            placeholders.put("types", Integer.toString(blockTypes));
            placeholders.put("generated", Integer.toString(generatedBlockTypes));
            placeholders.put("source", source == null ? "" : source.getPath());
            placeholders.put("backup", backupFolder == null ? "" : backupFolder.getPath());
            return placeholders;
        }
    }

    /**
     * One source block type after clamping and merging with blocks.yml, carrying what is needed to
     * generate and look up a matching type here.
     */
    private record RoyaleBlockDefinition(
            String id,
            Material material,
            int blocksX,
            int blocksY,
            int blocksZ,
            String permission,
            String recipePermission,
            double price,
            String displayName,
            List<String> lore,
            List<String> allowedWorlds
    ) {
        /**
         * For example id "Big Block" gives "royaleprotectionblocks-big-block": the id is
         * lowercased and each character outside a-z, 0-9, '.', '_' and '-' is replaced by '-'.
         */
        private String axoTypeId() {
            return "royaleprotectionblocks-" + id.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "-");
        }

        /**
         * Matches the radius convertRegion uses for type lookup.
         */
        private int radius() {
            return Math.max(blocksX, blocksZ);
        }
    }

    /**
     * Overrides taken from blocks.yml for the block id of the same name.
     */
    private record RoyaleYamlBlockDefinition(
            Material material,
            String displayName,
            List<String> lore,
            List<String> allowedWorlds
    ) {
    }

    /**
     * One Protections row as read; owner is null when missing or unparsable, price is clamped to
     * at least 0.
     */
    private record RoyaleRegionRow(
            String regionId,
            String parentRegionId,
            UUID ownerUuid,
            String protectionBlockId,
            String worldName,
            String displayName,
            long createdDate,
            int locationX,
            int locationY,
            int locationZ,
            boolean blocked,
            String blockReason,
            boolean publicAccess,
            double price
    ) {
    }

    /**
     * The three group values of one permission, either from a region row or from the default file.
     */
    private record RoyalePermissionRow(
            String permissionId,
            boolean nonMembersValue,
            boolean membersValue,
            boolean ownersValue
    ) {
    }

    /**
     * One ProtectionSettings row with its value kept as raw bytes.
     */
    private record RoyaleSettingRow(
            String settingId,
            String settingGroup,
            byte[] settingValue
    ) {
        /**
         * A null or empty value yields empty; a value containing both words reads as true because
         * "true" is checked first.
         */
        private Optional<Boolean> booleanValue() {
            if (settingValue == null || settingValue.length == 0) {
                return Optional.empty();
            }
            // A single byte is a raw boolean; longer values are searched for a textual true/false.
            if (settingValue.length == 1) {
                return Optional.of(settingValue[0] != 0);
            }
            String text = new String(settingValue, StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
            if (text.contains("true")) {
                return Optional.of(true);
            }
            if (text.contains("false")) {
                return Optional.of(false);
            }
            return Optional.empty();
        }
    }

    /**
     * Defaults shared by every converted region and every generated type: permissions keyed by
     * normalized id, settings keyed by raw id, and enter and leave messages.
     */
    private record RoyaleDefaults(
            Map<String, RoyalePermissionRow> permissionDefaults,
            Map<String, Boolean> settingDefaults,
            String enterMessage,
            String leaveMessage
    ) {
    }
}
