package org.bralevan.axoprotectionblock.hook.nexo;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Elige el hook de Nexo: el real si el plugin Nexo está en el servidor, si no uno desactivado.
 */
public final class NexoHooks {

    private static final String PLUGIN_NAME = "Nexo";

    private NexoHooks() {
    }

    public static NexoHook create(JavaPlugin plugin) {
        if (plugin.getServer().getPluginManager().getPlugin(PLUGIN_NAME) == null) {
            return NexoHook.disabled();
        }
        try {
            NexoHook hook = new NexoApiHook(plugin);
            plugin.getLogger().info("Hook de Nexo activado.");
            return hook;
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().warning("No se pudo activar el hook de Nexo: " + exception.getMessage());
            return NexoHook.disabled();
        }
    }
}
