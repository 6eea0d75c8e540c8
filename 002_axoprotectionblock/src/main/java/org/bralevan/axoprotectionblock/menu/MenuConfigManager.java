/*
 * Loads, repairs and serves the layout and text settings of fifteen inventory menus, each kept as
 * a YAML file in a "menu" folder inside the plugin's data folder. load builds a defaults tree in
 * code for each menu, merges it into the file, runs a fixed chain of repairs, and saves the file
 * when it is new or changed. It then swaps all results in as one unmodifiable map. The public
 * getters read that map and fall back to caller-supplied values when a key is missing or out of
 * range. Text goes through LanguageManager, so "lang:" references resolve for each viewer, and
 * built items get viewer placeholders and optional player-head data.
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
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.util.HeadUtil;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class MenuConfigManager {
    /**
     * The fixed set of menu names that load reads. Each name maps to "<name>.yml" in the menu
     * folder and to one case of the switch in defaults, so adding a menu means adding it both here
     * and there; otherwise it gets only the generic title default.
     */
    private static final List<String> MENU_FILES = List.of(
        "main",
        "protections",
        "manage",
        "chunk-claims",
        "members",
        "flag-permissions",
        "member-flags",
        "guest-permissions",
        "member-permissions",
        "flags",
        "backups",
        "logs",
        "admin",
        "homes",
        "confirm"
    );

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final LanguageManager languageManager;
    private final File folder;
    /**
     * Replaced as a whole on each load and never mutated, so a reader sees either the complete old
     * map or the complete new one. Before the first load it is empty, and every getter then
     * returns its fallback.
     */
    private volatile Map<String, FileConfiguration> menus = Map.of();

    public MenuConfigManager(JavaPlugin plugin, ConfigManager configManager, LanguageManager languageManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.languageManager = languageManager;
        // Only the path is fixed here; the folder is created, and the files are read, when load
        // runs.
        this.folder = new File(plugin.getDataFolder(), "menu");
    }

    public void load() {
        // If the folder is missing and cannot be created, load stops early and leaves the current
        // map in place, which keeps the previous menus on a reload and keeps the empty map on a
        // first load.
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta menu.");
            return;
        }

        // Menus are collected into a local map first and published in one assignment, so a load
        // that is still running never exposes a half-filled map.
        Map<String, FileConfiguration> loadedMenus = new HashMap<>();
        for (String menu : MENU_FILES) {
            // loadMenu also writes missing defaults and repairs back to disk, so a load can modify
            // the files as a side effect.
            loadedMenus.put(menu, loadMenu(menu));
        }

        menus = Collections.unmodifiableMap(loadedMenus);
    }

    public void reload() {
        // Rereads every file from disk; any in-memory state comes only from the files and the code
        // defaults.
        load();
    }

    public String title(CommandSender viewer, String menu, String fallback, Map<String, String> placeholders) {
        // Uses the caller's fallback only when the menu has no "title" key; after load each menu
        // has one from its defaults, so the fallback matters mainly before load or for an unknown
        // menu name.
        String value = config(menu).getString("title", fallback);
        // The caller's placeholders are passed as given, without the player and viewer entries
        // that item and filler add.
        return languageManager.translateConfigString(viewer, value, placeholders);
    }

    public int size(String menu) {
        // The configured size, or the global menu size from ConfigManager when the key is absent,
        // is forced into a valid chest size by normalizeInventorySize.
        return normalizeInventorySize(config(menu).getInt("size", configManager.menuSize()));
    }

    /**
     * Returns a slot that always fits the menu size. With size 27, a configured 30 and a fallback
     * 5 give 5; with a configured 30 and a fallback -1 the result is 26, the last slot.
     */
    public int slot(String menu, String item, int fallback) {
        int configuredSlot = config(menu).getInt("items." + item + ".slot", fallback);
        int size = size(menu);
        // Range check against the normalized size, not the raw value, so a configured size of 40
        // allows slots 0 to 35.
        if (configuredSlot >= 0 && configuredSlot < size) {
            return configuredSlot;
        }

        if (fallback >= 0 && fallback < size) {
            return fallback;
        }

        // Last resort when both the configured slot and the fallback are out of range; since the
        // size is at least 27 this is at least 26.
        return Math.max(0, size - 1);
    }

    /**
     * Builds a menu item and lets the file override its material; falls back to fallbackMaterial
     * when the configured name does not resolve or is air.
     */
    public ItemStack item(CommandSender viewer,
                          String menu,
                          String item,
                          Material fallbackMaterial,
                          String fallbackName,
                          List<String> fallbackLore,
                          Map<String, String> placeholders) {
        return item(viewer, menu, item, fallbackMaterial, fallbackName, fallbackLore, placeholders, true);
    }

    /**
     * Same as item but always uses the given material and ignores the "material" key in the file,
     * for items whose material the caller decides at runtime.
     */
    public ItemStack itemWithMaterial(CommandSender viewer,
                                      String menu,
                                      String item,
                                      Material material,
                                      String fallbackName,
                                      List<String> fallbackLore,
                                      Map<String, String> placeholders) {
        return item(viewer, menu, item, material, fallbackName, fallbackLore, placeholders, false);
    }

    /**
     * Reads "flag-materials.<FLAG>" from the flags menu. An unknown name or an air material
     * returns fallbackMaterial; for example, a file entry for PVP that does not resolve to a
     * material keeps the caller's fallback.
     */
    public Material flagMaterial(ProtectionFlag flag, Material fallbackMaterial) {
        String rawMaterial = config("flags").getString("flag-materials." + flag.name(), fallbackMaterial.name());
        // The null branch covers a key that is present but not a string, since getString then
        // returns its default only when the key is absent.
        Material material = Material.matchMaterial(rawMaterial == null ? fallbackMaterial.name() : rawMaterial);
        return material == null || material.isAir() ? fallbackMaterial : material;
    }

    /**
     * Matches the flag's constant name against the "hidden-flags" list from the flags menu,
     * ignoring case; a null flag counts as not hidden.
     */
    public boolean isFlagHidden(ProtectionFlag flag) {
        if (flag == null) {
            return false;
        }
        return hiddenFlagNames().stream()
            .anyMatch(value -> value.equalsIgnoreCase(flag.name()));
    }

    /**
     * Flight is not among the ProtectionFlag constants covered by the exhaustive switch in
     * defaultFlagMaterial, so it is matched here by name, and either "FLIGHT" or "FLY" in the
     * hidden list, in any case, hides it.
     */
    public boolean isFlightHidden() {
        return hiddenFlagNames().stream()
            .anyMatch(value -> value.equalsIgnoreCase("FLIGHT") || value.equalsIgnoreCase("FLY"));
    }

    /**
     * Shared body of item and itemWithMaterial. It resolves the material, name and lore from
     * "items.<item>." in the menu file, translates the text for the viewer, and then applies
     * optional head data from the item's "head" section.
     */
    private ItemStack item(CommandSender viewer,
                           String menu,
                           String item,
                           Material fallbackMaterial,
                           String fallbackName,
                           List<String> fallbackLore,
                           Map<String, String> placeholders,
                           boolean useConfiguredMaterial) {
        FileConfiguration config = config(menu);
        String path = "items." + item + ".";
        Material material = fallbackMaterial;
        if (useConfiguredMaterial) {
            // The default passed to getString is the fallback's name, so a missing key resolves
            // back to fallbackMaterial.
            material = Material.matchMaterial(config.getString(path + "material", fallbackMaterial.name()));
        }
        // Also catches an unresolvable name, since matchMaterial returns null then.
        if (material == null || material.isAir()) {
            material = fallbackMaterial;
        }

        // The viewer placeholders are built once and shared by the name, lore and head, so all
        // three see the same values.
        Map<String, String> effectivePlaceholders = viewerPlaceholders(viewer, placeholders);
        String name = languageManager.translateConfigString(viewer, config.getString(path + "name", fallbackName), effectivePlaceholders);
        // The fallback lore is used only when the path does not hold a list. Defaults always write
        // a lore list, empty for items defined without lore, so after load an empty list wins over
        // a non-empty fallbackLore.
        List<String> lore = config.isList(path + "lore") ? config.getStringList(path + "lore") : fallbackLore;
        lore = languageManager.translateConfigLines(viewer, lore, effectivePlaceholders);
        ItemStack itemStack = MenuItemBuilder.item(material)
            .name(name)
            .lore(lore)
            .build();
        // The profile key joins the menu and item names, for example "manage.members", and is
        // handed to HeadUtil with the head data.
        return applyHead(config.getConfigurationSection(path + "head"), itemStack, menu + "." + item, effectivePlaceholders);
    }

    /**
     * Builds the pane used to fill empty slots from the "filler" section of the main menu, shared
     * by all menus that ask for it.
     */
    public ItemStack filler(CommandSender viewer) {
        FileConfiguration config = config("main");
        Material material = Material.matchMaterial(config.getString("filler.material", "GRAY_STAINED_GLASS_PANE"));
        // Only an unknown name falls back here; unlike item, a name that resolves to air is used
        // as is.
        if (material == null) {
            material = Material.GRAY_STAINED_GLASS_PANE;
        }

        // The filler has no caller placeholders, so only the viewer entries are available to its
        // name and head.
        Map<String, String> placeholders = viewerPlaceholders(viewer, Map.of());
        ItemStack itemStack = MenuItemBuilder.item(material)
            .name(languageManager.translateConfigString(viewer, config.getString("filler.name", "lang:menu.common.blank"), placeholders))
            .build();
        return applyHead(config.getConfigurationSection("filler.head"), itemStack, "main.filler", placeholders);
    }

    /**
     * Turns a stack into a player head only when the section exists, is not disabled and names an
     * owner or a texture; otherwise the stack is returned unchanged.
     */
    private ItemStack applyHead(ConfigurationSection section,
                                ItemStack itemStack,
                                String profileKey,
                                Map<String, String> placeholders) {
        // "enabled" defaults to true, so a head section without that key is active.
        if (section == null || !section.getBoolean("enabled", true)) {
            return itemStack;
        }

        // Each value is tried under alternate keys in order: "owner" then "player", and "texture",
        // "base64" then "value"; the first non-blank value wins.
        String owner = firstNonBlank(section, "owner", "player");
        String texture = firstNonBlank(section, "texture", "base64", "value");
        // With both values blank nothing is applied, so a head section with empty strings leaves
        // the original material in place.
        if (owner.isBlank() && texture.isBlank()) {
            return itemStack;
        }

        // The head stack from HeadUtil is passed through cleanTooltip before it is returned.
        return MenuItemBuilder.cleanTooltip(HeadUtil.applyToItem(itemStack, owner, texture, profileKey, placeholders));
    }

    /**
     * Returns the trimmed value of the first path holding non-blank text, or an empty string when
     * none does, so callers can test with isBlank instead of null.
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
     * Returns a new mutable map, so the caller's map, which may be immutable like Map.of(), is
     * never changed.
     */
    private Map<String, String> viewerPlaceholders(CommandSender viewer, Map<String, String> placeholders) {
        Map<String, String> values = new HashMap<>();
        if (placeholders != null) {
            values.putAll(placeholders);
        }

        // Only players get these entries; a console or other sender gets the caller's placeholders
        // alone.
        if (viewer instanceof Player player) {
            // putIfAbsent lets values supplied by the caller take priority over the viewer's own
            // name and UUID.
            values.putIfAbsent("player", player.getName());
            values.putIfAbsent("player_uuid", player.getUniqueId().toString());
            values.putIfAbsent("viewer", player.getName());
            values.putIfAbsent("viewer_uuid", player.getUniqueId().toString());
        }
        return values;
    }

    /**
     * Produces the live configuration for one menu: it starts from the file, or from an empty
     * config when the file is missing, and then applies the defaults and every repair in order.
     */
    private FileConfiguration loadMenu(String menu) {
        File file = new File(folder, menu + ".yml");
        YamlConfiguration defaults = defaults(menu);
        YamlConfiguration configuration = file.exists()
            ? YamlConfiguration.loadConfiguration(file)
            : new YamlConfiguration();

        // copyMissing runs first so that the later repairs see every default key.
        // repairDefaultSize runs before repairManageLayout because the manage layout repair only
        // acts once the size is 36.
        boolean changed = copyMissing(defaults, configuration);
        changed |= repairDefaultSize(menu, defaults, configuration);
        changed |= repairManageLayout(menu, configuration);
        changed |= repairMembersLayout(menu, configuration);
        changed |= repairMemberFlagsLayout(menu, configuration);
        changed |= repairGuestPermissionsLayout(menu, configuration);
        changed |= repairFlagsLayout(menu, configuration);
        // Slot validation runs after the layout repairs, so slots they moved are checked against
        // the final size of the menu.
        changed |= repairInvalidSlots(defaults, configuration);
        changed |= repairDefaultTranslationReferences(defaults, configuration);
        // repairText runs last and cleans every string left by the earlier steps.
        changed |= repairText(configuration);
        // A new file is always written, so the defaults appear on disk after the first load even
        // when no repair changed anything.
        if (!file.exists() || changed) {
            try {
                configuration.save(file);
            } catch (IOException exception) {
                // A failed save is only logged; the repaired configuration is still returned and
                // used in memory.
                plugin.getLogger().warning("No se pudo guardar menu/" + menu + ".yml: " + exception.getMessage());
            }
        }

        return configuration;
    }

    /**
     * Recursively adds every key from source that target lacks and never overwrites a value that
     * exists. It returns true when anything was added.
     */
    private boolean copyMissing(ConfigurationSection source, ConfigurationSection target) {
        boolean changed = false;
        for (String key : source.getKeys(false)) {
            if (source.isConfigurationSection(key)) {
                // A key that is a section in the defaults but not a section in the file gets a
                // fresh section before the recursion, so the recursive call never receives a null
                // target.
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
     * Raises a stored size of 27 to 36 for the manage and protections menus only, whose defaults
     * are 36. Any other stored size is left alone, so a deliberate 45 or 54 is kept.
     */
    private boolean repairDefaultSize(String menu, ConfigurationSection defaults, ConfigurationSection configuration) {
        int targetSize = defaults.getInt("size", 27);
        // Both conditions are checked, so the repair stops applying if either menu's default size
        // changes from 36.
        if (!List.of("manage", "protections").contains(menu) || targetSize != 36) {
            return false;
        }

        if (configuration.getInt("size", 27) != 27) {
            return false;
        }

        configuration.set("size", targetSize);
        return true;
    }

    /**
     * For a manage menu already at 36 slots, moves four items from their 27-slot positions to the
     * 36-slot ones: hide 19 to 21, enter-message 20 to 22, leave-message 21 to 23 and back 22 to
     * 31.
     */
    private boolean repairManageLayout(String menu, ConfigurationSection configuration) {
        if (!menu.equals("manage") || normalizeInventorySize(configuration.getInt("size", 27)) != 36) {
            return false;
        }

        boolean changed = false;
        // Each move checks only that item's own slot, so an item whose slot already differs from
        // the listed source slot is never moved.
        changed |= moveSlotIfCurrent(configuration, "hide", 19, 21);
        changed |= moveSlotIfCurrent(configuration, "enter-message", 20, 22);
        changed |= moveSlotIfCurrent(configuration, "leave-message", 21, 23);
        changed |= moveSlotIfCurrent(configuration, "back", 22, 31);
        return changed;
    }

    /**
     * Rotates the three add buttons of the members menu: add-owner 7 to 6, add 8 to 7 and
     * add-guest 6 to 8. Each move reads the stored slot, so each value is moved at most once per
     * load.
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
     * Forces the member-flags menu to 54 slots and moves the items that sat at 27-slot positions
     * to the 54-slot ones: empty 13 to 22, previous 18 to 45, back 22 to 49 and next 26 to 53.
     */
    private boolean repairMemberFlagsLayout(String menu, ConfigurationSection configuration) {
        if (!menu.equals("member-flags")) {
            return false;
        }

        boolean changed = false;
        // The default of 54 means a missing size is not rewritten; any stored value that does not
        // normalize to 54, such as 27 or 36, is replaced.
        if (normalizeInventorySize(configuration.getInt("size", 54)) != 54) {
            configuration.set("size", 54);
            changed = true;
        }
        changed |= moveSlotIfCurrent(configuration, "empty", 13, 22);
        changed |= moveSlotIfCurrent(configuration, "previous", 18, 45);
        changed |= moveSlotIfCurrent(configuration, "back", 22, 49);
        changed |= moveSlotIfCurrent(configuration, "next", 26, 53);
        return changed;
    }

    /**
     * Forces the guest-permissions menu to 54 slots, moves its navigation buttons to the bottom
     * row, and swaps two materials when they still hold the listed old values.
     */
    private boolean repairGuestPermissionsLayout(String menu, ConfigurationSection configuration) {
        if (!menu.equals("guest-permissions")) {
            return false;
        }

        boolean changed = false;
        if (normalizeInventorySize(configuration.getInt("size", 54)) != 54) {
            configuration.set("size", 54);
            changed = true;
        }
        changed |= moveSlotIfCurrent(configuration, "previous", 18, 45);
        changed |= moveSlotIfCurrent(configuration, "back", 22, 49);
        changed |= moveSlotIfCurrent(configuration, "next", 26, 53);
        // The interact swap runs before the entry swap, and the two use different paths. An entry
        // material of OAK_DOOR becomes ENDER_PEARL however it was set, while an interact material
        // becomes OAK_DOOR only when it was OAK_BUTTON.
        changed |= replaceStringIfCurrent(configuration, "items.interact.material", "OAK_BUTTON", "OAK_DOOR");
        changed |= replaceStringIfCurrent(configuration, "items.entry.material", "OAK_DOOR", "ENDER_PEARL");
        return changed;
    }

    /**
     * Forces the flags menu to 54 slots and moves its navigation buttons to the bottom row.
     */
    private boolean repairFlagsLayout(String menu, ConfigurationSection configuration) {
        if (!menu.equals("flags")) {
            return false;
        }

        boolean changed = false;
        if (normalizeInventorySize(configuration.getInt("size", 54)) != 54) {
            configuration.set("size", 54);
            changed = true;
        }
        // back is checked against two old positions. If it was at 22, the first call moves it to
        // 49 and the second then sees 49 and does nothing; if it was at 31, only the second call
        // moves it.
        changed |= moveSlotIfCurrent(configuration, "back", 22, 49);
        changed |= moveSlotIfCurrent(configuration, "back", 31, 49);
        changed |= moveSlotIfCurrent(configuration, "previous", 18, 45);
        changed |= moveSlotIfCurrent(configuration, "next", 26, 53);
        return changed;
    }

    /**
     * Writes targetSlot only when the stored slot equals currentSlot, and returns whether it
     * wrote. Because the read defaults to currentSlot, a missing slot key is also set to
     * targetSlot. A user who sets an item to the source slot again will see it moved on the next
     * load.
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
     * Case-insensitive version of moveSlotIfCurrent for string values. Since getString defaults to
     * currentValue, an absent path is treated as matching, and the path is created with
     * targetValue.
     */
    private boolean replaceStringIfCurrent(ConfigurationSection configuration, String path, String currentValue, String targetValue) {
        if (!configuration.getString(path, currentValue).equalsIgnoreCase(currentValue)) {
            return false;
        }

        configuration.set(path, targetValue);
        return true;
    }

    /**
     * Checks every item in the file, including items that are not in the defaults, and resets any
     * slot that is missing or outside the normalized size.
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
            // -1 marks a missing slot, so an item without a slot key is treated as out of range
            // and gets one written.
            int configuredSlot = items.getInt(slotPath, -1);
            if (configuredSlot >= 0 && configuredSlot < size) {
                continue;
            }

            // With size 27, a stored slot of 40 and a default of 22 give 22. If the default were
            // 31, out of range for 27, the item gets 26, the last slot. An item that has no
            // default also gets the last slot.
            int defaultSlot = defaultItems.getInt(slotPath, Math.max(0, size - 1));
            items.set(slotPath, defaultSlot >= 0 && defaultSlot < size ? defaultSlot : Math.max(0, size - 1));
            changed = true;
        }

        return changed;
    }

    /**
     * Walks the defaults tree and puts a "lang:" reference back where the file holds plain text
     * equal to that reference's translation in some language. This turns text that was written out
     * back into a reference that follows the viewer's language.
     */
    private boolean repairDefaultTranslationReferences(ConfigurationSection defaults, ConfigurationSection configuration) {
        boolean changed = false;
        for (String key : defaults.getKeys(false)) {
            if (defaults.isConfigurationSection(key)) {
                // Sections missing from the file are skipped here; copyMissing has already created
                // them, so this only matters when the file stores a non-section value at that key.
                if (configuration.isConfigurationSection(key)) {
                    changed |= repairDefaultTranslationReferences(defaults.getConfigurationSection(key), configuration.getConfigurationSection(key));
                }
                continue;
            }

            Object defaultValue = defaults.get(key);
            Object currentValue = configuration.get(key);
            if (defaultValue instanceof String defaultText && currentValue instanceof String currentText) {
                // A plain string is replaced only when the default is a reference, the current
                // value is not one, and the text matches a translation; custom text that matches
                // no translation is kept.
                if (isLanguageReference(defaultText)
                    && !isLanguageReference(currentText)
                    && matchesAnyTranslatedDefaultText(currentText, defaultText)) {
                    configuration.set(key, defaultText);
                    changed = true;
                }
                continue;
            }

            if (defaultValue instanceof List<?> defaultList && currentValue instanceof List<?> currentList) {
                List<String> defaultLines = stringList(defaultList);
                List<String> currentLines = stringList(currentList);
                // A list is restored only as a whole: every default line must be a reference, no
                // current line may be one, and the full list, with its order, must match a
                // translation.
                if (!defaultLines.isEmpty()
                    && defaultLines.stream().allMatch(this::isLanguageReference)
                    && !currentLines.stream().anyMatch(this::isLanguageReference)
                    && matchesAnyTranslatedDefaultLines(currentLines, defaultLines)) {
                    configuration.set(key, defaultLines);
                    changed = true;
                }
            }
        }

        return changed;
    }

    /**
     * Tries the translation made with a null viewer first, then the translation for each language
     * from availableLanguages, and stops at the first match.
     */
    private boolean matchesAnyTranslatedDefaultText(String currentText, String defaultText) {
        if (matchesDefaultText(currentText, languageManager.translateConfigString(null, defaultText, Map.of()))) {
            return true;
        }

        for (String locale : languageManager.availableLanguages()) {
            String translatedDefault = languageManager.translateConfigStringForLocale(locale, defaultText, Map.of());
            // A blank translation for a locale is skipped, so a current text that is blank never
            // matches through a locale that yields an empty string for the key.
            if (!translatedDefault.isBlank() && matchesDefaultText(currentText, translatedDefault)) {
                return true;
            }
        }

        return false;
    }

    private boolean matchesAnyTranslatedDefaultLines(List<String> currentLines, List<String> defaultLines) {
        if (matchesDefaultLines(currentLines, languageManager.translateConfigLines(null, defaultLines, Map.of()))) {
            return true;
        }

        for (String locale : languageManager.availableLanguages()) {
            List<String> translatedDefault = languageManager.translateConfigLinesForLocale(locale, defaultLines, Map.of());
            // An empty translated list is skipped for the same reason, so an empty current list is
            // not restored through it.
            if (!translatedDefault.isEmpty() && matchesDefaultLines(currentLines, translatedDefault)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Equality is tried first. The second check also runs cleanText on both sides, so stored text
     * that differs only in the forms cleanText rewrites still counts as a match.
     */
    private boolean matchesDefaultText(String currentText, String translatedDefault) {
        return currentText.equals(translatedDefault) || cleanText(currentText).equals(cleanText(translatedDefault));
    }

    /**
     * Lists must match line for line, in order, either directly or after cleaning each line.
     */
    private boolean matchesDefaultLines(List<String> currentLines, List<String> translatedDefault) {
        return currentLines.equals(translatedDefault) || cleanLines(currentLines).equals(cleanLines(translatedDefault));
    }

    private List<String> cleanLines(List<String> lines) {
        return lines.stream().map(this::cleanText).toList();
    }

    /**
     * Returns the elements as strings, or an empty list as soon as one element is not a string, so
     * a mixed list never takes part in reference restoration.
     */
    private List<String> stringList(List<?> values) {
        List<String> lines = new ArrayList<>(values.size());
        for (Object value : values) {
            if (value instanceof String line) {
                lines.add(line);
                continue;
            }

            return List.of();
        }

        return lines;
    }

    /**
     * A reference is any string starting with "lang:"; null is not one.
     */
    private boolean isLanguageReference(String text) {
        return text != null && text.startsWith("lang:");
    }

    /**
     * Recursively runs cleanText on every string value and every string element of a list in the
     * section, writing back only the values it changed.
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
                continue;
            }

            if (value instanceof List<?> list) {
                // A new list is built that keeps non-string elements in place, and it is stored
                // only when at least one string changed.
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
     * Rewrites fixed escaped character sequences into accented letters and inverted punctuation,
     * and rewrites a set of unaccented words into their accented forms. It applies to any
     * substring, not just whole words. No output contains its own input: for example, "click para"
     * becomes "haz clic para", and a second pass finds no "click para", so a value cleaned once is
     * not reported as changed again.
     */
    private String cleanText(String text) {
        // The multi-character sequences in the chain are replaced before the two-character ones
        // that share a prefix with them, so the longer match is consumed first.
        return text
            .replace("\u00c3\u00a1", "á")
            .replace("\u00c3\u00a9", "é")
            .replace("\u00c3\u00ad", "í")
            .replace("\u00c3\u00b3", "ó")
            .replace("\u00c3\u00ba", "ú")
            .replace("\u00c3\u00b1", "ñ")
            .replace("\u00c3\u0081", "Á")
            .replace("\u00c3\u0089", "É")
            .replace("\u00c3\u008d", "Í")
            .replace("\u00c3\u0093", "Ó")
            .replace("\u00c3\u009a", "Ú")
            .replace("\u00c3\u0091", "Ñ")
            .replace("\u00c3\u201a\u00a1", "¡")
            .replace("\u00c3\u201a\u00bf", "¿")
            .replace("\u00c2\u00a1", "¡")
            .replace("\u00c2\u00bf", "¿")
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
     * Builds the defaults for one menu in a new config. Size 27 is set first and the menu's own
     * method may override it; a name without a case gets only the generic title.
     */
    private YamlConfiguration defaults(String menu) {
        YamlConfiguration config = new YamlConfiguration();
        config.set("size", 27);
        switch (menu) {
            case "main" -> defaultsMain(config);
            case "protections" -> defaultsProtections(config);
            case "manage" -> defaultsManage(config);
            case "chunk-claims" -> defaultsChunkClaims(config);
            case "members" -> defaultsMembers(config);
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
            default -> config.set("title", "lang:menu.common.title");
        }
        return config;
    }

    /**
     * The main menu is the only one that defines "filler" keys, which filler reads.
     */
    private void defaultsMain(YamlConfiguration config) {
        config.set("title", "lang:menu.main.title");
        config.set("filler.material", "GRAY_STAINED_GLASS_PANE");
        config.set("filler.name", "lang:menu.common.blank");
        // Positions 10, 12, 14, 16 and 22 all fit the 27-slot default size.
        item(config, "protections", 10, "CHEST", "lang:menu.main.items.protections.name", "lang:menu.main.items.protections.lore");
        item(config, "current", 12, "BEACON", "lang:menu.main.items.current.name", "lang:menu.main.items.current.lore");
        item(config, "homes", 14, "ENDER_PEARL", "lang:menu.main.items.homes.name", "lang:menu.main.items.homes.lore");
        item(config, "help", 16, "BOOK", "lang:menu.main.items.help.name", "lang:menu.main.items.help.lore");
        item(config, "admin", 22, "REDSTONE_TORCH", "lang:menu.main.items.admin.name", "lang:menu.main.items.admin.lore");
    }

    private void defaultsProtections(YamlConfiguration config) {
        // Protections uses 36 slots but the shared navigation positions 18, 22 and 26, so the row
        // 27 to 35 stays free of navigation.
        config.set("size", 36);
        config.set("title", "lang:menu.protections.title");
        item(config, "region", 0, "EMERALD_BLOCK", "lang:menu.protections.items.region.name", "lang:menu.protections.items.region.lore");
        navigation(config);
    }

    private void defaultsManage(YamlConfiguration config) {
        // These slots match the targets of repairManageLayout, so a fresh file and a repaired old
        // file end with the same layout.
        config.set("size", 36);
        config.set("title", "lang:menu.manage.title");
        item(config, "info", 4, "PAPER", "lang:menu.manage.items.info.name", "lang:menu.manage.items.info.lore");
        item(config, "home", 10, "ENDER_PEARL", "lang:menu.manage.items.home.name");
        item(config, "protector", 11, "COMPASS", "lang:menu.manage.items.protector.name");
        item(config, "members", 12, "PLAYER_HEAD", "lang:menu.manage.items.members.name");
        // The members button is a player head whose owner is the "%owner%" placeholder, which the
        // caller's placeholders must supply.
        head(config, "members", "%owner%", "");
        item(config, "flags", 13, "REPEATER", "lang:menu.manage.items.flags.name");
        item(config, "set-home", 14, "LODESTONE", "lang:menu.manage.items.set-home.name", "lang:menu.manage.items.set-home.lore");
        item(config, "rename", 15, "NAME_TAG", "lang:menu.manage.items.rename.name");
        item(config, "delete", 16, "TNT", "lang:menu.manage.items.delete.name", "lang:menu.manage.items.delete.lore");
        item(config, "enter-message-toggle", 19, "LIME_DYE", "lang:menu.manage.items.enter-message-toggle.name", "lang:menu.manage.items.enter-message-toggle.lore");
        item(config, "leave-message-toggle", 20, "LIME_DYE", "lang:menu.manage.items.leave-message-toggle.name", "lang:menu.manage.items.leave-message-toggle.lore");
        item(config, "hide", 21, "ENDER_EYE", "lang:menu.manage.items.hide.name", "lang:menu.manage.items.hide.lore");
        item(config, "enter-message", 22, "OAK_SIGN", "lang:menu.manage.items.enter-message.name", "lang:menu.manage.items.enter-message.lore");
        item(config, "leave-message", 23, "SPRUCE_SIGN", "lang:menu.manage.items.leave-message.name", "lang:menu.manage.items.leave-message.lore");
        item(config, "logs", 24, "PAPER", "lang:menu.manage.items.logs.name", "lang:menu.manage.items.logs.lore");
        item(config, "backups", 25, "BOOKSHELF", "lang:menu.manage.items.backups.name", "lang:menu.manage.items.backups.lore");
        item(config, "chunk-claims", 26, "MAP", "lang:menu.manage.items.chunk-claims.name", "lang:menu.manage.items.chunk-claims.lore");
        // back sits at 31, in the bottom row of the 36-slot layout.
        item(config, "back", 31, "BARRIER", "lang:menu.navigation.back.name");
    }

    private void defaultsChunkClaims(YamlConfiguration config) {
        // The 36-slot layout puts the actions in the middle rows and back at 31.
        config.set("size", 36);
        config.set("title", "lang:menu.chunk-claims.title");
        item(config, "info", 4, "MAP", "lang:menu.chunk-claims.items.info.name", "lang:menu.chunk-claims.items.info.lore");
        item(config, "add", 11, "LIME_CONCRETE", "lang:menu.chunk-claims.items.add.name", "lang:menu.chunk-claims.items.add.lore");
        item(config, "remove", 13, "RED_CONCRETE", "lang:menu.chunk-claims.items.remove.name", "lang:menu.chunk-claims.items.remove.lore");
        item(config, "chunks", 15, "FILLED_MAP", "lang:menu.chunk-claims.items.chunks.name", "lang:menu.chunk-claims.items.chunks.lore");
        item(config, "teleport", 22, "ENDER_PEARL", "lang:menu.chunk-claims.items.teleport.name", "lang:menu.chunk-claims.items.teleport.lore");
        item(config, "back", 31, "BARRIER", "lang:menu.navigation.back.name");
    }

    /**
     * Members keeps the 27-slot default size; add-owner 6 and add 7 match the targets of
     * repairMembersLayout.
     */
    private void defaultsMembers(YamlConfiguration config) {
        config.set("title", "lang:menu.members.title");
        item(config, "owner", 0, "GOLDEN_HELMET", "lang:menu.members.items.owner.name", "lang:menu.members.items.owner.lore");
        item(config, "add-owner", 6, "GOLD_BLOCK", "lang:menu.members.items.add-owner.name", "lang:menu.members.items.add-owner.lore");
        item(config, "add", 7, "LIME_CONCRETE", "lang:menu.members.items.add.name", "lang:menu.members.items.add.lore");
        item(config, "co-owner", 9, "PLAYER_HEAD", "lang:menu.members.items.co-owner.name", "lang:menu.members.items.co-owner.lore");
        // co-owner and member use "%player%" as the head owner, so each head is drawn for the
        // player that the caller names through that placeholder.
        head(config, "co-owner", "%player%", "");
        item(config, "member", 9, "PLAYER_HEAD", "lang:menu.members.items.member.name", "lang:menu.members.items.member.lore");
        head(config, "member", "%player%", "");
        navigation(config);
        // close is added after the shared navigation and sits at 24, between back at 22 and next
        // at 26.
        item(config, "close", 24, "OAK_DOOR", "lang:menu.navigation.close.name");
    }

    /**
     * A 27-slot chooser with two buttons and a back button.
     */
    private void defaultsFlagPermissions(YamlConfiguration config) {
        config.set("title", "lang:menu.flag-permissions.title");
        item(config, "member-flags", 11, "PLAYER_HEAD", "lang:menu.flag-permissions.items.member-flags.name", "lang:menu.flag-permissions.items.member-flags.lore");
        item(config, "public-flags", 15, "YELLOW_CONCRETE", "lang:menu.flag-permissions.items.public-flags.name", "lang:menu.flag-permissions.items.public-flags.lore");
        item(config, "back", 22, "BARRIER", "lang:menu.navigation.back.name");
    }

    private void defaultsMemberFlags(YamlConfiguration config) {
        // These 54-slot positions match the targets of repairMemberFlagsLayout.
        config.set("size", 54);
        config.set("title", "lang:menu.member-flags.title");
        item(config, "member", 0, "PLAYER_HEAD", "lang:menu.member-flags.items.member.name", "lang:menu.member-flags.items.member.lore");
        head(config, "member", "%player%", "");
        item(config, "flag-preview", 0, "LIME_DYE", "lang:menu.member-flags.items.flag-preview.name", "lang:menu.member-flags.items.flag-preview.lore");
        item(config, "empty", 22, "BARRIER", "lang:menu.member-flags.items.empty.name", "lang:menu.member-flags.items.empty.lore");
        item(config, "previous", 45, "ARROW", "lang:menu.navigation.previous.name");
        item(config, "back", 49, "BARRIER", "lang:menu.navigation.back.name");
        item(config, "next", 53, "ARROW", "lang:menu.navigation.next.name");
    }

    private void defaultsGuestPermissions(YamlConfiguration config) {
        // Navigation sits in the bottom row at 45, 49 and 53, matching
        // repairGuestPermissionsLayout.
        config.set("size", 54);
        config.set("title", "lang:menu.guest-permissions.title");
        item(config, "enabled", 0, "LIME_DYE", "lang:menu.guest-permissions.items.enabled.name", "lang:menu.guest-permissions.items.enabled.lore");
        item(config, "disabled", 0, "GRAY_DYE", "lang:menu.guest-permissions.items.disabled.name", "lang:menu.guest-permissions.items.disabled.lore");
        item(config, "previous", 45, "ARROW", "lang:menu.navigation.previous.name");
        item(config, "back", 49, "BARRIER", "lang:menu.navigation.back.name");
        item(config, "next", 53, "ARROW", "lang:menu.navigation.next.name");
    }

    private void defaultsMemberPermissions(YamlConfiguration config) {
        // Unlike the other list menus, this one also has a "remove-title" key that is kept next to
        // the main title.
        config.set("size", 54);
        config.set("title", "lang:menu.member-permissions.title");
        config.set("remove-title", "lang:menu.member-permissions.remove-title");
        item(config, "enabled", 0, "LIME_DYE", "lang:menu.member-permissions.items.enabled.name", "lang:menu.member-permissions.items.enabled.lore");
        item(config, "disabled", 0, "GRAY_DYE", "lang:menu.member-permissions.items.disabled.name", "lang:menu.member-permissions.items.disabled.lore");
        item(config, "previous", 45, "ARROW", "lang:menu.navigation.previous.name");
        item(config, "back", 45, "BARRIER", "lang:menu.navigation.back.name");
        item(config, "remove-member", 49, "REDSTONE_BLOCK", "lang:menu.member-permissions.items.remove-member.name", "lang:menu.member-permissions.items.remove-member.lore");
        item(config, "next", 53, "ARROW", "lang:menu.navigation.next.name");
    }

    private void defaultsFlags(YamlConfiguration config) {
        // The flags menu gets an empty hidden-flags list, read by isFlagHidden and isFlightHidden.
        config.set("size", 54);
        config.set("title", "lang:menu.flags.title");
        config.set("hidden-flags", List.of());
        item(config, "enabled", 0, "LIME_DYE", "lang:menu.flags.items.enabled.name", "lang:menu.flags.items.enabled.lore");
        item(config, "disabled", 0, "GRAY_DYE", "lang:menu.flags.items.disabled.name", "lang:menu.flags.items.disabled.lore");
        item(config, "locked", 0, "GOLD_INGOT", "lang:menu.flags.items.locked.name", "lang:menu.flags.items.locked.lore");
        // Writes one material entry per ProtectionFlag constant, so copyMissing adds entries for
        // new constants to existing files without touching the ones already set.
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            config.set("flag-materials." + flag.name(), defaultFlagMaterial(flag).name());
        }
        item(config, "previous", 45, "ARROW", "lang:menu.navigation.previous.name");
        item(config, "back", 49, "BARRIER", "lang:menu.navigation.back.name");
        item(config, "next", 53, "ARROW", "lang:menu.navigation.next.name");
    }

    private void defaultsBackups(YamlConfiguration config) {
        // A 54-slot list with the create button at the top and navigation in the bottom row.
        config.set("size", 54);
        config.set("title", "lang:menu.backups.title");
        item(config, "create", 4, "WRITABLE_BOOK", "lang:menu.backups.items.create.name", "lang:menu.backups.items.create.lore");
        item(config, "backup", 9, "BOOK", "lang:menu.backups.items.backup.name", "lang:menu.backups.items.backup.lore");
        item(config, "empty", 22, "BARRIER", "lang:menu.backups.items.empty.name", "lang:menu.backups.items.empty.lore");
        item(config, "previous", 45, "ARROW", "lang:menu.navigation.previous.name");
        item(config, "back", 49, "BARRIER", "lang:menu.navigation.back.name");
        item(config, "next", 53, "ARROW", "lang:menu.navigation.next.name");
    }

    private void defaultsLogs(YamlConfiguration config) {
        // The bottom row holds the filter buttons between previous at 45 and next at 53.
        config.set("size", 54);
        config.set("title", "lang:menu.logs.title");
        item(config, "entry", 0, "PAPER", "lang:menu.logs.items.entry.name", "lang:menu.logs.items.entry.lore");
        item(config, "previous", 45, "ARROW", "lang:menu.navigation.previous.name");
        item(config, "filter-player", 46, "PLAYER_HEAD", "lang:menu.logs.items.filter-player.name", "lang:menu.logs.items.filter-player.lore");
        item(config, "filter-type", 47, "HOPPER", "lang:menu.logs.items.filter-type.name", "lang:menu.logs.items.filter-type.lore");
        item(config, "filter-date", 48, "CLOCK", "lang:menu.logs.items.filter-date.name", "lang:menu.logs.items.filter-date.lore");
        item(config, "back", 49, "BARRIER", "lang:menu.navigation.back.name");
        item(config, "close", 50, "OAK_DOOR", "lang:menu.navigation.close.name");
        item(config, "clear-filters", 51, "MILK_BUCKET", "lang:menu.logs.items.clear-filters.name", "lang:menu.logs.items.clear-filters.lore");
        item(config, "next", 53, "ARROW", "lang:menu.navigation.next.name");
    }

    /**
     * The switch expression has no default, so it must list every ProtectionFlag constant; adding
     * a constant without a case here fails to compile.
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
            case FIRE_SPREAD -> Material.FLINT_AND_STEEL;
            case ENDERMAN_GRIEF -> Material.ENDER_PEARL;
            case LIGHTER -> Material.FLINT_AND_STEEL;
            case TRAMPLE_BLOCKS -> Material.WHEAT_SEEDS;
            case CREEPER_EXPLOSION -> Material.CREEPER_HEAD;
            case WITHER_DAMAGE -> Material.WITHER_SKELETON_SKULL;
            case GHAST_FIREBALL -> Material.FIRE_CHARGE;
        };
    }

    /**
     * Admin uses the shared navigation slots and puts its extra buttons at 20, 21 and 24 in the
     * same 27-slot menu.
     */
    private void defaultsAdmin(YamlConfiguration config) {
        config.set("title", "lang:menu.admin.title");
        item(config, "region", 0, "MAP", "lang:menu.admin.items.region.name", "lang:menu.admin.items.region.lore");
        navigation(config);
        item(config, "search", 20, "OAK_SIGN", "lang:menu.admin.items.search.name");
        item(config, "recipes", 21, "CRAFTING_TABLE", "lang:menu.admin.items.recipes.name", "lang:menu.admin.items.recipes.lore");
        item(config, "clear-search", 24, "MILK_BUCKET", "lang:menu.admin.items.clear-search.name");
    }

    /**
     * A 27-slot list whose items are regions, with the shared navigation buttons.
     */
    private void defaultsHomes(YamlConfiguration config) {
        config.set("title", "lang:menu.homes.title");
        item(config, "region", 0, "ENDER_PEARL", "lang:menu.homes.items.region.name", "lang:menu.homes.items.region.lore");
        navigation(config);
    }

    /**
     * Only two buttons, at 12 and 14, in the default 27-slot menu.
     */
    private void defaultsConfirm(YamlConfiguration config) {
        config.set("title", "lang:menu.confirm.title");
        item(config, "confirm", 12, "LIME_CONCRETE", "lang:menu.confirm.items.confirm.name", "lang:menu.confirm.items.confirm.lore");
        item(config, "cancel", 14, "RED_CONCRETE", "lang:menu.confirm.items.cancel.name");
    }

    /**
     * Shared navigation row for 27-slot list menus; it is called after the menu's own items, so it
     * sets previous, back and next in the same config.
     */
    private void navigation(YamlConfiguration config) {
        item(config, "previous", 18, "ARROW", "lang:menu.navigation.previous.name");
        item(config, "back", 22, "BARRIER", "lang:menu.navigation.back.name");
        item(config, "next", 26, "ARROW", "lang:menu.navigation.next.name");
    }

    /**
     * Writes slot, material, name and lore under "items.<key>.". Lore is always written as a list,
     * empty when no lines are given, so isList is true for every default item.
     */
    private void item(YamlConfiguration config, String key, int slot, String material, String name, String... lore) {
        String path = "items." + key + ".";
        config.set(path + "slot", slot);
        config.set(path + "material", material);
        config.set(path + "name", name);
        config.set(path + "lore", List.of(lore));
    }

    /**
     * Head settings are written with enabled true; an empty texture leaves the owner as the only
     * source for applyHead.
     */
    private void head(YamlConfiguration config, String key, String owner, String texture) {
        String path = "items." + key + ".head.";
        config.set(path + "enabled", true);
        config.set(path + "owner", owner);
        config.set(path + "texture", texture);
    }

    /**
     * An unknown menu, or any menu before load, yields a new empty configuration, so every lookup
     * returns its fallback instead of failing.
     */
    private FileConfiguration config(String menu) {
        return menus.getOrDefault(menu, new YamlConfiguration());
    }

    /**
     * Null entries become blank and are dropped, and the rest are trimmed, so " pvp " in the list
     * still hides PVP.
     */
    private List<String> hiddenFlagNames() {
        return config("flags").getStringList("hidden-flags").stream()
            .map(value -> value == null ? "" : value.trim())
            .filter(value -> !value.isBlank())
            .toList();
    }

    /**
     * Clamps to the range 27 to 54 and then rounds down to a multiple of 9: 10 gives 27, 40 gives
     * 36 and 100 gives 54.
     */
    private int normalizeInventorySize(int size) {
        int clamped = Math.max(27, Math.min(54, size));
        return (clamped / 9) * 9;
    }
}
