/*
 * Reads the shop menu YAML kept under the plugin's "menu" data folder and turns it into a
 * ShopConfig. load() first makes sure the folder exists. It then moves a file of the same name
 * over from the older "menus" folder, and writes a built-in template only when neither file
 * exists. The file name comes from ConfigManager and is re-read each time resolveMenuFile() runs.
 * During parsing, missing sections fall back to ShopConfig.defaults() as a whole. Missing keys
 * fall back one at a time, and items fall back to a default item with the same id.
 */
package org.bralevan.axoprotectionblock.shop;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopConfigLoader {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Current location of menu files; every resolved menu path is kept inside this folder.
     */
    private final File folder;
    /**
     * Older folder name, only read by migrateLegacyFileIfNeeded().
     */
    private final File legacyFolder;

    public ShopConfigLoader(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.folder = new File(plugin.getDataFolder(), "menu");
        this.legacyFolder = new File(plugin.getDataFolder(), "menus");
    }

    /**
     * Migration runs before the existence check, so a legacy file is moved into place rather than
     * hidden by a freshly generated template. If the template cannot be written,
     * ShopConfig.defaults() is returned without reading anything. An empty file still parses, with
     * every value taken from the defaults.
     */
    public ShopConfig load() {
        ensureFolder(folder);
        migrateLegacyFileIfNeeded();

        File file = resolveMenuFile();
        if (!file.exists()) {
            try {
                // Resolves the path again internally, so it targets the same file checked above;
                // overwrite=false leaves a file created in between untouched.
                generateDefaultFile(false);
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo generar " + file.getName() + ": " + exception.getMessage());
                return ShopConfig.defaults();
            }
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        return parse(yaml);
    }

    /**
     * With overwrite=false an existing file is kept; with true it is replaced by the UTF-8
     * template. I/O errors go to the caller, which load() turns into a warning plus defaults.
     */
    public void generateDefaultFile(boolean overwrite) throws IOException {
        ensureFolder(folder);
        File file = resolveMenuFile();
        if (file.exists() && !overwrite) {
            return;
        }
        // The configured name may contain a subpath such as "shops/main.yml", so the parent can be
        // a folder below "menu" that does not exist yet.
        ensureFolder(file.getParentFile());
        Files.writeString(file.toPath(), defaultTemplate(), StandardCharsets.UTF_8);
    }

    /**
     * Only the bare file name is looked up in the legacy folder, so for "shops/main.yml" it checks
     * "menus/main.yml". A failed move is only logged; load() then goes on to generate the
     * template.
     */
    private void migrateLegacyFileIfNeeded() {
        File newFile = resolveMenuFile();
        if (newFile.exists()) {
            return;
        }

        File legacyFile = new File(legacyFolder, newFile.getName());
        if (!legacyFile.exists()) {
            return;
        }

        ensureFolder(newFile.getParentFile());
        try {
            Files.move(legacyFile.toPath(), newFile.toPath());
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo mover " + legacyFile.getAbsolutePath()
                    + " a " + newFile.getAbsolutePath() + ": " + exception.getMessage());
        }
    }

    /**
     * Top-level keys have aliases. A blank or missing "name" falls back to "title" and then to the
     * default title. "updateInterval" wins over "update-interval": a file with only
     * "update-interval: 500" gives 500, and one with neither gives the default.
     */
    private ShopConfig parse(YamlConfiguration yaml) {
        ShopConfig defaults = ShopConfig.defaults();
        String title = yaml.getString("name");
        if (title == null || title.isBlank()) {
            title = yaml.getString("title", defaults.title());
        }
        int size = yaml.getInt("size", defaults.size());
        long interval = yaml.getLong("updateInterval", yaml.getLong("update-interval", defaults.updateIntervalMillis()));

        // Each parse helper returns its fallback unchanged when its section is absent.
        ShopConfig.Decoration decoration = parseDecoration(yaml.getConfigurationSection("decoration"), defaults.decoration());
        ShopConfig.Sounds sounds = parseSounds(yaml.getConfigurationSection("sounds"), defaults.sounds());
        List<ShopConfig.CustomItem> items = parseItems(yaml.getConfigurationSection("items"), defaults.items());

        return new ShopConfig(title, size, interval, decoration, sounds, items);
    }

    /**
     * Each decoration key overrides its default on its own, so a section holding only "glow: true"
     * keeps every other default value.
     */
    private ShopConfig.Decoration parseDecoration(ConfigurationSection section, ShopConfig.Decoration fallback) {
        if (section == null) {
            return fallback;
        }

        return new ShopConfig.Decoration(
                section.getBoolean("enabled", fallback.enabled()),
                parseMaterial(section.getString("material"), fallback.material()),
                section.getInt("custom-model-data", fallback.customModelData()),
                section.getBoolean("glow", fallback.glow()),
                section.getString("name", fallback.name()),
                readStringList(section, "lore", fallback.lore()),
                readIntList(section, "slots", fallback.slots()),
                parseHead(section.getConfigurationSection("head"), fallback.head())
        );
    }

    private ShopConfig.Sounds parseSounds(ConfigurationSection section, ShopConfig.Sounds fallback) {
        if (section == null) {
            return fallback;
        }

        return new ShopConfig.Sounds(
                section.getString("open", fallback.open()),
                section.getString("success", fallback.success()),
                section.getString("error", fallback.error())
        );
    }

    /**
     * A missing or empty "items" section keeps all default items. Once at least one key exists,
     * only the listed ids are returned, so default items not named in the file disappear. Keys
     * whose value is not a section are skipped.
     */
    private List<ShopConfig.CustomItem> parseItems(ConfigurationSection section, List<ShopConfig.CustomItem> fallback) {
        if (section == null || section.getKeys(false).isEmpty()) {
            return fallback;
        }

        List<ShopConfig.CustomItem> parsed = new ArrayList<>();
        for (String id : section.getKeys(false)) {
            ConfigurationSection itemSection = section.getConfigurationSection(id);
            if (itemSection == null) {
                continue;
            }

            // Without a "type" key, the id itself is handed to ItemType.from, so an entry keyed
            // "close" is parsed as type "close".
            ShopConfig.ItemType type = ShopConfig.ItemType.from(itemSection.getString("type", id));
            // Defaults are matched to the file's id ignoring case. Unknown ids start from a
            // generic enabled item: slot 0, STONE, custom model data -1, name "&fItem", price 0
            // and empty lists.
            ShopConfig.CustomItem fallbackItem = fallback.stream()
                    .filter(item -> item.id().equalsIgnoreCase(id))
                    .findFirst()
                    .orElse(new ShopConfig.CustomItem(
                            id,
                            true,
                            type,
                            0,
                            Material.STONE,
                            -1,
                            false,
                            "&fItem",
                            List.of(),
                            "",
                            "",
                            0.0D,
                            false,
                            List.of(),
                            List.of(),
                            List.of(),
                            Map.of(),
                            ShopConfig.HeadData.defaults()
                    ));

            // Placeholders have no fallback; a missing "placeholders" section gives an empty map
            // even if the default item had entries.
            parsed.add(new ShopConfig.CustomItem(
                    id,
                    itemSection.getBoolean("enabled", fallbackItem.enabled()),
                    type,
                    itemSection.getInt("slot", fallbackItem.slot()),
                    parseMaterial(itemSection.getString("material"), fallbackItem.material()),
                    itemSection.getInt("custom-model-data", fallbackItem.customModelData()),
                    itemSection.getBoolean("glow", fallbackItem.glow()),
                    itemSection.getString("name", fallbackItem.name()),
                    readStringList(itemSection, "lore", fallbackItem.lore()),
                    itemSection.getString("sound", fallbackItem.sound()),
                    itemSection.getString("permission", fallbackItem.permission()),
                    itemSection.getDouble("price", fallbackItem.price()),
                    itemSection.getBoolean("use-vault", fallbackItem.useVault()),
                    readStringList(itemSection, "commands", fallbackItem.commands()),
                    readStringList(itemSection, "actions", fallbackItem.actions()),
                    readStringList(itemSection, "messages", fallbackItem.messages()),
                    readStringMap(itemSection.getConfigurationSection("placeholders")),
                    parseHead(itemSection.getConfigurationSection("head"), fallbackItem.head())
            ));
        }

        return parsed;
    }

    /**
     * A null fallback becomes HeadData.defaults() on both paths. Owner and texture each take the
     * first non-blank of their alias keys. An explicit "enabled" key always decides; otherwise the
     * head is enabled when an owner or texture is given or the fallback was enabled. For example,
     * a section with only "value: abc" is enabled, keeps the fallback owner and uses texture
     * "abc".
     */
    private ShopConfig.HeadData parseHead(ConfigurationSection section, ShopConfig.HeadData fallback) {
        if (section == null) {
            return fallback == null ? ShopConfig.HeadData.defaults() : fallback;
        }

        ShopConfig.HeadData safeFallback = fallback == null ? ShopConfig.HeadData.defaults() : fallback;
        String owner = firstNonBlank(section, "owner", "player");
        String texture = firstNonBlank(section, "texture", "base64", "value");
        boolean enabled = section.contains("enabled")
                ? section.getBoolean("enabled", safeFallback.enabled())
                : (!owner.isBlank() || !texture.isBlank() || safeFallback.enabled());

        return new ShopConfig.HeadData(
                enabled,
                owner.isBlank() ? safeFallback.owner() : owner,
                texture.isBlank() ? safeFallback.texture() : texture
        );
    }

    /**
     * Aliases are tried in the order given and the match is trimmed. Returning "" rather than null
     * lets callers test isBlank() directly.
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
     * A null name becomes "" so matchMaterial always gets a string. Any name it does not match,
     * and any air material, keeps the fallback, so a menu icon never resolves to air.
     */
    private Material parseMaterial(String raw, Material fallback) {
        Material material = Material.matchMaterial(raw == null ? "" : raw);
        return material == null || material.isAir() ? fallback : material;
    }

    /**
     * Only a real YAML list replaces the fallback, and an explicit empty list [] does replace it
     * with nothing. A scalar value is ignored. The result is an unmodifiable copy.
     */
    private List<String> readStringList(ConfigurationSection section, String path, List<String> fallback) {
        return section.isList(path) ? List.copyOf(section.getStringList(path)) : fallback;
    }

    /**
     * Numbers are truncated with intValue() (2.7 becomes 2) and numeric strings are trimmed and
     * parsed. Other entries are skipped, and duplicates keep their first position. [0, "1", 1,
     * "x"] gives [0, 1]. Unlike readStringList, a list left with no valid entries falls back
     * instead of becoming empty.
     */
    private List<Integer> readIntList(ConfigurationSection section, String path, List<Integer> fallback) {
        if (!section.isList(path)) {
            return fallback;
        }

        LinkedHashSet<Integer> slots = new LinkedHashSet<>();
        for (Object value : section.getList(path, List.of())) {
            if (value instanceof Number number) {
                slots.add(number.intValue());
            } else if (value instanceof String text) {
                try {
                    slots.add(Integer.parseInt(text.trim()));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return slots.isEmpty() ? fallback : List.copyOf(slots);
    }

    /**
     * Keys are read from this level only and missing values default to "". The map keeps key
     * iteration order.
     */
    private Map<String, String> readStringMap(ConfigurationSection section) {
        if (section == null) {
            return Map.of();
        }

        Map<String, String> values = new LinkedHashMap<>();
        for (String key : section.getKeys(false)) {
            values.put(key, section.getString(key, ""));
        }
        return values;
    }

    /**
     * A null or blank setting means "shop.yml". A name without .yml or .yaml gets ".yml" appended,
     * so "main" becomes "main.yml" and "main.txt" becomes "main.txt.yml".
     */
    private File resolveMenuFile() {
        String configured = configManager.shopMenuFile();
        String normalized = configured == null || configured.isBlank() ? "shop.yml" : configured.trim();
        if (!normalized.endsWith(".yml") && !normalized.endsWith(".yaml")) {
            normalized = normalized + ".yml";
        }

        Path base = folder.toPath().toAbsolutePath().normalize();
        // Backslashes are turned into separators before normalizing. Then "..\\other" becomes
        // "../other.yml", which normalizes to a path outside base and falls through to the check
        // below.
        Path resolved = base.resolve(normalized.replace('\\', '/')).normalize();
        // Keep the menu file inside the menu folder; fall back to the default name otherwise.
        if (!resolved.startsWith(base)) {
            resolved = base.resolve("shop.yml");
        }
        return resolved.toFile();
    }

    /**
     * A null target (a file with no parent) is ignored. A failed mkdirs is only logged, so the
     * later write or read is where the failure actually surfaces.
     */
    private void ensureFolder(File target) {
        if (target == null || target.exists()) {
            return;
        }
        if (!target.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta " + target.getAbsolutePath());
        }
    }

    /**
     * The template uses the same keys and aliases that parse() reads, so a freshly generated file
     * loads back without falling through to defaults.
     */
    private String defaultTemplate() {
        List<String> lines = new ArrayList<>();
        lines.add("name: \"lang:shop.menu.title\"");
        lines.add("size: 54");
        lines.add("updateInterval: 1000");
        lines.add("");
        lines.add("sounds:");
        lines.add("  open: \"UI_BUTTON_CLICK\"");
        lines.add("  success: \"ENTITY_PLAYER_LEVELUP\"");
        lines.add("  error: \"ENTITY_VILLAGER_NO\"");
        lines.add("");
        lines.add("decoration:");
        lines.add("  enabled: true");
        lines.add("  material: \"GRAY_STAINED_GLASS_PANE\"");
        lines.add("  custom-model-data: -1");
        lines.add("  glow: false");
        lines.add("  name: \"lang:menu.common.blank\"");
        lines.add("  lore: []");
        lines.add("  slots: [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 13, 15, 17, 18, 20, 22, 24, 26, 27, 29, 31, 33, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 50, 51, 52, 53]");
        lines.add("");
        lines.add("items:");
        lines.add("  info:");
        lines.add("    enabled: true");
        lines.add("    type: \"info\"");
        lines.add("    slot: 10");
        lines.add("    material: \"PAPER\"");
        lines.add("    custom-model-data: -1");
        lines.add("    glow: false");
        lines.add("    name: \"lang:shop.menu.items.info.name\"");
        lines.add("    lore: [\"lang:shop.menu.items.info.lore\"]");
        lines.add("    sound: \"\"");
        lines.add("    permission: \"\"");
        lines.add("    price: 0");
        lines.add("    use-vault: false");
        lines.add("    commands: []");
        lines.add("    actions: []");
        lines.add("    messages: []");
        lines.add("  vip-web:");
        lines.add("    enabled: true");
        lines.add("    type: \"vip\"");
        lines.add("    slot: 16");
        lines.add("    material: \"NETHER_STAR\"");
        lines.add("    custom-model-data: -1");
        lines.add("    glow: true");
        lines.add("    name: \"lang:shop.menu.items.vip-web.name\"");
        lines.add("    lore: [\"lang:shop.menu.items.vip-web.lore\"]");
        lines.add("    sound: \"ENTITY_PLAYER_LEVELUP\"");
        lines.add("    permission: \"\"");
        lines.add("    price: 0");
        lines.add("    use-vault: false");
        lines.add("    commands: []");
        lines.add("    actions: [\"message:lang:shop.menu.items.vip-web.click-message\", \"open_url:https://example.com\", \"close_menu\"]");
        lines.add("    messages: []");
        lines.add("  previous-page:");
        lines.add("    enabled: true");
        lines.add("    type: \"previous-page\"");
        lines.add("    slot: 48");
        lines.add("    material: \"ARROW\"");
        lines.add("    custom-model-data: -1");
        lines.add("    glow: false");
        lines.add("    name: \"lang:shop.menu.items.previous-page.name\"");
        lines.add("    lore: [\"lang:shop.menu.items.previous-page.lore\"]");
        lines.add("    sound: \"\"");
        lines.add("    permission: \"\"");
        lines.add("    price: 0");
        lines.add("    use-vault: false");
        lines.add("    commands: []");
        lines.add("    actions: []");
        lines.add("    messages: []");
        lines.add("  close:");
        lines.add("    enabled: true");
        lines.add("    type: \"close\"");
        lines.add("    slot: 49");
        lines.add("    material: \"BARRIER\"");
        lines.add("    custom-model-data: -1");
        lines.add("    glow: false");
        lines.add("    name: \"lang:shop.menu.items.close.name\"");
        lines.add("    lore: [\"lang:shop.menu.items.close.lore\"]");
        lines.add("    sound: \"\"");
        lines.add("    permission: \"\"");
        lines.add("    price: 0");
        lines.add("    use-vault: false");
        lines.add("    commands: []");
        lines.add("    actions: []");
        lines.add("    messages: []");
        lines.add("  next-page:");
        lines.add("    enabled: true");
        lines.add("    type: \"next-page\"");
        lines.add("    slot: 50");
        lines.add("    material: \"ARROW\"");
        lines.add("    custom-model-data: -1");
        lines.add("    glow: false");
        lines.add("    name: \"lang:shop.menu.items.next-page.name\"");
        lines.add("    lore: [\"lang:shop.menu.items.next-page.lore\"]");
        lines.add("    sound: \"\"");
        lines.add("    permission: \"\"");
        lines.add("    price: 0");
        lines.add("    use-vault: false");
        lines.add("    commands: []");
        lines.add("    actions: []");
        lines.add("    messages: []");
        lines.add("  reload:");
        lines.add("    enabled: true");
        lines.add("    type: \"reload\"");
        lines.add("    slot: 52");
        lines.add("    material: \"REDSTONE_TORCH\"");
        lines.add("    custom-model-data: -1");
        lines.add("    glow: false");
        lines.add("    name: \"lang:shop.menu.items.reload.name\"");
        lines.add("    lore: [\"lang:shop.menu.items.reload.lore\"]");
        lines.add("    sound: \"\"");
        lines.add("    permission: \"axoprotectionblock.admin.shop.reload\"");
        lines.add("    price: 0");
        lines.add("    use-vault: false");
        lines.add("    commands: []");
        lines.add("    actions: []");
        lines.add("    messages: []");
        lines.add("");
        // The trailing "" element makes the file end with a line separator, and the separator
        // matches the host platform.
        return String.join(System.lineSeparator(), lines);
    }
}
