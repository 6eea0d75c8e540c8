/*
 * Picks the storage backend from configuration: the SQL implementation when sqlEnabled() is true,
 * otherwise YAML, each given the same plugin and config.
 */
package org.bralevan.axoprotectionblock.region;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProtectionStorageFactory {

    private ProtectionStorageFactory() {
    }

    public static ProtectionStorage create(JavaPlugin plugin, ConfigManager configManager) {
        return configManager.sqlEnabled()
                ? new SqlProtectionStorage(plugin, configManager)
                : new YamlProtectionStorage(plugin, configManager);
    }
}
