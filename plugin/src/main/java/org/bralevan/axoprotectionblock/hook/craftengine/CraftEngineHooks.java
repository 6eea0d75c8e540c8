package org.bralevan.axoprotectionblock.hook.craftengine;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Elige el hook de CraftEngine: el real si el plugin CraftEngine está en el servidor, si no uno desactivado.
 */
public final class CraftEngineHooks {

    private static final String PLUGIN_NAME = "CraftEngine";

    private CraftEngineHooks() {
    }

    public static CraftEngineHook create(JavaPlugin plugin) {
        if (plugin.getServer().getPluginManager().getPlugin(PLUGIN_NAME) == null) {
            return CraftEngineHook.disabled();
        }
        try {
            CraftEngineHook hook = new CraftEngineApiHook(plugin);
            plugin.getLogger().info("Hook de CraftEngine activado.");
            return hook;
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().warning("No se pudo activar el hook de CraftEngine: " + exception.getMessage());
            return CraftEngineHook.disabled();
        }
    }
}
