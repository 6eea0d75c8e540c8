/*
 * Stores the purge timer in purge-data.yml in the plugin data folder as four YAML keys, read back
 * into a PurgeState record. Each save builds a fresh configuration and rewrites the whole file;
 * write failures are logged as a warning, not thrown.
 */
package org.bralevan.axoprotectionblock.purge;

import java.io.File;
import java.io.IOException;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PurgeStorage {

    private final JavaPlugin plugin;
    private final File dataFile;

    public PurgeStorage(JavaPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "purge-data.yml");
    }

    public record PurgeState(boolean active, long purgeEndsAt, long nextIntervalStartsAt, long purgeDurationMillis) {}

    public PurgeState load() {
        // With no file yet, the state is inactive with every time 0, which PurgeManager.load
        // treats as needing a new interval start.
        if (!dataFile.exists()) {
            return new PurgeState(false, 0L, 0L, 0L);
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(dataFile);
        boolean active = config.getBoolean("active", false);
        long endsAt = config.getLong("purge-ends-at", 0L);
        long nextBegin = config.getLong("next-interval-starts-at", 0L);
        return new PurgeState(active, endsAt, nextBegin, config.getLong("purge-duration-millis", 0L));
    }

    public void save(boolean active, long purgeEndsAt, long nextIntervalStartsAt) {
        // Duration is stored as 0, which PurgeManager.load replaces with the remaining time when
        // resuming.
        save(active, purgeEndsAt, nextIntervalStartsAt, 0L);
    }

    public void save(boolean active, long purgeEndsAt, long nextIntervalStartsAt, long purgeDurationMillis) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("active", active);
        config.set("purge-ends-at", purgeEndsAt);
        config.set("purge-duration-millis", purgeDurationMillis);
        config.set("next-interval-starts-at", nextIntervalStartsAt);
        try {
            config.save(dataFile);
        } catch (IOException exception) {
            plugin.getLogger().warning("[Purge] No se pudo guardar purge-data.yml: " + exception.getMessage());
        }
    }
}
