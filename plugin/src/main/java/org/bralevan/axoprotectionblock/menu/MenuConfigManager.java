/*
 * Loads, migrates, caches and serves the YAML files that describe the plugin's inventory menus,
 * and builds display items from them. load reads every built-in menu through loadMenu, which
 * creates a missing file from the bundled resource or from code defaults, parses it strictly, runs
 * the schema migrations and validates it, and then scans the menu folder for extra custom .yml
 * files. The results are published as immutable snapshots in the volatile menus and definitions
 * maps, while fallbackConfigs and fallbackDefinitions keep the last good copy of each menu across
 * reloads. Readers such as title, slot, item and flagSlot resolve keys against these snapshots,
 * and saveMenu writes a file atomically before swapping in new snapshots.
 */
package org.bralevan.axoprotectionblock.menu;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.YamlResourceUpdater;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.menu.migration.MenuValidationReport;
import org.bralevan.axoprotectionblock.menu.migration.MenuValidator;
import org.bralevan.axoprotectionblock.menu.model.MenuDefinition;
import org.bralevan.axoprotectionblock.menu.model.MenuItemDefinition;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.util.HeadUtil;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Public lookups take a menu name as written in MENU_FILES or as a custom file's base name;
 * configuration lookups are exact-case, while getDefinition lowercases the name first.
 */
public final class MenuConfigManager {
    /**
     * Menus whose flag state items may get the current value appended to their display name;
     * shouldAppendFlagState also requires the item key to be in FLAG_STATUS_ITEMS.
     */
    private static final List<String> FLAG_STATUS_MENUS = List.of(
        "flags",
        "member-flags",
        "guest-permissions",
        "member-permissions"
    );
    /**
     * Item keys that render one flag's state, as written by defaultsMemberFlags and the other
     * permission menu builders.
     */
    private static final List<String> FLAG_STATUS_ITEMS = List.of(
        "enabled",
        "disabled",
        "locked",
        "general-enabled",
        "general-disabled",
        "general-locked"
    );

    /**
     * Built-in menu names, each stored as <name>.yml in the menu folder and loaded in this order
     * by load; they are excluded from the custom-file scan so none is read twice.
     */
    private static final List<String> MENU_FILES = List.of(
            "main", "protections", "manage", "chunk-claims", "members",
            "player-selector", "flag-permissions", "member-flags",
            "guest-permissions", "member-permissions", "flags", "backups",
            "logs", "admin", "homes", "confirm", "shop-refund", "shop-refund-confirm",
            "subzones", "subzone-manage", "subzone-flags", "subzone-members", "subzone-member", "subzone-delete"
    );

    /**
     * Base names of .yml files in the menu folder that the custom-menu scan skips, so they are
     * never loaded as menus here.
     */
    private static final Set<String> MENU_TEXT_FILES = Set.of("creator", "recipes");

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final LanguageManager languageManager;
    private final YamlResourceUpdater resourceUpdater;
    private final File folder;
    /**
     * Current snapshot of loaded configurations keyed by menu name; load and saveMenu replace the
     * whole map instead of mutating it, so a reader holding the old reference keeps a consistent
     * map. Until load runs it is empty and config() returns blank configurations.
     */
    private volatile Map<String, FileConfiguration> menus = Map.of();
    /**
     * Parsed definitions keyed by menu name, replaced together with menus by load and saveMenu.
     */
    private volatile Map<String, MenuDefinition> definitions = Map.of();
    /**
     * Last good configuration per menu, kept across reloads and never cleared; loadMenu returns
     * this entry when a file fails to parse, so a broken edit does not blank the menu.
     */
    private final Map<String, FileConfiguration> fallbackConfigs = new ConcurrentHashMap<>();
    /**
     * Last good definition per menu; getDefinition consults it when the current snapshot has no
     * entry, so a custom menu still resolves after its file is gone from a later load.
     */
    private final Map<String, MenuDefinition> fallbackDefinitions = new ConcurrentHashMap<>();

    public MenuConfigManager(JavaPlugin plugin, ConfigManager configManager, LanguageManager languageManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.languageManager = languageManager;
        this.resourceUpdater = new YamlResourceUpdater(plugin);
        // Only a path; the folder itself is created by load when missing.
        this.folder = new File(plugin.getDataFolder(), "menu");
    }

    public void load() {
        // If the folder is missing and cannot be created, load stops before touching any map,
        // leaving the previous snapshots in place.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta menu.");
            return;
        }

        // Filled locally and published only at the end, so readers never see a half-loaded set.
        Map<String, FileConfiguration> loadedMenus = new HashMap<>();
        Map<String, MenuDefinition> loadedDefinitions = new HashMap<>();
        for (String menu : MENU_FILES) {
            FileConfiguration cfg = loadMenu(menu);
            loadedMenus.put(menu, cfg);
            // The definition is parsed from the same configuration object that becomes both the
            // snapshot entry and the fallback.
            MenuDefinition def = MenuDefinition.fromConfiguration(menu, cfg, new File(folder, menu + ".yml"), false);
            loadedDefinitions.put(menu, def);
            // Recorded as the fallback now, so a later reload that hits a YAML syntax error in
            // this file can return this copy instead.
            fallbackConfigs.put(menu, cfg);
            fallbackDefinitions.put(menu, def);
        }

        // Cargar archivos personalizados adicionales en la carpeta menu/
        File[] extraFiles = folder.listFiles((dir, name) -> {
            // Only names ending in .yml count; temporary .yml.tmp files left by saveMenu do not
            // match and are skipped.
            if (!name.endsWith(".yml")) return false;
            // Strips the four-character .yml suffix, so custom.yml gives custom.
            String menuName = name.substring(0, name.length() - 4);
            return !MENU_FILES.contains(menuName) && !MENU_TEXT_FILES.contains(menuName);
        });

        // listFiles returns null when the folder cannot be listed; then no custom menus are added.
        if (extraFiles != null) {
            for (File file : extraFiles) {
                String extraMenu = file.getName().substring(0, file.getName().length() - 4);
                try {
                    // Custom files are read as they are: no resource defaults, schema migration or
                    // slot repair apply to them, only validation, whose issues are logged without
                    // stopping the menu from loading.
                    YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
                    MenuValidationReport report = MenuValidator.validate(extraMenu, cfg);
                    if (report.hasIssues()) report.logTo(plugin.getLogger());
                    loadedMenus.put(extraMenu, cfg);
                    MenuDefinition def = MenuDefinition.fromConfiguration(extraMenu, cfg, file, false);
                    loadedDefinitions.put(extraMenu, def);
                    fallbackConfigs.put(extraMenu, cfg);
                    fallbackDefinitions.put(extraMenu, def);
                } catch (Exception e) {
                    plugin.getLogger().warning("[AxoProtectionBlock] Error al cargar menú personalizado " + file.getName() + ": " + e.getMessage());
                }
            }
        }

