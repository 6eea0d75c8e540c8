/*
 * Loads one YAML menu text file from the plugin's `menu` data folder and resolves keys from it
 * into translated, placeholder-filled text for a player. `reload` swaps in the configuration
 * returned by the resource updater, and `text` and `lines` read whichever configuration is
 * current.
 */
package org.bralevan.axoprotectionblock.menu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.config.YamlResourceUpdater;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class MenuTextCatalog {

    private final JavaPlugin plugin;
    private final LanguageManager languageManager;
    private final YamlResourceUpdater resourceUpdater;
    private final String fileName;
    /**
     * `volatile` so a configuration swapped in by `reload` on one thread is seen by reads on other
     * threads.
     */
    private volatile FileConfiguration configuration;

    public MenuTextCatalog(JavaPlugin plugin, LanguageManager languageManager, String fileName) {
        this.plugin = plugin;
        this.languageManager = languageManager;
        this.resourceUpdater = new YamlResourceUpdater(plugin);
        this.fileName = fileName;
        reload();
    }

    public void reload() {
        String resourcePath = "menu/" + fileName;
        // The file on disk mirrors the bundled resource path, e.g. resource "menu/x.yml" maps to
        // "<data folder>/menu/x.yml".
        File file = new File(new File(plugin.getDataFolder(), "menu"), fileName);
        this.configuration = resourceUpdater.update(resourcePath, file);
    }

    public String text(Player player, String key, Map<String, String> placeholders) {
        String value = configuration.getString(key);
        // A missing key is translated as the key text itself, so an unset "title" shows up as
        // "title".
        return languageManager.translateConfigString(player, value == null ? key : value, placeholders);
    }

    public List<String> lines(Player player, List<String> keys, Map<String, String> placeholders) {
        List<String> result = new ArrayList<>();

        for (String key : keys) {
            List<String> values = configuration.getStringList(key);

            // A key holding a single string rather than a list is treated as a one-line list. A
            // key that is absent passes an empty list to translation.
            if (values.isEmpty() && configuration.isString(key)) {
                values = List.of(configuration.getString(key, ""));
            }

            result.addAll(languageManager.translateConfigLines(player, values, placeholders));
        }

        return result;
    }
}
