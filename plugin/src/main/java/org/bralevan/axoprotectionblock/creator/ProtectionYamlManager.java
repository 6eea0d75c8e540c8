/*
 * Reads, writes and deletes the per-id YAML definition files in the protection block manager's
 * definitions folder. Before a file is overwritten, renamed away or deleted, a copy goes into a
 * timestamped backup folder. Ids are normalized before they become file names, so different raw
 * ids can point to the same file. Loading starts from the type the manager already holds and
 * overlays only the keys present in the file. The default example id beacon_64 gets a hidden
 * marker file when it is deleted or renamed away, and the marker is removed when that id is saved
 * again.
 */
package org.bralevan.axoprotectionblock.creator;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProtectionYamlManager {
    private static final DateTimeFormatter BACKUP_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

    private final JavaPlugin plugin;
    private final ProtectionBlockManager protectionBlockManager;
    private final ProtectionSerializer serializer;
    /**
     * Lives under the plugin data folder at backups/blocks; save and delete create it when needed,
     * the constructor does not.
     */
    private final File backupFolder;

    public ProtectionYamlManager(JavaPlugin plugin, ProtectionBlockManager protectionBlockManager, ProtectionSerializer serializer) {
        this.plugin = plugin;
        this.protectionBlockManager = protectionBlockManager;
        this.serializer = serializer;
        this.backupFolder = new File(plugin.getDataFolder(), "backups/blocks");
    }

    /**
     * Example: " My Block! " is trimmed, lowercased, has its space turned into an underscore and
     * the "!" stripped, giving my_block.yml.
     */
    public File file(String id) {
        String normalized = normalizeId(id);
        return new File(protectionBlockManager.definitionsFolder(), normalized + ".yml");
    }

    public boolean exists(String id) {
        return file(id).exists();
    }

    public ProtectionDraft loadDraft(String id) {
        File target = file(id);
        if (!target.exists()) {
            return null;
        }

        // The lookup uses the raw id, not the normalized one, so a file that exists without a
        // matching loaded type still yields null.
        ProtectionBlockType type = protectionBlockManager.findTypeById(id).orElse(null);
        if (type == null) {
            return null;
        }

        ProtectionDraft draft = ProtectionDraft.fromType(type);
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(target);
        // Each key falls back to the value taken from the type; counts are clamped so a stored -3
        // becomes 0.
        draft.shopVipItem = configuration.getBoolean("shop.vip-item", draft.shopVipItem);
        draft.maxMembers = Math.max(0, configuration.getInt("limits.max-members", draft.maxMembers));
        draft.maxHomes = Math.max(0, configuration.getInt("limits.max-homes", draft.maxHomes));
        draft.hologramEnabled = configuration.getBoolean("hologram.enabled", draft.hologramEnabled);
        draft.hologramLines = readStringList(configuration, "hologram.lines", draft.hologramLines);
        draft.particlesEnabled = configuration.getBoolean("particles.enabled", draft.particlesEnabled);
        draft.particleType = configuration.getString("particles.type", draft.particleType);
        draft.effectsEnabled = configuration.getBoolean("effects.enabled", draft.effectsEnabled);
        draft.enterEffects = readStringList(configuration, "effects.on-enter", draft.enterEffects);
        draft.leaveEffects = readStringList(configuration, "effects.on-leave", draft.leaveEffects);
        return draft;
    }

    public void save(ProtectionDraft draft) throws IOException {
        ensureFolder(protectionBlockManager.definitionsFolder());
        ensureFolder(backupFolder);

        File target = file(draft.displayId());
        // Only a draft for an existing type has an original file; a new draft has none.
        File original = draft.isExisting() ? file(draft.originalId) : null;
        String normalizedTargetId = normalizeId(draft.displayId());
        String normalizedOriginalId = draft.isExisting() ? normalizeId(draft.originalId) : "";

        // The draft is being renamed: the old file is backed up as "rename" before anything is
        // written.
        if (original != null && original.exists() && !sameFile(original, target)) {
            backup(original, "rename");
        }

        // On a plain edit, target and original are the same file, so this "save" backup is the
        // only one taken.
        if (target.exists()) {
            backup(target, "save");
        }

        // The new file is written before the old one is removed, so a failed write leaves the
        // original in place.
        Files.writeString(target.toPath(), serializer.serialize(draft), StandardCharsets.UTF_8);

        if (isDefaultExampleId(normalizedTargetId)) {
            clearDefaultExampleDeleteMarker();
        }

        // The old file is removed only after a successful write; if it was beacon_64, the marker
        // records that it was removed.
        if (original != null && original.exists() && !sameFile(original, target)) {
            Files.deleteIfExists(original.toPath());

            if (isDefaultExampleId(normalizedOriginalId)) {
                markDefaultExampleDeleted();
            }
        }
    }

    /**
     * Returns false and takes no backup when no file exists; otherwise it backs up as "delete"
     * before removing the file.
     */
    public boolean delete(String id) throws IOException {
        File target = file(id);
        if (!target.exists()) {
            return false;
        }

        ensureFolder(backupFolder);
        backup(target, "delete");
        boolean deleted = Files.deleteIfExists(target.toPath());

        if (deleted && isDefaultExampleId(normalizeId(id))) {
            markDefaultExampleDeleted();
        }

        return deleted;
    }

    private void backup(File source, String reason) throws IOException {
        String timestamp = LocalDateTime.now().format(BACKUP_FORMAT);
        // The name joins the file name without .yml, the reason and a second-resolution stamp; a
        // second copy with the same name replaces the first.
        File backup = new File(backupFolder, source.getName().replace(".yml", "") + "-" + reason + "-" + timestamp + ".yml");
        Files.copy(source.toPath(), backup.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void ensureFolder(File folder) throws IOException {
        if (folder.exists()) {
            return;
        }
        if (!folder.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta " + folder.getAbsolutePath());
        }
    }

    private boolean sameFile(File first, File second) {
        try {
            // Canonical paths resolve relative parts; if that fails, the absolute paths are
            // compared ignoring case.
            return first.getCanonicalFile().equals(second.getCanonicalFile());
        } catch (IOException exception) {
            return first.getAbsolutePath().equalsIgnoreCase(second.getAbsolutePath());
        }
    }

    private boolean isDefaultExampleId(String id) {
        // Normalizes again, so both raw and already normalized ids match.
        return "beacon_64".equalsIgnoreCase(normalizeId(id));
    }

    // Leaves a marker file so the removed default example is recognised as deleted on purpose.
    private void markDefaultExampleDeleted() {
        // Failures are only logged, so save and delete still complete without the marker.
        File marker = new File(protectionBlockManager.definitionsFolder(), ".beacon_64.deleted");
        try {
            ensureFolder(protectionBlockManager.definitionsFolder());
            Files.writeString(marker.toPath(), "deleted-by-creator", StandardCharsets.UTF_8);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo marcar beacon_64 como eliminado: " + exception.getMessage());
        }
    }

    private void clearDefaultExampleDeleteMarker() {
        File marker = new File(protectionBlockManager.definitionsFolder(), ".beacon_64.deleted");
        try {
            Files.deleteIfExists(marker.toPath());
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo limpiar el marcador de beacon_64: " + exception.getMessage());
        }
    }

    private String normalizeId(String id) {
        String raw = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        String normalized = raw.replace(' ', '_').replaceAll("[^a-z0-9_-]", "");
        // Input that is null or loses every character, such as "!!!", becomes new_protection.
        return normalized.isBlank() ? "new_protection" : normalized;
    }

    private List<String> readStringList(YamlConfiguration configuration, String path, List<String> fallback) {
        if (!configuration.contains(path)) {
            // Always returns a fresh list, so later edits to the draft never touch the fallback or
            // the configuration.
            return fallback == null ? new ArrayList<>() : new ArrayList<>(fallback);
        }

        return new ArrayList<>(configuration.getStringList(path));
    }
}
