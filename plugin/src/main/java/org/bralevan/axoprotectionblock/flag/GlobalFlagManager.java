/*
 * Keeps plugin-wide boolean overrides per protection flag in a concurrent map, loaded from
 * global-flags.yml in the plugin's data folder. load replaces the in-memory state from the file.
 * setOverride, clearOverride and clearAll write the whole map back at once. Reads only touch
 * memory.
 */
package org.bralevan.axoprotectionblock.flag;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class GlobalFlagManager {

    private final JavaPlugin plugin;
    private final File file;
    /**
     * A flag with no entry has no global override, which is different from an override of false.
     */
    private final Map<ProtectionFlag, Boolean> overrides = new ConcurrentHashMap<>();

    public GlobalFlagManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "global-flags.yml");
    }

    public void load() {
        // Clearing first means a reload also drops overrides deleted from the file. A missing file
        // or missing section leaves the map empty, and keys that fromName does not recognise are
        // skipped.
        overrides.clear();
        if (!file.exists()) {
            return;
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        ConfigurationSection section = yaml.getConfigurationSection("overrides");
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            ProtectionFlag.fromName(key).ifPresent(flag -> overrides.put(flag, section.getBoolean(key)));
        }
    }

    /**
     * Rebuilds the file from scratch, writing every override's enum name as a key under
     * "overrides". Synchronized so that two saves cannot interleave. An I/O failure is only logged
     * and the in-memory state is kept.
     */
    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        ConfigurationSection section = yaml.createSection("overrides");
        for (Map.Entry<ProtectionFlag, Boolean> entry : overrides.entrySet()) {
            section.set(entry.getKey().name(), entry.getValue());
        }

        try {
            yaml.save(file);
        } catch (IOException exception) {
            plugin.getLogger().log(Level.WARNING, "No se pudo guardar global-flags.yml: " + exception.getMessage(), exception);
        }
    }

    public Optional<Boolean> getOverride(ProtectionFlag flag) {
        if (flag == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(overrides.get(flag));
    }

    public boolean hasOverride(ProtectionFlag flag) {
        return flag != null && overrides.containsKey(flag);
    }

    public void setOverride(ProtectionFlag flag, boolean value) {
        if (flag == null) {
            return;
        }
        overrides.put(flag, value);
        save();
    }

    public boolean clearOverride(ProtectionFlag flag) {
        if (flag == null) {
            return false;
        }
        // The file is rewritten only when an entry actually existed.
        boolean removed = overrides.remove(flag) != null;
        if (removed) {
            save();
        }
        return removed;
    }

    public void clearAll() {
        overrides.clear();
        save();
    }

    public Map<ProtectionFlag, Boolean> allOverrides() {
        // An unmodifiable EnumMap snapshot in enum order. Later changes do not show up in it.
        Map<ProtectionFlag, Boolean> copy = new EnumMap<>(ProtectionFlag.class);
        copy.putAll(overrides);
        return Collections.unmodifiableMap(copy);
    }
}
