/*
 * Persists protection regions as one YAML file per region in a "protecciones" folder under the
 * plugin data folder, and falls back to a single legacy regions.yml when that folder holds no
 * region files. load reads each .yml or .yaml file through readRegion, while save writes each
 * region through writeRegion to a temporary file that is then moved over its target, and
 * afterwards deletes files that match no region. The names of files that failed on the last load
 * are shared state between the two calls, so save keeps those files instead of deleting them as
 * stale. After a save, the legacy file is renamed with a .migrated suffix.
 */
package org.bralevan.axoprotectionblock.region;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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

public final class RegionStorage {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final File regionsFolder;
    private final File legacyFile;
    /**
     * Holds the names of folder files that threw while being read during the last load. It is
     * cleared at each load and seeds save's keep-list, so a broken file is never deleted as stale.
     */
    private final Set<String> unreadableFiles = new HashSet<>();

    public RegionStorage(final JavaPlugin plugin, final ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.regionsFolder = new File(plugin.getDataFolder(), "protecciones");
        this.legacyFile = new File(plugin.getDataFolder(), "regions.yml");
    }

    /**
     * Returns a new list of regions. When the folder has no YAML files, or cannot be listed at all
     * (listFiles gives null), the legacy file is read instead. A failing file is logged,
     * remembered and skipped, so one bad file does not stop the rest from loading.
     */
    public List<ProtectionRegion> load() {
        ensureRegionsFolder();
        // Cleared first so the set reflects only this load, and a file repaired since the previous
        // load becomes deletable again.
        this.unreadableFiles.clear();

        // The extension test is case-insensitive, so "Spawn.YAML" is picked up too.
        final File[] files = this.regionsFolder.listFiles((directory, name) -> name.toLowerCase().endsWith(".yml")
                || name.toLowerCase().endsWith(".yaml"));

        if (files == null || files.length == 0) {
            return this.loadLegacyRegions();
        }

        final List<ProtectionRegion> regions = new ArrayList<>();
        for (final File file : files) {
            try {
                final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                // The File itself is the fallback key, so a file without an "id" entry takes its
                // id from its file name. A missing or malformed owner-uuid makes readRegion throw,
                // and the catch below handles it.
                regions.add(this.readRegion(yaml, file));
            } catch (final RuntimeException exception) {
                this.unreadableFiles.add(file.getName());
                this.plugin.getLogger().warning("No se pudo cargar " + file.getName() + ": " + exception.getMessage());
            }
        }
        return regions;
    }

    /**
     * Does nothing at all if the folders cannot be created. A region dropped from the list loses
     * its file here: its region-<id>.yml is absent from expectedFiles, so deleteStaleRegionFiles
     * removes it.
     */
    public void save(final List<ProtectionRegion> regions) {
        if (!this.ensureRegionsFolder()) {
            return;
        }

        // Starts from the unreadable files so they survive the stale-file sweep.
        final Set<String> expectedFiles = new HashSet<>(this.unreadableFiles);
        for (final ProtectionRegion region : regions) {
            final String fileName = this.fileName(region);
            expectedFiles.add(fileName);
            this.saveRegion(region, new File(this.regionsFolder, fileName));
        }

        // Runs only after every write. A region whose saveRegion failed still has its name in
        // expectedFiles, so its older copy on disk is kept.
        this.deleteStaleRegionFiles(expectedFiles);

        // The file is renamed rather than deleted. This keeps the old data on disk while stopping
        // load from reading it again, for example once every region has been removed and the
        // folder is empty.
        if (this.legacyFile.exists()) {
            final File migrated = new File(this.legacyFile.getParentFile(), this.legacyFile.getName() + ".migrated");
            if (!this.legacyFile.renameTo(migrated)) {
                this.plugin.getLogger().warning("No se pudo renombrar el archivo legacy " + this.legacyFile.getName());
            }
        }
    }

