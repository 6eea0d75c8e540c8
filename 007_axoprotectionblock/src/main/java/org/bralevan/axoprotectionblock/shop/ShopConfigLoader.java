/*
 * Reads the shop menu settings from a YAML file in the plugin's "menu" folder and turns them into
 * a ShopConfig. load() first creates the folder and moves a same-named file over from the older
 * "menus" folder when the target is absent. It then writes a built-in template if no file exists,
 * and adds any default items missing from the file back to disk before parsing. Parsing takes each
 * absent key from ShopConfig.defaults(), and merges configured items with default items matched by
 * id, ignoring case. The file name comes from ConfigManager and is kept inside the menu folder.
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
     * Current location of the menu file; resolveMenuFile() rebuilds the file path under it on
     * every call, so a changed configured name takes effect on the next load.
     */
    private final File folder;
    /**
     * Older folder checked only by migrateLegacyFileIfNeeded(); nothing is ever written here.
     */
    private final File legacyFolder;

    public ShopConfigLoader(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.folder = new File(plugin.getDataFolder(), "menu");
        this.legacyFolder = new File(plugin.getDataFolder(), "menus");
    }

    /**
     * Migration runs before the existence check so a legacy file is reused instead of being
     * shadowed by a fresh template; if writing the template fails, built-in defaults are returned
     * without reading anything.
     */
    public ShopConfig load() {
        ensureFolder(folder);
        migrateLegacyFileIfNeeded();

        File file = resolveMenuFile();
        if (!file.exists()) {
            try {
                generateDefaultFile(false);
            } catch (IOException e) {
                plugin.getLogger().warning("No se pudo generar " + file.getName() + ": " + e.getMessage());
                return ShopConfig.defaults();
            }
        }

        // ensureDefaultItems() may save new item sections to the file, and parse() then reads the
        // same in-memory configuration, so both see the added items.
        YamlConfiguration configuration = YamlConfiguration.loadConfiguration(file);
        ensureDefaultItems(configuration, file);
        return parse(configuration);
    }

    /**
     * With overwrite set, any user edits to the resolved menu file are replaced by the template;
     * with it unset an existing file is left untouched.
     */
    public void generateDefaultFile(boolean overwrite) throws IOException {
        ensureFolder(folder);
        File file = resolveMenuFile();
        if (file.exists() && !overwrite) {
            return;
        }
        // The configured name may contain a subfolder such as "extra/shop.yml", so the file's
        // parent can lie below the menu folder itself.
        ensureFolder(file.getParentFile());
        Files.writeString(file.toPath(), defaultTemplate(), StandardCharsets.UTF_8);
    }

    /**
     * Only the file name is looked up in the legacy folder, so a configured "extra/shop.yml" is
     * searched for as "menus/shop.yml". If the move fails, the target still does not exist and
     * load() goes on to write the template.
     */
    private void migrateLegacyFileIfNeeded() {
        File target = resolveMenuFile();
        if (target.exists()) {
            return;
        }

        File legacyFile = new File(legacyFolder, target.getName());
        if (!legacyFile.exists()) {
            return;
        }

        ensureFolder(target.getParentFile());
        try {
            Files.move(legacyFile.toPath(), target.toPath());
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo mover " + legacyFile.getAbsolutePath() + " a " + target.getAbsolutePath() + ": " + e.getMessage());
        }
    }

    private ShopConfig parse(YamlConfiguration configuration) {
        ShopConfig defaults = ShopConfig.defaults();

        // "name" takes priority; "title" is read only when "name" is absent or blank, and the
        // default title is used when both are missing.
        String title = configuration.getString("name");
        if (title == null || title.isBlank()) {
            title = configuration.getString("title", defaults.title());
        }

        int size = configuration.getInt("size", defaults.size());
        // The camelCase key wins; when it is absent the hyphenated "update-interval" is tried, and
        // only then the default interval.
        long updateIntervalMillis = configuration.getLong("updateInterval", configuration.getLong("update-interval", defaults.updateIntervalMillis()));

        ShopConfig.Decoration decoration = parseDecoration(configuration.getConfigurationSection("decoration"), defaults.decoration());
        ShopConfig.Sounds sounds = parseSounds(configuration.getConfigurationSection("sounds"), defaults.sounds());
        List<ShopConfig.CustomItem> items = parseItems(configuration.getConfigurationSection("items"), defaults.items());

        return new ShopConfig(title, size, updateIntervalMillis, decoration, sounds, items);
    }

    /**
     * A missing section yields the default decoration as a whole; otherwise each absent field
     * falls back to its own default.
     */
    private ShopConfig.Decoration parseDecoration(ConfigurationSection section, ShopConfig.Decoration defaults) {
        if (section == null) {
            return defaults;
        }

        return new ShopConfig.Decoration(
                section.getBoolean("enabled", defaults.enabled()),
                parseMaterial(section.getString("material"), defaults.material()),
                section.getInt("custom-model-data", defaults.customModelData()),
                section.getBoolean("glow", defaults.glow()),
                section.getString("name", defaults.name()),
                readStringList(section, "lore", defaults.lore()),
                readIntList(section, "slots", defaults.slots()),
                parseHead(section.getConfigurationSection("head"), defaults.head())
        );
    }

    private ShopConfig.Sounds parseSounds(ConfigurationSection section, ShopConfig.Sounds defaults) {
        if (section == null) {
            return defaults;
        }
        return new ShopConfig.Sounds(
                section.getString("open", defaults.open()),
                section.getString("success", defaults.success()),
                section.getString("error", defaults.error())
        );
    }

    /**
     * An absent or empty items section returns the default list unchanged. Otherwise configured
     * items come first in file order, and every default whose id matches none of them, ignoring
     * case, is appended after them, so a default item cannot be removed from the list, only turned
     * off with "enabled: false".
     */
    private List<ShopConfig.CustomItem> parseItems(ConfigurationSection section, List<ShopConfig.CustomItem> defaults) {
        if (section == null || section.getKeys(false).isEmpty()) {
            return defaults;
        }

        List<ShopConfig.CustomItem> items = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection itemSection = section.getConfigurationSection(key);
            // Keys holding a plain value instead of a section are skipped rather than treated as
            // items.
            if (itemSection == null) {
                continue;
            }

            // Without a "type" key the section key itself is passed to ItemType.from, so an entry
            // keyed "close" needs no explicit type.
            ShopConfig.ItemType type = ShopConfig.ItemType.from(itemSection.getString("type", key));
            // A configured "INFO" takes its missing fields from the default "info" item; an id
            // with no default falls back to a stone item named "&fItem" with empty text fields and
            // a zero price.
            ShopConfig.CustomItem defaultItem = defaults.stream()
                    .filter(item -> item.id().equalsIgnoreCase(key))
                    .findFirst()
                    .orElse(new ShopConfig.CustomItem(
                            key,
                            true,
                            type,
                            0,
                            org.bukkit.Material.STONE,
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

            // Type and placeholders are always taken from the configured section, never from the
            // matched default item; a missing placeholders section gives an empty map.
            items.add(new ShopConfig.CustomItem(
                    key,
                    itemSection.getBoolean("enabled", defaultItem.enabled()),
                    type,
                    itemSection.getInt("slot", defaultItem.slot()),
                    parseMaterial(itemSection.getString("material"), defaultItem.material()),
                    itemSection.getInt("custom-model-data", defaultItem.customModelData()),
                    itemSection.getBoolean("glow", defaultItem.glow()),
                    itemSection.getString("name", defaultItem.name()),
                    readStringList(itemSection, "lore", defaultItem.lore()),
                    itemSection.getString("sound", defaultItem.sound()),
                    itemSection.getString("permission", defaultItem.permission()),
                    itemSection.getDouble("price", defaultItem.price()),
                    itemSection.getBoolean("use-vault", defaultItem.useVault()),
                    readStringList(itemSection, "commands", defaultItem.commands()),
                    readStringList(itemSection, "actions", defaultItem.actions()),
                    readStringList(itemSection, "messages", defaultItem.messages()),
                    readStringMap(itemSection.getConfigurationSection("placeholders")),
                    parseHead(itemSection.getConfigurationSection("head"), defaultItem.head())
            ));
        }

        for (ShopConfig.CustomItem defaultItem : defaults) {
            boolean exists = items.stream().anyMatch(item -> item.id().equalsIgnoreCase(defaultItem.id()));
            if (!exists) {
                items.add(defaultItem);
            }
        }

        return items;
    }

    /**
     * Works on the raw YAML so default items appear in the file itself; the section check uses the
     * exact key, so an "INFO" entry does not stop "info" from being written. A missing or
     * non-section "items" value is replaced with a new section.
     */
    private void ensureDefaultItems(YamlConfiguration configuration, File file) {
        ConfigurationSection itemsSection = configuration.getConfigurationSection("items");
        boolean changed = false;
        if (itemsSection == null) {
            itemsSection = configuration.createSection("items");
            changed = true;
        }

        for (ShopConfig.CustomItem defaultItem : ShopConfig.defaults().items()) {
            if (itemsSection.isConfigurationSection(defaultItem.id())) {
                continue;
            }
            writeCustomItem(itemsSection.createSection(defaultItem.id()), defaultItem);
            changed = true;
        }

        // Saving only on change keeps an unchanged file from being rewritten on every load; a save
        // failure is logged and parsing still uses the in-memory additions.
        if (!changed) {
            return;
        }

        try {
            configuration.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("No se pudo actualizar " + file.getName() + " con items nuevos: " + e.getMessage());
        }
    }

    /**
     * Writes the same keys parseItems() reads, so a written item parses back to the same values.
     */
    private void writeCustomItem(ConfigurationSection section, ShopConfig.CustomItem item) {
        section.set("enabled", item.enabled());
        section.set("type", itemTypeKey(item.type()));
        section.set("slot", item.slot());
        section.set("material", item.material().name());
        section.set("custom-model-data", item.customModelData());
        section.set("glow", item.glow());
        section.set("name", item.name());
        section.set("lore", item.lore());
        section.set("sound", item.sound());
        section.set("permission", item.permission());
        section.set("price", item.price());
        section.set("use-vault", item.useVault());
        section.set("commands", item.commands());
        section.set("actions", item.actions());
        section.set("messages", item.messages());
        // Placeholders and head are written only when they carry data, which keeps generated
        // entries short; absent sections parse back to an empty map and the fallback head.
        if (!item.placeholders().isEmpty()) {
            ConfigurationSection placeholders = section.createSection("placeholders");
            item.placeholders().forEach(placeholders::set);
        }

        ShopConfig.HeadData head = item.head();
        if (head.enabled() || !head.owner().isBlank() || !head.texture().isBlank()) {
            ConfigurationSection headSection = section.createSection("head");
            headSection.set("enabled", head.enabled());
            headSection.set("owner", head.owner());
            headSection.set("texture", head.texture());
        }
    }

    /**
     * Produces the lowercase, hyphenated names the template uses; the switch expression covers
     * every constant, so a new ItemType constant needs a case here before this compiles.
     */
    private String itemTypeKey(ShopConfig.ItemType type) {
        return switch (type) {
            case CLOSE -> "close";
            case NEXT_PAGE -> "next-page";
            case PREVIOUS_PAGE -> "previous-page";
            case INFO -> "info";
            case RELOAD -> "reload";
            case REFUND -> "refund";
            case VIP -> "vip";
            case CUSTOM -> "custom";
        };
    }

    /**
     * "player" is accepted as an alias for "owner", and "base64" or "value" for "texture", each
     * tried in order.
     */
    private ShopConfig.HeadData parseHead(ConfigurationSection section, ShopConfig.HeadData defaults) {
        if (section == null) {
            return defaults == null ? ShopConfig.HeadData.defaults() : defaults;
        }

        ShopConfig.HeadData fallback = defaults == null ? ShopConfig.HeadData.defaults() : defaults;
        String owner = firstNonBlank(section, "owner", "player");
        String texture = firstNonBlank(section, "texture", "base64", "value");
        // An explicit "enabled" wins; otherwise the head turns on when an owner or texture is
        // given, or when the fallback is already on. A section holding only a texture therefore
        // becomes enabled and keeps the fallback owner.
        boolean enabled = section.contains("enabled")
                ? section.getBoolean("enabled", fallback.enabled())
                : !owner.isBlank() || !texture.isBlank() || fallback.enabled();

        return new ShopConfig.HeadData(
                enabled,
                owner.isBlank() ? fallback.owner() : owner,
                texture.isBlank() ? fallback.texture() : texture
        );
    }

    /**
     * Returns the first non-blank value, trimmed, or "" when none is set, so callers only check
     * isBlank() and never null.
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

    private Material parseMaterial(String name, Material fallback) {
        // A null name is turned into "" so matchMaterial always gets a string; an unknown name or
        // any air material keeps the fallback, so a typo never produces an empty slot.
        Material material = Material.matchMaterial(name == null ? "" : name);
        if (material == null || material.isAir()) {
            return fallback;
        }
        return material;
    }

    private List<String> readStringList(ConfigurationSection section, String path, List<String> fallback) {
        // Only a real list replaces the fallback; a single string under the key is ignored, while
        // an explicit "[]" gives an empty list.
        return section.isList(path) ? List.copyOf(section.getStringList(path)) : fallback;
    }

    /**
     * Accepts numbers and numeric strings, drops anything else, and keeps only the first
     * occurrence of each slot. Example: [0, "1", 1, "x", 2.7] becomes [0, 1, 2], since intValue()
     * truncates 2.7.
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
        // An empty or entirely invalid list falls back to the defaults, so "slots: []" does not
        // clear the decoration slots.
        return slots.isEmpty() ? fallback : List.copyOf(slots);
    }

    /**
     * Keeps the keys in file order; unlike the list readers it has no default to fall back on and
     * returns a mutable map.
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

    private File resolveMenuFile() {
        String configuredName = configManager.shopMenuFile();
        String fileName = configuredName == null || configuredName.isBlank() ? "shop.yml" : configuredName.trim();
        // The suffix check is case-sensitive, so "menu" becomes "menu.yml" while "menu.YML"
        // becomes "menu.YML.yml".
        if (!fileName.endsWith(".yml") && !fileName.endsWith(".yaml")) {
            fileName = fileName + ".yml";
        }

        Path basePath = folder.toPath().toAbsolutePath().normalize();
        // Backslashes are turned into slashes so Windows-style subpaths resolve the same way
        // everywhere; normalize() folds ".." segments, so "../config" becomes a path outside the
        // base, and an absolute name resolves to itself, and both then fail the check below.
        Path resolvedPath = basePath.resolve(fileName.replace('\\', '/')).normalize();
        // Names that point outside the menu folder fall back to the default file
        if (!resolvedPath.startsWith(basePath)) {
            resolvedPath = basePath.resolve("shop.yml");
        }
        return resolvedPath.toFile();
    }

    /**
     * Accepts null because getParentFile() can return it; a failed mkdirs is only logged, and the
     * later write or move then fails with its own IOException.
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
     * Lines are joined with the platform line separator, and the trailing empty string makes the
     * file end with a newline. The size of 54 gives slots 0 to 53, the range the decoration slots
     * and item slots use.
     */
    private String defaultTemplate() {
        return String.join(System.lineSeparator(),
                "name: \"lang:shop.menu.title\"",
                "size: 54",
                "updateInterval: 1000",
                "",
                "sounds:",
                "  open: \"UI_BUTTON_CLICK\"",
                "  success: \"ENTITY_PLAYER_LEVELUP\"",
                "  error: \"ENTITY_VILLAGER_NO\"",
                "",
                "decoration:",
                "  enabled: true",
                "  material: \"GRAY_STAINED_GLASS_PANE\"",
                "  custom-model-data: -1",
                "  glow: false",
                "  name: \"lang:menu.common.blank\"",
                "  lore: []",
                "  slots: [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 13, 15, 17, 18, 20, 22, 24, 26, 27, 29, 31, 33, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 50, 51, 52, 53]",
                "",
                "items:",
                "  info:",
                "    enabled: true",
                "    type: \"info\"",
                "    slot: 10",
                "    material: \"PAPER\"",
                "    custom-model-data: -1",
                "    glow: false",
                "    name: \"lang:shop.menu.items.info.name\"",
                "    lore: [\"lang:shop.menu.items.info.lore\"]",
                "    sound: \"\"",
                "    permission: \"\"",
                "    price: 0",
                "    use-vault: false",
                "    commands: []",
                "    actions: []",
                "    messages: []",
                "  vip-web:",
                "    enabled: true",
                "    type: \"vip\"",
                "    slot: 16",
                "    material: \"NETHER_STAR\"",
                "    custom-model-data: -1",
                "    glow: true",
                "    name: \"lang:shop.menu.items.vip-web.name\"",
                "    lore: [\"lang:shop.menu.items.vip-web.lore\"]",
                "    sound: \"ENTITY_PLAYER_LEVELUP\"",
                "    permission: \"\"",
                "    price: 0",
                "    use-vault: false",
                "    commands: []",
                "    actions: [\"message:lang:shop.menu.items.vip-web.click-message\", \"open_url:https://example.com\", \"close_menu\"]",
                "    messages: []",
                "  refund:",
                "    enabled: true",
                "    type: \"refund\"",
                "    slot: 46",
                "    material: \"SUNFLOWER\"",
                "    custom-model-data: -1",
                "    glow: false",
                "    name: \"lang:shop.menu.items.refund.name\"",
                "    lore: [\"lang:shop.menu.items.refund.lore\"]",
                "    sound: \"UI_BUTTON_CLICK\"",
                "    permission: \"axoprotectionblock.refund\"",
                "    price: 0",
                "    use-vault: false",
                "    commands: []",
                "    actions: []",
                "    messages: []",
                "  previous-page:",
                "    enabled: true",
                "    type: \"previous-page\"",
                "    slot: 48",
                "    material: \"ARROW\"",
                "    custom-model-data: -1",
                "    glow: false",
                "    name: \"lang:shop.menu.items.previous-page.name\"",
                "    lore: [\"lang:shop.menu.items.previous-page.lore\"]",
                "    sound: \"\"",
                "    permission: \"\"",
                "    price: 0",
                "    use-vault: false",
                "    commands: []",
                "    actions: []",
                "    messages: []",
                "  close:",
                "    enabled: true",
                "    type: \"close\"",
                "    slot: 49",
                "    material: \"BARRIER\"",
                "    custom-model-data: -1",
                "    glow: false",
                "    name: \"lang:shop.menu.items.close.name\"",
                "    lore: [\"lang:shop.menu.items.close.lore\"]",
                "    sound: \"\"",
                "    permission: \"\"",
                "    price: 0",
                "    use-vault: false",
                "    commands: []",
                "    actions: []",
                "    messages: []",
                "  next-page:",
                "    enabled: true",
                "    type: \"next-page\"",
                "    slot: 50",
                "    material: \"ARROW\"",
                "    custom-model-data: -1",
                "    glow: false",
                "    name: \"lang:shop.menu.items.next-page.name\"",
                "    lore: [\"lang:shop.menu.items.next-page.lore\"]",
                "    sound: \"\"",
                "    permission: \"\"",
                "    price: 0",
                "    use-vault: false",
                "    commands: []",
                "    actions: []",
                "    messages: []",
                "  reload:",
                "    enabled: true",
                "    type: \"reload\"",
                "    slot: 52",
                "    material: \"REDSTONE_TORCH\"",
                "    custom-model-data: -1",
                "    glow: false",
                "    name: \"lang:shop.menu.items.reload.name\"",
                "    lore: [\"lang:shop.menu.items.reload.lore\"]",
                "    sound: \"\"",
                "    permission: \"axoprotectionblock.admin.shop.reload\"",
                "    price: 0",
                "    use-vault: false",
                "    commands: []",
                "    actions: []",
                "    messages: []",
                ""
        );
    }
}
