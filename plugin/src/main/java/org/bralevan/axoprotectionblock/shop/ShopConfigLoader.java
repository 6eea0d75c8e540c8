/*
 * Loads the shop menu layout from a YAML file in the plugin's "menu" folder and turns it into an
 * immutable ShopConfig. load() creates the folder, moves a same-named file over from the older
 * "menus" folder if the target is absent, and writes the built-in template if the file is still
 * missing. It then merges the template's keys into the file through YamlResourceUpdater, with a
 * hook that swaps menu "lang:" references for template text, and parses the result. Values the
 * file leaves out come from ShopConfig.defaults() or from the matching default item. The file name
 * is read from ConfigManager on every call, so a changed setting takes effect on the next load.
 */
package org.bralevan.axoprotectionblock.shop;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.YamlResourceUpdater;
import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopConfigLoader {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final YamlResourceUpdater resourceUpdater;
    /**
     * Current menu directory; every resolved menu path must stay inside it.
     */
    private final File folder;
    /**
     * Older directory, consulted only by migrateLegacyFileIfNeeded to move a file into the current
     * folder.
     */
    private final File legacyFolder;

    public ShopConfigLoader(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.resourceUpdater = new YamlResourceUpdater(plugin);
        this.folder = new File(plugin.getDataFolder(), "menu");
        this.legacyFolder = new File(plugin.getDataFolder(), "menus");
    }

    /**
     * Migration must run before the existence check below: if the template were written first, the
     * target would exist and the legacy file would never be moved. If writing the template fails,
     * the built-in ShopConfig.defaults() are returned and no file is read.
     */
    public ShopConfig load() {
        ensureFolder(this.folder);
        migrateLegacyFileIfNeeded();
        File file = resolveMenuFile();
        if (!file.exists()) {
            try {
                generateDefaultFile(false);
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo generar " + file.getName() + ": " + exception.getMessage());
                return ShopConfig.defaults();
            }
        }
        // Defaults are parsed from the same text generateDefaultFile writes, so a freshly
        // generated file already holds every key the updater compares against.
        YamlConfiguration defaults = YamlConfiguration.loadConfiguration(new StringReader(defaultTemplate()));
        YamlConfiguration configuration = resourceUpdater.update(defaults, file, "menu/" + file.getName(), ShopConfigLoader::replaceLanguageReferences);
        return parse(configuration);
    }

    /**
     * Adapter matching the callback shape the updater expects. The casts are needed so that
     * overload resolution picks the ConfigurationSection version rather than this method itself,
     * which would recurse forever.
     */
    private static boolean replaceLanguageReferences(YamlConfiguration defaults, YamlConfiguration configuration) {
        return replaceLanguageReferences((ConfigurationSection) defaults, (ConfigurationSection) configuration);
    }

    // Replaces legacy "lang:" references in the menu file with the values from the default template.
    private static boolean replaceLanguageReferences(ConfigurationSection defaults, ConfigurationSection configuration) {
        boolean changed = false;
        // Only keys present in the template are visited, so keys that exist only in the user's
        // file are never touched. Child sections are descended into only when the user's file has
        // a section under the same key.
        for (String key : defaults.getKeys(false)) {
            if (defaults.isConfigurationSection(key)) {
                org.bukkit.configuration.ConfigurationSection currentChild = configuration.getConfigurationSection(key);
                if (currentChild != null) {
                    changed |= replaceLanguageReferences(defaults.getConfigurationSection(key), currentChild);
                }
                continue;
            }
            Object currentValue = configuration.get(key);
            Object defaultValue = defaults.get(key);
            // A single-string reference is replaced only when the template value there is also a
            // string; otherwise the reference is left as is.
            if (currentValue instanceof String text && isMenuLanguageReference(text) && defaultValue instanceof String) {
                configuration.set(key, defaultValue);
                changed = true;
                continue;
            }
            // List case: every reference line collapses into one copy of the full default list,
            // placed where the first reference stood, and non-reference lines keep their order.
            // Example: current ["a", "lang:menu.x", "lang:menu.y", "b"] with default ["D1", "D2"]
            // becomes ["a", "D1", "D2", "b"].
            if (currentValue instanceof List<?> currentLines
                    && currentLines.stream().anyMatch(value -> value instanceof String text && isMenuLanguageReference(text))
                    && defaultValue instanceof List) {
                List<Object> migrated = new java.util.ArrayList<>();
                boolean insertedDefault = false;
                for (Object value : currentLines) {
                    if (value instanceof String text && isMenuLanguageReference(text)) {
                        if (!insertedDefault) {
                            migrated.addAll((List<?>) defaultValue);
                            insertedDefault = true;
                        }
                        continue;
                    }
                    migrated.add(value);
                }
                configuration.set(key, migrated);
                changed = true;
            }
        }
        // True when at least one value was replaced at any depth of the recursion.
        return changed;
    }

    /**
     * Only these three prefixes count; any other "lang:" value is kept verbatim.
     */
    private static boolean isMenuLanguageReference(String text) {
        return text.startsWith("lang:menu.") || text.startsWith("lang:shop.menu.") || text.startsWith("lang:shop.refund.");
    }

    /**
     * With overwrite false this does nothing if the file exists. With overwrite true an existing
     * file is backed up first, and a failed backup throws, leaving the file unchanged.
     */
    public void generateDefaultFile(boolean overwrite) throws IOException {
        ensureFolder(this.folder);
        File file = resolveMenuFile();
        if (file.exists() && !overwrite) {
            return;
        }
        if (file.exists() && !resourceUpdater.backup(file)) {
            throw new IOException("No se pudo crear el respaldo de " + file.getName());
        }
        // The parent can be a subfolder of "menu" when the configured name contains a slash, such
        // as "sub/shop.yml", so it is created separately from the base folder.
        ensureFolder(file.getParentFile());
        Files.writeString(file.toPath(), defaultTemplate(), StandardCharsets.UTF_8);
    }

    /**
     * Moves a file only when the current target is absent. The legacy path uses just the final
     * file name, so a configured "sub/shop.yml" looks for "menus/shop.yml". A failed move is only
     * logged, and load() then falls through to generating the template.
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
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo mover " + legacyFile.getAbsolutePath() + " a " + target.getAbsolutePath() + ": " + exception.getMessage());
        }
    }

    private ShopConfig parse(YamlConfiguration configuration) {
        ShopConfig defaults = ShopConfig.defaults();
        // A blank "name" counts as missing; then "title" is tried, then the built-in title.
        String title = configuration.getString("name");
        if (title == null || title.isBlank()) {
            title = configuration.getString("title", defaults.title());
        }
        // The interval prefers "updateInterval", then "update-interval", then the default. Each
        // section parser receives the matching default part and returns it whole when its section
        // is absent.
        return new ShopConfig(title,
                configuration.getInt("size", defaults.size()),
                configuration.getLong("updateInterval", configuration.getLong("update-interval", defaults.updateIntervalMillis())),
                parseDecoration(configuration.getConfigurationSection("decoration"), defaults.decoration()),
                parseSounds(configuration.getConfigurationSection("sounds"), defaults.sounds()),
                parseItems(configuration.getConfigurationSection("items"), defaults.items()));
    }

    /**
     * Keys missing inside the section fall back one by one. An unknown or air material falls back
     * to the default material, and an empty or all-invalid slot list keeps the default slots.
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
                parseHead(section.getConfigurationSection("head"), defaults.head()));
    }

    private ShopConfig.Sounds parseSounds(ConfigurationSection section, ShopConfig.Sounds defaults) {
        if (section == null) {
            return defaults;
        }
        return new ShopConfig.Sounds(
                section.getString("open", defaults.open()),
                section.getString("success", defaults.success()),
                section.getString("error", defaults.error()));
    }

    /**
     * A missing or empty "items" section yields the default list unchanged. Otherwise file entries
     * come first, in file order, followed by default items the file does not mention.
     */
    private List<ShopConfig.CustomItem> parseItems(ConfigurationSection section, List<ShopConfig.CustomItem> defaults) {
        if (section == null || section.getKeys(false).isEmpty()) {
            return defaults;
        }
        List<ShopConfig.CustomItem> items = new ArrayList<>();
        for (String key : section.getKeys(false)) {
            ConfigurationSection itemSection = section.getConfigurationSection(key);
            // Scalar values under "items" are not item definitions and are skipped.
            if (itemSection == null) {
                continue;
            }
            // Without an explicit "type", the key itself is parsed as the type, so an entry keyed
            // "close" gets the close type.
            ShopConfig.ItemType type = ShopConfig.ItemType.from(itemSection.getString("type", key));
            // Defaults come from the built-in item with the same id, compared case-insensitively.
            // Unknown ids fall back to a generic enabled stone item in slot 0 that has no price
            // and no actions.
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
                            0.0,
                            false,
                            List.of(),
                            List.of(),
                            List.of(),
                            Map.of(),
                            ShopConfig.HeadData.defaults()));
            // Placeholders are read only from the file; when the section is absent the map is
            // empty, whatever the default item held.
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
                    parseHead(itemSection.getConfigurationSection("head"), defaultItem.head())));
        }
        // Default items missing from the file are appended.
        for (ShopConfig.CustomItem defaultItem : defaults) {
            // Because missing defaults are appended, deleting a built-in item from the file does
            // not remove it from the menu; setting "enabled: false" on that entry is what turns it
            // off.
            boolean exists = items.stream().anyMatch(item -> item.id().equalsIgnoreCase(defaultItem.id()));
            if (!exists) {
                items.add(defaultItem);
            }
        }
        return items;
    }

    /**
     * A null default is replaced by HeadData.defaults(), so the result is never null.
     */
    private ShopConfig.HeadData parseHead(ConfigurationSection section, ShopConfig.HeadData defaults) {
        if (section == null) {
            return defaults == null ? ShopConfig.HeadData.defaults() : defaults;
        }
        ShopConfig.HeadData fallback = defaults == null ? ShopConfig.HeadData.defaults() : defaults;
        String owner = firstNonBlank(section, "owner", "player");
        String texture = firstNonBlank(section, "texture", "base64", "value");
        // An explicit "enabled" key wins. Otherwise a head is enabled when an owner or texture is
        // given or when the fallback was already enabled. Example: a section holding only owner
        // "Steve" yields enabled true, owner "Steve" and the fallback's texture.
        boolean enabled = section.contains("enabled")
                ? section.getBoolean("enabled", fallback.enabled())
                : !owner.isBlank() || !texture.isBlank() || fallback.enabled();
        return new ShopConfig.HeadData(
                enabled,
                owner.isBlank() ? fallback.owner() : owner,
                texture.isBlank() ? fallback.texture() : texture);
    }

    /**
     * Tries the alias keys in the given order and returns the first non-blank value, trimmed, or
     * "" when none is set.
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

    private org.bukkit.Material parseMaterial(String name, org.bukkit.Material fallback) {
        // A null name is passed as an empty string; any name matchMaterial does not recognise, or
        // one that resolves to an air material, yields the fallback.
        org.bukkit.Material material = org.bukkit.Material.matchMaterial(name == null ? "" : name);
        if (material == null || MaterialCompatibility.isAir(material)) {
            return fallback;
        }
        return material;
    }

    private List<String> readStringList(ConfigurationSection section, String path, List<String> fallback) {
        // Only an actual YAML list is read; a single string under the key is ignored in favour of
        // the fallback. The copy is immutable.
        return section.isList(path) ? List.copyOf(section.getStringList(path)) : fallback;
    }

    /**
     * Accepts numbers and numeric strings and skips anything else. Duplicates are dropped while
     * first-seen order is kept, and fractional numbers are truncated by intValue. Example: [3,
     * "5", 3, "x", 7.9] gives [3, 5, 7]. If nothing valid remains, as with "slots: []", the
     * fallback is returned.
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
     * Reads only the top-level keys of the section, in file order, and stores a missing string
     * value as "".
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
        // A blank setting selects "shop.yml", and a name without a YAML extension gets ".yml", so
        // "vip" becomes "vip.yml".
        String fileName = configuredName == null || configuredName.isBlank() ? "shop.yml" : configuredName.trim();
        if (!fileName.endsWith(".yml") && !fileName.endsWith(".yaml")) {
            fileName = fileName + ".yml";
        }
        java.nio.file.Path basePath = folder.toPath().toAbsolutePath().normalize();
        // Backslashes become forward slashes and the path is normalized before the containment
        // check. Example: "../config" becomes "../config.yml", which resolves outside the menu
        // folder and is replaced by menu/shop.yml.
        java.nio.file.Path resolvedPath = basePath.resolve(fileName.replace('\\', '/')).normalize();
        // Names that escape the menu folder fall back to the default file.
        if (!resolvedPath.startsWith(basePath)) {
            resolvedPath = basePath.resolve("shop.yml");
        }
        return resolvedPath.toFile();
    }

    /**
     * Null targets are ignored. A failed mkdirs is only logged, so a later write into that folder
     * fails with its own IOException.
     */
    private void ensureFolder(File target) {
        if (target != null && !target.exists() && !target.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta " + target.getAbsolutePath());
        }
    }

    /**
     * Serves both as the text written for a new file and as the defaults merged into an existing
     * one. Lines are joined with the platform line separator, and the trailing empty entry ends
     * the file with a line break.
     */
    private String defaultTemplate() {
        return String.join(System.lineSeparator(),
                "schema-version: 1",
                "name: \"&8&lTienda de Protecciones\"",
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
                "  name: \"&r\"",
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
                "    name: \"&b&lInformación\"",
                "    lore: [\"&7Jugador: &f%player%\", \"&7Saldo: &a$%vault_eco_balance%\", \"&7Página: &f%page%/%pages%\"]",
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
                "    name: \"&6&lProtección VIP\"",
                "    lore: [\"&7Acceso a la versión web o premium.\", \"&eHaz clic para recibir el enlace.\"]",
                "    sound: \"ENTITY_PLAYER_LEVELUP\"",
                "    permission: \"\"",
                "    price: 0",
                "    use-vault: false",
                "    commands: []",
                "    actions: [\"message:&aVisita nuestra web VIP.\", \"open_url:https://example.com\", \"close_menu\"]",
                "    messages: []",
                "  refund:",
                "    enabled: true",
                "    type: \"refund\"",
                "    slot: 46",
                "    material: \"SUNFLOWER\"",
                "    custom-model-data: -1",
                "    glow: false",
                "    name: \"&e&lReembolsar\"",
                "    lore: [\"&7Devuelve una protección colocada\", \"&7y recibe parte de su valor.\", \"&eHaz clic para elegir.\"]",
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
                "    name: \"&e&lPágina anterior\"",
                "    lore: [\"&7Haz clic para volver a la página anterior.\"]",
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
                "    name: \"&c&lSalir\"",
                "    lore: [\"&7Haz clic para cerrar el menú.\"]",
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
                "    name: \"&a&lPágina siguiente\"",
                "    lore: [\"&7Haz clic para avanzar a la siguiente página.\"]",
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
                "    name: \"&c&lRecargar\"",
                "    lore: [\"&7Recarga la configuración de la tienda.\"]",
                "    sound: \"\"",
                "    permission: \"axoprotectionblock.admin.shop.reload\"",
                "    price: 0",
                "    use-vault: false",
                "    commands: []",
                "    actions: []",
                "    messages: []",
                "");
    }
}
