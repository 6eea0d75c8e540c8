package org.bralevan.axoprotectionblock.log;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Crea la implementación de logs. Actualmente siempre usa el backend SQL.
 */
public final class ProtectionLogStorageFactory {

    private ProtectionLogStorageFactory() {
    }

    /**
     * Always returns the SQL backend. SQLite or MySQL is chosen inside it from the config.
     */
    public static ProtectionLogStorage create(JavaPlugin plugin, ConfigManager configManager) {
        return new SqlProtectionLogStorage(plugin, configManager);
    }
}