    /**
     * The legacy layout is one "regions" section whose child keys are region ids. A missing file
     * or section yields an immutable empty list. A failing entry is only logged, because
     * unreadableFiles holds folder file names only.
     */
    private List<ProtectionRegion> loadLegacyRegions() {
        if (!this.legacyFile.exists()) {
            return List.of();
        }

        final YamlConfiguration yaml = YamlConfiguration.loadConfiguration(this.legacyFile);
        final ConfigurationSection regionsSection = yaml.getConfigurationSection("regions");
        if (regionsSection == null) {
            return List.of();
        }

        final List<ProtectionRegion> regions = new ArrayList<>();
        for (final String id : regionsSection.getKeys(false)) {
            final ConfigurationSection section = regionsSection.getConfigurationSection(id);
            if (section == null) {
                continue;
            }
            try {
                // The section key is the fallback id. A key such as "spawn" is not a UUID, so
                // readId turns it into a name-based UUID that is the same on every load.
                regions.add(this.readRegion(section, id));
            } catch (final RuntimeException exception) {
                this.plugin.getLogger().warning("No se pudo cargar la región legacy " + id + ": " + exception.getMessage());
            }
        }
        return regions;
    }

    /**
     * The region is written to "<name>.tmp" first and then moved over the target, so a failed
     * write leaves the previous file intact. The .tmp suffix keeps this file out of the .yml/.yaml
     * listings used by load and deleteStaleRegionFiles. I/O errors are logged, not thrown, so save
     * carries on with the remaining regions.
     */
    private void saveRegion(final ProtectionRegion region, final File target) {
        final YamlConfiguration yaml = new YamlConfiguration();
        this.writeRegion(yaml, region);

        final File temporary = new File(target.getParentFile(), target.getName() + ".tmp");
        try {
            yaml.save(temporary);
            try {
                Files.move(
                        temporary.toPath(),
                        target.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE
                );
            } catch (final AtomicMoveNotSupportedException exception) {
                // Used when the filesystem cannot move atomically; the replace still happens, just
                // without the atomic guarantee.
                Files.move(temporary.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (final IOException exception) {
            this.plugin.getLogger().severe("No se pudo guardar " + target.getName() + ": " + exception.getMessage());
        } finally {
            // The temporary file only remains if saving or moving failed, so this cleans up after
            // an error.
            if (temporary.exists() && !temporary.delete()) {
                this.plugin.getLogger().warning("No se pudo eliminar el archivo temporal " + temporary.getName());
            }
        }
    }

    /**
     * fallbackKey is a File for folder files and a String for legacy entries. Only owner-uuid is
     * required: when it is blank or absent, requiredString throws, and when it is malformed,
     * UUID.fromString throws. Every other field falls back to a default such as 0, "world" or
     * null.
     */
    private ProtectionRegion readRegion(final ConfigurationSection section, final Object fallbackKey) {
        final UUID id = this.readId(section, fallbackKey);

        final UUID ownerUuid = UUID.fromString(this.requiredString(section, "owner-uuid"));
        // A name the server currently knows for the owner wins over the stored one; see
        // resolveOwnerName.
        final String ownerName = this.resolveOwnerName(ownerUuid, section.getString("owner-name", "Unknown"));
        final String world = section.getString("world", "world");

        // The current key protection-block.* is preferred, and the older protector.* is the
        // fallback. If both are absent the coordinate is 0.
        final int protectorX = this.getInt(section, "protection-block.x", "protector.x");
        final int protectorY = this.getInt(section, "protection-block.y", "protector.y");
        final int protectorZ = this.getInt(section, "protection-block.z", "protector.z");

        final int minX = section.getInt("min.x");
        final int minY = section.getInt("min.y");
        final int minZ = section.getInt("min.z");
        final int maxX = section.getInt("max.x");
        final int maxY = section.getInt("max.y");
        final int maxZ = section.getInt("max.z");

        // A missing radius or created-at reads as 0.
        final int radius = section.getInt("radius");
        final long createdAt = section.getLong("created-at");

        final Map<UUID, String> members = this.readMembers(section);
        final Map<ProtectionFlag, Boolean> flags = this.readFlags(section.getConfigurationSection("flags"));
        final String name = section.getString("name");
        final RegionLocation home = this.readLocation(section.getConfigurationSection("home"));
        final Material protectionBlockMaterial = this.readMaterial(section);
        // Falls back from protection-block.type to the older block-type, then to "". writeRegion
        // omits a blank type, so the empty value survives a round trip.
        final String protectionBlockTypeId = section.getString("protection-block.type", section.getString("block-type", ""));

        // A null message passes through unchanged; only an exact match of the old default text is
        // rewritten.
        final String enterMessage = this.migrateLegacyDefaultMessage(section.getString("messages.enter"), true);
        final String leaveMessage = this.migrateLegacyDefaultMessage(section.getString("messages.leave"), false);

        final ProtectionRegion region = new ProtectionRegion(
                id, ownerUuid, ownerName, world,
                protectorX, protectorY, protectorZ,
                minX, minY, minZ, maxX, maxY, maxZ,
                radius, createdAt, members, flags, name, home,
                protectionBlockMaterial, protectionBlockTypeId, enterMessage, leaveMessage
        );

        // Recalcula los límites de la región según el mundo cargado y el radio guardado.
        region.resize(
                this.plugin.getServer().getWorld(region.getWorldName()),
                region.getRadius()
        );

        // Sin hogar guardado, se usa el bloque de protección si la configuración lo permite.
        if (region.getHomeLocation() == null && this.configManager.defaultHomeAtProtectionBlock()) {
            region.setHomeLocation(RegionLocation.atProtectionBlock(region));
        }

        return region;
    }

    /**
     * The stored "id" wins. Otherwise the id comes from the file name or the legacy key. Example:
     * a file named "spawn.yml" with no id gives "spawn", which is not a UUID, so nameUUIDFromBytes
     * derives a fixed UUID. The next save writes region-<that uuid>.yml and deletes spawn.yml as
     * stale.
     */
    private UUID readId(final ConfigurationSection section, final Object fallbackKey) {
        String stored = section.getString("id");
        if (stored == null || stored.isBlank()) {
            stored = fallbackKey instanceof File file ? this.fileNameToId(file.getName()) : String.valueOf(fallbackKey);
        }
        try {
            return UUID.fromString(stored);
        } catch (final IllegalArgumentException ignored) {
            return UUID.nameUUIDFromBytes(stored.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads two layouts. In the first, written by writeRegion, "members" is a list of UUID strings
     * and "member-names" maps each UUID to a name. In the older one, "members" is a section of
     * uuid: name. The LinkedHashMap keeps file order, and a UUID listed twice ends up as one
     * entry.
     */
    private Map<UUID, String> readMembers(final ConfigurationSection section) {
        final Map<UUID, String> members = new LinkedHashMap<>();
        final ConfigurationSection memberNames = section.getConfigurationSection("member-names");

        if (section.isList("members")) {
            for (final String raw : section.getStringList("members")) {
                try {
                    final UUID uuid = UUID.fromString(raw);
                    // A member with no stored name is recorded as "Unknown".
                    members.put(uuid, memberNames == null ? "Unknown" : memberNames.getString(raw, "Unknown"));
                } catch (final IllegalArgumentException ignored) {
                    this.plugin.getLogger().warning("Miembro ignorado por UUID inválido: " + raw);
                }
            }
            return members;
        }

        final ConfigurationSection membersSection = section.getConfigurationSection("members");
        if (membersSection == null) {
            return members;
        }
        for (final String raw : membersSection.getKeys(false)) {
            try {
                members.put(UUID.fromString(raw), membersSection.getString(raw, "Unknown"));
            } catch (final IllegalArgumentException ignored) {
                this.plugin.getLogger().warning("Miembro ignorado por UUID inválido: " + raw);
            }
        }
        return members;
    }

    /**
     * An absent section gives an empty map. Keys that ProtectionFlag.fromName does not recognise
     * are dropped without a warning.
     */
    private Map<ProtectionFlag, Boolean> readFlags(final ConfigurationSection section) {
        final EnumMap<ProtectionFlag, Boolean> flags = new EnumMap<>(ProtectionFlag.class);
        if (section == null) {
            return flags;
        }
        for (final String key : section.getKeys(false)) {
            ProtectionFlag.fromName(key)
                    .ifPresent(flag -> flags.put(flag, section.getBoolean(key)));
        }
        return flags;
    }


    /**
     * A home is returned only if world, x, y and z are all present, otherwise null; yaw and pitch
     * default to 0. A null here lets readRegion apply the configured default home.
     */
    private RegionLocation readLocation(final ConfigurationSection section) {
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
     * Mirrors readRegion but writes only the current key names. A region loaded from older keys
     * such as protector.x, block-type or material, or from the section-style members, is therefore
     * saved in the current layout.
     */
    private void writeRegion(final ConfigurationSection section, final ProtectionRegion region) {
        section.set("id", region.getId().toString());
        section.set("name", region.getName());
        section.set("owner-uuid", region.getOwnerUuid().toString());
        section.set("owner-name", region.getOwnerName());
        section.set("world", region.getWorldName());
        section.set("radius", region.getRadius());
        section.set("created-at", region.getCreatedAt());

        section.set("protection-block.x", region.getProtectorX());
        section.set("protection-block.y", region.getProtectorY());
        section.set("protection-block.z", region.getProtectorZ());
        section.set("protection-block.material", region.getProtectionBlockMaterial().name());
        // Setting null removes the key, so a blank type id is not written at all.
        section.set("protection-block.type", region.getProtectionBlockTypeId().isBlank() ? null : region.getProtectionBlockTypeId());

        section.set("min.x", region.getMinX());
        section.set("min.y", region.getMinY());
        section.set("min.z", region.getMinZ());
        section.set("max.x", region.getMaxX());
        section.set("max.y", region.getMaxY());
        section.set("max.z", region.getMaxZ());

        final Map<UUID, String> members = region.getMembers();
        section.set("members", members.keySet().stream().map(UUID::toString).toList());
        // Names are stored in their own section keyed by UUID string, beside the plain UUID list,
        // which is the layout readMembers checks first.
        final ConfigurationSection names = section.createSection("member-names");
        for (final Map.Entry<UUID, String> entry : members.entrySet()) {
            names.set(entry.getKey().toString(), entry.getValue());
        }

        final ConfigurationSection flags = section.createSection("flags");
        for (final Map.Entry<ProtectionFlag, Boolean> entry : region.getFlags().entrySet()) {
            flags.set(entry.getKey().name(), entry.getValue());
        }

        // With no home, no "home" section is written, and readLocation returns null on the next
        // load.
        if (region.getHomeLocation() != null) {
            this.writeLocation(section.createSection("home"), region.getHomeLocation());
        }

        section.set("messages.enter", region.getEnterMessage());
        section.set("messages.leave", region.getLeaveMessage());
    }


    private void writeLocation(final ConfigurationSection section, final RegionLocation location) {
        section.set("world", location.getWorld());
        section.set("x", location.getX());
        section.set("y", location.getY());
        section.set("z", location.getZ());
        section.set("yaw", location.getYaw());
        section.set("pitch", location.getPitch());
    }

    /**
     * Returns true only when both the data folder and the region folder exist or were created.
     * load ignores the result; an unusable folder then lists as null and load takes the legacy
     * path.
     */
    private boolean ensureRegionsFolder() {
        if (!this.plugin.getDataFolder().exists() && !this.plugin.getDataFolder().mkdirs()) {
            this.plugin.getLogger().warning("No se pudo crear la carpeta de datos del plugin.");
            return false;
        }
        if (!this.regionsFolder.exists() && !this.regionsFolder.mkdirs()) {
            this.plugin.getLogger().warning("No se pudo crear la carpeta de protecciones.");
            return false;
        }
        return true;
    }

    /**
     * Deletes every .yml or .yaml file in the folder whose name is not expected. If the folder
     * cannot be listed, nothing is deleted.
     */
    private void deleteStaleRegionFiles(final Set<String> expectedFiles) {
        final File[] files = this.regionsFolder.listFiles((directory, name) -> name.toLowerCase().endsWith(".yml")
                || name.toLowerCase().endsWith(".yaml"));
        if (files == null) {
            return;
        }
        for (final File file : files) {
            if (!expectedFiles.contains(file.getName()) && !file.delete()) {
                this.plugin.getLogger().warning("No se pudo eliminar la protección obsoleta " + file.getName());
            }
        }
    }

    /**
     * The inverse of fileNameToId: the id abc becomes "region-abc.yml".
     */
    private String fileName(final ProtectionRegion region) {
        return "region-" + region.getId() + ".yml";
    }

    /**
     * Strips the extension, matched case-insensitively, and then the "region-" prefix, matched
     * case-sensitively. Example: "region-abc.YML" gives "region-abc" and then "abc", while
     * "Spawn.yaml" gives "Spawn".
     */
    private String fileNameToId(final String fileName) {
        final String lower = fileName.toLowerCase();
        String value = fileName;
        if (lower.endsWith(".yaml")) {
            value = fileName.substring(0, fileName.length() - 5);
        } else if (lower.endsWith(".yml")) {
            value = fileName.substring(0, fileName.length() - 4);
        }
        if (value.startsWith("region-")) {
            return value.substring("region-".length());
        }
        return value;
    }

    private int getInt(final ConfigurationSection section, final String newPath, final String legacyPath) {
        // contains decides which key is used, so an explicit 0 under the new key still overrides
        // the legacy value.
        return section.contains(newPath) ? section.getInt(newPath) : section.getInt(legacyPath);
    }


    /**
     * Tries protection-block.material, then the older "material", then "". An unknown name, an
     * empty one or a non-block material falls back to the configured protection block material, so
     * writeRegion always has a material to name.
     */
    private Material readMaterial(final ConfigurationSection section) {
        final String raw = section.getString("protection-block.material", section.getString("material", ""));
        final Material material = Material.matchMaterial(raw);
        if (material == null || !material.isBlock()) {
            return this.configManager.protectionBlockMaterial();
        }
        return material;
    }

    /**
     * Rewrites only the exact old default enter or leave text, which ended with the region name,
     * to the current default without it. Custom messages stay as they are.
     */
    private String migrateLegacyDefaultMessage(final String message, final boolean enter) {
        final String legacy = enter
                ? "%prefix%&aEntrando a la protección de &f%owner%&a: &f%region%&a."
                : "%prefix%&eSaliendo de la protección de &f%owner%&e: &f%region%&e.";
        if (legacy.equals(message)) {
            return enter
                    ? "%prefix%&aEntrando a la protección de &f%owner%&a."
                    : "%prefix%&eSaliendo de la protección de &f%owner%&e.";
        }
        return message;
    }

    /**
     * Prefers the server's current name for the UUID, then the stored name, then "Unknown". A
     * blank value counts as missing at each step.
     */
    private String resolveOwnerName(final UUID ownerUuid, final String storedName) {
        final OfflinePlayer player = Bukkit.getOfflinePlayer(ownerUuid);
        final String resolved = player.getName();
        if (resolved != null && !resolved.isBlank()) {
            return resolved;
        }
        if (storedName != null && !storedName.isBlank()) {
            return storedName;
        }
        return "Unknown";
    }

    /**
     * The IllegalArgumentException is a RuntimeException, so load and loadLegacyRegions catch it
     * and skip that region.
     */
    private String requiredString(final ConfigurationSection section, final String path) {
        final String value = section.getString(path);
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Falta el campo requerido " + path);
        }
        return value;
    }
}
