/*
 * Keeps backups of protected regions on disk under the plugin data folder at backups/<region
 * UUID>/. Each backup is one gzip-compressed JSON file named <id>.json.gz, and the region folder
 * also holds an index.yml with every backup's metadata. save compares the new backup with the
 * newest existing one through list and load and skips it if the content matches. Otherwise it
 * writes the file, merges the metadata into the index, prunes the oldest entries past the limit
 * and rewrites index.yml. Writing is done by hand with JsonWriter, while load parses the file back
 * through Gson. Every public method is synchronized on this instance, so the nested list and load
 * calls inside save re-enter the same lock.
 */
package org.bralevan.axoprotectionblock.backup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProtectionBackupStorage {
    /**
     * Appended to a backup id to form its file name; for example, id "abc" becomes "abc.json.gz"
     * inside the region folder.
     */
    private static final String BACKUP_SUFFIX = ".json.gz";
    /**
     * Used both as the BufferedOutputStream size and as the gzip stream's internal buffer size.
     */
    private static final int IO_BUFFER_SIZE = 64 * 1024;
    /**
     * Orders backups by higher createdAt first and breaks ties by ascending id, so the order is
     * deterministic; for example, (200,"b"), (100,"c"), (100,"a") sorts to b, a, c. save relies on
     * the first element being the latest and the last being the oldest.
     */
    private static final Comparator<ProtectionBackupMetadata> NEWEST_FIRST =
            Comparator.comparingLong(ProtectionBackupMetadata::createdAt)
                    .reversed()
                    .thenComparing(ProtectionBackupMetadata::id);
    /**
     * Puts nulls before any string, so a null type, custom name or item compares instead of
     * throwing from compareTo.
     */
    private static final Comparator<String> NULL_SAFE_TEXT = Comparator.nullsFirst(String::compareTo);
    /**
     * Orders entities by every field writeEntity stores, so two lists holding the same entities in
     * different orders sort into the same sequence; booleans use Boolean's natural order, false
     * before true.
     */
    private static final Comparator<ProtectionEntitySnapshot> ENTITY_ORDER = Comparator
            .comparing(ProtectionEntitySnapshot::type, NULL_SAFE_TEXT)
            .thenComparingDouble(ProtectionEntitySnapshot::x)
            .thenComparingDouble(ProtectionEntitySnapshot::y)
            .thenComparingDouble(ProtectionEntitySnapshot::z)
            .thenComparingDouble(ProtectionEntitySnapshot::yaw)
            .thenComparingDouble(ProtectionEntitySnapshot::pitch)
            .thenComparing(ProtectionEntitySnapshot::customName, NULL_SAFE_TEXT)
            .thenComparing(ProtectionEntitySnapshot::customNameVisible)
            .thenComparing(ProtectionEntitySnapshot::glowing)
            .thenComparing(ProtectionEntitySnapshot::silent)
            .thenComparing(ProtectionEntitySnapshot::invulnerable)
            .thenComparing(ProtectionEntitySnapshot::gravity)
            .thenComparing(ProtectionEntitySnapshot::item, NULL_SAFE_TEXT);

    private final JavaPlugin plugin;
    private final File rootFolder;
    /**
     * Used only to parse backup files in load; writing goes through JsonWriter directly.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public ProtectionBackupStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.rootFolder = new File(plugin.getDataFolder(), "backups");
    }

    /**
     * A null id, a missing index file or a missing "backups" section all yield an empty immutable
     * list. Index entries that are not sections are skipped. An entry whose metadata throws
     * IllegalArgumentException, such as an unparsable region-id, is logged and skipped, so one bad
     * entry does not hide the others.
     */
    public synchronized List<ProtectionBackupMetadata> list(UUID regionId) {
        if (regionId == null) {
            return List.of();
        }
        File folder = regionFolder(regionId);
        File indexFile = indexFile(folder);
        if (!indexFile.exists()) {
            return List.of();
        }

        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(indexFile);
        ConfigurationSection section = configuration.getConfigurationSection("backups");
        if (section == null) {
            return List.of();
        }

        List<ProtectionBackupMetadata> backups = new ArrayList<>();
        // With false, only the direct children are returned, and each of those keys is a backup
        // id.
        for (String id : section.getKeys(false)) {
            ConfigurationSection entry = section.getConfigurationSection(id);
            if (entry == null) {
                continue;
            }
            try {
                backups.add(readMetadata(id, entry));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("[Backups] Entrada de indice invalida para " + regionId + "/" + id + ": " + exception.getMessage());
            }
        }
        // Sorting here means the entry order in index.yml does not matter; element 0 is always the
        // newest.
        backups.sort(NEWEST_FIRST);
        // Returns an unmodifiable list, which is why save copies it before changing it.
        return List.copyOf(backups);
    }

    /**
     * listFiles returns null when the backups root does not exist, and that case gives an empty
     * list. Subfolders whose name is not a UUID are ignored. A region folder counts only if its
     * index lists at least one readable entry. The result is in UUID natural order.
     */
    public synchronized List<UUID> listAllRegionIdsWithBackups() {
        File[] folders = rootFolder.listFiles(File::isDirectory);
        if (folders == null) {
            return List.of();
        }
        List<UUID> regionIds = new ArrayList<>();
        for (File folder : folders) {
            try {
                UUID regionId = UUID.fromString(folder.getName());
                // Reads each region's whole index through list; this works because the lock is
                // re-entrant.
                if (!list(regionId).isEmpty()) {
                    regionIds.add(regionId);
                }
            } catch (IllegalArgumentException ignored) {
                // Carpetas que no son de una protección.
            }
        }
        regionIds.sort(Comparator.naturalOrder());
        return List.copyOf(regionIds);
    }

    /**
     * Returns false without writing when the content equals the newest backup, and true after a
     * write. The index is rewritten only after the backup file's stream chain closes without
     * error, so an IOException while writing leaves index.yml untouched.
     */
    public synchronized boolean save(ProtectionBackup backup, int maxBackupsPerProtection) throws IOException {
        if (backup == null || backup.metadata() == null) {
            // A null backup or null metadata is reported as an IOException rather than a
            // NullPointerException.
            throw new IOException("Backup vacio.");
        }

        File folder = regionFolder(backup.metadata().regionId());
        List<ProtectionBackupMetadata> metadata = new ArrayList<>(list(backup.metadata().regionId()));
        // Only the newest backup is compared; getFirst is safe because the list was checked for
        // being non-empty.
        if (!metadata.isEmpty() && sameContentAsLatest(backup, metadata.getFirst())) {
            return false;
        }

        ensureFolder(folder);
        // A backup with an existing id overwrites that file.
        File backupFile = backupFile(folder, backup.metadata().id());
        // Bytes flow from the JSON writer through UTF-8 encoding, the fast gzip stream and the 64
        // KiB buffer to the file. Closing in reverse order finishes the gzip trailer before the
        // file is closed.
        try (OutputStream fileOutputStream = Files.newOutputStream(backupFile.toPath());
             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream, IO_BUFFER_SIZE);
             GZIPOutputStream gzipOutputStream = new FastGzipOutputStream(bufferedOutputStream);
             OutputStreamWriter writer = new OutputStreamWriter(gzipOutputStream, StandardCharsets.UTF_8)) {
            JsonWriter jsonWriter = new JsonWriter(writer);
            writeBackup(jsonWriter, backup);
            // Pushes JsonWriter's pending output into the writer chain; the JsonWriter itself is
            // not a resource, and closing the OutputStreamWriter closes everything under it.
            jsonWriter.flush();
        }

        // Drops any entry with the same id, ignoring case, so saving a second time under one id
        // leaves a single index entry.
        metadata.removeIf(existing -> existing.id().equalsIgnoreCase(backup.metadata().id()));
        metadata.add(backup.metadata());
        metadata.sort(NEWEST_FIRST);

        // A limit of 0 or below is treated as 1. For example, with a limit of 3 and 4 entries
        // after adding, one entry is removed.
        int maxBackups = Math.max(1, maxBackupsPerProtection);
        while (metadata.size() > maxBackups) {
            // removeLast takes the entry with the oldest createdAt, so a new backup whose
            // createdAt is older than all kept ones is the one pruned.
            ProtectionBackupMetadata removed = metadata.removeLast();
            File removedFile = backupFile(folder, removed.id());
            // A failed delete is only logged; the entry is still dropped from the index.
            if (removedFile.exists() && !removedFile.delete()) {
                plugin.getLogger().warning("[Backups] No se pudo eliminar backup antiguo: " + removedFile.getAbsolutePath());
            }
        }
        // Rewrites the index from the trimmed, sorted list.
        saveIndex(folder, metadata);
        return true;
    }

    /**
     * A null region, a null or blank id, or a missing file throws an IOException. Otherwise the
     * file is decompressed and parsed by Gson. An empty document, for which fromJson returns null,
     * or one without metadata is reported as corrupt. Malformed JSON surfaces as an unchecked
     * JsonParseException, which is why sameContentAsLatest catches that type too.
     */
    public synchronized ProtectionBackup load(UUID regionId, String backupId) throws IOException {
        if (regionId == null || backupId == null || backupId.isBlank()) {
            throw new IOException("Backup invalido.");
        }
        File file = backupFile(regionFolder(regionId), backupId);
        if (!file.exists()) {
            throw new IOException("No existe el archivo del backup " + backupId + ".");
        }
        // The raw file stream is not a separate resource; closing the gzip stream closes it.
        try (GZIPInputStream gzipInputStream = new GZIPInputStream(Files.newInputStream(file.toPath()));
             InputStreamReader reader = new InputStreamReader(gzipInputStream, StandardCharsets.UTF_8)) {
            ProtectionBackup backup = gson.fromJson(reader, ProtectionBackup.class);
            if (backup == null || backup.metadata() == null) {
                throw new IOException("El backup esta corrupto.");
            }
            return backup;
        }
    }

    /**
     * Checks only that the file exists; the index is not consulted.
     */
    public synchronized boolean exists(UUID regionId, String backupId) {
        return regionId != null
                && backupId != null
                && !backupId.isBlank()
                && backupFile(regionFolder(regionId), backupId).exists();
    }

    /**
     * Any read or parse failure counts as different content, so save goes on to write a new
     * backup.
     */
    private boolean sameContentAsLatest(ProtectionBackup backup, ProtectionBackupMetadata latestMetadata) {
        try {
            ProtectionBackup latest = load(backup.metadata().regionId(), latestMetadata.id());
            return sameContent(backup, latest);
        } catch (IOException | JsonParseException exception) {
            plugin.getLogger().warning("[Backups] No se pudo comparar con el ultimo backup de "
                    + backup.metadata().regionName() + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Metadata id, createdAt, source, owner and region name are not compared, so a backup
     * differing only in those fields counts as a duplicate. Blocks are compared as ordered lists;
     * entities are compared without regard to order.
     */
    private boolean sameContent(ProtectionBackup first, ProtectionBackup second) {
        return first.entitiesCaptured() == second.entitiesCaptured()
                && sameBounds(first.metadata(), second.metadata())
                && Objects.equals(first.metadata().worldName(), second.metadata().worldName())
                && Objects.equals(first.blocks(), second.blocks())
                && sameEntities(first.entities(), second.entities());
    }

    // Compares entity lists regardless of their order.
    private boolean sameEntities(
            List<ProtectionEntitySnapshot> first,
            List<ProtectionEntitySnapshot> second
    ) {
        // Fast path for identical or element-wise equal lists, including both being null.
        if (Objects.equals(first, second)) {
            return true;
        }
        if (first.size() != second.size()) {
            return false;
        }

        // Sorts copies so the backups' own lists keep their order.
        List<ProtectionEntitySnapshot> firstSorted = new ArrayList<>(first);
        List<ProtectionEntitySnapshot> secondSorted = new ArrayList<>(second);
        firstSorted.sort(ENTITY_ORDER);
        secondSorted.sort(ENTITY_ORDER);
        // Element pairs are then compared with ProtectionEntitySnapshot's equals.
        return firstSorted.equals(secondSorted);
    }

    private boolean sameBounds(ProtectionBackupMetadata first, ProtectionBackupMetadata second) {
        return first.volume() == second.volume()
                && first.minX() == second.minX()
                && first.minY() == second.minY()
                && first.minZ() == second.minZ()
                && first.maxX() == second.maxX()
                && first.maxY() == second.maxY()
                && first.maxZ() == second.maxZ();
    }

    /**
     * Missing keys fall back to defaults: empty strings, createdAt 0 (the epoch), source "manual"
     * and zeros for counts and bounds. A missing region-id gives "", which UUID.fromString rejects
     * with IllegalArgumentException; list catches that. Keys such as "min.x" resolve as nested
     * paths under a "min" section.
     */
    private ProtectionBackupMetadata readMetadata(String id, ConfigurationSection section) {
        return new ProtectionBackupMetadata(
                id,
                UUID.fromString(section.getString("region-id", "")),
                section.getString("region-name", ""),
                section.getString("owner", ""),
                section.getString("world", ""),
                section.getLong("created-at", Instant.EPOCH.toEpochMilli()),
                section.getString("source", "manual"),
                section.getInt("block-count", 0),
                section.getLong("volume", 0L),
                section.getInt("min.x", 0),
                section.getInt("min.y", 0),
                section.getInt("min.z", 0),
                section.getInt("max.x", 0),
                section.getInt("max.y", 0),
                section.getInt("max.z", 0)
        );
    }

    /**
     * Writes the same keys readMetadata reads, with each backup under "backups.<id>"; the file is
     * replaced as a whole on save.
     */
    private void saveIndex(File folder, List<ProtectionBackupMetadata> backups) throws IOException {
        YamlConfiguration configuration = new YamlConfiguration();
        for (ProtectionBackupMetadata metadata : backups) {
            String path = "backups." + metadata.id();
            configuration.set(path + ".region-id", metadata.regionId().toString());
            configuration.set(path + ".region-name", metadata.regionName());
            configuration.set(path + ".owner", metadata.ownerName());
            configuration.set(path + ".world", metadata.worldName());
            configuration.set(path + ".created-at", metadata.createdAt());
            configuration.set(path + ".source", metadata.source());
            configuration.set(path + ".block-count", metadata.blockCount());
            configuration.set(path + ".volume", metadata.volume());
            configuration.set(path + ".min.x", metadata.minX());
            configuration.set(path + ".min.y", metadata.minY());
            configuration.set(path + ".min.z", metadata.minZ());
            configuration.set(path + ".max.x", metadata.maxX());
            configuration.set(path + ".max.y", metadata.maxY());
            configuration.set(path + ".max.z", metadata.maxZ());
        }
        configuration.save(indexFile(folder));
    }

    /**
     * Writes metadata, blocks, entities and entitiesCaptured in that order. load reads these names
     * back through Gson into ProtectionBackup, so a key renamed here must still match what that
     * type expects.
     */
    private void writeBackup(JsonWriter writer, ProtectionBackup backup) throws IOException {
        writer.beginObject();
        writer.name("metadata");
        writeMetadata(writer, backup.metadata());
        writer.name("blocks");
        writer.beginArray();
        for (ProtectionBackupBlock block : backup.blocks()) {
            writeBlock(writer, block);
        }
        writer.endArray();
        writer.name("entities");
        writer.beginArray();
        for (ProtectionEntitySnapshot entity : backup.entities()) {
            writeEntity(writer, entity);
        }
        writer.endArray();
        writer.name("entitiesCaptured").value(backup.entitiesCaptured());
        writer.endObject();
    }

    // Gzip stream tuned for speed rather than compression ratio.
    private static final class FastGzipOutputStream extends GZIPOutputStream {
        /**
         * def is the Deflater inherited from DeflaterOutputStream. Setting BEST_SPEED before any
         * data is written makes the whole stream use that level, giving larger files in exchange
         * for faster compression.
         */
        private FastGzipOutputStream(OutputStream outputStream) throws IOException {
            super(outputStream, IO_BUFFER_SIZE);
            def.setLevel(Deflater.BEST_SPEED);
        }
    }

    /**
     * Uses camelCase keys, unlike the kebab-case keys in index.yml, because these are the names
     * read back through Gson.
     */
    private void writeMetadata(JsonWriter writer, ProtectionBackupMetadata metadata) throws IOException {
        writer.beginObject();
        writer.name("id").value(metadata.id());
        writer.name("regionId").value(metadata.regionId().toString());
        writer.name("regionName").value(metadata.regionName());
        writer.name("ownerName").value(metadata.ownerName());
        writer.name("worldName").value(metadata.worldName());
        writer.name("createdAt").value(metadata.createdAt());
        writer.name("source").value(metadata.source());
        writer.name("blockCount").value(metadata.blockCount());
        writer.name("volume").value(metadata.volume());
        writer.name("minX").value(metadata.minX());
        writer.name("minY").value(metadata.minY());
        writer.name("minZ").value(metadata.minZ());
        writer.name("maxX").value(metadata.maxX());
        writer.name("maxY").value(metadata.maxY());
        writer.name("maxZ").value(metadata.maxZ());
        writer.endObject();
    }

    /**
     * Coordinates, material and block data are written as-is; tile is either a nested object or
     * JSON null.
     */
    private void writeBlock(JsonWriter writer, ProtectionBackupBlock block) throws IOException {
        writer.beginObject();
        writer.name("x").value(block.x());
        writer.name("y").value(block.y());
        writer.name("z").value(block.z());
        writer.name("material").value(block.material());
        writer.name("blockData").value(block.blockData());
        writer.name("tile");
        writeTile(writer, block.tile());
        writer.endObject();
    }

    /**
     * A null tile is written as JSON null. Otherwise the sign lines, key/value state, inventory
     * slot/item pairs and banner color/pattern pairs are written in the same order every time.
     */
    private void writeTile(JsonWriter writer, ProtectionTileSnapshot tile) throws IOException {
        if (tile == null) {
            writer.nullValue();
            return;
        }
        writer.beginObject();
        writer.name("stateType").value(tile.stateType());
        writer.name("values");
        writeStringMap(writer, tile.values());
        writer.name("lines");
        writeStringList(writer, tile.lines());
        writer.name("inventory");
        writer.beginArray();
        for (ProtectionTileSnapshot.InventoryItemSnapshot item : tile.inventory()) {
            writer.beginObject();
            writer.name("slot").value(item.slot());
            writer.name("item").value(item.item());
            writer.endObject();
        }
        writer.endArray();
        writer.name("bannerPatterns");
        writer.beginArray();
        for (ProtectionTileSnapshot.BannerPatternSnapshot pattern : tile.bannerPatterns()) {
            writer.beginObject();
            writer.name("color").value(pattern.color());
            writer.name("pattern").value(pattern.pattern());
            writer.endObject();
        }
        writer.endArray();
        writer.endObject();
    }

    /**
     * Writes the same fields that ENTITY_ORDER compares, so a saved and reloaded entity sorts the
     * same way.
     */
    private void writeEntity(JsonWriter writer, ProtectionEntitySnapshot entity) throws IOException {
        writer.beginObject();
        writer.name("type").value(entity.type());
        writer.name("x").value(entity.x());
        writer.name("y").value(entity.y());
        writer.name("z").value(entity.z());
        writer.name("yaw").value(entity.yaw());
        writer.name("pitch").value(entity.pitch());
        writer.name("customName").value(entity.customName());
        writer.name("customNameVisible").value(entity.customNameVisible());
        writer.name("glowing").value(entity.glowing());
        writer.name("silent").value(entity.silent());
        writer.name("invulnerable").value(entity.invulnerable());
        writer.name("gravity").value(entity.gravity());
        writer.name("item").value(entity.item());
        writer.endObject();
    }

    /**
     * Keys are written in the map's iteration order.
     */
    private void writeStringMap(JsonWriter writer, Map<String, String> values) throws IOException {
        writer.beginObject();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            writer.name(entry.getKey()).value(entry.getValue());
        }
        writer.endObject();
    }

    private void writeStringList(JsonWriter writer, List<String> values) throws IOException {
        writer.beginArray();
        for (String value : values) {
            writer.value(value);
        }
        writer.endArray();
    }

    /**
     * A region's folder name is its UUID string, which listAllRegionIdsWithBackups parses back.
     */
    private File regionFolder(UUID regionId) {
        return new File(rootFolder, regionId.toString());
    }

    private File indexFile(File folder) {
        return new File(folder, "index.yml");
    }

    private File backupFile(File folder, String backupId) {
        return new File(folder, backupId + BACKUP_SUFFIX);
    }

    /**
     * mkdirs also creates the backups root if needed; a folder that already exists is not an
     * error.
     */
    private void ensureFolder(File folder) throws IOException {
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta " + folder.getAbsolutePath());
        }
    }
}
