/*
 * Records protection events and reads them back later. Each event passes through the config
 * switches for its action type and then a short repeat check over a shared map of recent event
 * keys. It is then turned into an entry and written by the storage on an async task. Reads also
 * run async, and the callback is handed back through the scheduler tied to the requesting player.
 */
package org.bralevan.axoprotectionblock.log;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Fachada pública de logs de protección. Mantiene filtros de config,
 * deduplicación, escrituras asíncronas y lectura fuera del main thread.
 */
public final class ProtectionLogManager {

    /**
     * A repeat counts as a duplicate only if it comes under 750 ms after the last sighting of the
     * same key.
     */
    private static final long DEDUPE_WINDOW_MILLIS = 750L;
    /**
     * The map is pruned only after it grows past this many keys, so stale keys linger until then.
     */
    private static final int MAX_RECENT_LOG_KEYS = 4096;

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final ProtectionLogStorage storage;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * Maps each event key to the time it was last seen, in epoch millis; ConcurrentHashMap lets
     * put and removeIf run without outside locking.
     */
    private final Map<String, Long> recentLogKeys = new ConcurrentHashMap<>();

    public ProtectionLogManager(
        JavaPlugin plugin,
        ConfigManager configManager,
        ProtectionLogStorage storage,
        SchedulerAdapter schedulerAdapter
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.storage = storage;
        this.schedulerAdapter = schedulerAdapter;
    }

    public boolean enabled() {
        return configManager.logsEnabled();
    }

    /**
     * Returns before reading the player when saving is off for this action or the player or region
     * is null. A null location falls back to the player's current location, and a null material
     * becomes an empty string.
     */
    public void log(
        Player player,
        ProtectionRegion region,
        ProtectionLogAction action,
        Location location,
        Material material,
        int amount,
        String details
    ) {
        if (!shouldSave(action) || player == null || region == null) {
            return;
        }

        Location resolvedLocation = location == null ? player.getLocation() : location;
        log(
            player.getUniqueId(),
            player.getName(),
            region,
            action,
            resolvedLocation,
            material == null ? "" : material.name(),
            amount,
            details
        );
    }

    public void log(
        UUID playerUuid,
        String playerName,
        ProtectionRegion region,
        ProtectionLogAction action,
        Location location,
        String material,
        int amount,
        String details
    ) {
        // The config check comes before the repeat check, so events of disabled types never take
        // up a key in the repeat map.
        if (!shouldSave(action) || region == null || action == null || location == null || location.getWorld() == null) {
            return;
        }

        if (isDuplicate(playerUuid, region, action, location, material, amount, details)) {
            return;
        }

        // Stored values are normalized: a blank or null name becomes "Unknown", a negative amount
        // is clamped to 0 (-3 becomes 0), and null material or details become empty strings.
        ProtectionLogEntry entry = new ProtectionLogEntry(
            UUID.randomUUID(),
            region.getId(),
            region.getName(),
            playerUuid,
            playerName == null || playerName.isBlank() ? "Unknown" : playerName,
            action,
            Instant.now().toEpochMilli(),
            location.getWorld().getName(),
            location.getBlockX(),
            location.getBlockY(),
            location.getBlockZ(),
            material == null ? "" : material,
            Math.max(0, amount),
            details == null ? "" : details
        );

        // The retention cap is read inside the task, so it is the value at the moment the write
        // runs.
        schedulerAdapter.runAsync(() -> storage.append(entry, configManager.logsMaxPerProtection()));
    }

    public void loadRecent(Player player, UUID regionId, int limit, int offset, Consumer<List<ProtectionLogEntry>> callback) {
        loadRecent(player, regionId, ProtectionLogFilter.empty(), limit, offset, callback);
    }

    public void loadRecent(
        Player player,
        UUID regionId,
        ProtectionLogFilter filter,
        int limit,
        int offset,
        Consumer<List<ProtectionLogEntry>> callback
    ) {
        // The storage query runs off the calling thread, and runAtEntity then delivers the list in
        // the scheduler context of that player; a null filter is replaced by the empty one.
        schedulerAdapter.runAsync(() -> {
            List<ProtectionLogEntry> entries = storage.loadRecent(regionId, filter == null ? ProtectionLogFilter.empty() : filter, limit, offset);
            schedulerAdapter.runAtEntity(player, () -> callback.accept(entries));
        });
    }

    public String formatTime(long epochMillis) {
        // The configured pattern is compiled on every call, so a config change takes effect
        // without a restart.
        String configuredFormat = configManager.logsDateFormat();

        try {
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(configuredFormat);
            return formatter.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
        } catch (IllegalArgumentException | DateTimeParseException ignored) {
            return DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
                .format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
        }
    }

    public String storageName() {
        return storage.storageName();
    }

    public void shutdown() {
        storage.close();
    }

    private boolean shouldSave(ProtectionLogAction action) {
        // The global logs switch overrides every per-type switch.
        if (!configManager.logsEnabled()) {
            return false;
        }

        return switch (action) {
            case BLOCK_BREAK -> configManager.logsSaveBlockBreak();
            case BLOCK_PLACE -> configManager.logsSaveBlockPlace();
            case CONTAINER_TAKE -> configManager.logsSaveContainerTake();
            case CONTAINER_PUT -> configManager.logsSaveContainerPut();
            case MEMBER_ADD, MEMBER_REMOVE, GUEST_ADD, GUEST_REMOVE, GUEST_FLAG_CHANGE ->
                configManager.logsSaveMemberChanges();
            case OWNER_ADD, OWNER_REMOVE, OWNER_TRANSFER -> configManager.logsSaveOwnerTransfer();
            case FLAG_CHANGE -> configManager.logsSaveFlagChanges();
            // Actions not listed above are always saved while logs are enabled.
            default -> true;
        };
    }

    private boolean isDuplicate(
        UUID playerUuid,
        ProtectionRegion region,
        ProtectionLogAction action,
        Location location,
        String material,
        int amount,
        String details
    ) {
        long now = System.currentTimeMillis();
        // The key joins every stored field with "|", so events that differ in any field, including
        // the raw amount, never suppress each other.
        String key = (playerUuid == null ? "" : playerUuid)
            + "|" + region.getId()
            + "|" + action
            + "|" + location.getWorld().getName()
            + "|" + location.getBlockX()
            + "|" + location.getBlockY()
            + "|" + location.getBlockZ()
            + "|" + (material == null ? "" : material)
            + "|" + amount
            + "|" + (details == null ? "" : details);

        // put both returns the previous timestamp and records this one, so each repeat pushes the
        // window forward.
        Long previous = recentLogKeys.put(key, now);
        if (recentLogKeys.size() > MAX_RECENT_LOG_KEYS) {
            // Only keys older than the window are removed; if all 4097 keys are recent, the map
            // stays over the limit until they age.
            recentLogKeys.entrySet().removeIf(entry -> now - entry.getValue() > DEDUPE_WINDOW_MILLIS);
        }

        // Example: same key at t=1000, then 1500 gives 500 < 750, a duplicate; at 2100 the gap
        // from 1500 is 600, still a duplicate; a sighting at 3000 is saved.
        return previous != null && now - previous < DEDUPE_WINDOW_MILLIS;
    }
}
