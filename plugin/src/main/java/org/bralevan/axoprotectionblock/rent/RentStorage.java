/*
 * Reads and writes rent records in rent-data.yml in the plugin data folder, one section per region
 * UUID under regions. load builds a map keyed by region id in file order and skips and logs
 * entries that cannot be parsed. save rewrites the whole file from the given records. Null owner
 * or renter ids are written as empty strings, which parseUuid reads back as null.
 */
package org.bralevan.axoprotectionblock.rent;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class RentStorage {

    private final JavaPlugin plugin;
    private final File file;

    public RentStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "rent-data.yml");
    }

    public Map<UUID, RentRecord> load() {
        Map<UUID, RentRecord> records = new LinkedHashMap<>();
        // A missing file or a missing regions section means no records rather than an error.
        if (!file.exists()) {
            return records;
        }

        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = configuration.getConfigurationSection("regions");
        if (section == null) {
            return records;
        }

        for (String key : section.getKeys(false)) {
            try {
                // UUID.fromString throws IllegalArgumentException for a bad region key or, through
                // parseUuid, a bad owner or renter id. The catch below skips only that entry and
                // keeps loading the rest.
                UUID regionId = UUID.fromString(key);
                records.put(regionId, new RentRecord(
                        regionId,
                        parseUuid(section.getString(key + ".owner")),
                        section.getString(key + ".owner-name", "Unknown"),
                        parseUuid(section.getString(key + ".renter")),
                        section.getString(key + ".renter-name", ""),
                        section.getDouble(key + ".price", 0.0D),
                        section.getLong(key + ".duration-millis", 0L),
                        section.getLong(key + ".started-at", 0L),
                        section.getLong(key + ".expires-at", 0L),
                        section.getBoolean(key + ".auto-renew", false),
                        new LinkedHashSet<>(section.getIntegerList(key + ".notified-hours"))));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Registro de renta inválido en rent-data.yml: " + key);
            }
        }
        return records;
    }

    public void save(Collection<RentRecord> records) {
        // Starts from an empty configuration, so regions not in the given collection disappear
        // from the file after saving.
        YamlConfiguration configuration = new YamlConfiguration();
        for (RentRecord record : records) {
            String path = "regions." + record.regionId() + ".";
            configuration.set(path + "owner", record.ownerId() == null ? "" : record.ownerId().toString());
            configuration.set(path + "owner-name", record.ownerName());
            configuration.set(path + "renter", record.renterId() == null ? "" : record.renterId().toString());
            configuration.set(path + "renter-name", record.renterName());
            configuration.set(path + "price", record.price());
            configuration.set(path + "duration-millis", record.durationMillis());
            configuration.set(path + "started-at", record.startedAt());
            configuration.set(path + "expires-at", record.expiresAt());
            configuration.set(path + "auto-renew", record.autoRenew());
            configuration.set(path + "notified-hours", record.notifiedHours().stream().toList());
        }

        File parent = file.getParentFile();
        // A failed mkdirs is only logged; the save is still attempted, and its own failure is
        // logged too.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta " + parent.getAbsolutePath());
        }
        try {
            configuration.save(file);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo guardar rent-data.yml: " + exception.getMessage());
        }
    }

    /**
     * Null or blank text maps to null, matching how save writes absent ids.
     */
    private UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return UUID.fromString(value);
    }
}
