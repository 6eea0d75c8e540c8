/*
 * Persists protection regions as YAML under the plugin data folder, one file per region in a
 * protecciones folder, and also imports an older single regions.yml that holds its regions under a
 * regions section. Reads go through load, which parses every .yml or .yaml file with readRegion;
 * writes go through saveRegionFile, which serializes with writeRegion and swaps in a temporary
 * file. The per-region accessors such as loadFlags or saveHome reload every file from disk, change
 * the matching region and write only that region back. A shared set of file names that failed to
 * parse keeps save from deleting those files as stale. backup copies both locations into a
 * timestamped folder.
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
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.subzone.SubzoneData;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class YamlProtectionStorage implements ProtectionStorage {
    /**
     * Pattern for the timestamp suffix of backup folder names. Its precision is one second, so two
     * backups with the same reason in the same second get the same folder name.
     */
    private static final DateTimeFormatter BACKUP_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Folder holding one region-<uuid>.yml per region. Its name is also reused as the subfolder
     * name inside each backup.
     */
    private final File regionsFolder;
    /**
     * Older single-file store. It is read only when the regions folder has no YAML file, and save
     * renames it with a .migrated suffix.
     */
    private final File legacyFile;
    /**
     * File names whose last load attempt threw. deleteStaleRegionFiles skips them, so a bad file
     * survives a full save. A later successful parse of the same name removes it again.
     */
    private final Set<String> unreadableFileNames = ConcurrentHashMap.newKeySet();

    public YamlProtectionStorage(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.regionsFolder = new File(plugin.getDataFolder(), "protecciones");
        this.legacyFile = new File(plugin.getDataFolder(), "regions.yml");
    }

    /**
     * Returns the regions from the folder when it has any YAML file, otherwise from the legacy
     * file without writing them out. Files that throw while being parsed are logged, skipped and
     * remembered in unreadableFileNames.
     */
    @Override
    public List<ProtectionRegion> load() {
        // The result is ignored here. If the folder cannot be created, listFiles returns null and
        // the legacy fallback below is used.
        ensureRegionsFolder();

        File[] files = regionsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml") || name.toLowerCase().endsWith(".yaml"));
        if (files == null || files.length == 0) {
            return loadLegacyRegions();
        }

        List<ProtectionRegion> regions = new ArrayList<>();
        for (File file : files) {
            try {
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                // Parse failures from readRegion, such as a missing or malformed owner-uuid or
                // merge.group, surface as a RuntimeException and drop only this one file.
                regions.add(readRegion(yaml, file));
                unreadableFileNames.remove(file.getName());
            } catch (RuntimeException exception) {
                unreadableFileNames.add(file.getName());
                plugin.getLogger().warning("No se pudo cargar " + file.getName() + ": " + exception.getMessage());
            }
        }
        return regions;
    }

    /**
     * Full rewrite: each given region is written to its region-<id>.yml, then every other readable
     * YAML file in the folder is deleted. The list must therefore contain every region that should
     * survive, and an empty list deletes every readable region file.
     */
    @Override
    public void save(List<ProtectionRegion> regions) {
        // When the folder cannot be created, nothing is written or deleted.
        if (!ensureRegionsFolder()) {
            return;
        }

        Set<String> fileNames = new HashSet<>();
        for (ProtectionRegion region : regions) {
            String fileName = fileName(region);
            fileNames.add(fileName);
            saveRegionFile(region, new File(regionsFolder, fileName));
        }

        // Runs after the writes, so the files of listed regions are never removed. Files under
        // other names, such as a .yaml copy or a file without the region- prefix, are removed once
        // their region has been rewritten under its canonical name.
        deleteStaleRegionFiles(fileNames);

        // Renaming stops load from falling back to the legacy file again, because its regions now
        // live in the per-region files.
        if (legacyFile.exists() && !legacyFile.renameTo(new File(legacyFile.getParentFile(), legacyFile.getName() + ".migrated"))) {
            plugin.getLogger().warning("No se pudo renombrar el archivo legacy " + legacyFile.getName());
        }
    }

    /**
     * Writes a single region without deleting other files. A null region returns silently.
     */
    @Override
    public void saveRegion(ProtectionRegion region) {
        if (!ensureRegionsFolder() || region == null) {
            return;
        }
        // When the folder has no region files yet, the legacy regions are written out first.
        // Otherwise this one new file would make the folder non-empty, and load would stop reading
        // the legacy file, hiding every other legacy region.
        File[] existing = regionsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml") || name.toLowerCase().endsWith(".yaml"));
        if (existing == null || existing.length == 0) {
            for (ProtectionRegion legacyRegion : loadLegacyRegions()) {
                saveRegionFile(legacyRegion, new File(regionsFolder, fileName(legacyRegion)));
            }
        }
        // Written after the legacy import, so if the same id also exists in the legacy file, this
        // region's state is the one kept.
        saveRegionFile(region, new File(regionsFolder, fileName(region)));
    }

    /**
     * Same as saveRegion: a region file is always fully overwritten, so inserts and updates need
     * no separate handling.
     */
    @Override
    public void updateRegion(ProtectionRegion region) {
        saveRegion(region);
    }

    /**
     * Removes only the canonical region-<id>.yml. A missing file is not an error, and a null id
     * does nothing.
     */
    @Override
    public void deleteRegion(UUID regionId) {
        if (regionId == null) {
            return;
        }
        File file = new File(regionsFolder, "region-" + regionId + ".yml");
        if (file.exists() && !file.delete()) {
            plugin.getLogger().warning("No se pudo eliminar la protección " + file.getName());
        }
    }

    /**
     * Parses every region file just to collect ids, so the cost grows with the number of regions.
     * Unparseable files contribute no id.
     */
    @Override
    public Set<UUID> regionIds() {
        return load().stream().map(ProtectionRegion::getId).collect(java.util.stream.Collectors.toCollection(HashSet::new));
    }

    /**
     * Returns the members of a freshly loaded copy. An unknown or null id gives an empty immutable
     * map.
     */
    @Override
    public Map<UUID, String> loadMembers(UUID regionId) {
        return findLoadedRegion(regionId).map(ProtectionRegion::getMembers).orElseGet(Map::of);
    }

    /**
     * Replaces the whole member set: existing members are removed, the given ones are added, and
     * the region file is rewritten. Unknown ids are ignored without a warning.
     */
    @Override
    public void saveMembers(UUID regionId, Map<UUID, String> members) {
        findLoadedRegion(regionId).ifPresent(region -> {
            // The key set is copied first because removeMember changes the map being iterated.
            for (UUID memberId : List.copyOf(region.getMembers().keySet())) {
                region.removeMember(memberId);
            }
            members.forEach(region::addMember);
            saveRegion(region);
        });
    }

    @Override
    public Map<ProtectionFlag, Boolean> loadFlags(UUID regionId) {
        return findLoadedRegion(regionId).map(ProtectionRegion::getConfiguredFlags).orElseGet(Map::of);
    }

    /**
     * Merges rather than replaces: flags absent from the given map keep their stored values.
     */
    @Override
    public void saveFlags(UUID regionId, Map<ProtectionFlag, Boolean> flags) {
        findLoadedRegion(regionId).ifPresent(region -> {
            flags.forEach(region::setFlag);
            saveRegion(region);
        });
    }

    /**
     * Returns null when the region is unknown or has no home. readRegion may already have filled
     * in a default home at the protection block.
     */
    @Override
    public RegionLocation loadHome(UUID regionId) {
        return findLoadedRegion(regionId).map(ProtectionRegion::getHomeLocation).orElse(null);
    }

    /**
     * A null home is passed on as is. writeRegion then leaves out the home section, and readRegion
     * may fill in the configured default on the next load.
     */
    @Override
    public void saveHome(UUID regionId, RegionLocation homeLocation) {
        findLoadedRegion(regionId).ifPresent(region -> {
            region.setHomeLocation(homeLocation);
            saveRegion(region);
        });
    }

    @Override
    public String storageName() {
        return "YAML";
    }

    /**
     * Copies the regions folder and the legacy file into migration-backups/<reason>-<timestamp>
     * and returns that folder. Throws IOException when a folder cannot be created or a copy fails.
     */
    public File backup(String reason) throws IOException {
        ensureRegionsFolder();
        File root = new File(plugin.getDataFolder(), "migration-backups");
        if (!root.exists() && !root.mkdirs()) {
            throw new IOException("No se pudo crear " + root.getPath());
        }
        // Each character outside letters, digits, dot, underscore and hyphen becomes a hyphen, so
        // "to mysql" gives "to-mysql". A null or blank reason becomes backup.
        String safeReason = reason == null || reason.isBlank() ? "backup" : reason.replaceAll("[^A-Za-z0-9._-]", "-");
        File backupDir = new File(root, safeReason + "-" + LocalDateTime.now().format(BACKUP_TIME_FORMAT));
        // mkdirs also returns false for a folder that already exists, so a second backup with the
        // same reason within one second fails here instead of mixing files.
        if (!backupDir.mkdirs()) {
            throw new IOException("No se pudo crear " + backupDir.getPath());
        }
        if (regionsFolder.exists()) {
            copyDirectory(regionsFolder.toPath(), new File(backupDir, regionsFolder.getName()).toPath());
        }
        if (legacyFile.exists()) {
            Files.copy(legacyFile.toPath(), new File(backupDir, legacyFile.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return backupDir;
    }

    /**
     * Reads each regions.<key> section, and the key serves as the fallback id when the section has
     * no id. Scalar entries are skipped. Failing regions are logged but not recorded in
     * unreadableFileNames, since they share one file.
     */
    private List<ProtectionRegion> loadLegacyRegions() {
        if (!legacyFile.exists()) {
            return List.of();
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(legacyFile);
        ConfigurationSection regionsSection = yaml.getConfigurationSection("regions");
        if (regionsSection == null) {
            return List.of();
        }

        List<ProtectionRegion> regions = new ArrayList<>();
        for (String key : regionsSection.getKeys(false)) {
            ConfigurationSection section = regionsSection.getConfigurationSection(key);
            if (section == null) {
                continue;
            }

            try {
                regions.add(readRegion(section, key));
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("No se pudo cargar la región legacy " + key + ": " + exception.getMessage());
            }
        }
        return regions;
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the file was written. When
     * yaml.save fails, the previous target file is left untouched.
     */
    private void saveRegionFile(ProtectionRegion region, File target) {
        YamlConfiguration yaml = new YamlConfiguration();
        writeRegion(yaml, region);
        // Write to a temporary file first, then move it over the target
        File temp = new File(target.getParentFile(), target.getName() + ".tmp");
        // The .tmp file sits in the same folder as the target and does not end in .yml, so the
        // listFiles filters in load, saveRegion and deleteStaleRegionFiles never pick it up.
        try {
            yaml.save(temp);
            try {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException ignored) {
                // Used when the file system rejects an atomic move; it is still a replacing move
                // of the finished temp file.
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            plugin.getLogger().severe("No se pudo guardar " + target.getName() + ": " + exception.getMessage());
        } finally {
            // After a successful move the temp file no longer exists. It remains only when saving
            // or moving failed, and it is removed here so such files do not pile up.
            if (temp.exists() && !temp.delete()) {
                plugin.getLogger().warning("No se pudo eliminar el archivo temporal " + temp.getName());
            }
        }
    }

    /**
     * Builds a region from one section and accepts both current and older key names. fallbackId is
     * the File for per-file storage or the section key for legacy entries. Missing optional keys
     * get defaults, while a missing or invalid owner-uuid, or an invalid merge.group, throws
     * IllegalArgumentException.
     */
    private ProtectionRegion readRegion(ConfigurationSection section, Object fallbackId) {
        UUID id = readId(section, fallbackId);
        UUID ownerUuid = UUID.fromString(requiredString(section, "owner-uuid"));
        // The name the server currently knows for the owner takes priority over the stored
        // owner-name.
        String ownerName = resolveOwnerName(ownerUuid, section.getString("owner-name", "Unknown"));
        String world = section.getString("world", "world");
        // protection-block.* wins, and the older protector.* key is used only when the new one is
        // absent. When both are absent the value is 0.
        int protectorX = getInt(section, "protection-block.x", "protector.x");
        int protectorY = getInt(section, "protection-block.y", "protector.y");
        int protectorZ = getInt(section, "protection-block.z", "protector.z");
        int minX = section.getInt("min.x");
        int minY = section.getInt("min.y");
        int minZ = section.getInt("min.z");
        int maxX = section.getInt("max.x");
        int maxY = section.getInt("max.y");
        int maxZ = section.getInt("max.z");
        // -1 marks that no legacy radius is stored; getAxisRadius clamps it to 0.
        int legacyRadius = section.getInt("radius", -1);
        int xRadius = getAxisRadius(section, "x_radius", "x-radius", legacyRadius);
        int yRadius = getVerticalRadius(section);
        // z falls back to the already resolved x radius. A file with only radius: 10 gives x 10, z
        // 10, and y -1 from getVerticalRadius.
        int zRadius = getAxisRadius(section, "z_radius", "z-radius", xRadius);
        long createdAt = section.getLong("created-at");
        // Files without last-activity take the creation time.
        long lastActivity = section.getLong("last-activity", createdAt);
        boolean active = section.getBoolean("active", true);
        boolean hidden = section.getBoolean("hidden", false);
        // flight.enabled is the current key; the older flight-enabled is consulted only when it is
        // absent.
        boolean flightEnabled = section.getBoolean("flight.enabled", section.getBoolean("flight-enabled", false));
        Map<UUID, String> coOwners = readNamedPlayers(section, "co-owners", "co-owner-names", "co-owners", "Co-owner");
        Map<UUID, String> members = readMembers(section);
        Map<UUID, String> guests = readNamedPlayers(section, "guests", "guest-names", "guests", "Invitado");
        Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags = readGuestFlags(section.getConfigurationSection("guest-flags"));
        Map<UUID, Boolean> guestFlight = readGuestFlight(section.getConfigurationSection("guest-flight"));
        // Called before member data is merged into the same maps, so the legacy migration looks
        // only at guest entries.
        mergePublicGuestPermissions(section, guests, guestFlags, guestFlight);
        // Member flags and member flight share the guest maps. A member UUID that also appears
        // under guest-flags replaces that guest's entry, because putAll overwrites.
        guestFlags.putAll(readGuestFlags(section.getConfigurationSection("member-flags")));
        guestFlight.putAll(readGuestFlight(section.getConfigurationSection("member-flight")));
        Map<UUID, String> bannedPlayers = readNamedPlayers(section, "banned-players", "banned-player-names", "bans", "Baneado");
        Map<ProtectionFlag, Boolean> flags = readFlags(section.getConfigurationSection("flags"));
        Set<ProtectionFlag> unlockedFlagUpgrades = readFlagSet(section.getStringList("unlocked-flag-upgrades"));
        String name = section.getString("name");
        RegionLocation home = readLocation(section.getConfigurationSection("home"));
        Material protectionBlockMaterial = readMaterial(section);
        String protectionBlockTypeId = section.getString("protection-block.type", section.getString("block-type", ""));
        // Only the exact old default texts are rewritten; custom or missing messages pass through
        // unchanged.
        String enterMessage = migrateLegacyDefaultMessage(section.getString("messages.enter"), true);
        String leaveMessage = migrateLegacyDefaultMessage(section.getString("messages.leave"), false);
        boolean enterMessageEnabled = section.getBoolean("messages.enter-enabled", true);
        boolean leaveMessageEnabled = section.getBoolean("messages.leave-enabled", true);
        Set<ProtectionChunk> claimedChunks = readClaimedChunks(section);

        ProtectionRegion region = new ProtectionRegion(id, ownerUuid, ownerName, world, protectorX, protectorY, protectorZ,
                minX, minY, minZ, maxX, maxY, maxZ, xRadius, yRadius, zRadius, createdAt, lastActivity, active, hidden, flightEnabled, coOwners, members, guests,
                guestFlags, guestFlight, bannedPlayers, unlockedFlagUpgrades, flags, name, home, protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage);
        region.loadMessageSettings(enterMessageEnabled, leaveMessageEnabled);
        region.setRefunded(section.getBoolean("refund.refunded", section.getBoolean("refunded", false)));
        region.setSubzones(SubzoneData.fromJson(section.getString("subzones")));
        region.setHologramEnabled(section.getBoolean("hologram.enabled", true));
        String mergeGroup = section.getString("merge.group");
        // A blank or missing group means none. A non-UUID value throws, and the file is then
        // treated as unreadable.
        region.setMergeGroupId(mergeGroup == null || mergeGroup.isBlank() ? null : UUID.fromString(mergeGroup));
        region.setAutoMergeEnabled(section.getBoolean("merge.auto", true));
        // getWorld returns null for a world that is not loaded, and that null is passed on to
        // resize or loadClaimedChunks.
        World loadedWorld = plugin.getServer().getWorld(region.getWorldName());
        // Regions with stored chunk claims take their shape from those chunks; otherwise the
        // bounds are rebuilt from the three radii.
        if (claimedChunks.isEmpty()) {
            region.resize(loadedWorld, region.getXRadius(), region.getYRadius(), region.getZRadius());
        } else {
            region.loadClaimedChunks(claimedChunks, loadedWorld);
        }
        // Only fills a missing home; a stored home is never replaced.
        if (region.getHomeLocation() == null && configManager.defaultHomeAtProtectionBlock()) {
            region.setHomeLocation(RegionLocation.atProtectionBlock(region));
        }
        // Applied again last, so the stored timestamp is the final value after all the setter
        // calls above.
        region.setLastActivity(lastActivity);
        return region;
    }

    /**
     * Takes the id from the section, otherwise from the fallback: a File name reduced by
     * fileNameToId, or the legacy key as text.
     */
    private UUID readId(ConfigurationSection section, Object fallbackId) {
        String rawId = section.getString("id");
        if (rawId == null || rawId.isBlank()) {
            rawId = fallbackId instanceof File file
                    ? fileNameToId(file.getName())
                    : String.valueOf(fallbackId);
        }

        // A file named spawn.yml without an id yields the rawId spawn, which is not a UUID, so it
        // always maps to the same derived UUID. save then writes the region as region-<that
        // uuid>.yml and deletes spawn.yml as stale.
        try {
            return UUID.fromString(rawId);
        } catch (IllegalArgumentException ignored) {
            // Non-UUID ids get a stable name-based UUID
            return UUID.nameUUIDFromBytes(rawId.getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<UUID, String> readMembers(ConfigurationSection section) {
        return readNamedPlayers(section, "members", "member-names", "members", "Miembro");
    }

    /**
     * The current layout is a list of UUID strings at listPath, with names in a namesPath section
     * keyed by UUID. The older layout is a section at legacyMapPath mapping UUID to name.
     * LinkedHashMap keeps the order found in the file.
     */
    private Map<UUID, String> readNamedPlayers(ConfigurationSection section, String listPath, String namesPath, String legacyMapPath, String label) {
        Map<UUID, String> players = new LinkedHashMap<>();
        ConfigurationSection names = section.getConfigurationSection(namesPath);
        // When the list form exists, the legacy map is not read at all, even if both are present.
        // A UUID without a stored name gets Unknown.
        if (section.isList(listPath)) {
            for (String raw : section.getStringList(listPath)) {
                try {
                    UUID uuid = UUID.fromString(raw);
                    players.put(uuid, names == null ? "Unknown" : names.getString(raw, "Unknown"));
                } catch (IllegalArgumentException ignored) {
                    plugin.getLogger().warning(label + " ignorado por UUID inválido: " + raw);
                }
            }
            return players;
        }

        // For members, co-owners and guests, listPath and legacyMapPath are the same key, so this
        // branch handles that key written as a section instead of a list. Bans use a separate bans
        // section.
        ConfigurationSection nestedMembers = section.getConfigurationSection(legacyMapPath);
        if (nestedMembers == null) {
            return players;
        }

        for (String raw : nestedMembers.getKeys(false)) {
            try {
                players.put(UUID.fromString(raw), nestedMembers.getString(raw, "Unknown"));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning(label + " ignorado por UUID inválido: " + raw);
            }
        }

        return players;
    }

    /**
     * Unknown flag names are skipped through fromName. A null section yields an empty EnumMap,
     * which iterates in flag declaration order.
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

    /**
     * Same name matching as readFlags, but for a plain list; duplicate names collapse into one
     * entry.
     */
    private Set<ProtectionFlag> readFlagSet(List<String> values) {
        Set<ProtectionFlag> flags = new HashSet<>();
        if (values == null || values.isEmpty()) {
            return flags;
        }
        for (String value : values) {
            ProtectionFlag.fromName(value).ifPresent(flags::add);
        }
        return flags;
    }

    /**
     * Only the chunks list is read; the enabled key written next to it is not checked. Unparseable
     * entries are dropped, and the TreeSet orders and deduplicates the rest.
     */
    private Set<ProtectionChunk> readClaimedChunks(ConfigurationSection section) {
        ConfigurationSection claim = section.getConfigurationSection("chunk-claim");
        if (claim == null) {
            return Set.of();
        }
        Set<ProtectionChunk> chunks = new TreeSet<>();
        for (String value : claim.getStringList("chunks")) {
            ProtectionChunk.parse(value).ifPresent(chunks::add);
        }
        return chunks;
    }

    /**
     * Maps each UUID key to its flags. A UUID whose section has no recognised flag, or whose value
     * is not a section, is left out entirely.
     */
    private Map<UUID, Map<ProtectionFlag, Boolean>> readGuestFlags(ConfigurationSection section) {
        Map<UUID, Map<ProtectionFlag, Boolean>> result = new LinkedHashMap<>();
        if (section == null) {
            return result;
        }
        for (String raw : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(raw);
                Map<ProtectionFlag, Boolean> flags = readFlags(section.getConfigurationSection(raw));
                if (!flags.isEmpty()) {
                    result.put(uuid, flags);
                }
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Permisos de invitado ignorados por UUID inválido: " + raw);
            }
        }
        return result;
    }

    /**
     * A value that is not a boolean reads as false through getBoolean.
     */
    private Map<UUID, Boolean> readGuestFlight(ConfigurationSection section) {
        Map<UUID, Boolean> result = new LinkedHashMap<>();
        if (section == null) {
            return result;
        }
        for (String raw : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(raw);
                result.put(uuid, section.getBoolean(raw));
            } catch (IllegalArgumentException ignored) {
                plugin.getLogger().warning("Vuelo de invitado ignorado por UUID inválido: " + raw);
            }
        }
        return result;
    }

    /**
     * Stores public guest access under PUBLIC_GUEST_ID. An explicit public-guest-flags section
     * wins, even when empty. writeRegion always creates that section, so the legacy path below
     * runs only for files never written by writeRegion.
     */
    private void mergePublicGuestPermissions(ConfigurationSection section, Map<UUID, String> guests, Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags, Map<UUID, Boolean> guestFlight) {
        ConfigurationSection publicFlags = section.getConfigurationSection("public-guest-flags");
        if (publicFlags != null) {
            guestFlags.put(ProtectionRegion.PUBLIC_GUEST_ID, readFlags(publicFlags));
        } else if (!guests.isEmpty()) {
            // Legacy data: any flag granted to some guest becomes a public guest flag
            Map<ProtectionFlag, Boolean> migrated = new EnumMap<>(ProtectionFlag.class);
            // Example: guest A has one flag true and another false, and guest B has the second
            // flag true; the public entry gets both flags true. False values never carry over, and
            // the entry is omitted when nothing is true.
            for (UUID guestId : guests.keySet()) {
                Map<ProtectionFlag, Boolean> flags = guestFlags.getOrDefault(guestId, Map.of());
                for (Map.Entry<ProtectionFlag, Boolean> entry : flags.entrySet()) {
                    if (Boolean.TRUE.equals(entry.getValue())) {
                        migrated.put(entry.getKey(), true);
                    }
                }
            }
            if (!migrated.isEmpty()) {
                guestFlags.put(ProtectionRegion.PUBLIC_GUEST_ID, migrated);
            }
        }

        // contains is used so an explicit false is kept. Only when the key is absent does any
        // guest with flight set to true grant public flight.
        if (section.contains("public-guest-flight")) {
            guestFlight.put(ProtectionRegion.PUBLIC_GUEST_ID, section.getBoolean("public-guest-flight"));
        } else if (!guests.isEmpty()) {
            boolean migrated = guests.keySet().stream().anyMatch(id -> Boolean.TRUE.equals(guestFlight.get(id)));
            if (migrated) {
                guestFlight.put(ProtectionRegion.PUBLIC_GUEST_ID, true);
            }
        }
    }

    /**
     * world, x, y and z must all be present, otherwise no home is returned. yaw and pitch default
     * to 0.
     */
    private RegionLocation readLocation(ConfigurationSection section) {
        if (section == null) {
            return null;
        }
        if (!section.contains("world") || !section.contains("x") || !section.contains("y") || !section.contains("z")) {
            return null;
        }
        return new RegionLocation(
                section.getString("world", "world"),
                section.getDouble("x"),
                section.getDouble("y"),
                section.getDouble("z"),
                (float) section.getDouble("yaw"),
                (float) section.getDouble("pitch")
        );
    }

    /**
     * Writes into a fresh configuration, using the key that readRegion tries first in each of its
     * fallback chains. A null value means the key is not written, which keeps optional entries
     * such as protection-block.type, chunk-claim and subzones out of the file when they carry
     * nothing.
     */
    private void writeRegion(ConfigurationSection section, ProtectionRegion region) {
        section.set("id", region.getId().toString());
        section.set("name", region.getName());
        section.set("owner-uuid", region.getOwnerUuid().toString());
        section.set("owner-name", region.getOwnerName());
        section.set("world", region.getWorldName());
        // Written alongside the per-axis values. readRegion prefers x_radius, so on reload radius
        // is only a fallback.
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
        section.set("protection-block.type", region.getProtectionBlockTypeId().isBlank() ? null : region.getProtectionBlockTypeId());
        section.set("min.x", region.getMinX());
        section.set("min.y", region.getMinY());
        section.set("min.z", region.getMinZ());
        section.set("max.x", region.getMaxX());
        section.set("max.y", region.getMaxY());
        section.set("max.z", region.getMaxZ());
        if (region.isChunkClaim()) {
            section.set("chunk-claim.enabled", true);
            section.set("chunk-claim.chunks", region.getClaimedChunks().stream().map(ProtectionChunk::asString).toList());
        } else {
            // Without chunk-claim, readRegion treats the region as radius-based on reload.
            section.set("chunk-claim", null);
        }
        section.set("subzones", region.getSubzones().equals(SubzoneData.EMPTY) ? null : region.getSubzones().toJson());
        section.set("hologram.enabled", region.isHologramEnabled());
        section.set("merge.group", region.getMergeGroupId() == null ? null : region.getMergeGroupId().toString());
        section.set("merge.auto", region.isAutoMergeEnabled());

        Map<UUID, String> coOwners = region.getCoOwners();
        // Players are stored as a UUID list plus a name section, the list form that
        // readNamedPlayers checks first.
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

        // Always created, even when empty, so a reload takes the explicit branch of
        // mergePublicGuestPermissions and the legacy guest migration does not run again.
        ConfigurationSection publicFlags = section.createSection("public-guest-flags");
        for (Map.Entry<ProtectionFlag, Boolean> entry : region.getConfiguredPublicGuestFlags().entrySet()) {
            publicFlags.set(entry.getKey().name(), entry.getValue());
        }
        section.set("public-guest-flight", region.isPublicGuestFlightAllowed());
        ConfigurationSection memberFlags = section.createSection("member-flags");
        Map<ProtectionFlag, Boolean> defaultMemberFlags = region.getConfiguredDefaultMemberFlags();
        if (!defaultMemberFlags.isEmpty()) {
            // The default member entry goes under DEFAULT_MEMBER_ID among the per-member sections,
            // and only when it has at least one flag.
            ConfigurationSection defaultFlags = memberFlags.createSection(ProtectionRegion.DEFAULT_MEMBER_ID.toString());
            for (Map.Entry<ProtectionFlag, Boolean> entry : defaultMemberFlags.entrySet()) {
                // Boolean.TRUE.equals writes a null value as false.
                defaultFlags.set(entry.getKey().name(), Boolean.TRUE.equals(entry.getValue()));
            }
        }
        for (Map.Entry<UUID, Map<ProtectionFlag, Boolean>> entry : region.getMemberFlags().entrySet()) {
            ConfigurationSection flags = memberFlags.createSection(entry.getKey().toString());
            for (Map.Entry<ProtectionFlag, Boolean> flag : entry.getValue().entrySet()) {
                flags.set(flag.getKey().name(), Boolean.TRUE.equals(flag.getValue()));
            }
        }
        ConfigurationSection memberFlight = section.createSection("member-flight");
        region.defaultMemberFlightValue().ifPresent(value -> memberFlight.set(ProtectionRegion.DEFAULT_MEMBER_ID.toString(), value));
        for (Map.Entry<UUID, Boolean> entry : region.getMemberFlightAllowed().entrySet()) {
            memberFlight.set(entry.getKey().toString(), Boolean.TRUE.equals(entry.getValue()));
        }
        Map<UUID, String> bans = region.getBannedPlayers();
        section.set("banned-players", bans.keySet().stream().map(UUID::toString).toList());
        ConfigurationSection banNames = section.createSection("banned-player-names");
        for (Map.Entry<UUID, String> entry : bans.entrySet()) {
            banNames.set(entry.getKey().toString(), entry.getValue());
        }

        ConfigurationSection flags = section.createSection("flags");
        for (Map.Entry<ProtectionFlag, Boolean> entry : region.getConfiguredFlags().entrySet()) {
            flags.set(entry.getKey().name(), entry.getValue());
        }
        // Sorted so the list order in the file stays stable between saves.
        section.set("unlocked-flag-upgrades", region.getUnlockedFlagUpgrades().stream().map(Enum::name).sorted().toList());

        // With no home the section is left out, and readLocation returns null on reload.
        if (region.getHomeLocation() != null) {
            writeLocation(section.createSection("home"), region.getHomeLocation());
        }
        section.set("messages.enter", region.getEnterMessage());
        section.set("messages.leave", region.getLeaveMessage());
        section.set("messages.enter-enabled", region.isEnterMessageEnabled());
        section.set("messages.leave-enabled", region.isLeaveMessageEnabled());
        // Clears the older top-level key. refund.refunded is written only when true, so an
        // unrefunded region has neither key and reads back as false.
        section.set("refunded", null);
        section.set("refund.refunded", region.isRefunded() ? true : null);
    }

    /**
     * Writes the six keys that readLocation reads back.
     */
    private void writeLocation(ConfigurationSection section, RegionLocation location) {
        section.set("world", location.getWorld());
        section.set("x", location.getX());
        section.set("y", location.getY());
        section.set("z", location.getZ());
        section.set("yaw", location.getYaw());
        section.set("pitch", location.getPitch());
    }

    /**
     * Creates the data folder, then the regions folder. Returns false with a warning when either
     * one cannot be created.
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
     * Deletes every YAML file whose name is neither in expectedFileNames nor recorded as
     * unreadable. A null listing deletes nothing.
     */
    private void deleteStaleRegionFiles(Set<String> expectedFileNames) {
        File[] files = regionsFolder.listFiles((dir, name) -> name.toLowerCase().endsWith(".yml") || name.toLowerCase().endsWith(".yaml"));
        if (files == null) {
            return;
        }

        for (File file : files) {
            if (!expectedFileNames.contains(file.getName()) && !unreadableFileNames.contains(file.getName()) && !file.delete()) {
                plugin.getLogger().warning("No se pudo eliminar la protección obsoleta " + file.getName());
            }
        }
    }

    /**
     * Canonical name, always with .yml, so a region loaded from a .yaml file is written under a
     * new name.
     */
    private String fileName(ProtectionRegion region) {
        return "region-" + region.getId() + ".yml";
    }

    /**
     * The extension check ignores case, but the region- prefix must be lowercase:
     * region-<uuid>.YAML yields <uuid>, while Region-x.yml stays Region-x.
     */
    private String fileNameToId(String fileName) {
        String lower = fileName.toLowerCase();
        String base = fileName;
        if (lower.endsWith(".yaml")) {
            base = fileName.substring(0, fileName.length() - ".yaml".length());
        } else if (lower.endsWith(".yml")) {
            base = fileName.substring(0, fileName.length() - ".yml".length());
        }
        return base.startsWith("region-") ? base.substring("region-".length()) : base;
    }

    /**
     * Presence is checked with contains, so an explicit 0 at the primary path is not mistaken for
     * an absent key.
     */
    private int getInt(ConfigurationSection section, String path, String fallbackPath) {
        return section.contains(path) ? section.getInt(path) : section.getInt(fallbackPath);
    }

    /**
     * Tries the primary key, then the secondary key, then the fallback. Negative values clamp to 0
     * at every step, so a fallback of -1 yields 0.
     */
    private int getAxisRadius(ConfigurationSection section, String primaryPath, String secondaryPath, int fallbackRadius) {
        if (section.contains(primaryPath)) {
            return Math.max(0, section.getInt(primaryPath));
        }
        if (section.contains(secondaryPath)) {
            return Math.max(0, section.getInt(secondaryPath));
        }
        return Math.max(0, fallbackRadius);
    }

    /**
     * -1 is both the default and the lowest value kept, so -5 in the file reads as -1.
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
     * Tries protection-block.material, then material. A name that matches no material, or matches
     * one that is not a block, falls back to the configured protection block material.
     */
    private Material readMaterial(ConfigurationSection section) {
        String raw = section.getString("protection-block.material", section.getString("material", ""));
        Material material = Material.matchMaterial(raw);
        if (material != null && material.isBlock()) {
            return material;
        }
        return configManager.protectionBlockMaterial();
    }

    /**
     * Only exact matches of the older default enter or leave text are replaced, by the same text
     * without the region placeholder part. null and customized messages come back unchanged.
     */
    private String migrateLegacyDefaultMessage(String message, boolean enter) {
        String legacyDefault = enter
                ? "%prefix%&aEntrando a la protección de &f%owner%&a: &f%region%&a."
                : "%prefix%&eSaliendo de la protección de &f%owner%&e: &f%region%&e.";
        if (legacyDefault.equals(message)) {
            return enter
                    ? "%prefix%&aEntrando a la protección de &f%owner%&a."
                    : "%prefix%&eSaliendo de la protección de &f%owner%&e.";
        }
        return message;
    }

    /**
     * Prefers the name the server currently knows for the UUID. getName is null for players the
     * server has never seen; then the stored name is used, or Unknown when that is blank.
     */
    private String resolveOwnerName(UUID ownerUuid, String fallbackName) {
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(ownerUuid);
        String name = offlinePlayer.getName();
        if (name != null && !name.isBlank()) {
            return name;
        }
        return fallbackName == null || fallbackName.isBlank() ? "Unknown" : fallbackName;
    }

    /**
     * Throws for a missing or blank value. load and loadLegacyRegions catch the exception, which
     * drops that region.
     */
    private String requiredString(ConfigurationSection section, String path) {
        String value = section.getString(path);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Falta el campo requerido " + path);
        }
        return value;
    }

    /**
     * Reloads every region from disk and picks the first one with a matching id. Each per-region
     * accessor therefore pays for a full load, works on a fresh copy rather than any region held
     * in memory elsewhere, and refreshes unreadableFileNames as a side effect.
     */
    private Optional<ProtectionRegion> findLoadedRegion(UUID regionId) {
        if (regionId == null) {
            return Optional.empty();
        }
        return load().stream().filter(region -> region.getId().equals(regionId)).findFirst();
    }

    /**
     * Files.walk visits the source itself first, with an empty relative path that resolves to
     * target, so the target root is created before any child. The stream is collected into a list
     * inside try-with-resources, so it is closed afterwards.
     */
    private void copyDirectory(Path source, Path target) throws IOException {
        try (Stream<Path> stream = Files.walk(source)) {
            for (Path path : stream.toList()) {
                Path relative = source.relativize(path);
                Path destination = target.resolve(relative);
                if (Files.isDirectory(path)) {
                    Files.createDirectories(destination);
                } else {
                    // createDirectories does nothing for folders that already exist, so repeating
                    // it for each file is harmless.
                    Files.createDirectories(destination.getParent());
                    Files.copy(path, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
