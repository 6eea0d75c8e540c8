package org.bralevan.axoprotectionblock.hook.itemsadder;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Elige el hook de ItemsAdder: el real si el plugin ItemsAdder está en el servidor, si no uno desactivado.
 */
public final class ItemsAdderHooks {

    private static final String PLUGIN_NAME = "ItemsAdder";

    private ItemsAdderHooks() {
    }

    public static ItemsAdderHook create(JavaPlugin plugin) {
        if (plugin.getServer().getPluginManager().getPlugin(PLUGIN_NAME) == null) {
            return ItemsAdderHook.disabled();
        }
        try {
            ItemsAdderHook hook = new ItemsAdderApiHook(plugin);
            plugin.getLogger().info("Hook de ItemsAdder activado.");
            return hook;
        } catch (RuntimeException | LinkageError exception) {
            plugin.getLogger().warning("No se pudo activar el hook de ItemsAdder: " + exception.getMessage());
            return ItemsAdderHook.disabled();
        }
    }
}
