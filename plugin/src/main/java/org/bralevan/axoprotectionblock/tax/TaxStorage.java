/*
 * Persists tax records in tax-data.yml inside the plugin data folder, with one entry per region
 * under regions.<region UUID>. Each entry holds owner, owner-name, debt, last-charge-at,
 * debt-started-at and status. load rebuilds a map keyed by region id, and save rewrites the whole
 * file from the records it is given.
 */
package org.bralevan.axoprotectionblock.tax;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class TaxStorage {
    private final JavaPlugin plugin;
    private final File file;

    public TaxStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "tax-data.yml");
    }

    /**
     * Returns an empty map when the file or the regions section is missing, and the LinkedHashMap
     * keeps the file's key order. Missing fields fall back to Unknown, 0 and CURRENT.
     */
    public Map<UUID, TaxRecord> load() {
        Map<UUID, TaxRecord> records = new LinkedHashMap<>();
        if (!this.file.exists()) {
            return records;
        }
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(this.file);
        ConfigurationSection section = configuration.getConfigurationSection("regions");
        if (section == null) {
            return records;
        }
        for (String key : section.getKeys(false)) {
            // A key or owner value that is not a valid UUID throws IllegalArgumentException. That
            // logs a warning and skips only that entry.
            try {
                UUID regionId = UUID.fromString(key);
                UUID ownerId = parseUuid(section.getString(key + ".owner"));
                records.put(regionId, new TaxRecord(
                        regionId,
                        ownerId,
                        section.getString(key + ".owner-name", "Unknown"),
                        section.getDouble(key + ".debt", 0D),
                        section.getLong(key + ".last-charge-at", 0L),
                        section.getLong(key + ".debt-started-at", 0L),
                        TaxStatus.from(section.getString(key + ".status", "CURRENT"))
                ));
            } catch (IllegalArgumentException exception) {
                this.plugin.getLogger().warning("Registro de impuesto inv\u00e1lido en tax-data.yml: " + key);
            }
        }
        return records;
    }

    public void save(Collection<TaxRecord> records) {
        // Starts from an empty configuration, so regions missing from records disappear from the
        // file. Two records with the same region id leave only the later one.
        YamlConfiguration configuration = new YamlConfiguration();
        for (TaxRecord record : records) {
            String path = "regions." + record.regionId() + ".";
            // A null owner is stored as an empty string, which parseUuid reads back as null.
            configuration.set(path + "owner", record.ownerId() == null ? "" : record.ownerId().toString());
            configuration.set(path + "owner-name", record.ownerName());
            configuration.set(path + "debt", record.debt());
            configuration.set(path + "last-charge-at", record.lastChargeAt());
            configuration.set(path + "debt-started-at", record.debtStartedAt());
            configuration.set(path + "status", record.status().name());
        }
        File parent = this.file.getParentFile();
        // A failed mkdirs is only logged and the save is still attempted; an IOException there is
        // logged too instead of being thrown.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            this.plugin.getLogger().warning("No se pudo crear la carpeta " + parent.getAbsolutePath());
        }
        try {
            configuration.save(this.file);
        } catch (IOException exception) {
            this.plugin.getLogger().warning("No se pudo guardar tax-data.yml: " + exception.getMessage());
        }
    }

    private UUID parseUuid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        return UUID.fromString(value);
    }
}
