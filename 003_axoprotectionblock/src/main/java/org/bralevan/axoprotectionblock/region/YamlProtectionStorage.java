/*
 * Stores protection regions as one YAML file per region in a "protecciones" folder under the
 * plugin's data folder, and reads the single legacy "regions.yml" instead whenever that folder
 * holds no YAML files. Loading lists the folder and parses each file through readRegion, skipping
 * any file that throws. Saving writes each region to a temporary file and moves it over the
 * target, and a full save also deletes readable files that match no saved region. The member, flag
 * and home accessors reload every region from disk, pick the one with the matching id, change it
 * and rewrite its file. readRegion accepts several older key names and layouts, while writeRegion
 * emits the keys readRegion checks first.
 */
package org.bralevan.axoprotectionblock.region;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class YamlProtectionStorage implements ProtectionStorage {

    /**
     * Second-resolution stamp that sorts in time order; two backups with the same reason in the
     * same second map to the same folder, so mkdirs fails and backup throws.
     */
    private static final DateTimeFormatter BACKUP_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Folder holding one file per region; the lowercase-extension filters below also skip the
     * ".tmp" files that saveRegionFile leaves behind.
     */
    private final File regionsFolder;
    /**
     * Single-file store of older data, read only while regionsFolder holds no .yml or .yaml file.
     */
    private final File legacyFile;

    public YamlProtectionStorage(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.regionsFolder = new File(plugin.getDataFolder(), "protecciones");
        this.legacyFile = new File(plugin.getDataFolder(), "regions.yml");
    }

    @Override
    public List<ProtectionRegion> load() {
        ensureRegionsFolder();

        File[] files = regionsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml")
                || name.toLowerCase().endsWith(".yaml"));

        if (files == null || files.length == 0) {
            return loadLegacyRegions();
        }

        List<ProtectionRegion> loadedRegions = new ArrayList<>();
        for (File file : files) {
            try {
                YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
                loadedRegions.add(readRegion(config, file));
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("No se pudo cargar " + file.getName() + ": " + exception.getMessage());
            }
        }

        return loadedRegions;
    }

    @Override
    public void save(List<ProtectionRegion> regions) {
        if (!ensureRegionsFolder()) {
            return;
        }

        // Names are gathered before deletion so every file written in this call survives the
        // cleanup pass.
        Set<String> expectedFiles = new HashSet<>();
        for (ProtectionRegion region : regions) {
            String fileName = fileName(region);
            expectedFiles.add(fileName);
            saveRegionFile(region, new File(regionsFolder, fileName));
        }

        deleteStaleRegionFiles(expectedFiles);
    }

    @Override
    public void saveRegion(ProtectionRegion region) {
        if (!ensureRegionsFolder() || region == null) {
            return;
        }

        // When no per-region file exists yet, load still serves the legacy file; writing this
        // region alone would switch load to the folder and hide every other legacy region, so all
        // legacy regions are copied into their own files first.
        File[] existing = regionsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml")
                || name.toLowerCase().endsWith(".yaml"));
        if (existing == null || existing.length == 0) {
            for (ProtectionRegion legacyRegion : loadLegacyRegions()) {
                saveRegionFile(legacyRegion, new File(regionsFolder, fileName(legacyRegion)));
            }
        }

        // Written after the migration so a legacy copy with the same id is overwritten by this
        // newer state.
        saveRegionFile(region, new File(regionsFolder, fileName(region)));
    }

    @Override
    public void updateRegion(ProtectionRegion region) {
        // File names depend only on the id, so an update rewrites the same file as the first save.
        saveRegion(region);
    }

    @Override
    public void deleteRegion(UUID regionId) {
        if (regionId == null) {
            return;
        }

        // Targets only the name fileName produces; a region read from a file under any other name,
        // such as a ".yaml" one, keeps its file.
        File file = new File(regionsFolder, "region-" + regionId + ".yml");
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("No se pudo eliminar la protecci\u00f3n " + file.getName());
        }
    }

    @Override
    public Set<UUID> regionIds() {
        Set<UUID> ids = new HashSet<>();
        // Goes through load, so while no per-region file exists the ids come from the legacy file.
        for (ProtectionRegion region : load()) {
            ids.add(region.getId());
        }
        return ids;
    }

    @Override
    public Map<UUID, String> loadMembers(UUID regionId) {
        // The region is a fresh copy from disk, so edits to the returned map are not stored; an
        // unknown or null id yields an immutable empty map.
        return findLoadedRegion(regionId)
                .map(ProtectionRegion::getMembers)
                .orElseGet(Map::of);
    }

    @Override
    public void saveMembers(UUID regionId, Map<UUID, String> members) {
        findLoadedRegion(regionId).ifPresent(region -> {
            // Iterates a copy of the keys so removeMember does not change the set being walked.
            for (UUID memberId : List.copyOf(region.getMembers().keySet())) {
                region.removeMember(memberId);
            }
            // Replaces the whole member set, unlike saveFlags, which merges.
            members.forEach(region::addMember);
            saveRegion(region);
        });
    }

    @Override
    public Map<ProtectionFlag, Boolean> loadFlags(UUID regionId) {
        return findLoadedRegion(regionId)
                .map(ProtectionRegion::getFlags)
                .orElseGet(Map::of);
    }

    @Override
    public void saveFlags(UUID regionId, Map<ProtectionFlag, Boolean> flags) {
        findLoadedRegion(regionId).ifPresent(region -> {
            // Only the given flags change; flags not in the map keep their stored values.
            flags.forEach(region::setFlag);
            saveRegion(region);
        });
    }

    @Override
    public RegionLocation loadHome(UUID regionId) {
        // Null when the region is missing or has no home; readRegion may already have filled in a
        // home at the protection block when the config asks for that.
        return findLoadedRegion(regionId)
                .map(ProtectionRegion::getHomeLocation)
                .orElse(null);
    }

    @Override
    public void saveHome(UUID regionId, RegionLocation home) {
        findLoadedRegion(regionId).ifPresent(region -> {
            region.setHomeLocation(home);
            saveRegion(region);
        });
    }

    @Override
    public String storageName() {
        return "YAML";
    }

    /**
     * Copies the region folder tree and the legacy file into migration-backups/reason-stamp and
     * returns that folder. Each character outside letters, digits, dot, underscore and hyphen
     * becomes a hyphen, so "to mysql" gives "to-mysql"; a null or blank reason gives "backup".
     * Folder creation and copy failures throw IOException, while the ensureRegionsFolder result is
     * ignored, so a missing region folder only skips its copy.
     */
    public File backup(String reason) throws IOException {
        ensureRegionsFolder();
        File backupRoot = new File(plugin.getDataFolder(), "migration-backups");
        if (!backupRoot.exists() && !backupRoot.mkdirs()) {
            throw new IOException("No se pudo crear " + backupRoot.getPath());
        }

        String safeReason = reason == null || reason.isBlank()
                ? "backup"
                : reason.replaceAll("[^A-Za-z0-9._-]", "-");
        File backupFolder = new File(backupRoot, safeReason + "-" + BACKUP_TIME_FORMAT.format(LocalDateTime.now()));
        if (!backupFolder.mkdirs()) {
            throw new IOException("No se pudo crear " + backupFolder.getPath());
        }

        if (regionsFolder.exists()) {
            copyDirectory(regionsFolder.toPath(), new File(backupFolder, regionsFolder.getName()).toPath());
        }
        if (legacyFile.exists()) {
            Files.copy(legacyFile.toPath(), new File(backupFolder, legacyFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return backupFolder;
    }

    /**
     * Each child section under "regions" is one region, and its key serves as the id fallback in
     * readId; scalar entries are skipped and bad sections are logged and dropped.
     */
    private List<ProtectionRegion> loadLegacyRegions() {
        if (!legacyFile.exists()) {
            return List.of();
        }

        YamlConfiguration config = YamlConfiguration.loadConfiguration(legacyFile);
        ConfigurationSection regionsSection = config.getConfigurationSection("regions");
        if (regionsSection == null) {
            return List.of();
        }

        List<ProtectionRegion> loadedRegions = new ArrayList<>();
        for (String key : regionsSection.getKeys(false)) {
            ConfigurationSection section = regionsSection.getConfigurationSection(key);
            if (section == null) {
                continue;
            }
            try {
                loadedRegions.add(readRegion(section, key));
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("No se pudo cargar la regi\u00f3n legacy " + key + ": " + exception.getMessage());
            }
        }
        return loadedRegions;
    }

    /**
     * The move makes the target hold either the old or the complete new file, never a half-written
     * one, where the filesystem supports atomic moves; otherwise it falls back to a plain
     * replacing move. IO errors are logged at severe level and not thrown, so callers continue.
     */
    private void saveRegionFile(ProtectionRegion region, File file) {
        YamlConfiguration config = new YamlConfiguration();
        writeRegion(config, region);

        File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
        try {
            config.save(tmp);
            try {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            plugin.getLogger().severe("No se pudo guardar " + file.getName() + ": " + exception.getMessage());
        } finally {
            // Runs on success too, when the move has already consumed tmp; it only acts when a
            // failure left the temporary file behind.
            if (tmp.exists() && !tmp.delete()) {
                plugin.getLogger().warning("No se pudo eliminar el archivo temporal " + tmp.getName());
            }
        }
    }

    /**
     * keyOrFile is either the source File or the legacy section key. Only owner-uuid is required:
     * a missing, blank or malformed value throws, and the load loops catch that and skip the
     * region; every other field has a default.
     */
    private ProtectionRegion readRegion(ConfigurationSection section, Object keyOrFile) {
        UUID id = readId(section, keyOrFile);
        UUID ownerUuid = UUID.fromString(requiredString(section, "owner-uuid"));
        // Prefers the server's current name for the owner's UUID, then the stored name, then
        // "Unknown".
        String ownerName = resolveOwnerName(ownerUuid, section.getString("owner-name", "Unknown"));
        String worldName = section.getString("world", "world");
        // protection-block.* is the newer key and protector.* the older one; with neither, the
        // coordinate reads as 0.
        int protectorX = getInt(section, "protection-block.x", "protector.x");
        int protectorY = getInt(section, "protection-block.y", "protector.y");
        int protectorZ = getInt(section, "protection-block.z", "protector.z");
        int minX = section.getInt("min.x");
        int minY = section.getInt("min.y");
        int minZ = section.getInt("min.z");
        int maxX = section.getInt("max.x");
        int maxY = section.getInt("max.y");
        int maxZ = section.getInt("max.z");
        // -1 marks an absent legacy radius. The x radius falls back to it clamped at 0 and z falls
        // back to x, so a file with only "radius: 5" gives x=5, z=5, y=-1, and a file with no
        // radius keys gives 0, 0, -1.
        int legacyRadius = section.getInt("radius", -1);
        int xRadius = getAxisRadius(section, "x_radius", "x-radius", legacyRadius);
        int yRadius = getVerticalRadius(section);
        int zRadius = getAxisRadius(section, "z_radius", "z-radius", xRadius);
        long createdAt = section.getLong("created-at");
        // Missing last-activity copies created-at, which itself defaults to 0.
        long lastActivity = section.getLong("last-activity", createdAt);
        boolean active = section.getBoolean("active", true);
        boolean hidden = section.getBoolean("hidden", false);
        // The nested flight.enabled key wins over the flat flight-enabled key; with neither,
        // flight is off.
        boolean flightEnabled = section.getBoolean("flight.enabled", section.getBoolean("flight-enabled", false));
        Map<UUID, String> coOwners = readNamedPlayers(section, "co-owners", "co-owner-names", "co-owners", "Co-owner");
        Map<UUID, String> members = readMembers(section);
        Map<UUID, String> bannedPlayers = readNamedPlayers(section, "banned-players", "banned-player-names", "bans", "Baneado");
        Map<ProtectionFlag, Boolean> flags = readFlags(section.getConfigurationSection("flags"));
        String name = section.getString("name");
        RegionLocation home = readLocation(section.getConfigurationSection("home"));
        Material protectionBlockMaterial = readMaterial(section);
        // Empty when absent; writeRegion drops the key again for a blank id, so the empty value
        // round-trips.
        String protectionBlockTypeId = section.getString("protection-block.type", section.getString("block-type", ""));
        String enterMessage = migrateLegacyDefaultMessage(section.getString("messages.enter"), true);
        String leaveMessage = migrateLegacyDefaultMessage(section.getString("messages.leave"), false);

        ProtectionRegion region = new ProtectionRegion(id, ownerUuid, ownerName, worldName, protectorX, protectorY, protectorZ,
                minX, minY, minZ, maxX, maxY, maxZ, xRadius, yRadius, zRadius, createdAt, lastActivity, active, hidden,
                flightEnabled,
                coOwners, members, bannedPlayers, flags, name, home, protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
        // Re-applies the stored radii through resize with the world looked up by name, which is
        // null when no world of that name is loaded.
        region.resize(plugin.getServer().getWorld(region.getWorldName()), region.getXRadius(), region.getYRadius(), region.getZRadius());
        if (region.getHomeLocation() == null && configManager.defaultHomeAtProtectionBlock()) {
            region.setHomeLocation(RegionLocation.atProtectionBlock(region));
        }
        // Puts the stored activity time back in case resize or setHomeLocation changed it.
        region.setLastActivity(lastActivity);
        return region;
    }

    /**
     * Falls back to the file name without extension and "region-" prefix, or to the legacy key.
     * Text that is not a UUID becomes a name-based UUID from its UTF-8 bytes, so a file
     * "region-spawn.yml" without an id always loads with the same id derived from "spawn".
     */
    private UUID readId(ConfigurationSection section, Object keyOrFile) {
        String rawId = section.getString("id");
        if (rawId == null || rawId.isBlank()) {
            rawId = keyOrFile instanceof File file ? fileNameToId(file.getName()) : String.valueOf(keyOrFile);
        }
        try {
            return UUID.fromString(rawId);
        } catch (IllegalArgumentException exception) {
            return UUID.nameUUIDFromBytes(rawId.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
    }

    private Map<UUID, String> readMembers(ConfigurationSection section) {
        return readNamedPlayers(section, "members", "member-names", "members", "Miembro");
    }

    /**
     * The newer layout is a list of UUID strings at listPath plus a names section keyed by those
     * strings; the older one is a UUID-to-name map at legacyMapPath. Members and co-owners use the
     * same key for both, and isList tells them apart, so a list disables the map branch. Invalid
     * UUIDs are logged with label and skipped, missing names become "Unknown", and the
     * LinkedHashMap keeps file order.
     */
    private Map<UUID, String> readNamedPlayers(ConfigurationSection section, String listPath, String namesPath, String legacyMapPath, String label) {
        Map<UUID, String> players = new LinkedHashMap<>();
        ConfigurationSection names = section.getConfigurationSection(namesPath);

        if (section.isList(listPath)) {
            for (String rawId : section.getStringList(listPath)) {
                try {
                    UUID uuid = UUID.fromString(rawId);
                    players.put(uuid, names == null ? "Unknown" : names.getString(rawId, "Unknown"));
                } catch (IllegalArgumentException ignored) {
                    plugin.getLogger().warning(label + " ignorado por UUID inv\u00e1lido: " + rawId);
                }
            }
            return players;
        }

        ConfigurationSection legacyMap = section.getConfigurationSection(legacyMapPath);
        if (legacyMap == null) {
            return players;
        }

        for (String key : legacyMap.getKeys(false)) {
            try {
                players.put(UUID.fromString(key), legacyMap.getString(key, "Unknown"));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning(label + " ignorado por UUID inv\u00e1lido: " + key);
            }
        }
        return players;
    }

    /**
     * Keys that ProtectionFlag.fromName does not recognise are dropped, and a non-boolean value
     * reads as false.
     */
    private Map<ProtectionFlag, Boolean> readFlags(ConfigurationSection section) {
        EnumMap<ProtectionFlag, Boolean> flags = new EnumMap<>(ProtectionFlag.class);
        if (section == null) {
            return flags;
        }

        for (String key : section.getKeys(false)) {
            ProtectionFlag.fromName(key).ifPresent(flag -> flags.put(flag, section.getBoolean(key)));
        }
        return flags;
    }

    private RegionLocation readLocation(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        // A home needs all four of world, x, y and z; yaw and pitch default to 0.
        if (!section.contains("world") || !section.contains("x") || !section.contains("y") || !section.contains("z")) {
            return null;
        }
        return new RegionLocation(section.getString("world", "world"), section.getDouble("x"), section.getDouble("y"),
                section.getDouble("z"), (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }

    /**
     * Writes into a fresh configuration, so a null name or message sets the key to null and leaves
     * it absent. No home section is written without a home, which lets readRegion apply the
     * configured default on the next load.
     */
    private void writeRegion(ConfigurationSection section, ProtectionRegion region) {
        section.set("id", region.getId().toString());
        section.set("name", region.getName());
        section.set("owner-uuid", region.getOwnerUuid().toString());
        section.set("owner-name", region.getOwnerName());
        section.set("world", region.getWorldName());
        section.set("radius", region.getRadius());
        section.set("x_radius", region.getXRadius());
        section.set("y_radius", region.getYRadius());
        section.set("z_radius", region.getZRadius());
        section.set("created-at", region.getCreatedAt());
        section.set("last-activity", region.getLastActivity());
        section.set("active", region.isActive());
        section.set("hidden", region.isHidden());
        section.set("flight.enabled", region.isFlightEnabled());
        section.set("protection-block.x", region.getProtectorX());
        section.set("protection-block.y", region.getProtectorY());
        section.set("protection-block.z", region.getProtectorZ());
        section.set("protection-block.material", region.getProtectionBlockMaterial().name());
        // Storing null removes the key, matching the empty-string default in readRegion.
        section.set("protection-block.type", region.getProtectionBlockTypeId().isBlank() ? null : region.getProtectionBlockTypeId());
        section.set("min.x", region.getMinX());
        section.set("min.y", region.getMinY());
        section.set("min.z", region.getMinZ());
        section.set("max.x", region.getMaxX());
        section.set("max.y", region.getMaxY());
        section.set("max.z", region.getMaxZ());
        Map<UUID, String> coOwners = region.getCoOwners();
        // UUID list plus a separate names section: the layout readNamedPlayers checks first, so
        // files written here never reach the legacy map branch.
        section.set("co-owners", coOwners.keySet().stream().map(UUID::toString).toList());
        ConfigurationSection coOwnerNames = section.createSection("co-owner-names");
        for (Map.Entry<UUID, String> entry : coOwners.entrySet()) {
            coOwnerNames.set(entry.getKey().toString(), entry.getValue());
        }
        Map<UUID, String> members = region.getMembers();
        section.set("members", members.keySet().stream().map(UUID::toString).toList());
        ConfigurationSection memberNames = section.createSection("member-names");
        for (Map.Entry<UUID, String> entry : members.entrySet()) {
            memberNames.set(entry.getKey().toString(), entry.getValue());
        }
        Map<UUID, String> bannedPlayers = region.getBannedPlayers();
        section.set("banned-players", bannedPlayers.keySet().stream().map(UUID::toString).toList());
        ConfigurationSection bannedNames = section.createSection("banned-player-names");
        for (Map.Entry<UUID, String> entry : bannedPlayers.entrySet()) {
            bannedNames.set(entry.getKey().toString(), entry.getValue());
        }

        ConfigurationSection flags = section.createSection("flags");
        for (Map.Entry<ProtectionFlag, Boolean> entry : region.getFlags().entrySet()) {
            flags.set(entry.getKey().name(), entry.getValue());
        }
        if (region.getHomeLocation() != null) {
            writeLocation(section.createSection("home"), region.getHomeLocation());
        }
        section.set("messages.enter", region.getEnterMessage());
        section.set("messages.leave", region.getLeaveMessage());
    }

    private void writeLocation(ConfigurationSection section, RegionLocation location) {
        section.set("world", location.getWorld());
        section.set("x", location.getX());
        section.set("y", location.getY());
        section.set("z", location.getZ());
        section.set("yaw", location.getYaw());
        section.set("pitch", location.getPitch());
    }

    /**
     * False when either the data folder or the region folder is missing and cannot be created;
     * callers that write skip their work in that case.
     */
    private boolean ensureRegionsFolder() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta de datos del plugin.");
            return false;
        }
        if (!regionsFolder.exists() && !regionsFolder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta de protecciones.");
            return false;
        }
        return true;
    }

    /**
     * A parseable file whose name is not expected is removed, including one holding a region that
     * was just saved under its region-id.yml name. Files that fail to parse stay on disk.
     */
    private void deleteStaleRegionFiles(Set<String> expectedFiles) {
        File[] files = regionsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml")
                || name.toLowerCase().endsWith(".yaml"));
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!expectedFiles.contains(file.getName()) && isReadableRegionFile(file) && !file.delete()) {
                plugin.getLogger().warning("No se pudo eliminar la protecci\u00f3n obsoleta " + file.getName());
            }
        }
    }

    private boolean isReadableRegionFile(File file) {
        try {
            readRegion(YamlConfiguration.loadConfiguration(file), file);
            return true;
        } catch (RuntimeException exception) {
            return false;
        }
    }

    /**
     * For example region-<uuid>.yml; deleteRegion builds the same pattern by hand.
     */
    private String fileName(ProtectionRegion region) {
        return "region-" + region.getId() + ".yml";
    }

    /**
     * Case-insensitive extension strip (5 and 4 are the lengths of ".yaml" and ".yml"), then the
     * "region-" prefix: "region-abc.YAML" gives "abc", and "home.yml" gives "home".
     */
    private String fileNameToId(String fileName) {
        String withoutExtension = fileName;
        String lower = fileName.toLowerCase();
        if (lower.endsWith(".yaml")) {
            withoutExtension = fileName.substring(0, fileName.length() - 5);
        } else if (lower.endsWith(".yml")) {
            withoutExtension = fileName.substring(0, fileName.length() - 4);
        }
        if (withoutExtension.startsWith("region-")) {
            return withoutExtension.substring("region-".length());
        }
        return withoutExtension;
    }

    private int getInt(ConfigurationSection section, String primaryPath, String legacyPath) {
        // Uses contains rather than a default value so a stored primary value of 0 still wins over
        // the legacy key.
        return section.contains(primaryPath) ? section.getInt(primaryPath) : section.getInt(legacyPath);
    }

    /**
     * Negative values clamp to 0, so "x_radius: -3" reads as 0; the underscore key beats the
     * hyphen key.
     */
    private int getAxisRadius(ConfigurationSection section, String underscorePath, String hyphenPath, int fallback) {
        if (section.contains(underscorePath)) {
            return Math.max(0, section.getInt(underscorePath));
        }
        if (section.contains(hyphenPath)) {
            return Math.max(0, section.getInt(hyphenPath));
        }
        return Math.max(0, fallback);
    }

    /**
     * Unlike the other axes this keeps -1 as a floor, so "y_radius: -7" reads as -1, and an absent
     * value is -1 too.
     */
    private int getVerticalRadius(ConfigurationSection section) {
        if (section.contains("y_radius")) {
            return Math.max(-1, section.getInt("y_radius"));
        }
        if (section.contains("y-radius")) {
            return Math.max(-1, section.getInt("y-radius"));
        }
        return -1;
    }

    /**
     * Tries protection-block.material, then the flat material key; anything unmatched or not a
     * block falls back to the configured protection block material.
     */
    private Material readMaterial(ConfigurationSection section) {
        String rawMaterial = section.getString("protection-block.material", section.getString("material", ""));
        Material material = Material.matchMaterial(rawMaterial);
        if (material != null && material.isBlock()) {
            return material;
        }
        return configManager.protectionBlockMaterial();
    }

    /**
     * Only text equal to the old default, character for character, becomes the new default without
     * the %region% part; custom text and null pass through unchanged.
     */
    private String migrateLegacyDefaultMessage(String value, boolean enter) {
        String legacyEnter = "%prefix%&aEntrando a la protección de &f%owner%&a: &f%region%&a.";
        String legacyLeave = "%prefix%&eSaliendo de la protección de &f%owner%&e: &f%region%&e.";
        String legacyDefault = enter ? legacyEnter : legacyLeave;
        if (legacyDefault.equals(value)) {
            return enter ? "%prefix%&aEntrando a la protección de &f%owner%&a." : "%prefix%&eSaliendo de la protección de &f%owner%&e.";
        }
        return value;
    }

    private String resolveOwnerName(UUID ownerUuid, String fallback) {
        // Bukkit returns a player object even for unknown UUIDs, with a null name when the server
        // has no record of it.
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(ownerUuid);
        String name = offlinePlayer.getName();
        if (name != null && !name.isBlank()) {
            return name;
        }
        return fallback == null || fallback.isBlank() ? "Unknown" : fallback;
    }

    /**
     * The IllegalArgumentException thrown here is a RuntimeException, so the catch blocks in load,
     * loadLegacyRegions and isReadableRegionFile handle it.
     */
    private String requiredString(ConfigurationSection section, String path) {
        String value = section.getString(path);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Falta el campo requerido " + path);
        }
        return value;
    }

    private Optional<ProtectionRegion> findLoadedRegion(UUID regionId) {
        if (regionId == null) {
            return Optional.empty();
        }
        // Reloads every region from disk on each call and returns the first with a matching id.
        return load().stream()
                .filter(region -> region.getId().equals(regionId))
                .findFirst();
    }

    /**
     * Files.walk lists the source root first, which maps to the target itself, and parents before
     * children; creating each file's parent as well keeps the copy working whatever the order, and
     * try-with-resources closes the walk stream.
     */
    private void copyDirectory(Path source, Path target) throws IOException {
        try (var paths = Files.walk(source)) {
            for (Path path : paths.toList()) {
                Path relative = source.relativize(path);
                Path destination = target.resolve(relative);
                if (Files.isDirectory(path)) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
