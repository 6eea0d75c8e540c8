/*
 * Loads the eight menu layouts from YAML files in the plugin's menu folder and turns their entries
 * into inventory titles, sizes, slots and items for the menu classes. For each menu, load builds a
 * default layout in code, copies any missing keys into the file on disk, repairs out-of-range
 * slots and rewrites listed text, saves the file when something changed, and then publishes all
 * layouts at once as an unmodifiable map. The getters read that map and fall back to the caller's
 * values for anything missing or invalid, resolving text and placeholders through the language
 * manager. Until a load succeeds every lookup sees an empty layout, so only fallbacks are used.
 */
package org.bralevan.axoprotectionblock.menu;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.util.HeadUtil;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class MenuConfigManager {
    /**
     * Each name is both the key in the menus map and the file name menu/<name>.yml, and each one
     * gets its own defaults in defaults().
     */
    private static final List<String> MENU_FILES = List.of(
            "main", "protections", "manage", "members", "flags", "admin", "homes", "confirm");

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final LanguageManager languageManager;
    private final File folder;
    /**
     * Replaced as a whole by load rather than changed in place, so a reader sees either the old
     * set of layouts or the new one, never a half-filled map.
     */
    private volatile Map<String, FileConfiguration> menus = Map.of();

    public MenuConfigManager(JavaPlugin plugin, ConfigManager configManager, LanguageManager languageManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.languageManager = languageManager;
        this.folder = new File(plugin.getDataFolder(), "menu");
    }

    /**
     * If the folder cannot be created the method returns early and the previously published
     * layouts stay in use; on the first call that is the empty map.
     */
    public void load() {
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta menu.");
            return;
        }
        // Every menu is read into a local map first and published in one assignment at the end.
        Map<String, FileConfiguration> loadedMenus = new HashMap<>();
        for (String menu : MENU_FILES) {
            loadedMenus.put(menu, loadMenu(menu));
        }
        this.menus = Collections.unmodifiableMap(loadedMenus);
    }

    public void reload() {
        load();
    }

    /**
     * The configured title wins over fallback; either may be a lang: key that
     * translateConfigString resolves for the viewer.
     */
    public String title(CommandSender viewer, String menu, String fallback, Map<String, String> placeholders) {
        String value = config(menu).getString("title", fallback);
        return languageManager.translateConfigString(viewer, value, placeholders);
    }

    /**
     * A missing size uses the plugin-wide menu size, and any value is then forced to a full-row
     * size between 27 and 54.
     */
    public int size(String menu) {
        return normalizeInventorySize(config(menu).getInt("size", configManager.menuSize()));
    }

    /**
     * An out-of-range configured slot falls back to the caller's slot if that fits, else to the
     * last slot; for example size 27, configured 30 and fallback 22 gives 22, while fallback 40
     * gives 26.
     */
    public int slot(String menu, String item, int fallback) {
        int configuredSlot = config(menu).getInt("items." + item + ".slot", fallback);
        int size = size(menu);
        if (configuredSlot < 0 || configuredSlot >= size) {
            if (fallback >= 0 && fallback < size) {
                return fallback;
            }
            return Math.max(0, size - 1);
        }
        return configuredSlot;
    }

    /**
     * Builds one menu item from items.<item>.*, using each fallback where the key is absent; the
     * placeholders apply to both name and lore and also go to the head lookup.
     */
    public ItemStack item(CommandSender viewer, String menu, String item, Material fallbackMaterial, String fallbackName,
            List<String> fallbackLore, Map<String, String> placeholders) {
        FileConfiguration config = config(menu);
        String path = "items." + item + ".";
        // matchMaterial returns null for an unknown name, which is caught just below so a typo in
        // the file still yields the fallback material.
        Material material = Material.matchMaterial(config.getString(path + "material", fallbackMaterial.name()));
        if (material == null) {
            material = fallbackMaterial;
        }
        Map<String, String> effectivePlaceholders = viewerPlaceholders(viewer, placeholders);
        String name = languageManager.translateConfigString(viewer, config.getString(path + "name", fallbackName),
                effectivePlaceholders);
        // Only a real list counts; an empty list in the file therefore gives an item with no lore,
        // and the fallback lore is used only when the key is missing or not a list.
        List<String> lore = config.isList(path + "lore") ? config.getStringList(path + "lore") : fallbackLore;
        lore = languageManager.translateConfigLines(viewer, lore, effectivePlaceholders);
        ItemStack itemStack = MenuItemBuilder.item(material)
                .name(name)
                .lore(lore)
                .build();
        return applyHead(config.getConfigurationSection(path + "head"), itemStack, menu + "." + item, effectivePlaceholders);
    }

    /**
     * The filler pane is always taken from the main menu's filler section, whichever menu asks for
     * it.
     */
    public ItemStack filler(CommandSender viewer) {
        FileConfiguration config = config("main");
        Material material = Material.matchMaterial(config.getString("filler.material", "GRAY_STAINED_GLASS_PANE"));
        if (material == null) {
            material = Material.GRAY_STAINED_GLASS_PANE;
        }
        Map<String, String> placeholders = viewerPlaceholders(viewer, Map.of());
        ItemStack itemStack = MenuItemBuilder.item(material)
                .name(languageManager.translateConfigString(viewer, config.getString("filler.name", "lang:menu.common.blank"),
                        placeholders))
                .build();
        return applyHead(config.getConfigurationSection("filler.head"), itemStack, "main.filler", placeholders);
    }

    /**
     * Returns the item unchanged unless a head section exists, is not switched off, and names an
     * owner or a texture.
     */
    private ItemStack applyHead(ConfigurationSection section, ItemStack itemStack, String profileKey,
            Map<String, String> placeholders) {
        // The enabled flag defaults to true, so a head section without it is still applied.
        if (section == null || !section.getBoolean("enabled", true)) {
            return itemStack;
        }

        // owner is read first, then player; for the texture the keys texture, base64 and value are
        // tried in that order.
        String owner = firstNonBlank(section, "owner", "player");
        String texture = firstNonBlank(section, "texture", "base64", "value");
        if (owner.isBlank() && texture.isBlank()) {
            return itemStack;
        }

        return HeadUtil.applyToItem(itemStack, owner, texture, profileKey, placeholders);
    }

    /**
     * Returns the first trimmed value that is not blank among the given keys, or an empty string
     * when none has text.
     */
    private String firstNonBlank(ConfigurationSection section, String... paths) {
        for (String path : paths) {
            String value = section.getString(path);
            if (value != null && !value.isBlank()) {
                return value.trim();
            }
        }
        return "";
    }

    /**
     * Works on a new map, so the caller's map (often an immutable Map.of) is never changed.
     */
    private Map<String, String> viewerPlaceholders(CommandSender viewer, Map<String, String> placeholders) {
        Map<String, String> values = new HashMap<>();
        if (placeholders != null) {
            values.putAll(placeholders);
        }
        // putIfAbsent lets a caller-supplied player or viewer value win; a console sender adds
        // none of these keys.
        if (viewer instanceof Player player) {
            values.putIfAbsent("player", player.getName());
            values.putIfAbsent("player_uuid", player.getUniqueId().toString());
            values.putIfAbsent("viewer", player.getName());
            values.putIfAbsent("viewer_uuid", player.getUniqueId().toString());
        }
        return values;
    }

    /**
     * A missing file starts as an empty layout, receives every default and is then written out
     * because it does not exist yet.
     */
    private FileConfiguration loadMenu(String menu) {
        File file = new File(folder, menu + ".yml");
        YamlConfiguration defaults = defaults(menu);
        YamlConfiguration configuration = new YamlConfiguration();
        if (file.exists()) {
            try {
                configuration.load(file);
            } catch (IOException | InvalidConfigurationException exception) {
                plugin.getLogger().warning("No se pudo leer menu/" + menu + ".yml: " + exception.getMessage());
                // A file that cannot be parsed is left untouched on disk and the defaults are used
                // for this load only.
                return defaults;
            }
        }
        // copyMissing runs first so that size and the default items exist before
        // repairInvalidSlots reads them; |= keeps each repair step running even after an earlier
        // one reported a change.
        boolean changed = copyMissing(defaults, configuration);
        changed |= repairInvalidSlots(defaults, configuration);
        changed |= repairText(configuration);
        if (!file.exists() || changed) {
            try {
                configuration.save(file);
            } catch (IOException exception) {
                // A failed save is only logged; the repaired layout is still returned and used.
                plugin.getLogger().warning("No se pudo guardar menu/" + menu + ".yml: " + exception.getMessage());
            }
        }
        return configuration;
    }

    /**
     * Walks the default tree recursively and adds every key the target lacks; values already in
     * the target are kept as they are, whatever their type.
     */
    private boolean copyMissing(ConfigurationSection source, ConfigurationSection target) {
        boolean changed = false;
        for (String key : source.getKeys(false)) {
            if (source.isConfigurationSection(key)) {
                // A key that holds a plain value in the target but a section in the defaults gets
                // a new section in its place, so the recursion below always has a section to fill.
                if (!target.isConfigurationSection(key)) {
                    target.createSection(key);
                    changed = true;
                }
                changed |= copyMissing(source.getConfigurationSection(key), target.getConfigurationSection(key));
                continue;
            }
            if (!target.contains(key)) {
                target.set(key, source.get(key));
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Checks only the direct children of items; a missing slot reads as -1 and so counts as
     * invalid.
     */
    private boolean repairInvalidSlots(ConfigurationSection defaults, ConfigurationSection configuration) {
        ConfigurationSection items = configuration.getConfigurationSection("items");
        ConfigurationSection defaultItems = defaults.getConfigurationSection("items");
        if (items == null || defaultItems == null) {
            return false;
        }

        boolean changed = false;
        // The fallback of 27 only applies when size is absent, and after copyMissing it is present
        // for every menu.
        int size = normalizeInventorySize(configuration.getInt("size", 27));
        for (String item : items.getKeys(false)) {
            String slotPath = item + ".slot";
            int configuredSlot = items.getInt(slotPath, -1);
            if (configuredSlot >= 0 && configuredSlot < size) {
                continue;
            }

            // The default layout's slot is used when it fits; items with no default slot, or whose
            // default does not fit, go to the last slot, e.g. size 27 and slot 40 with default 22
            // becomes 22.
            int defaultSlot = defaultItems.getInt(slotPath, Math.max(0, size - 1));
            items.set(slotPath, defaultSlot >= 0 && defaultSlot < size ? defaultSlot : Math.max(0, size - 1));
            changed = true;
        }
        return changed;
    }

    /**
     * Recursively applies cleanText to every string value and to every string inside a list, and
     * reports whether anything changed so the file is saved.
     */
    private boolean repairText(ConfigurationSection section) {
        boolean changed = false;
        for (String key : section.getKeys(false)) {
            if (section.isConfigurationSection(key)) {
                changed |= repairText(section.getConfigurationSection(key));
                continue;
            }

            Object value = section.get(key);
            if (value instanceof String text) {
                String repaired = cleanText(text);
                if (!repaired.equals(text)) {
                    section.set(key, repaired);
                    changed = true;
                }
            } else if (value instanceof List<?> list) {
                // The list is rebuilt with non-string entries kept as they are, and it is written
                // back only if at least one string changed.
                List<Object> repairedList = new ArrayList<>(list.size());
                boolean listChanged = false;
                for (Object entry : list) {
                    if (entry instanceof String text) {
                        String repaired = cleanText(text);
                        repairedList.add(repaired);
                        listChanged |= !repaired.equals(text);
                    } else {
                        repairedList.add(entry);
                    }
                }
                if (listChanged) {
                    section.set(key, repairedList);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Replaces fixed character sequences and some unaccented word forms with the listed forms;
     * because each replaced form no longer contains the searched word, running it again on its own
     * output leaves those words unchanged.
     */
    private String cleanText(String text) {
        return text
                .replace("\u00c3\u00a1", "\u00e1")
                .replace("\u00c3\u00a9", "\u00e9")
                .replace("\u00c3\u00ad", "\u00ed")
                .replace("\u00c3\u00b3", "\u00f3")
                .replace("\u00c3\u00ba", "\u00fa")
                .replace("\u00c3\u00b1", "\u00f1")
                .replace("\u00c3\u0081", "\u00c1")
                .replace("\u00c3\u0089", "\u00c9")
                .replace("\u00c3\u008d", "\u00cd")
                .replace("\u00c3\u0093", "\u00d3")
                .replace("\u00c3\u009a", "\u00da")
                .replace("\u00c3\u0091", "\u00d1")
                .replace("\u00c3\u201a\u00a1", "\u00a1")
                .replace("\u00c3\u201a\u00bf", "\u00bf")
                .replace("\u00c2\u00a1", "\u00a1")
                .replace("\u00c2\u00bf", "\u00bf")
                .replace("proteccion", "protecci\u00f3n")
                .replace("Proteccion", "Protecci\u00f3n")
                .replace("dueno", "due\u00f1o")
                .replace("Dueno", "Due\u00f1o")
                .replace("Anadir", "A\u00f1adir")
                .replace("anadir", "a\u00f1adir")
                .replace("accion", "acci\u00f3n")
                .replace("Accion", "Acci\u00f3n")
                .replace("busqueda", "b\u00fasqueda")
                .replace("Busqueda", "B\u00fasqueda")
                .replace("eliminacion", "eliminaci\u00f3n")
                .replace("Eliminacion", "Eliminaci\u00f3n")
                .replace("Administracion", "Administraci\u00f3n")
                .replace("administracion", "administraci\u00f3n")
                .replace("confirmacion", "confirmaci\u00f3n")
                .replace("Confirmacion", "Confirmaci\u00f3n");
    }

    /**
     * Every layout starts at size 27; an unknown menu name gets only a generic title.
     */
    private YamlConfiguration defaults(String menu) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("size", 27);
        switch (menu) {
            case "main" -> defaultsMain(config);
            case "protections" -> defaultsProtections(config);
            case "manage" -> defaultsManage(config);
            case "members" -> defaultsMembers(config);
            case "flags" -> defaultsFlags(config);
            case "admin" -> defaultsAdmin(config);
            case "homes" -> defaultsHomes(config);
            case "confirm" -> defaultsConfirm(config);
            default -> config.set("title", "lang:menu.common.title");
        }
        return config;
    }

    private void defaultsMain(YamlConfiguration config) {
        config.set("title", "lang:menu.main.title");
        config.set("filler.material", "GRAY_STAINED_GLASS_PANE");
        config.set("filler.name", "lang:menu.common.blank");
        item(config, "protections", 10, "CHEST", "lang:menu.main.items.protections.name", "lang:menu.main.items.protections.lore");
        item(config, "current", 12, "BEACON", "lang:menu.main.items.current.name", "lang:menu.main.items.current.lore");
        item(config, "homes", 14, "ENDER_PEARL", "lang:menu.main.items.homes.name", "lang:menu.main.items.homes.lore");
        item(config, "help", 16, "BOOK", "lang:menu.main.items.help.name", "lang:menu.main.items.help.lore");
        item(config, "admin", 22, "REDSTONE_TORCH", "lang:menu.main.items.admin.name", "lang:menu.main.items.admin.lore");
    }

    private void defaultsProtections(YamlConfiguration config) {
        config.set("title", "lang:menu.protections.title");
        item(config, "region", 0, "EMERALD_BLOCK", "lang:menu.protections.items.region.name", "lang:menu.protections.items.region.lore");
        navigation(config);
    }

    private void defaultsManage(YamlConfiguration config) {
        config.set("title", "lang:menu.manage.title");
        item(config, "info", 4, "PAPER", "lang:menu.manage.items.info.name", "lang:menu.manage.items.info.lore");
        item(config, "home", 10, "ENDER_PEARL", "lang:menu.manage.items.home.name");
        item(config, "protector", 11, "COMPASS", "lang:menu.manage.items.protector.name");
        item(config, "members", 12, "PLAYER_HEAD", "lang:menu.manage.items.members.name");
        // The owner placeholder is filled when the item is built, so the head follows whatever
        // owner value the menu passes in.
        head(config, "members", "%owner%", "");
        item(config, "flags", 13, "REPEATER", "lang:menu.manage.items.flags.name");
        item(config, "set-home", 14, "LODESTONE", "lang:menu.manage.items.set-home.name", "lang:menu.manage.items.set-home.lore");
        item(config, "rename", 15, "NAME_TAG", "lang:menu.manage.items.rename.name");
        item(config, "delete", 16, "TNT", "lang:menu.manage.items.delete.name", "lang:menu.manage.items.delete.lore");
        item(config, "hide", 19, "ENDER_EYE", "lang:menu.manage.items.hide.name", "lang:menu.manage.items.hide.lore");
        item(config, "flight", 20, "FEATHER", "lang:menu.manage.items.flight.name", "lang:menu.manage.items.flight.lore");
        item(config, "back", 22, "BARRIER", "lang:menu.navigation.back.name");
    }

    private void defaultsMembers(YamlConfiguration config) {
        config.set("title", "lang:menu.members.title");
        item(config, "owner", 0, "GOLDEN_HELMET", "lang:menu.members.items.owner.name", "lang:menu.members.items.owner.lore");
        item(config, "add-owner", 7, "GOLD_BLOCK", "lang:menu.members.items.add-owner.name", "lang:menu.members.items.add-owner.lore");
        item(config, "add", 8, "LIME_CONCRETE", "lang:menu.members.items.add.name", "lang:menu.members.items.add.lore");
        item(config, "co-owner", 9, "PLAYER_HEAD", "lang:menu.members.items.co-owner.name", "lang:menu.members.items.co-owner.lore");
        head(config, "co-owner", "%player%", "");
        item(config, "member", 9, "PLAYER_HEAD", "lang:menu.members.items.member.name", "lang:menu.members.items.member.lore");
        head(config, "member", "%player%", "");
        navigation(config);
        item(config, "close", 24, "OAK_DOOR", "lang:menu.navigation.close.name");
    }

    private void defaultsFlags(YamlConfiguration config) {
        config.set("title", "lang:menu.flags.title");
        item(config, "enabled", 0, "LIME_DYE", "lang:menu.flags.items.enabled.name", "lang:menu.flags.items.enabled.lore");
        item(config, "disabled", 0, "GRAY_DYE", "lang:menu.flags.items.disabled.name", "lang:menu.flags.items.disabled.lore");
        item(config, "back", 22, "BARRIER", "lang:menu.navigation.back.name");
    }

    private void defaultsAdmin(YamlConfiguration config) {
        config.set("title", "lang:menu.admin.title");
        item(config, "region", 0, "MAP", "lang:menu.admin.items.region.name", "lang:menu.admin.items.region.lore");
        navigation(config);
        item(config, "search", 20, "OAK_SIGN", "lang:menu.admin.items.search.name");
        item(config, "recipes", 21, "CRAFTING_TABLE", "lang:menu.admin.items.recipes.name", "lang:menu.admin.items.recipes.lore");
        item(config, "clear-search", 24, "MILK_BUCKET", "lang:menu.admin.items.clear-search.name");
    }

    private void defaultsHomes(YamlConfiguration config) {
        config.set("title", "lang:menu.homes.title");
        item(config, "region", 0, "ENDER_PEARL", "lang:menu.homes.items.region.name", "lang:menu.homes.items.region.lore");
        navigation(config);
    }

    private void defaultsConfirm(YamlConfiguration config) {
        config.set("title", "lang:menu.confirm.title");
        item(config, "confirm", 12, "LIME_CONCRETE", "lang:menu.confirm.items.confirm.name", "lang:menu.confirm.items.confirm.lore");
        item(config, "cancel", 14, "RED_CONCRETE", "lang:menu.confirm.items.cancel.name");
    }

    /**
     * Previous, back and next occupy the first, middle and last slots of the bottom row of a
     * 27-slot menu.
     */
    private void navigation(YamlConfiguration config) {
        item(config, "previous", 18, "ARROW", "lang:menu.navigation.previous.name");
        item(config, "back", 22, "BARRIER", "lang:menu.navigation.back.name");
        item(config, "next", 26, "ARROW", "lang:menu.navigation.next.name");
    }

    /**
     * With no lore arguments an empty list is stored, which item() later treats as configured
     * empty lore rather than falling back.
     */
    private void item(YamlConfiguration config, String key, int slot, String material, String name, String... lore) {
        String path = "items." + key + ".";
        config.set(path + "slot", slot);
        config.set(path + "material", material);
        config.set(path + "name", name);
        config.set(path + "lore", List.of(lore));
    }

    private void head(YamlConfiguration config, String key, String owner, String texture) {
        String path = "items." + key + ".head.";
        config.set(path + "enabled", true);
        config.set(path + "owner", owner);
        config.set(path + "texture", texture);
    }

    /**
     * An unknown menu, or one read before any load, yields a new empty configuration on each call,
     * so every getter returns its fallback.
     */
    private FileConfiguration config(String menu) {
        return menus.getOrDefault(menu, new YamlConfiguration());
    }

    /**
     * Clamps to 27..54 and rounds down to whole rows of 9, e.g. 10 gives 27, 40 gives 36 and 100
     * gives 54.
     */
    private int normalizeInventorySize(int size) {
        int clamped = Math.max(27, Math.min(54, size));
        return (clamped / 9) * 9;
    }
}
