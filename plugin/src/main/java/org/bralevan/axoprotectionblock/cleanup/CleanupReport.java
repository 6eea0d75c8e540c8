/*
 * Holds the outcome of one cleanup run and writes it as a YAML file inside a configurable folder
 * under the plugin data folder. The file name is built from the action, a local timestamp, the
 * world and type filters and the days threshold, and each region becomes one ordered map in the
 * regions list.
 */
package org.bralevan.axoprotectionblock.cleanup;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

public final class CleanupReport {

    /**
     * Names are unique only to the second, so two reports with the same action and filters in the
     * same second get the same name, and the later save writes over the earlier one.
     */
    private static final DateTimeFormatter FILE_NAME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");
    private static final DateTimeFormatter REPORT_TIME_FORMAT = DateTimeFormatter.ISO_OFFSET_DATE_TIME;

    private final Instant generatedAt;
    private final String action;
    private final int inactiveDays;
    private final String world;
    private final String typeFilter;
    private final int totalRegions;
    private final int removedRegions;
    private final int errorCount;
    private final List<Entry> entries;

    public CleanupReport(Instant generatedAt, String action, int inactiveDays, String world, String typeFilter,
                         int totalRegions, int removedRegions, int errorCount, List<Entry> entries) {
        this.generatedAt = generatedAt;
        this.action = action;
        this.inactiveDays = inactiveDays;
        this.world = world;
        this.typeFilter = typeFilter;
        this.totalRegions = totalRegions;
        this.removedRegions = removedRegions;
        this.errorCount = errorCount;
        // Copied so later changes to the caller's list do not alter the report; List.copyOf also
        // rejects null elements.
        this.entries = List.copyOf(entries);
    }

    /**
     * Creates the folder if needed and throws IOException when it cannot, then returns the written
     * file so the caller can show its path. The generated-at value includes the server's zone
     * offset, while the file name uses the same local time without it.
     */
    public File save(File pluginDataFolder, CleanupConfig cleanupConfig) throws IOException {
        File reportFolder = new File(pluginDataFolder, cleanupConfig.previewFolder());
        if (!reportFolder.exists() && !reportFolder.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta " + reportFolder.getAbsolutePath());
        }

        File reportFile = new File(reportFolder, buildFileName());
        YamlConfiguration configuration = new YamlConfiguration();
        configuration.set("generated-at", REPORT_TIME_FORMAT.format(
                generatedAt.atZone(ZoneId.systemDefault())
        ));
        configuration.set("action", action);
        configuration.set("inactive-days", inactiveDays);
        configuration.set("world", world);
        configuration.set("type-filter", typeFilter);
        configuration.set("total-regions", totalRegions);
        configuration.set("removed-regions", removedRegions);
        configuration.set("error-count", errorCount);
        configuration.set("regions", entries.stream().map(Entry::serialize).toList());
        configuration.save(reportFile);
        return reportFile;
    }

    /**
     * With action preview, world filter all, type filter large and 30 days, the name is
     * preview-<timestamp>-all-large-30d.yml.
     */
    private String buildFileName() {
        String timestamp = FILE_NAME_FORMAT.format(generatedAt.atZone(ZoneId.systemDefault()));
        return sanitize(action) + "-" + timestamp + "-" + sanitize(world) + "-"
                + sanitize(typeFilter) + "-" + inactiveDays + "d.yml";
    }

    private String sanitize(String text) {
        if (text == null || text.isBlank()) {
            return "all";
        }
        // Each run of other characters collapses to a single underscore, so "my world!" becomes
        // my_world_.
        return text.trim().replaceAll("[^a-zA-Z0-9._-]+", "_");
    }

    /**
     * inactiveDays is -1 when no checked player had known activity. serialize uses insertion
     * order, so every region block in the YAML lists its keys in the same order.
     */
    public record Entry(
            UUID regionId,
            UUID ownerUuid,
            String owner,
            String world,
            int x,
            int y,
            int z,
            long inactiveDays,
            String activityStatus,
            String typeId,
            String typeAlias
    ) {
        public Map<String, Object> serialize() {
            Map<String, Object> values = new LinkedHashMap<>();
            values.put("region-id", regionId.toString());
            values.put("owner-uuid", ownerUuid.toString());
            values.put("owner", owner);
            values.put("world", world);
            values.put("x", x);
            values.put("y", y);
            values.put("z", z);
            values.put("inactive-days", inactiveDays);
            values.put("activity-status", activityStatus);
            values.put("type-id", typeId);
            values.put("type-alias", typeAlias);
            return values;
        }
    }
}