        // Unmodifiable wrappers keep callers of definitions() from changing the shared snapshot;
        // both maps are swapped in only after every file was processed.
        this.menus = Collections.unmodifiableMap(loadedMenus);
        this.definitions = Collections.unmodifiableMap(loadedDefinitions);
    }

    /**
     * Reruns load; fallback entries survive because load never clears them.
     */
    public void reload() {
        load();
    }

    /**
     * Synchronized so two saves cannot interleave their temp-file write, move and snapshot
     * copy-and-replace; returns false for null input or on any failure.
     */
    public synchronized boolean saveMenu(String menu, FileConfiguration config) {
        if (menu == null || config == null) {
            return false;
        }
        // Data is first written to a sibling .tmp file and then moved over the real file, so a
        // crash during the write leaves the old file intact.
        File file = new File(folder, menu + ".yml");
        File tmpFile = new File(folder, menu + ".yml.tmp");
        try {
            // A YamlConfiguration can save itself; any other implementation is copied into a new
            // one first.
            if (config instanceof YamlConfiguration yaml) {
                yaml.save(tmpFile);
            } else {
                YamlConfiguration yaml = new YamlConfiguration();
                // getKeys(true) lists every nested path; section nodes are skipped because setting
                // their leaf paths recreates them. Example: items.back.slot is copied, while items
                // and items.back are not.
                for (String key : config.getKeys(true)) {
                    if (!config.isConfigurationSection(key)) {
                        yaml.set(key, config.get(key));
                    }
                }
                yaml.save(tmpFile);
            }
            try {
                // ATOMIC_MOVE replaces the file in one step where the file system supports it; if
                // that throws, the plain replacing move below is tried instead.
                Files.move(
                    tmpFile.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                );
            } catch (Exception ex) {
                Files.move(
                    tmpFile.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING
                );
            }

            // Both snapshots are copied, updated for this menu only and republished, so other
            // menus keep their current objects; the stored configuration is the caller's object,
            // not the temp file.
            Map<String, FileConfiguration> updatedMenus = new HashMap<>(menus);
            updatedMenus.put(menu, config);
            this.menus = Collections.unmodifiableMap(updatedMenus);

            // The definition is rebuilt from the saved config so getDefinition and isItemEnabled
            // match what was written.
            MenuDefinition def = MenuDefinition.fromConfiguration(menu, config, file, false);
            Map<String, MenuDefinition> updatedDefs = new HashMap<>(definitions);
            updatedDefs.put(menu, def);
            this.definitions = Collections.unmodifiableMap(updatedDefs);
            
            fallbackConfigs.put(menu, config);
            fallbackDefinitions.put(menu, def);
            return true;
        } catch (Exception e) {
            plugin.getLogger().warning("[AxoProtectionBlock] No se pudo guardar atómicamente el menú " + menu + ": " + e.getMessage());
            // On failure the leftover temp file is removed; the original .yml changes only if a
            // move succeeded.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
            return false;
        }
    }

    /**
     * Lowercases the name before both lookups and tries the current snapshot before the fallback
     * map; returns null for null input or a name neither map holds.
     */
    public MenuDefinition getDefinition(String menu) {
        if (menu == null) return null;
        MenuDefinition def = definitions.get(menu.toLowerCase(Locale.ROOT));
        if (def == null) {
            return fallbackDefinitions.get(menu.toLowerCase(Locale.ROOT));
        }
        return def;
    }

    /**
     * Returns the published unmodifiable snapshot itself; a later load or save swaps in a new map
     * without changing this reference.
     */
    public Map<String, MenuDefinition> definitions() {
        return definitions;
    }

    /**
     * Validates the in-memory configuration, not the file on disk; an unknown menu is validated as
     * an empty configuration.
     */
    public MenuValidationReport validateMenu(String menu) {
        return MenuValidator.validate(menu, config(menu));
    }

    public String title(CommandSender viewer, String menu, String fallback, Map<String, String> placeholders) {
        // title wins over name, and the caller's fallback applies only when neither key is set;
        // the chosen text then goes through the language manager with the placeholders.
        String value = config(menu).getString("title", config(menu).getString("name", fallback));
        return languageManager.translateConfigString(viewer, value, placeholders);
    }

    public String text(CommandSender viewer, String menu, String path, String fallback, Map<String, String> placeholders) {
        return languageManager.translateConfigString(viewer, config(menu).getString(path, fallback), placeholders);
    }

    public List<String> lines(CommandSender viewer, String menu, String path, List<String> fallback, Map<String, String> placeholders) {
        // Only a YAML list counts; a single string at the path is ignored and the fallback list is
        // used instead.
        List<String> value = config(menu).isList(path) ? config(menu).getStringList(path) : fallback;
        return languageManager.translateConfigLines(viewer, value, placeholders);
    }

    /**
     * Returns the item unchanged when it is null, the region is not merged, the group holds fewer
     * than two regions or the item has no meta; region must be non-null because isMerged is called
     * on it first.
     */
    public ItemStack appendMergeInfo(Player viewer, String menu, ItemStack item, ProtectionRegion region, RegionManager regions) {
        if (item == null || !region.isMerged()) return item;
        List<ProtectionRegion> members = regions.getRegionsInMergeGroup(region.getMergeGroupId());
        if (members.size() < 2) return item;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        List<String> lore = new ArrayList<>();
        // Existing lore is kept and the merge lines are appended after it.
        if (meta.getLore() != null) lore.addAll(meta.getLore());
        // count is the full group size including this region and group is the merge group id;
        // three merged regions give count 3.
        lore.addAll(lines(viewer, menu, "merge-info.header", List.of("", "&bMerge: &f%count% protecciones", "&7Otras protecciones del grupo:"), Map.of("count", Integer.toString(members.size()), "group", region.getMergeGroupId().toString())));
        // Every other region in the group adds the merge-info.region lines, sorted by full id
        // string so the order is stable between renders; with three members this region is
        // filtered out and two entries follow the header.
        members.stream().filter(member -> !member.getId().equals(region.getId())).sorted(Comparator.comparing(member -> member.getId().toString())).forEach(member -> lore.addAll(lines(viewer, menu, "merge-info.region", List.of("&7- &f%region% &8[%id%]", "&7  %world%: &f%x%, %y%, %z%"), Map.of("region", member.getName(), "id", member.getShortId(), "full_id", member.getId().toString(), "world", member.getWorldName(), "x", Integer.toString(member.getProtectorX()), "y", Integer.toString(member.getProtectorY()), "z", Integer.toString(member.getProtectorZ())))));
        // Lines are converted to components before being set, and the meta is written back so the
        // change reaches the stack.
        TextUtil.setLore(meta, lore.stream().map(TextUtil::component).toList());
        item.setItemMeta(meta);
        return item;
    }

    public boolean isMenuEnabled(String menu) {
        // The global menus switch overrides every per-menu enabled key.
        if (!configManager.isMenusEnabled()) {
            return false;
        }
        // A null or blank name has no file to read, so it counts as enabled whenever menus are on
        // globally.
        if (menu == null || menu.isBlank()) {
            return true;
        }
        return config(menu).getBoolean("enabled", true);
    }

    /**
     * Resolution order is size, then rows or lines, then the number of matrix rows, then the
     * global menu size; rows 4 gives 36 and a five-line matrix gives 45. The result is always
     * normalized to 27..54 in steps of nine.
     */
    public int size(String menu) {
        FileConfiguration cfg = config(menu);
        int rawSize = cfg.getInt("size", -1);
        // Zero or a negative value, including the -1 returned for a missing key, means size is not
        // set.
        if (rawSize <= 0) {
            // rows is preferred over lines; both count rows of nine slots.
            int rows = cfg.getInt("rows", cfg.getInt("lines", -1));
            if (rows > 0) {
                rawSize = rows * 9;
            } else if (cfg.isList("matrix")) {
                rawSize = cfg.getStringList("matrix").size() * 9;
            } else {
                // The global menu size is the last resort and is normalized like any other value.
                rawSize = configManager.menuSize();
            }
        }
        return normalizeInventorySize(rawSize);
    }

    /**
     * When the parsed definition knows the item, its enabled flag decides and an item without
     * slots counts as disabled; otherwise the raw YAML under items.<item> or buttons.<item>
     * decides.
     */
    public boolean isItemEnabled(String menu, String item) {
        MenuDefinition def = getDefinition(menu);
        if (def != null) {
            Optional<MenuItemDefinition> itemDef = def.item(item);
            if (itemDef.isPresent()) {
                return itemDef.get().enabled() && !itemDef.get().slots().isEmpty();
            }
        }

        FileConfiguration config = config(menu);
        String path = itemSectionPath(config, item);
        if (path == null) {
            return false;
        }
        // Only an explicit enabled false disables the item; a missing key leaves it enabled.
        if (config.isSet(path + ".enabled") && !config.getBoolean(path + ".enabled", true)) {
            return false;
        }
        // With fallback -1, a missing slot key yields -1 and the item counts as disabled; a slot
        // outside the inventory does too.
        int configuredSlot = slot(menu, item, -1);
        return configuredSlot >= 0 && configuredSlot < size(menu);
    }

    /**
     * Prefers the definition's primary slot when it lies inside the current inventory size;
     * otherwise reads the raw YAML.
     */
    public int slot(String menu, String item, int fallback) {
        MenuDefinition def = getDefinition(menu);
        if (def != null) {
            Optional<MenuItemDefinition> itemDef = def.item(item);
            // A definition item with no slots, or a primary slot beyond the current size, is
            // ignored here and the raw YAML is read.
            if (itemDef.isPresent() && !itemDef.get().slots().isEmpty()) {
                int s = itemDef.get().primarySlot();
                if (s >= 0 && s < size(menu)) return s;
            }
        }

        FileConfiguration config = config(menu);
        String path = itemSectionPath(config, item);
        // Without an item section the caller's fallback is used, but only if it fits the
        // inventory; otherwise -1.
        if (path == null) {
            return validSlot(menu, fallback);
        }
        // The fallback applies only when the section exists but has no slot key, and it must still
        // fit the inventory below.
        int configuredSlot = config.getInt(path + ".slot", fallback);
        int size = size(menu);
        // A configured slot out of range returns -1 instead of the fallback, so a bad value hides
        // the item rather than moving it; slot 40 in a 27-slot menu gives -1.
        if (configuredSlot < 0 || configuredSlot >= size) {
            return -1;
        }
        return configuredSlot;
    }

    /**
     * Exact-case lookup that ignores defaults, so only keys present in the loaded file count;
     * items wins over buttons when both exist.
     */
    private String itemSectionPath(FileConfiguration config, String item) {
        if (config.contains("items." + item, true)) {
            return "items." + item;
        }
        if (config.contains("buttons." + item, true)) {
            return "buttons." + item;
        }
        return null;
    }

    /**
     * Reads the configured material key; the material argument is only the fallback.
     */
    public ItemStack item(CommandSender viewer, String menu, String item, Material fallbackMaterial, String fallbackName, List<String> fallbackLore, Map<String, String> placeholders) {
        return item(viewer, menu, item, fallbackMaterial, fallbackName, fallbackLore, placeholders, true);
    }

    /**
     * Passes false for useConfiguredMaterial, so the given material wins over any material key;
     * external item keys are still checked first in resolveBaseItem and can replace it.
     */
    public ItemStack itemWithMaterial(CommandSender viewer, String menu, String item, Material material, String fallbackName, List<String> fallbackLore, Map<String, String> placeholders) {
        return item(viewer, menu, item, material, fallbackName, fallbackLore, placeholders, false);
    }

    /**
     * Starts from the caller's stack but lets the menu file override its icon: if any icon key is
     * set, the icon is rebuilt from config with the base stack's type as fallback, otherwise the
     * base stack is cloned.
     */
    public ItemStack itemWithConfiguredBase(CommandSender viewer, String menu, String item, ItemStack baseItemStack, String fallbackName, List<String> fallbackLore, Map<String, String> placeholders) {
        FileConfiguration config = config(menu);
        String path = resolveItemBasePath(config, item);
        // Each icon key is checked directly under the item path and under its nested item
        // subsection, e.g. items.back.material and items.back.item.material.
        boolean configuredIcon = List.of("material", "itemsadder", "ia", "nexo", "craftengine", "ce").stream()
            .anyMatch(key -> config.isSet(path + key) || config.isSet(path + "item." + key));
        ItemStack base = configuredIcon
            ? resolveBaseItem(config, path, baseItemStack.getType(), true)
            : baseItemStack.clone();
        // The caller's amount is kept even when the icon comes from config; a configured amount
        // still applies later in itemWithBase.
        base.setAmount(baseItemStack.getAmount());
        ItemMeta meta = base.getItemMeta();
        if (meta != null) {
            // Descartar la lore del ítem base para que no se mezcle con la configurada.
            meta.setLore(null);
            base.setItemMeta(meta);
        }
        return itemWithBase(viewer, menu, item, base, fallbackName, fallbackLore, placeholders);
    }

    /**
     * Uses a clone of the caller's stack so the argument is not changed; only a null or air base
     * makes it build one from config, and then with useConfiguredMaterial false, so the material
     * key is ignored and an emerald block is used unless an external item key resolves.
     */
    public ItemStack itemWithBase(CommandSender viewer, String menu, String item, ItemStack baseItemStack, String fallbackName, List<String> fallbackLore, Map<String, String> placeholders) {
        FileConfiguration config = config(menu);
        String path = resolveItemBasePath(config, item);
        ItemStack baseItem = baseItemStack != null && !isAirMaterial(baseItemStack.getType())
            ? baseItemStack.clone()
            : resolveBaseItem(
                config,
                path,
                Material.EMERALD_BLOCK,
                false
            );
        // Player and viewer name and UUID are added to the placeholders unless the caller already
        // supplied those keys.
        Map<String, String> effectivePlaceholders = viewerPlaceholders(viewer, placeholders);
        // Name lookup order is item.name, name, item.display_name, display_name, then the caller's
        // fallback; blank values count as missing.
        String rawName = resolveItemString(config, path, "name", resolveItemString(config, path, "display_name", fallbackName));
        // The name is translated twice: once without placeholders to inspect the template, once
        // with the real values for display; the template check lets a name that already prints the
        // value skip the appended state.
        String nameTemplate = languageManager.translateConfigString(viewer, rawName, Map.of());
        String name = languageManager.translateConfigString(viewer, rawName, effectivePlaceholders);
        if (shouldAppendFlagState(config, menu, item, nameTemplate, effectivePlaceholders)) {
            // effective_value wins over value; with value ON and a template without %value% the
            // name gains the suffix " &8- &fON".
            String status = effectivePlaceholders.getOrDefault("effective_value", effectivePlaceholders.getOrDefault("value", ""));
            if (!status.isBlank()) {
                name = name + " &8- &f" + status;
            }
        }
        // Lore comes from item.lore, then lore, then the caller's fallback, and only list values
        // count.
        List<String> lore = resolveItemStringList(config, path, "lore", fallbackLore);
        lore = resolveLore(viewer, menu, item, lore, effectivePlaceholders);
        // Model data keys are looked up directly under the item path first and then under its item
        // subsection; -1 means none and becomes null for the builder.
        int customModelData = readCustomModelData(config, path);
        if (customModelData < 0) customModelData = readCustomModelData(config, path + "item.");
        // Glow lookup chain is item.glow, glow, item.enchanted, enchanted, then false; the first
        // key that is set decides.
        boolean glow = config.getBoolean(path + "item.glow", config.getBoolean(path + "glow", config.getBoolean(path + "item.enchanted", config.getBoolean(path + "enchanted", false))));
        // Amount comes from item.amount, then amount, then the base stack, and is raised to at
        // least 1, so amount 0 yields 1.
        int amount = Math.max(1, config.getInt(path + "item.amount", config.getInt(path + "amount", baseItem.getAmount())));
        ItemStack itemStack = MenuItemBuilder.item(baseItem)
            .amount(amount)
            .name(name)
            .lore(lore)
            .customModelData(customModelData >= 0 ? customModelData : null)
            .glow(glow)
            .build();
        // Head settings are applied last so they act on the fully built stack; the profile key is
        // <menu>.<item>, e.g. manage.members.
        return applyHeadOrSkull(config, path, itemStack, menu + "." + item, effectivePlaceholders);
    }

    /**
     * Reads flag-materials.<FLAG> from the flags menu; unknown names and every air variant fall
     * back to the given material.
     */
    public Material flagMaterial(ProtectionFlag flag, Material fallbackMaterial) {
        String rawMaterial = config("flags").getString("flag-materials." + flag.name(), fallbackMaterial.name());
        Material material = Material.matchMaterial(rawMaterial == null ? fallbackMaterial.name() : rawMaterial);
        return material == null || isAirMaterial(material) ? fallbackMaterial : material;
    }

    /**
     * Hidden flags come from the hidden-flags list of the flags menu and are matched
     * case-insensitively by enum name; null is never hidden by this overload.
     */
    public boolean isFlagHidden(ProtectionFlag flag) {
        if (flag == null) return false;
        return hiddenFlagNames().stream().anyMatch(value -> value.equalsIgnoreCase(flag.name()));
    }

    /**
     * Also hides a null flag and any flag whose flags.<NAME>.enabled is false in that menu; the
     * null check comes before flag.name() so it cannot throw.
     */
    public boolean isFlagHidden(String menu, ProtectionFlag flag) {
        return isFlagHidden(flag)
            || flag == null
            || !isMenuFlagEnabled(menu, flag.name());
    }

    /**
     * Flight counts as hidden when the list names it either FLIGHT or FLY.
     */
    public boolean isFlightHidden() {
        return hiddenFlagNames().stream().anyMatch(value -> value.equalsIgnoreCase("FLIGHT") || value.equalsIgnoreCase("FLY"));
    }

    /**
     * The per-menu check reads the FLIGHT entry only.
     */
    public boolean isFlightHidden(String menu) {
        return isFlightHidden() || !isMenuFlagEnabled(menu, "FLIGHT");
    }

    /**
     * Resolves flags.<NAME>.slot with the name trimmed and upper-cased; numbers and numeric
     * strings are used, while auto, blank, missing or non-numeric values keep the caller's
     * fallback, and the result must fit the inventory or becomes -1.
     */
    public int flagSlot(String menu, String flagName, int fallback) {
        if (flagName == null || flagName.isBlank()) {
            return validSlot(menu, fallback);
        }
        String normalizedName = flagName.trim().toUpperCase(Locale.ROOT);
        Object rawSlot = config(menu).get("flags." + normalizedName + ".slot");
        int configured = fallback;
        // Example in a 45-slot menu with fallback 10: 12 or " 12 " gives 12, auto gives 10, and 60
        // gives -1.
        if (rawSlot instanceof Number number) {
            configured = number.intValue();
        } else if (rawSlot instanceof String text && !text.isBlank() && !text.equalsIgnoreCase("auto")) {
            try {
                configured = Integer.parseInt(text.trim());
            } catch (NumberFormatException ignored) {
                configured = fallback;
            }
        }
        return validSlot(menu, configured);
    }

    /**
     * A missing enabled key counts as enabled; only an explicit false hides the flag in that menu.
     */
    private boolean isMenuFlagEnabled(String menu, String flagName) {
        String normalizedName = flagName.trim().toUpperCase(Locale.ROOT);
        String path = "flags." + normalizedName + ".enabled";
        return !config(menu).isSet(path) || config(menu).getBoolean(path, true);
    }

    /**
     * Keeps the slot when 0 <= slot < size(menu), else returns -1; in a 27-slot menu 26 stays 26
     * and 27 becomes -1.
     */
    private int validSlot(String menu, int slot) {
        return slot >= 0 && slot < size(menu) ? slot : -1;
    }

    /**
     * Shared builder behind item and itemWithMaterial; the flag decides whether the configured
     * material key may replace fallbackMaterial, and name, lore, model data, glow, amount and head
     * follow the same lookup chains as itemWithBase.
     */
    private ItemStack item(CommandSender viewer, String menu, String item, Material fallbackMaterial, String fallbackName, List<String> fallbackLore, Map<String, String> placeholders, boolean useConfiguredMaterial) {
        FileConfiguration config = config(menu);
        String path = resolveItemBasePath(config, item);
        ItemStack baseItem = resolveBaseItem(config, path, fallbackMaterial, useConfiguredMaterial);
        Map<String, String> effectivePlaceholders = viewerPlaceholders(viewer, placeholders);
        String rawName = resolveItemString(config, path, "name", resolveItemString(config, path, "display_name", fallbackName));
        String nameTemplate = languageManager.translateConfigString(viewer, rawName, Map.of());
        String name = languageManager.translateConfigString(viewer, rawName, effectivePlaceholders);
        if (shouldAppendFlagState(config, menu, item, nameTemplate, effectivePlaceholders)) {
            String status = effectivePlaceholders.getOrDefault("effective_value", effectivePlaceholders.getOrDefault("value", ""));
            if (!status.isBlank()) {
                name = name + " &8- &f" + status;
            }
        }
        List<String> lore = resolveItemStringList(config, path, "lore", fallbackLore);
        lore = resolveLore(viewer, menu, item, lore, effectivePlaceholders);
        int customModelData = readCustomModelData(config, path);
        if (customModelData < 0) customModelData = readCustomModelData(config, path + "item.");
        boolean glow = config.getBoolean(path + "item.glow", config.getBoolean(path + "glow", config.getBoolean(path + "item.enchanted", config.getBoolean(path + "enchanted", false))));
        int amount = Math.max(1, config.getInt(path + "item.amount", config.getInt(path + "amount", baseItem.getAmount())));
        ItemStack itemStack = MenuItemBuilder.item(baseItem)
            .amount(amount)
            .name(name)
            .lore(lore)
            .customModelData(customModelData >= 0 ? customModelData : null)
            .glow(glow)
            .build();
        return applyHeadOrSkull(config, path, itemStack, menu + "." + item, effectivePlaceholders);
    }

    private List<String> resolveLore(CommandSender viewer, String menu, String item, List<String> rawLore, Map<String, String> placeholders) {
        // Enter and leave message buttons in the manage menu get extra help lines from
        // message-help.<item>, with the message status and current text filled in.
        if (menu.equals("manage") && List.of("enter-message", "leave-message").contains(item)) {
            List<String> result = new ArrayList<>();
            // The raw lore is kept only when non-empty and different from the list at
            // items.<item>.lore in the loaded manage file, so that list is not shown above the
            // help text.
            List<String> configuredDefault = config("manage").getStringList("items." + item + ".lore");
            if (!rawLore.isEmpty() && !rawLore.equals(configuredDefault)) {
                result.addAll(languageManager.translateConfigLines(viewer, rawLore, placeholders));
            }
            // Placeholder names use underscores: enter-message reads enter_message and
            // enter_message_status.
            String field = item.equals("enter-message") ? "enter_message" : "leave_message";
            // Help lines are translated without placeholders; %message_status% and
            // %message_current% are replaced afterwards from the caller's placeholders, or with
            // empty text when absent.
            for (String line : lines(viewer, "manage", "message-help." + item, List.of(), Map.of())) {
                result.add(line
                    .replace("%message_status%", placeholders.getOrDefault(field + "_status", ""))
                    .replace("%message_current%", placeholders.getOrDefault(field, "")));
            }
            return result;
        }
        return languageManager.translateConfigLines(viewer, rawLore, placeholders);
    }

    /**
     * The state is appended only in flag menus, for flag state items, when show-state-in-name is
     * not false, when flag and a value placeholder are present, and when the name template does
     * not already print the value.
     */
    private boolean shouldAppendFlagState(FileConfiguration config, String menu, String item, String nameTemplate, Map<String, String> placeholders) {
        return FLAG_STATUS_MENUS.contains(menu)
            && FLAG_STATUS_ITEMS.contains(item)
            && config.getBoolean("show-state-in-name", true)
            && placeholders.containsKey("flag")
            && (placeholders.containsKey("effective_value") || placeholders.containsKey("value"))
            && !nameTemplate.contains("%effective_value%")
            && !nameTemplate.contains("%value%");
    }

    /**
     * An explicit filler.enabled decides; without it the filler stays off whatever material is
     * set.
     */
    public boolean isFillerEnabled() {
        FileConfiguration config = config("main");
        if (config.isSet("filler.enabled")) {
            return config.getBoolean("filler.enabled", false);
        }
        String material = config.getString("filler.material");
        if (material == null || material.isBlank() || material.equalsIgnoreCase("AIR") || material.equalsIgnoreCase("NONE")) {
            return false;
        }
        return false;
    }

    /**
     * Returns an AIR stack when disabled, so callers can place the result without a null check.
     */
    public ItemStack filler(CommandSender viewer) {
        if (!isFillerEnabled()) {
            return new ItemStack(Material.AIR);
        }
        FileConfiguration config = config("main");
        // AIR is passed as fallback, so when no usable material or external item is configured the
        // base item stays AIR.
        ItemStack baseItem = resolveBaseItem(
            config,
            "filler.",
            Material.AIR,
            true
        );
        Map<String, String> placeholders = viewerPlaceholders(viewer, Map.of());
        int customModelData = readCustomModelData(config, "filler.");
        boolean glow = config.getBoolean("filler.glow", config.getBoolean("filler.enchanted", false));
        ItemStack itemStack = MenuItemBuilder.item(baseItem)
            .name(languageManager.translateConfigString(viewer, config.getString("filler.name", "&r"), placeholders))
            .customModelData(customModelData >= 0 ? customModelData : null)
            .glow(glow)
            .build();
        // Filler head settings come only from filler.head; the skull_owner shorthand used for
        // items does not apply here.
        return applyHead(config.getConfigurationSection("filler.head"), itemStack, "main.filler", placeholders);
    }

    /**
     * Accepts five spellings of the model-data key and returns the first one present under path;
     * -1 means none, also for a null section. Example: path items.back. with cmd 5 gives 5.
     */
    private int readCustomModelData(ConfigurationSection section, String path) {
        if (section == null) return -1;
        if (section.isSet(path + "custom-model-data")) return section.getInt(path + "custom-model-data", -1);
        if (section.isSet(path + "custom_model_data")) return section.getInt(path + "custom_model_data", -1);
        if (section.isSet(path + "model-data")) return section.getInt(path + "model-data", -1);
        if (section.isSet(path + "model_data")) return section.getInt(path + "model_data", -1);
        if (section.isSet(path + "cmd")) return section.getInt(path + "cmd", -1);
        return -1;
    }

    /**
     * External items are tried first, in the order ItemsAdder, Nexo, CraftEngine, only when the
     * plugin is an AxoProtectionBlock and the hook exists and reports available; a hook returning
     * null or air lets the next source try. This runs regardless of useConfiguredMaterial.
     */
    private ItemStack resolveBaseItem(FileConfiguration config, String path, Material fallbackMaterial, boolean useConfiguredMaterial) {
        if (plugin instanceof AxoProtectionBlock axo) {
            // Key chain is item.itemsadder, itemsadder, item.ia, ia; the first set value is used.
            String iaItem = config.getString(path + "item.itemsadder", config.getString(path + "itemsadder", config.getString(path + "item.ia", config.getString(path + "ia", null))));
            if (iaItem != null && !iaItem.isBlank() && axo.itemsAdderHook() != null && axo.itemsAdderHook().available()) {
                ItemStack hookStack = axo.itemsAdderHook().createItem(iaItem.trim());
                if (hookStack != null && !isAirMaterial(hookStack.getType())) {
                    return hookStack;
                }
            }
            String nexoItem = config.getString(path + "item.nexo", config.getString(path + "nexo", null));
            if (nexoItem != null && !nexoItem.isBlank() && axo.nexoHook() != null && axo.nexoHook().available()) {
                ItemStack hookStack = axo.nexoHook().createItem(nexoItem.trim());
                if (hookStack != null && !isAirMaterial(hookStack.getType())) {
                    return hookStack;
                }
            }
            String ceItem = config.getString(path + "item.craftengine", config.getString(path + "craftengine", config.getString(path + "item.ce", config.getString(path + "ce", null))));
            if (ceItem != null && !ceItem.isBlank() && axo.craftEngineHook() != null && axo.craftEngineHook().available()) {
                ItemStack hookStack = axo.craftEngineHook().createItem(ceItem.trim());
                if (hookStack != null && !isAirMaterial(hookStack.getType())) {
                    return hookStack;
                }
            }
        }
        Material material = fallbackMaterial;
        // Only when allowed, the material string is read and trimmed; it may carry an external
        // prefix, so ia:my_item asks the ItemsAdder hook for my_item, the text after the first
        // colon.
        if (useConfiguredMaterial) {
            String raw = config.getString(path + "item.material", config.getString(path + "material"));
            if (raw != null && !raw.isBlank()) {
                raw = raw.trim();
                if (plugin instanceof AxoProtectionBlock axo) {
                    if (raw.startsWith("itemsadder:") || raw.startsWith("ia:")) {
                        if (axo.itemsAdderHook() != null && axo.itemsAdderHook().available()) {
                            String id = raw.substring(raw.indexOf(':') + 1);
                            ItemStack hookStack = axo.itemsAdderHook().createItem(id);
                            if (hookStack != null && !isAirMaterial(hookStack.getType())) {
                                return hookStack;
                            }
                        }
                    } else if (raw.startsWith("nexo:")) {
                        if (axo.nexoHook() != null && axo.nexoHook().available()) {
                            String id = raw.substring(raw.indexOf(':') + 1);
                            ItemStack hookStack = axo.nexoHook().createItem(id);
                            if (hookStack != null && !isAirMaterial(hookStack.getType())) {
                                return hookStack;
                            }
                        }
                    } else if (raw.startsWith("craftengine:") || raw.startsWith("ce:")) {
                        if (axo.craftEngineHook() != null && axo.craftEngineHook().available()) {
                            String id = raw.substring(raw.indexOf(':') + 1);
                            ItemStack hookStack = axo.craftEngineHook().createItem(id);
                            if (hookStack != null && !isAirMaterial(hookStack.getType())) {
                                return hookStack;
                            }
                        }
                    }
                }
                // A prefixed value whose hook is missing or fails arrives here with its prefix
                // still in place; names that do not match, or match an air type, leave the
                // fallback material.
                Material parsed = Material.matchMaterial(raw);
                if (parsed != null && !isAirMaterial(parsed)) {
                    material = parsed;
                }
            }
        }
        // Final guard: air or null falls back to the given material, and to PAPER only when none
        // was given; an AIR fallback therefore still yields AIR.
        if (material == null || isAirMaterial(material)) {
            material = fallbackMaterial == null ? Material.PAPER : fallbackMaterial;
        }
        return new ItemStack(material);
    }

    /**
     * Resuelve la ruta base de un ítem: sección exacta en items/buttons, coincidencia sin
     * distinguir mayúsculas, sección en la raíz o, en último caso, items.&lt;item&gt;.
     */
    private String resolveItemBasePath(FileConfiguration config, String item) {
        // Every returned path ends with a dot so callers append keys directly. Example: item BACK
        // with a key back under items misses the exact lookup and resolves to items.back.; with no
        // match at all items.BACK. is returned and every lookup then uses its default.
        String base = itemSectionPath(config, item);
        if (base != null) {
            return base + ".";
        }
        ConfigurationSection itemsSec = config.getConfigurationSection("items");
        if (itemsSec != null) {
            for (String key : itemsSec.getKeys(false)) {
                if (key.equalsIgnoreCase(item)) return "items." + key + ".";
            }
        }
        ConfigurationSection buttonsSec = config.getConfigurationSection("buttons");
        if (buttonsSec != null) {
            for (String key : buttonsSec.getKeys(false)) {
                if (key.equalsIgnoreCase(item)) return "buttons." + key + ".";
            }
        }
        // A top-level section named after the item is accepted too, e.g. filler resolves to
        // filler.
        if (config.isConfigurationSection(item)) {
            return item + ".";
        }
        return "items." + item + ".";
    }

    /**
     * The nested item.<key> is checked before <key>; a blank string counts as missing.
     */
    private String resolveItemString(FileConfiguration config, String path, String key, String fallback) {
        if (config == null) return fallback;
        String val = config.getString(path + "item." + key);
        if (val != null && !val.isBlank()) return val;
        val = config.getString(path + key);
        if (val != null && !val.isBlank()) return val;
        return fallback;
    }

    /**
     * Returns only values stored as lists, nested item.<key> first; a single string is ignored and
     * the fallback used.
     */
    private List<String> resolveItemStringList(FileConfiguration config, String path, String key, List<String> fallback) {
        if (config == null) return fallback;
        if (config.isList(path + "item." + key)) {
            return config.getStringList(path + "item." + key);
        }
        if (config.isList(path + key)) {
            return config.getStringList(path + key);
        }
        return fallback;
    }

    /**
     * A head section takes precedence; otherwise skull_owner or skull_name and skull_texture or
     * skull_url are read, and the stack is returned as is when both are blank.
     */
    private ItemStack applyHeadOrSkull(FileConfiguration config, String path, ItemStack itemStack, String profileKey, Map<String, String> placeholders) {
        if (config == null || itemStack == null) return itemStack;
        ConfigurationSection headSec = config.getConfigurationSection(path + "head");
        if (headSec != null) {
            return applyHead(headSec, itemStack, profileKey, placeholders);
        }
        String owner = resolveItemString(config, path, "skull_owner", resolveItemString(config, path, "skull_name", ""));
        String texture = resolveItemString(config, path, "skull_texture", resolveItemString(config, path, "skull_url", ""));
        if (owner.isBlank() && texture.isBlank()) return itemStack;
        return MenuItemBuilder.cleanTooltip(HeadUtil.applyToItem(itemStack, owner, texture, profileKey, placeholders));
    }


    /**
     * Treats null, AIR and every material whose name ends in _AIR as air, so CAVE_AIR and VOID_AIR
     * are rejected as well.
     */
    private static boolean isAirMaterial(Material material) {
        if (material == null) {
            return true;
        }
        return material == Material.AIR || material.name().endsWith("_AIR");
    }

    /**
     * Applies unless enabled is explicitly false; owner comes from owner or player, texture from
     * texture, base64 or value, and nothing changes when both are blank.
     */
    private ItemStack applyHead(ConfigurationSection section, ItemStack itemStack, String profileKey, Map<String, String> placeholders) {
        if (section == null || !section.getBoolean("enabled", true)) {
            return itemStack;
        }
        String owner = firstNonBlank(section, "owner", "player");
        String texture = firstNonBlank(section, "texture", "base64", "value");
        if (owner.isBlank() && texture.isBlank()) {
            return itemStack;
        }
        return MenuItemBuilder.cleanTooltip(HeadUtil.applyToItem(itemStack, owner, texture, profileKey, placeholders));
    }

    /**
     * Returns the first trimmed non-blank value among the given keys, or an empty string so
     * callers can test isBlank without a null check.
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
     * Builds a new mutable map so the caller's map is never changed; player and viewer keys are
     * added only for Player viewers and only where the caller did not set them, so a console
     * sender gets none.
     */
    private Map<String, String> viewerPlaceholders(CommandSender viewer, Map<String, String> placeholders) {
        Map<String, String> values = new HashMap<>();
        if (placeholders != null) {
            values.putAll(placeholders);
        }
        if (viewer instanceof Player player) {
            values.putIfAbsent("player", player.getName());
            values.putIfAbsent("player_uuid", player.getUniqueId().toString());
            values.putIfAbsent("viewer", player.getName());
            values.putIfAbsent("viewer_uuid", player.getUniqueId().toString());
        }
        return values;
    }

    /**
     * Builds the working configuration of one built-in menu: ensures the file exists, parses it
     * strictly, then lets the resource updater merge defaults and run migrations before
     * validation.
     */
    private FileConfiguration loadMenu(String menu) {
        File file = new File(folder, menu + ".yml");
        // Defaults come from the bundled menu/<name>.yml when present, otherwise from the code
        // builders.
        YamlConfiguration defaults = loadResourceDefaults(menu);
        
        // Si el archivo no existe, se copia desde el JAR; si el JAR no lo incluye,
        // se guardan los valores por defecto generados por código.
        if (!file.exists()) {
            // A missing file is created once: the bundled resource is copied byte for byte, or the
            // code defaults are saved; failures are only logged, and the parse below then takes
            // the fallback path.
            try (InputStream resourceStream = plugin.getResource("menu/" + menu + ".yml")) {
                if (resourceStream != null) {
                    Files.copy(resourceStream, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    defaults.save(file);
                }
                plugin.getLogger().info("[AxoProtectionBlock] Configuración inicial generada para el menú: " + menu + ".yml");
            } catch (Exception e) {
                plugin.getLogger().warning("[AxoProtectionBlock] Error al crear " + file.getName() + ": " + e.getMessage());
            }
        }

        // Se carga el archivo con un YamlConfiguration sin defaults para poder detectar sintaxis inválida.
        YamlConfiguration current = new YamlConfiguration();
        try {
            // Parsed with no defaults attached, so a syntax error surfaces as an exception instead
            // of being masked by default values.
            current.load(file);
        } catch (Exception e) {
            plugin.getLogger().severe("[AxoProtectionBlock] ¡Error de sintaxis YAML al leer '" + file.getName() + "'! " + e.getMessage());
            plugin.getLogger().warning("[AxoProtectionBlock] Tu archivo NO ha sido modificado. Se conservará la configuración funcional previa en memoria.");
            
            // Si falla el parsing del archivo del usuario, devolvemos el fallback guardado anteriormente para no romper el GUI
            FileConfiguration fallback = fallbackConfigs.get(menu);
            if (fallback != null) return fallback;
            return defaults;
        }

        // Actualiza el archivo con los valores por defecto y aplica las migraciones según schema-version.
        current = resourceUpdater.update(defaults, file, "menu/" + menu + ".yml", (source, loaded) -> {
            // The migration callback receives the defaults as source and the file's content as
            // loaded and returns whether it changed anything; the two shop-refund menus are exempt
            // from language-reference replacement.
            boolean migrateLanguageReferences = !menu.equals("shop-refund")
                && !menu.equals("shop-refund-confirm");
            boolean changed = migrateLanguageReferences
                && replaceMenuLanguageReferences(source, loaded);
            // A file without schema-version counts as version 0, and defaults without one target
            // 1.
            int currentVersion = loaded.getInt("schema-version", 0);
            int targetVersion = source.getInt("schema-version", 1);
            // For a current file only the language-reference result is reported as a change.
            if (currentVersion >= targetVersion) return changed;

            // Stages run cumulatively, so an old file passes through every later one. Example for
            // manage at 27 slots: repairDefaultSize makes it 36, repairManageLayout moves back
            // from 22 to 31, then upgradeManageLayoutV2 makes it 54 and moves back from 31 to 49.
            if (currentVersion < 1) {
                changed |= repairDefaultSize(menu, source, loaded);
                changed |= repairManageLayout(menu, loaded);
                changed |= repairMembersLayout(menu, loaded);
                changed |= repairMemberFlagsLayout(menu, loaded);
                changed |= repairGuestPermissionsLayout(menu, loaded);
            }
            if (currentVersion < 2) {
                changed |= upgradeManageLayoutV2(menu, loaded);
                changed |= upgradeMemberFlagsLayoutV2(menu, loaded);
                changed |= upgradeGuestPermissionsLayoutV2(menu, loaded);
            }
            if (currentVersion < 3) {
                changed |= upgradeMemberFlagsLayoutV3(menu, loaded);
            }
            // After the layout stages, every item slot outside the resulting size is repaired from
            // the defaults.
            changed |= repairInvalidSlots(source, loaded);
            if (migrateLanguageReferences) {
                changed |= replaceMenuLanguageReferences(source, loaded);
            }
            // The version is stamped and true returned, so a migrated file counts as changed even
            // when no stage touched it.
            loaded.set("schema-version", targetVersion);
            return true;
        });

        // Validation issues are only logged; the configuration is returned either way.
        MenuValidationReport report = MenuValidator.validate(menu, current);
        if (report.hasIssues()) report.logTo(plugin.getLogger());
        return current;
    }

    /**
     * Loads the bundled resource as UTF-8; a missing resource or any read or parse error falls
     * back to the code-built defaults.
     */
    private YamlConfiguration loadResourceDefaults(String menu) {
        YamlConfiguration config = new YamlConfiguration();
        try (InputStream resourceStream = plugin.getResource("menu/" + menu + ".yml")) {
            if (resourceStream != null) {
                config.load(new InputStreamReader(resourceStream, StandardCharsets.UTF_8));
                return config;
            }
        } catch (Exception ignored) {
        }
        return defaults(menu);
    }

    /**
     * Only a member-flags file still at 27 slots with back at 22, where missing keys count as
     * those values, is enlarged to 45 with back moved to 40; other layouts are left alone.
     */
    private boolean upgradeMemberFlagsLayoutV2(String menu, ConfigurationSection configuration) {
        if (!menu.equals("member-flags")) {
            return false;
        }
        boolean defaultCompactLayout = normalizeInventorySize(configuration.getInt("size", 27)) == 27
            && configuration.getInt("items.back.slot", 22) == 22;
        if (!defaultCompactLayout) {
            return false;
        }
        configuration.set("size", 45);
        configuration.set("items.back.slot", 40);
        return true;
    }

    /**
     * Applies only to a 36-slot manage menu: sets 54 slots and moves each button still on its old
     * slot, while a button the owner moved keeps its place. Returns true even when no button
     * moved, since the size itself changed.
     */
    private boolean upgradeManageLayoutV2(String menu, ConfigurationSection configuration) {
        if (!menu.equals("manage") || normalizeInventorySize(configuration.getInt("size", 36)) != 36) {
            return false;
        }
        configuration.set("size", 54);
        moveSlotIfCurrent(configuration, "hologram-toggle", 18, 19);
        moveSlotIfCurrent(configuration, "enter-message-toggle", 19, 20);
        moveSlotIfCurrent(configuration, "leave-message-toggle", 20, 21);
        moveSlotIfCurrent(configuration, "hide", 21, 22);
        moveSlotIfCurrent(configuration, "enter-message", 22, 23);
        moveSlotIfCurrent(configuration, "leave-message", 23, 24);
        moveSlotIfCurrent(configuration, "logs", 24, 25);
        moveSlotIfCurrent(configuration, "backups", 25, 30);
        moveSlotIfCurrent(configuration, "chunk-claims", 26, 32);
        moveSlotIfCurrent(configuration, "merge-auto-toggle", 28, 39);
        moveSlotIfCurrent(configuration, "merge-unlink", 34, 41);
        moveSlotIfCurrent(configuration, "back", 31, 49);
        return true;
    }

    /**
     * Same rule as upgradeMemberFlagsLayoutV2, applied to the guest permissions menu.
     */
    private boolean upgradeGuestPermissionsLayoutV2(String menu, ConfigurationSection configuration) {
        if (!menu.equals("guest-permissions")) {
            return false;
        }
        boolean defaultCompactLayout = normalizeInventorySize(configuration.getInt("size", 27)) == 27
            && configuration.getInt("items.back.slot", 22) == 22;
        if (!defaultCompactLayout) {
            return false;
        }
        configuration.set("size", 45);
        configuration.set("items.back.slot", 40);
        return true;
    }

    /**
     * Turns the fixed slots of an older member-flags layout back into auto: FLIGHT at 0 and the
     * listed flags from 1 onward in list order, so ENTRY at 1, BLOCK_BREAK at 2 and TRAMPLE_BLOCKS
     * at 14. A flag the owner moved keeps its slot.
     */
    private boolean upgradeMemberFlagsLayoutV3(String menu, ConfigurationSection configuration) {
        if (!menu.equals("member-flags")) {
            return false;
        }
        boolean changed = replaceAutoSlotIfCurrent(configuration, "FLIGHT", 0);
        List<ProtectionFlag> previousOrder = List.of(
            ProtectionFlag.ENTRY,
            ProtectionFlag.BLOCK_BREAK,
            ProtectionFlag.BLOCK_PLACE,
            ProtectionFlag.INTERACT,
            ProtectionFlag.CONTAINER_ACCESS,
            ProtectionFlag.DOORS,
            ProtectionFlag.BUTTONS,
            ProtectionFlag.LEVERS,
            ProtectionFlag.PVP,
            ProtectionFlag.PLAYER_DAMAGE,
            ProtectionFlag.ENTITY_DAMAGE,
            ProtectionFlag.MOB_DAMAGE,
            ProtectionFlag.LIGHTER,
            ProtectionFlag.TRAMPLE_BLOCKS
        );
        for (int index = 0; index < previousOrder.size(); index++) {
            changed |= replaceAutoSlotIfCurrent(configuration, previousOrder.get(index).name(), index + 1);
        }
        return changed;
    }

    /**
     * Sets the slot to auto when it is missing, already auto, or equal to currentSlot as a number
     * or numeric string; other numbers and unparseable strings are left alone and return false.
     */
    private boolean replaceAutoSlotIfCurrent(
        ConfigurationSection configuration,
        String flagName,
        int currentSlot
    ) {
        String path = "flags." + flagName + ".slot";
        Object value = configuration.get(path);
        // A number on any other slot means the flag was placed elsewhere, so it is kept.
        if (value instanceof Number number && number.intValue() != currentSlot) {
            return false;
        }
        if (value instanceof String text && !text.equalsIgnoreCase("auto")) {
            try {
                if (Integer.parseInt(text.trim()) != currentSlot) {
                    return false;
                }
            } catch (NumberFormatException exception) {
                return false;
            }
        }
        // Reached for a missing value, an equal number, an equal numeric string or an existing
        // auto.
        configuration.set(path, "auto");
        return true;
    }

    /**
     * Only for manage with defaults at 54 slots and protections with defaults at 36: a file at 27
     * slots, or without size, is set to 36; other menus and sizes are untouched.
     */
    private boolean repairDefaultSize(String menu, ConfigurationSection defaults, ConfigurationSection configuration) {
        int targetSize = defaults.getInt("size", 27);
        if (!List.of("manage", "protections").contains(menu) || (menu.equals("manage") ? targetSize != 54 : targetSize != 36)) {
            return false;
        }
        if (configuration.getInt("size", 27) != 27) {
            return false;
        }
        configuration.set("size", 36);
        return true;
    }

    /**
     * Applies to a 36-slot manage menu only, moving four buttons that still sit on their older
     * slots, such as hide from 19 to 21.
     */
    private boolean repairManageLayout(String menu, ConfigurationSection configuration) {
        if (!menu.equals("manage") || normalizeInventorySize(configuration.getInt("size", 27)) != 36) {
            return false;
        }
        boolean changed = false;
        changed |= moveSlotIfCurrent(configuration, "hide", 19, 21);
        changed |= moveSlotIfCurrent(configuration, "enter-message", 20, 22);
        changed |= moveSlotIfCurrent(configuration, "leave-message", 21, 23);
        changed |= moveSlotIfCurrent(configuration, "back", 22, 31);
        return changed;
    }

    /**
     * Reorders the three add buttons of the members menu when each still sits on its old slot:
     * add-owner 7 to 6, add 8 to 7, add-guest 6 to 8.
     */
    private boolean repairMembersLayout(String menu, ConfigurationSection configuration) {
        if (!menu.equals("members")) {
            return false;
        }
        boolean changed = false;
        changed |= moveSlotIfCurrent(configuration, "add-owner", 7, 6);
        changed |= moveSlotIfCurrent(configuration, "add", 8, 7);
        changed |= moveSlotIfCurrent(configuration, "add-guest", 6, 8);
        return changed;
    }

    /**
     * Recognizes the old 54-slot member-flags layout by its size and navigation slots, with
     * missing keys counting as matching, and shrinks it to 27 with its controls moved to the
     * bottom row; the version 2 stage then enlarges it to 45 with back at 40.
     */
    private boolean repairMemberFlagsLayout(String menu, ConfigurationSection configuration) {
        if (!menu.equals("member-flags")) {
            return false;
        }
        boolean legacyLayout = normalizeInventorySize(configuration.getInt("size", 54)) == 54
            && configuration.getInt("items.previous.slot", 45) == 45
            && configuration.getInt("items.back.slot", 49) == 49
            && configuration.getInt("items.next.slot", 53) == 53;
        if (!legacyLayout) {
            return false;
        }
        boolean changed = false;
        // Reaching this point always changes the size, so changed is true whatever the individual
        // moves return.
        configuration.set("size", 27);
        changed = true;
        changed |= moveSlotIfCurrent(configuration, "empty", 22, 13);
        changed |= moveSlotIfCurrent(configuration, "previous", 45, 18);
        changed |= moveSlotIfCurrent(configuration, "back", 49, 22);
        changed |= moveSlotIfCurrent(configuration, "next", 53, 26);
        return changed;
    }

    /**
     * Same idea for guest permissions: a 54-slot layout with back at 45 becomes 27 slots with back
     * at 22, and two default icons are swapped only if they still have their old materials.
     */
    private boolean repairGuestPermissionsLayout(String menu, ConfigurationSection configuration) {
        if (!menu.equals("guest-permissions")) {
            return false;
        }
        boolean legacyLayout = normalizeInventorySize(configuration.getInt("size", 54)) == 54
            && configuration.getInt("items.back.slot", 45) == 45;
        if (!legacyLayout) {
            return false;
        }
        boolean changed = false;
        configuration.set("size", 27);
        changed = true;
        changed |= moveSlotIfCurrent(configuration, "back", 45, 22);
        // interact changes only while still OAK_BUTTON and entry only while still OAK_DOOR; the
        // two paths differ, so the first swap cannot feed the second.
        changed |= replaceStringIfCurrent(configuration, "items.interact.material", "OAK_BUTTON", "OAK_DOOR");
        changed |= replaceStringIfCurrent(configuration, "items.entry.material", "OAK_DOOR", "ENDER_PEARL");
        return changed;
    }

    /**
     * Moves the item only when its slot still equals currentSlot; a missing slot also counts as
     * current and receives targetSlot. Returns whether anything was set.
     */
    private boolean moveSlotIfCurrent(ConfigurationSection configuration, String item, int currentSlot, int targetSlot) {
        String path = "items." + item + ".slot";
        if (configuration.getInt(path, currentSlot) != currentSlot) {
            return false;
        }
        configuration.set(path, targetSlot);
        return true;
    }

    /**
     * Replaces only when the current value matches case-insensitively; a missing value counts as
     * matching and receives targetValue.
     */
    private boolean replaceStringIfCurrent(ConfigurationSection configuration, String path, String currentValue, String targetValue) {
        if (!configuration.getString(path, currentValue).equalsIgnoreCase(currentValue)) {
            return false;
        }
        configuration.set(path, targetValue);
        return true;
    }

    /**
     * For every item in the file, a slot that is missing or outside the normalized size is
     * replaced by the default's slot if that fits, otherwise by the last slot; nothing happens
     * when either side lacks an items section.
     */
    private boolean repairInvalidSlots(ConfigurationSection defaults, ConfigurationSection configuration) {
        ConfigurationSection items = configuration.getConfigurationSection("items");
        ConfigurationSection defaultItems = defaults.getConfigurationSection("items");
        if (items == null || defaultItems == null) {
            return false;
        }
        boolean changed = false;
        int size = normalizeInventorySize(configuration.getInt("size", 27));
        for (String item : items.getKeys(false)) {
            String slotPath = item + ".slot";
            int configuredSlot = items.getInt(slotPath, -1);
            if (configuredSlot >= 0 && configuredSlot < size) {
                continue;
            }
            // Example with 27 slots: slot 30 with default 22 gives 22, while no default slot or a
            // default of 50 gives 26.
            int defaultSlot = defaultItems.getInt(slotPath, Math.max(0, size - 1));
            items.set(slotPath, defaultSlot >= 0 && defaultSlot < size ? defaultSlot : Math.max(0, size - 1));
            changed = true;
        }
        return changed;
    }

    /**
     * Walks the default keys recursively and replaces user values that still point at lang:menu.
     * keys; keys that exist only in the user's file are never visited. In a list every such entry
     * is dropped and the default list is inserted once where the first one was: [a, lang:menu.x,
     * lang:menu.y, b] with defaults [D1, D2] becomes [a, D1, D2, b].
     */
    private boolean replaceMenuLanguageReferences(ConfigurationSection defaults, ConfigurationSection configuration) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            if (defaults.isConfigurationSection(key)) {
                // Sections are followed only when both sides have them; a section the user
                // replaced with a plain value is left alone.
                if (configuration.isConfigurationSection(key)) {
                    changed |= replaceMenuLanguageReferences(defaults.getConfigurationSection(key), configuration.getConfigurationSection(key));
                }
                continue;
            }
            Object defaultValue = defaults.get(key);
            Object currentValue = configuration.get(key);
            // A string referencing a menu language key is replaced whole by the default text;
            // other strings are kept.
            if (defaultValue instanceof String && currentValue instanceof String currentText) {
                if (currentText.startsWith("lang:menu.")) {
                    configuration.set(key, defaultValue);
                    changed = true;
                }
                continue;
            }
            // Only lists whose default is also a list and that hold at least one reference are
            // rewritten.
            if (defaultValue instanceof List<?> defaultList && currentValue instanceof List<?> currentList && currentList.stream().anyMatch(entry -> entry instanceof String text && text.startsWith("lang:menu."))) {
                List<Object> migrated = new ArrayList<>();
                boolean insertedDefault = false;
                for (Object value : currentList) {
                    if (value instanceof String text && text.startsWith("lang:menu.")) {
                        if (!insertedDefault) {
                            migrated.addAll(defaultList);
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
        return changed;
    }

    /**
     * Returns a new list with the same strings, or an empty list as soon as any entry is not a
     * string.
     */
    private List<String> stringList(List<?> values) {
        List<String> lines = new ArrayList<>(values.size());
        for (Object value : values) {
            if (value instanceof String line) {
                lines.add(line);
            } else {
                return List.of();
            }
        }
        return lines;
    }

    /**
     * Runs cleanText over every string and string list entry, recursing into subsections;
     * non-string list entries are kept, and a key is rewritten only when its text actually
     * changed.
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
                List<Object> repairedList = new ArrayList<>(list.size());
                boolean listChanged = false;
                for (Object entry : list) {
                    if (entry instanceof String entryText) {
                        String repaired = cleanText(entryText);
                        repairedList.add(repaired);
                        listChanged |= !repaired.equals(entryText);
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
     * Applies a fixed, ordered list of plain substring replacements: first some escaped character
     * sequences are swapped for single characters, then several Spanish words written without
     * accents get them, and Click para or click para becomes Haz clic para or haz clic para.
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
            .replace("proteccion", "protección")
            .replace("Proteccion", "Protección")
            .replace("dueno", "dueño")
            .replace("Dueno", "Dueño")
            .replace("Anadir", "Añadir")
            .replace("anadir", "añadir")
            .replace("accion", "acción")
            .replace("Accion", "Acción")
            .replace("busqueda", "búsqueda")
            .replace("Busqueda", "Búsqueda")
            .replace("eliminacion", "eliminación")
            .replace("Eliminacion", "Eliminación")
            .replace("Administracion", "Administración")
            .replace("administracion", "administración")
            .replace("confirmacion", "confirmación")
            .replace("Confirmacion", "Confirmación")
            .replace("Click para", "Haz clic para")
            .replace("click para", "haz clic para");
    }

    /**
     * Code-built defaults, used when the jar has no resource for a menu: every menu starts enabled
     * at 27 slots with a schema version for its layout stage, and the per-menu builder may change
     * the size. Menus without a builder, such as the shop-refund and subzone menus, get only a
     * generic title.
     */
    private YamlConfiguration defaults(String menu) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("enabled", true);
        // A file created from these defaults already carries its target version, so the migration
        // stages for older layouts do not run on it; member-flags starts at 3.
        final int schemaVersion = switch (menu) {
            case "member-flags" -> 3;
            case "manage", "guest-permissions", "member-permissions" -> 2;
            default -> 1;
        };
        config.set("schema-version", schemaVersion);
        config.set("size", 27);

        switch (menu) {
            case "main" -> defaultsMain(config);
            case "protections" -> defaultsProtections(config);
            case "manage" -> defaultsManage(config);
            case "chunk-claims" -> defaultsChunkClaims(config);
            case "members" -> defaultsMembers(config);
            case "player-selector" -> defaultsPlayerSelector(config);
            case "flag-permissions" -> defaultsFlagPermissions(config);
            case "member-flags" -> defaultsMemberFlags(config);
            case "guest-permissions" -> defaultsGuestPermissions(config);
            case "member-permissions" -> defaultsMemberPermissions(config);
            case "flags" -> defaultsFlags(config);
            case "backups" -> defaultsBackups(config);
            case "logs" -> defaultsLogs(config);
            case "admin" -> defaultsAdmin(config);
            case "homes" -> defaultsHomes(config);
            case "confirm" -> defaultsConfirm(config);
            default -> config.set("title", "&8Menu");
        }
        return config;
    }

    /**
     * Main menu: filler off with AIR material, plus five buttons around the middle of the
     * inventory.
     */
    private void defaultsMain(YamlConfiguration config) {
        config.set("title", "&8AxoProtectionBlock");
        config.set("filler.enabled", false);
        config.set("filler.material", "AIR");
        config.set("filler.name", "&r");
        item(config, "protections", 10, "CHEST", "&aMis protecciones", "&7Ver y administrar tus protecciones.");
        // The no-region status text is stored inside the current item's section.
        item(config, "current", 12, "BEACON", "&bProtección actual", "&7%status%");
        config.set("items.current.status.none", "No estás dentro de una protección.");
        item(config, "homes", 14, "ENDER_PEARL", "&dHomes", "&7Ver homes disponibles.");
        item(config, "help", 16, "BOOK", "&eAyuda", "&7Mostrar comandos disponibles.");
        item(config, "admin", 22, "REDSTONE_TORCH", "&cAdministracion", "&7Ver protecciones del servidor.");
    }

    /**
     * Protections list: one region template at slot 0 plus the shared navigation buttons, at 36
     * slots.
     */
    private void defaultsProtections(YamlConfiguration config) {
        config.set("size", 36);
        config.set("title", "&8Mis protecciones");
        item(config, "region", 0, "EMERALD_BLOCK", "&a%region%", "&7ID: &f%id%", "&7Mundo: &f%world%", "&7Bloque: &f%x%, %y%, %z%", "&7Radio: &f%radius%", "&eHaz clic para administrar");
        navigation(config);
    }

    /**
     * Manage defaults already use the 54-slot version 2 layout, matching the targets of
     * upgradeManageLayoutV2, such as back at 49.
     */
    private void defaultsManage(YamlConfiguration config) {
        config.set("size", 54);
        config.set("title", "&8%region%");
        item(config, "info", 4, "PAPER", "&b&lDATOS DE LA PROTECCIÓN", "&8Resumen de esta región", "", "&bIdentidad", "&7Nombre: &f%region%", "&7Dueño principal: &f%owner%", "", "&bAcceso", "&7Dueños totales: &f%owners%", "&7Co-dueños: &f%co_owners%", "&7Miembros: &f%members%", "&7Invitados: &f%guests%", "", "&bTerreno", "&7Mundo: &f%world%", "&7Área X/Z: &a%size_x%x%size_z%", "&7Altura: &a%size_y%", "&7Centro: &f%x%, %y%, %z%", "&7Límites: &3%min_x%, %min_z% &7-> &3%max_x%, %max_z%", "", "&7Oculto: &f%hidden% &8| &7Vuelo: &f%flight%");
        item(config, "home", 10, "ENDER_PEARL", "&dIr al home");
        item(config, "protector", 11, "COMPASS", "&aIr al bloque protector");
        item(config, "members", 12, "PLAYER_HEAD", "&eMiembros");
        // The members button shows the owner's head through the %owner% placeholder with no fixed
        // texture.
        head(config, "members", "%owner%", "");
        item(config, "flags", 13, "REPEATER", "&6Configurar flags");
        item(config, "set-home", 14, "LODESTONE", "&bEstablecer home", "&7Debes estar dentro de esta protección.");
        item(config, "rename", 15, "NAME_TAG", "&aRenombrar");
        item(config, "delete", 16, "TNT", "&cEliminar protección", "&7Requiere confirmación.");
        item(config, "hologram-toggle", 19, "LIME_DYE", "&aHolograma flotante", "&7Estado: &f%hologram_status%", "&eHaz clic para alternar.");
        item(config, "enter-message-toggle", 20, "LIME_DYE", "&aMostrar entrada", "&7Estado: &f%enter_message_status%", "&eHaz clic para alternar.");
        item(config, "leave-message-toggle", 21, "LIME_DYE", "&aMostrar salida", "&7Estado: &f%leave_message_status%", "&eHaz clic para alternar.");
        item(config, "hide", 22, "ENDER_EYE", "&bOcultar bloque", "&7Actual: &f%hidden%", "&eHaz clic para alternar.");
        item(config, "enter-message", 23, "OAK_SIGN", "&bMensaje de entrada", "&7Estado: &f%enter_message_status%", "&7Actual: &f%enter_message%", "", "&8Placeholders disponibles:", "&7%message_placeholders_primary%", "&7%message_placeholders_size%", "&eHaz clic para editar.");
        item(config, "leave-message", 24, "SPRUCE_SIGN", "&bMensaje de salida", "&7Estado: &f%leave_message_status%", "&7Actual: &f%leave_message%", "", "&8Placeholders disponibles:", "&7%message_placeholders_primary%", "&7%message_placeholders_size%", "&eHaz clic para editar.");
        // These are the help lines resolveLore appends under the enter-message button;
        // %message_status% and %message_current% are filled from the enter_message placeholders.
        config.set("message-help.enter-message", List.of(
            "&7Se muestra cuando un jugador entra.",
            "&7Estado: &f%message_status%",
            "&7Mensaje guardado:",
            "&f%message_current%",
            "&bEjemplo para escribir:",
            "&fEstás entrando a la protección de %owner%",
            "&7%owner% &8→ &7Nombre del dueño",
            "&7%region% &8→ &7Nombre de la protección",
            "&7%player% &8→ &7Jugador que entra",
            "&eHaz clic y escribe el mensaje."
        ));
        config.set("message-help.leave-message", List.of(
            "&7Se muestra cuando un jugador sale.",
            "&7Estado: &f%message_status%",
            "&7Mensaje guardado:",
            "&f%message_current%",
            "&bEjemplo para escribir:",
            "&fEstás saliendo de la protección de %owner%",
            "&7%owner% &8→ &7Nombre del dueño",
            "&7%region% &8→ &7Nombre de la protección",
            "&7%player% &8→ &7Jugador que sale",
            "&eHaz clic y escribe el mensaje."
        ));
        item(config, "logs", 25, "PAPER", "&eLogs de la protección",
            "&7Mira el historial de acciones", "&7realizadas dentro de esta protección.",
            "", "&aHaz clic para abrir");

        item(config, "backups", 30, "BOOKSHELF", "&bBackups",
            "&7Gestiona copias de seguridad", "&7guardadas de esta protección.",
            "", "&aHaz clic para abrir");
        item(config, "chunk-claims", 32, "MAP", "&aChunks", "&7Administra chunks reclamados.", "&7Actual: &f%chunks%");
        item(config, "merge-auto-toggle", 39, "LIME_DYE", "&aMerge automático", "&7Estado: &f%auto_merge%", "&7Grupo actual: &f%merge_group%",
            "", "&7Permite que esta protección se una", "&7a otras protecciones adyacentes.",
            "", "&eHaz clic para alternar.");
        item(config, "merge-unlink", 41, "SHEARS", "&cSeparar del Merge", "&7Estado del Merge: &f%is_merged%", "&7Grupo: &f%merge_group%",
            "", "&7Separa esta protección del grupo", "&7para que sea independiente.",
            "&7El merge automático se desactivará.",
            "", "&cHaz clic para separar.");
        item(config, "back", 49, "BARRIER", "&cVolver");
    }

    private void defaultsChunkClaims(YamlConfiguration config) {
        config.set("size", 36);
        config.set("title", "&8Chunks de %region%");
        item(config, "info", 4, "MAP", "&bDatos de chunks", "&7Protección: &f%region%", "&7Chunks: &f%chunks%&7/&f%limit%", "&7Disponibles: &f%available%", "&7Bloque: &f%material%");
        item(config, "add", 11, "LIME_CONCRETE", "&aAñadir chunk actual", "&7El chunk debe tocar esta protección.");
        item(config, "remove", 13, "RED_CONCRETE", "&cEliminar chunk actual", "&7No puede separar la protección.");
        item(config, "chunks", 15, "FILLED_MAP", "&eChunks reclamados", "&f%chunk_list%");
        item(config, "teleport", 22, "ENDER_PEARL", "&dIr al bloque principal", "&7Requiere permiso de teletransporte.");
        item(config, "back", 31, "BARRIER", "&cVolver");
    }

    /**
     * Members menu stays at 27 slots; the co-owner and member templates both start at slot 9.
     */
    private void defaultsMembers(YamlConfiguration config) {
        config.set("title", "&8Miembros de %region%");
        item(config, "owner", 0, "GOLDEN_HELMET", "&6Dueño", "&f%owner%");
        item(config, "add-owner", 6, "GOLD_BLOCK", "&6Añadir co-dueño", "&7Abre el selector de jugadores conectados.");
        item(config, "add", 7, "LIME_CONCRETE", "&aAñadir miembro", "&7Abre el selector de jugadores conectados.");
        item(config, "co-owner", 9, "PLAYER_HEAD", "&6%player%", "&7Co-dueño", "&7Haz clic para eliminar.");
        head(config, "co-owner", "%player%", "");
        item(config, "member", 9, "PLAYER_HEAD", "&e%player%", "&7Miembro", "&7Haz clic para administrar permisos.");
        head(config, "member", "%player%", "");
        navigation(config);
        item(config, "close", 24, "OAK_DOOR", "&cCerrar");
    }

    /**
     * Player selector: 54 slots with a border template, the player template at 10 and paging
     * controls at 45, 49 and 53.
     */
    private void defaultsPlayerSelector(YamlConfiguration config) {
        config.set("size", 54);
        config.set("title", "&8Añadir %role%");
        config.set("roles.member", "miembro");
        config.set("roles.co-owner", "co-dueño");
        item(config, "border", 0, "LIGHT_BLUE_STAINED_GLASS_PANE", "&r");
        item(config, "player", 10, "PLAYER_HEAD", "&b%player%", "&7Añadir como &f%role%&7.", "&aHaz clic para seleccionar.");
        head(config, "player", "%player%", "");
        item(config, "empty", 22, "BARRIER", "&cNo hay jugadores disponibles", "&7Solo aparecen jugadores conectados", "&7que todavía se pueden añadir.");
        item(config, "previous", 45, "ARROW", "&eAnterior");
        item(config, "back", 49, "BARRIER", "&cVolver");
        item(config, "next", 53, "ARROW", "&aSiguiente");
    }

    private void defaultsFlagPermissions(YamlConfiguration config) {
        config.set("title", "&8Flags de %region%");
        item(config, "member-flags", 11, "PLAYER_HEAD", "&eFlags de miembros", "&7Configura permisos individuales", "&7para miembros de la protección.");
        item(config, "public-flags", 15, "YELLOW_CONCRETE", "&6Flags públicas", "&7Configura lo que pueden hacer", "&7visitantes y no miembros.");
        item(config, "back", 22, "BARRIER", "&cVolver");
    }

    /**
     * Member flag defaults: six state templates at slot 0, per-flag enabled and auto entries, and
     * back at 40 in 45 slots, matching the results of the version 2 and 3 migrations.
     */
    private void defaultsMemberFlags(YamlConfiguration config) {
        config.set("size", 45);
        config.set("title", "&8Flags de miembros");
        config.set("show-state-in-name", true);
        // The state templates use the keys in FLAG_STATUS_ITEMS, so with show-state-in-name true
        // their names can get the value appended.
        item(config, "enabled", 0, "LIME_DYE", "&a%flag%", "&7Estado por defecto: &f%value%", "&7Aplica a todos los miembros", "&7sin un permiso individual.", "&eHaz clic para desactivar.", "&eShift + clic derecho para heredar.");
        item(config, "disabled", 0, "GRAY_DYE", "&c%flag%", "&7Estado por defecto: &f%value%", "&7Aplica a todos los miembros", "&7sin un permiso individual.", "&eHaz clic para activar.", "&eShift + clic derecho para heredar.");
        item(config, "locked", 0, "GOLD_INGOT", "&6%flag%", "&7Estado: &6Bloqueada globalmente", "&7No puede modificarse aquí.");
        item(config, "general-enabled", 0, "LIME_DYE", "&a%flag% &8[General]", "&7Estado general: &f%value%", "&7Esta regla afecta a toda la protección.", "&eHaz clic para desactivar.", "&eShift + clic derecho para heredar.");
        item(config, "general-disabled", 0, "GRAY_DYE", "&c%flag% &8[General]", "&7Estado general: &f%value%", "&7Esta regla afecta a toda la protección.", "&eHaz clic para activar.", "&eShift + clic derecho para heredar.");
        item(config, "general-locked", 0, "GOLD_INGOT", "&6%flag% &8[General]", "&7Estado general: &6Bloqueada", "&7Esta regla afecta a toda la protección.", "&7No puede modificarse todavía.");
        defaultRoleFlagEntries(config);
        item(config, "back", 40, "BARRIER", "&cVolver");
    }

    private void defaultsGuestPermissions(YamlConfiguration config) {
        config.set("size", 45);
        config.set("title", "&8Permisos públicos");
        config.set("public-name", "Invitados");
        config.set("show-state-in-name", true);
        item(config, "enabled", 0, "LIME_DYE", "&a%flag%", "&7Estado: &f%value%",
            "&7Aplica a jugadores externos.",
            "&eHaz clic para desactivar.");
        item(config, "disabled", 0, "GRAY_DYE", "&c%flag%", "&7Estado: &f%value%",
            "&7Aplica a jugadores externos.",
            "&eHaz clic para activar.");
        item(config, "locked", 0, "GOLD_INGOT", "&6%flag%", "&7Estado: &6Bloqueada globalmente",
            "&7No puede modificarse aquí.");
        item(config, "general-enabled", 0, "LIME_DYE", "&a%flag% &8[General]", "&7Estado general: &f%value%",
            "&7Esta regla afecta a toda la protección.",
            "&eHaz clic para desactivar.",
            "&eShift + clic derecho para heredar.");
        item(config, "general-disabled", 0, "GRAY_DYE", "&c%flag% &8[General]", "&7Estado general: &f%value%",
            "&7Esta regla afecta a toda la protección.",
            "&eHaz clic para activar.",
            "&eShift + clic derecho para heredar.");
        item(config, "general-locked", 0, "GOLD_INGOT", "&6%flag% &8[General]", "&7Estado general: &6Bloqueada",
            "&7Esta regla afecta a toda la protección.",
            "&7No puede modificarse todavía.");
        defaultRoleFlagEntries(config);
        item(config, "back", 40, "BARRIER", "&cVolver");
    }

    private void defaultsMemberPermissions(YamlConfiguration config) {
        config.set("size", 54);
        config.set("title", "&8Permisos de %player%");
        config.set("show-state-in-name", true);
        config.set("remove-title", "&8Quitar miembro");
        item(config, "enabled", 0, "LIME_DYE", "&a%flag%", "&7Estado: &f%value%", "&7Jugador: &f%player%", "&eHaz clic para bloquear.");
        item(config, "disabled", 0, "GRAY_DYE", "&c%flag%", "&7Estado: &f%value%", "&7Jugador: &f%player%", "&eHaz clic para permitir.");
        item(config, "locked", 0, "GOLD_INGOT", "&6%flag%", "&7Estado: &6Bloqueada globalmente", "&7No puede modificarse aquí.");
        item(config, "general-enabled", 0, "LIME_DYE", "&a%flag% &8[General]", "&7Estado general: &f%value%", "&7Esta regla afecta a toda la protección.", "&eHaz clic para desactivar.", "&eShift + clic derecho para heredar.");
        item(config, "general-disabled", 0, "GRAY_DYE", "&c%flag% &8[General]", "&7Estado general: &f%value%", "&7Esta regla afecta a toda la protección.", "&eHaz clic para activar.", "&eShift + clic derecho para heredar.");
        item(config, "general-locked", 0, "GOLD_INGOT", "&6%flag% &8[General]", "&7Estado general: &6Bloqueada", "&7Esta regla afecta a toda la protección.", "&7No puede modificarse todavía.");
        defaultRoleFlagEntries(config);
        item(config, "back", 45, "BARRIER", "&cVolver");
        item(config, "remove-member", 49, "REDSTONE_BLOCK", "&cQuitar miembro",
            "&7Haz clic para eliminar a &f%player%", "&7de esta protección.");
    }

    /**
     * Every enum flag gets enabled true and slot auto, which flagSlot treats as using the caller's
     * fallback; FLIGHT is written explicitly as well.
     */
    private void defaultRoleFlagEntries(YamlConfiguration config) {
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            config.set("flags." + flag.name() + ".enabled", true);
            config.set("flags." + flag.name() + ".slot", "auto");
        }
        config.set("flags.FLIGHT.enabled", true);
        config.set("flags.FLIGHT.slot", "auto");
    }

    /**
     * Flags menu: an empty hidden-flags list, three state templates and a material for every flag,
     * read back by flagMaterial.
     */
    private void defaultsFlags(YamlConfiguration config) {
        config.set("title", "&8Reglas de %region%");
        config.set("show-state-in-name", true);
        config.set("hidden-flags", List.of());
        item(config, "enabled", 0, "LIME_DYE", "&a%flag%", "&7Estado: &f%value%", "&7Regla principal de protección.", "&eHaz clic para cambiar");
        item(config, "disabled", 0, "GRAY_DYE", "&c%flag%", "&7Estado: &f%value%", "&7Regla principal de protección.", "&eHaz clic para cambiar");
        item(config, "locked", 0, "GOLD_INGOT", "&6%flag%", "&7Estado: &f%value%", "&7Regla principal de protección.",
            "&7Costo: &a$%cost%", "&7Saldo: &f$%balance%", "&eHaz clic para desbloquear");
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            config.set("flag-materials." + flag.name(), defaultFlagMaterial(flag).name());
        }
        item(config, "back", 22, "BARRIER", "&cVolver");
    }

    /**
     * Backups: 54 slots, the backup template at 9 and paging on the bottom row.
     */
    private void defaultsBackups(YamlConfiguration config) {
        config.set("size", 54);
        config.set("title", "&8Backups de %region%");
        config.set("restore-title", "&8Restaurar backup");
        item(config, "create", 4, "WRITABLE_BOOK", "&aCrear backup manual", "&7Guardados: &f%count%&7/&f%max%",
            "&7La creación se procesa en batches.", "&eHaz clic para crear una copia.");
        item(config, "backup", 9, "BOOK", "&b%backup_short%", "&7Fecha: &f%date%", "&7Origen: &f%source%",
            "&7Bloques: &f%blocks%", "&7Mundo: &f%world%", "", "&eHaz clic para restaurar.");
        item(config, "empty", 22, "BARRIER", "&cSin backups", "&7Esta protección todavía no", "&7tiene backups guardados.");
        item(config, "previous", 45, "ARROW", "&eAnterior");
        item(config, "back", 49, "BARRIER", "&cVolver");
        item(config, "next", 53, "ARROW", "&aSiguiente");
    }

    /**
     * Logs: entry template at 0 with %rollback_hint% as its last lore line; filters and paging
     * fill the bottom row from 45 to 53.
     */
    private void defaultsLogs(YamlConfiguration config) {
        config.set("size", 54);
        config.set("title", "&8Logs de %region% - Pág. %page%");
        config.set("rollback-title", "&8Confirmar rollback");
        config.set("rollback-hint", "&cClic derecho para rollback");
        item(config, "entry", 0, "PAPER", "&e%action%",
            "&7Jugador: &f%player%",
            "&7Acción: &f%action%",
            "&7Fecha: &f%date%",
            "&7Ubicación: &f%world%, X: %x%, Y: %y%, Z: %z%",
            "&7Material: &f%material%",
            "&7Cantidad: &f%amount%",
            "&7Detalles: &f%details%",
            "%rollback_hint%");
        item(config, "previous", 45, "ARROW", "&eAnterior");
        item(config, "filter-player", 46, "PLAYER_HEAD", "&eFiltro: jugador", "&7Actual: &f%filter_player%", "&aClick para cambiar");
        item(config, "filter-type", 47, "HOPPER", "&eFiltro: tipo", "&7Actual: &f%filter_type%", "&aClick para cambiar");
        item(config, "filter-date", 48, "CLOCK", "&eFiltro: fecha", "&7Actual: &f%filter_date%", "&aClick para cambiar");
        item(config, "back", 49, "BARRIER", "&cVolver");
        item(config, "close", 50, "OAK_DOOR", "&cCerrar");
        item(config, "clear-filters", 51, "MILK_BUCKET", "&fLimpiar filtros", "&7Actual: &f%filter_summary%", "&aClick para limpiar");
        item(config, "next", 53, "ARROW", "&aSiguiente");
    }

    /**
     * An exhaustive switch expression over the enum, so adding a flag constant will not compile
     * until it gets a material here; ENTRY and DOORS share OAK_DOOR, and FIRE_SPREAD and LIGHTER
     * share FLINT_AND_STEEL.
     */
    private Material defaultFlagMaterial(ProtectionFlag flag) {
        return switch (flag) {
            case BLOCK_BREAK -> Material.IRON_PICKAXE;
            case BLOCK_PLACE -> Material.GRASS_BLOCK;
            case INTERACT -> Material.OAK_BUTTON;
            case CONTAINER_ACCESS -> Material.CHEST;
            case DOORS -> Material.OAK_DOOR;
            case BUTTONS -> Material.STONE_BUTTON;
            case LEVERS -> Material.LEVER;
            case PVP -> Material.IRON_SWORD;
            case PLAYER_DAMAGE -> Material.BOW;
            case ENTITY_DAMAGE -> Material.ARMOR_STAND;
            case EXPLOSIONS -> Material.TNT;
            case LIQUID_FLOW -> Material.WATER_BUCKET;
            case PISTONS -> Material.PISTON;
            case ENTRY -> Material.OAK_DOOR;
            case INVINCIBLE -> Material.TOTEM_OF_UNDYING;
            case MOB_DAMAGE -> Material.ZOMBIE_HEAD;
            case FIRE_SPREAD, LIGHTER -> Material.FLINT_AND_STEEL;
            case ENDERMAN_GRIEF -> Material.ENDER_PEARL;
            case TRAMPLE_BLOCKS -> Material.WHEAT_SEEDS;
            case CREEPER_EXPLOSION -> Material.CREEPER_HEAD;
            case WITHER_DAMAGE -> Material.WITHER_SKELETON_SKULL;
            case GHAST_FIREBALL -> Material.FIRE_CHARGE;
            case MOB_SPAWNING -> Material.SPAWNER;
            case TRADE -> Material.EMERALD;
        };
    }

    /**
     * Admin list: region template and navigation, plus search, recipes and clear-search buttons on
     * the bottom row.
     */
    private void defaultsAdmin(YamlConfiguration config) {
        config.set("title", "&8Administrar protecciones");
        item(config, "region", 0, "MAP", "&c%region%", "&7Dueño: &f%owner%", "&7ID: &f%id%", "&7Mundo: &f%world%", "&7Coordenadas: &f%x%, %y%, %z%", "&7Radio: &f%radius%", "&eHaz clic para administrar");
        navigation(config);
        item(config, "search", 20, "OAK_SIGN", "&eBuscar por dueño");
        item(config, "recipes", 21, "CRAFTING_TABLE", "&bRecetas", "&7Editar recetas de crafteo.");
        item(config, "clear-search", 24, "MILK_BUCKET", "&fLimpiar búsqueda");
    }

    private void defaultsHomes(YamlConfiguration config) {
        config.set("title", "&8Homes");
        item(config, "region", 0, "ENDER_PEARL", "&d%region%", "&7Mundo: &f%world%", "&7Home: &f%home%", "&eClic izquierdo: teletransportar", "&eClic derecho: establecer home");
        navigation(config);
    }

    /**
     * Confirm dialog: two buttons, plus the titles used for transfers under transfer.
     */
    private void defaultsConfirm(YamlConfiguration config) {
        config.set("title", "&8Confirmar eliminación");
        config.set("transfer.send-title", "&8Enviar transferencia");
        config.set("transfer.title", "&8Confirmar transferencia");
        item(config, "confirm", 12, "LIME_CONCRETE", "&aConfirmar", "&7Esta acción no se puede deshacer.");
        item(config, "cancel", 14, "RED_CONCRETE", "&cCancelar");
    }

    /**
     * Shared paging row at slots 18, 22 and 26, the bottom row of a 27-slot inventory.
     */
    private void navigation(YamlConfiguration config) {
        item(config, "previous", 18, "ARROW", "&eAnterior");
        item(config, "back", 22, "BARRIER", "&cVolver");
        item(config, "next", 26, "ARROW", "&aSiguiente");
    }

    /**
     * Writes one item section under items.<key> with slot, material, name and lore; the lore
     * varargs become an immutable list, empty when none are given.
     */
    private void item(YamlConfiguration config, String key, int slot, String material, String name, String... lore) {
        String path = "items." + key + ".";
        config.set(path + "slot", slot);
        config.set(path + "material", material);
        config.set(path + "name", name);
        config.set(path + "lore", List.of(lore));
    }

    /**
     * Enables a head section with the given owner and texture; with an empty texture applyHead
     * relies on the owner alone.
     */
    private void head(YamlConfiguration config, String key, String owner, String texture) {
        String path = "items." + key + ".head.";
        config.set(path + "enabled", true);
        config.set(path + "owner", owner);
        config.set(path + "texture", texture);
    }

    /**
     * Exact-case lookup; an unknown menu gets a fresh empty configuration on every call, so reads
     * fall back to caller defaults and anything written to it is lost.
     */
    private FileConfiguration config(String menu) {
        return menus.getOrDefault(menu, new YamlConfiguration());
    }

    /**
     * Null and blank entries are dropped and the rest trimmed, so "  PVP " matches PVP.
     */
    private List<String> hiddenFlagNames() {
        return config("flags").getStringList("hidden-flags").stream()
            .map(value -> value == null ? "" : value.trim())
            .filter(value -> !value.isBlank())
            .toList();
    }

    /**
     * Clamps to 27..54 and rounds down to a multiple of nine: 40 gives 36, 10 gives 27 and 100
     * gives 54.
     */
    private int normalizeInventorySize(int size) {
        int clamped = Math.max(27, Math.min(54, size));
        return (clamped / 9) * 9;
    }
}
