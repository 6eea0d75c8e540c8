/*
 * Builds and serves the layout of the plugin's system menus (main, tax, tax debt, rent, available
 * rent and admin) from menu/systems.yml in the data folder. load() builds an in-memory default
 * tree and hands it, with the file, to YamlResourceUpdater along with a callback that rewrites old
 * literal texts into lang: keys; it then stores the result. Every getter reads that stored tree.
 * Titles and sizes fall back to the main plugin config where the file has no value, and the
 * enabled flag comes only from the main config. Titles, item names and lore pass through
 * LanguageManager with the viewer and placeholders, and item stacks are built with
 * MenuItemBuilder. Until load() runs, getters read an empty configuration and return their
 * fallbacks.
 */
package org.bralevan.axoprotectionblock.systems;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.config.YamlResourceUpdater;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.menu.MenuItemBuilder;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class SystemMenuConfig {
    /**
     * Menus that defaults() gives a size and content-slots entry; each id is also a top-level key
     * in the YAML tree.
     */
    private static final List<String> MENU_IDS = List.of(
        "main-menu", "tax-menu", "tax-debt-menu", "rent-menu", "rent-available-menu", "admin-menu");
    /**
     * Exact legacy text to lang key lookups used by repairLegacyText, built once when the class
     * loads and made immutable by Map.copyOf.
     */
    private static final Map<String, String> LEGACY_TEXT_REFERENCES = legacyTextReferences();
    /**
     * Keyed by whole lore lists: a stored lore is replaced only when every line matches a key in
     * the same order, since List equality compares elements pairwise.
     */
    private static final Map<List<String>, List<String>> LEGACY_LORE_REFERENCES = legacyLoreReferences();

    private final JavaPlugin plugin;
    private final LanguageManager languageManager;
    private final YamlResourceUpdater resourceUpdater;
    private final File file;
    /**
     * Replaced as a whole by load(); volatile so threads calling the getters see the new reference
     * once it is assigned.
     */
    private volatile YamlConfiguration config = new YamlConfiguration();

    public SystemMenuConfig(JavaPlugin plugin, LanguageManager languageManager) {
        this.plugin = plugin;
        this.languageManager = languageManager;
        this.resourceUpdater = new YamlResourceUpdater(plugin);
        // Resolved against the plugin data folder; the same relative path is passed to the updater
        // as the resource name in load().
        this.file = new File(plugin.getDataFolder(), "menu/systems.yml");
    }

    public void load() {
        // Defaults are rebuilt on each call; the updater receives them with the file and a
        // callback that runs repairLegacyText on the configuration it passes in.
        YamlConfiguration defaults = defaults();
        YamlConfiguration current = resourceUpdater.update(defaults, file, "menu/systems.yml",
            (source, configuration) -> repairLegacyText(configuration));
        // Assigned only after the updater returns, so getters keep using the previous tree until
        // then.
        this.config = current;
    }

    public boolean enabled() {
        // Read from the main plugin config, not systems.yml; a missing key means enabled.
        return plugin.getConfig().getBoolean("menu-system.enabled", true);
    }

    public String title(CommandSender viewer, String menuId, Map<String, String> placeholders) {
        // Lookup order is systems.yml <menuId>.title, then menu-system.<menuId>.title in the main
        // config, then the hard-coded name; the chosen string is then translated for the viewer.
        String fallback = plugin.getConfig().getString("menu-system." + menuId + ".title", "&8AxoProtectionBlock");
        return languageManager.translateConfigString(viewer, config.getString(menuId + ".title", fallback), placeholders);
    }

    public int size(String menuId) {
        int fallback = plugin.getConfig().getInt("menu-system." + menuId + ".size", 45);
        int size = config.getInt(menuId + ".size", fallback);
        // Clamp to 27..54, then round down to whole rows of 9: 50 gives 45, 10 gives 27 and 60
        // gives 54.
        int clamped = Math.max(27, Math.min(54, size));
        return (clamped / 9) * 9;
    }

    public List<Integer> contentSlots(String menuId) {
        List<Integer> slots = config.getIntegerList(menuId + ".content-slots");
        int size = size(menuId);
        // With no configured list, every slot above the bottom row is content: size 45 yields
        // 0..35.
        if (slots.isEmpty()) {
            for (int slot = 0; slot < size - 9; slot++) slots.add(slot);
        }
        // Configured slots outside the inventory, such as 50 in a 45-slot menu or any negative,
        // are dropped; order and duplicates are kept.
        return slots.stream().filter(slot -> slot >= 0 && slot < size).toList();
    }

    public Map<String, MenuButton> buttons(String menuId) {
        Map<String, MenuButton> buttons = new LinkedHashMap<>();
        ConfigurationSection section = config.getConfigurationSection(menuId + ".items");
        if (section == null) return buttons;
        for (String key : section.getKeys(false)) {
            // Entry templates carry no slot in defaults() and are skipped by name, so they never
            // become fixed buttons.
            if (key.equalsIgnoreCase("entry") || key.equalsIgnoreCase("tax-entry") || key.equalsIgnoreCase("rent-entry")) continue;
            int slot = section.getInt(key + ".slot", -1);
            // A missing slot reads as -1 and is skipped, as is any slot at or past the current
            // menu size.
            if (slot < 0 || slot >= size(menuId)) continue;
            // Button items are built with a null viewer and an empty placeholder map; the
            // LinkedHashMap keeps the YAML key order.
            buttons.put(key, new MenuButton(slot, action(menuId, key), permission(menuId, key), item(null, menuId, key, Map.of())));
        }
        return buttons;
    }

    public ItemStack item(CommandSender viewer, String menuId, String itemId, Map<String, String> placeholders) {
        String path = menuId + ".items." + itemId + ".";
        // Unknown names and air both fall back to STONE, so a misspelt material still shows an
        // item.
        Material material = Material.matchMaterial(config.getString(path + "material", "STONE"));
        if (material == null || material.isAir()) material = Material.STONE;
        // Copied into a new mutable map, so the translator gets this copy rather than the caller's
        // map, which may be an immutable Map.of().
        Map<String, String> effectivePlaceholders = new LinkedHashMap<>(placeholders);
        // A missing name defaults to the item id in white, e.g. &fdebt for the debt button.
        String name = languageManager.translateConfigString(viewer, config.getString(path + "name", "&f" + itemId), effectivePlaceholders);
        // A non-list lore value, such as a single string, is treated as no lore.
        List<String> lore = config.isList(path + "lore") ? config.getStringList(path + "lore") : List.of();
        lore = languageManager.translateConfigLines(viewer, lore, effectivePlaceholders);
        return MenuItemBuilder.item(material).name(name).lore(lore).build();
    }

    public String action(String menuId, String itemId) {
        // Returns an empty string, not null, when no action is set; permission below follows the
        // same convention.
        return config.getString(menuId + ".items." + itemId + ".action", "");
    }

    public String permission(String menuId, String itemId) {
        return config.getString(menuId + ".items." + itemId + ".permission", "");
    }

    public boolean isFillerEnabled() {
        // An explicit filler.enabled value wins; without it the result is false for any material
        // value.
        if (config.isSet("filler.enabled")) return config.getBoolean("filler.enabled", false);
        String material = config.getString("filler.material");
        if (material == null || material.isBlank() || material.equalsIgnoreCase("AIR") || material.equalsIgnoreCase("NONE")) return false;
        return false;
    }

    public ItemStack filler(CommandSender viewer) {
        // Disabled filler comes back as an AIR stack rather than null.
        if (!isFillerEnabled()) return new ItemStack(Material.AIR);
        Material material = Material.matchMaterial(config.getString("filler.material", "AIR"));
        // Even when enabled, an unknown or air material yields AIR.
        if (material == null || material.isAir()) return new ItemStack(Material.AIR);
        return MenuItemBuilder.item(material).name(languageManager.translateConfigString(viewer, config.getString("filler.name", "&7"), Map.of())).build();
    }

    private YamlConfiguration defaults() {
        YamlConfiguration defaults = new YamlConfiguration();
        defaults.set("schema-version", 1);
        defaults.set("filler.enabled", false);
        defaults.set("filler.material", "AIR");
        defaults.set("filler.name", "&7");
        // Every menu shares these defaults: a 45-slot menu whose first four rows (0..35) hold
        // content and whose bottom row (36..44) holds navigation.
        for (String menuId : MENU_IDS) {
            defaults.set(menuId + ".size", 45);
            defaults.set(menuId + ".content-slots", defaultContentSlots());
        }

        // Titles, names and lore are stored as lang: keys, the same form repairLegacyText rewrites
        // old literals into.
        defaults.set("main-menu.title", "lang:menu.systems.main-menu.title");
        button(defaults, "main-menu", "tax", 20, "EMERALD", "lang:menu.systems.main-menu.items.tax.name",
            List.of("lang:menu.systems.main-menu.items.tax.lore"), "tax_menu", "axoprotectionblock.tax.menu");
        button(defaults, "main-menu", "rent", 22, "GOLD_INGOT", "lang:menu.systems.main-menu.items.rent.name",
            List.of("lang:menu.systems.main-menu.items.rent.lore"), "rent_menu", "axoprotectionblock.rent.menu");
        button(defaults, "main-menu", "admin", 24, "REDSTONE_TORCH", "lang:menu.systems.main-menu.items.admin.name",
            List.of("lang:menu.systems.main-menu.items.admin.lore"), "admin_menu", "axoprotectionblock.menu.admin");
        // The main menu gets no back button (false) because back buttons in the other menus point
        // at main_menu.
        navigation(defaults, "main-menu", false);

        defaults.set("tax-menu.title", "lang:menu.systems.tax-menu.title");
        // Entry items get no slot; the %protection_uuid% placeholder in the action is left
        // unexpanded here.
        entry(defaults, "tax-menu", "entry", "PAPER", "lang:menu.systems.tax-menu.items.entry.name",
            List.of("lang:menu.systems.tax-menu.items.entry.lore"), "tax_pay %protection_uuid%");
        button(defaults, "tax-menu", "debt", 38, "REDSTONE", "lang:menu.systems.tax-menu.items.debt.name",
            List.of("lang:menu.systems.tax-menu.items.debt.lore"), "tax_debt_menu", "axoprotectionblock.tax.info");
        navigation(defaults, "tax-menu", true);

        defaults.set("tax-debt-menu.title", "lang:menu.systems.tax-debt-menu.title");
        entry(defaults, "tax-debt-menu", "entry", "REDSTONE", "lang:menu.systems.tax-debt-menu.items.entry.name",
            List.of("lang:menu.systems.tax-debt-menu.items.entry.lore"), "tax_pay %protection_uuid%");
        navigation(defaults, "tax-debt-menu", true);

        defaults.set("rent-menu.title", "lang:menu.systems.rent-menu.title");
        entry(defaults, "rent-menu", "entry", "GOLD_INGOT", "lang:menu.systems.rent-menu.items.entry.name",
            List.of("lang:menu.systems.rent-menu.items.entry.lore"), "rent_context %protection_uuid%");
        button(defaults, "rent-menu", "available", 38, "CHEST", "lang:menu.systems.rent-menu.items.available.name",
            List.of("lang:menu.systems.rent-menu.items.available.lore"), "rent_available_menu", "axoprotectionblock.rent.buy");
        navigation(defaults, "rent-menu", true);

        defaults.set("rent-available-menu.title", "lang:menu.systems.rent-available-menu.title");
        entry(defaults, "rent-available-menu", "entry", "CHEST", "lang:menu.systems.rent-available-menu.items.entry.name",
            List.of("lang:menu.systems.rent-available-menu.items.entry.lore"), "rent_buy %protection_uuid%");
        navigation(defaults, "rent-available-menu", true);

        defaults.set("admin-menu.title", "lang:menu.systems.admin-menu.title");
        // Admin entries have empty actions, so no action is configured for clicking them.
        entry(defaults, "admin-menu", "tax-entry", "REDSTONE", "lang:menu.systems.admin-menu.items.tax-entry.name",
            List.of("lang:menu.systems.admin-menu.items.tax-entry.lore"), "");
        entry(defaults, "admin-menu", "rent-entry", "GOLD_INGOT", "lang:menu.systems.admin-menu.items.rent-entry.name",
            List.of("lang:menu.systems.admin-menu.items.rent-entry.lore"), "");
        navigation(defaults, "admin-menu", true);
        return defaults;
    }

    private List<Integer> defaultContentSlots() {
        List<Integer> slots = new ArrayList<>();
        // Rows 0 to 3 of a 45-slot menu.
        for (int slot = 0; slot < 36; slot++) slots.add(slot);
        return slots;
    }

    /**
     * Slots follow the 45-slot layout: previous 36, back 40, next 43 and close 44. In a 27-slot
     * menu each of these is at or past the size, so buttons() drops them.
     */
    private void navigation(YamlConfiguration config, String menuId, boolean back) {
        button(config, menuId, "previous", 36, "ARROW", "lang:menu.navigation.previous.name", List.of(), "previous", "");
        if (back) {
            button(config, menuId, "back", 40, "BARRIER", "lang:menu.navigation.back.name", List.of(), "main_menu", "");
        }
        button(config, menuId, "close", 44, "OAK_DOOR", "lang:menu.navigation.close.name", List.of(), "close", "");
        button(config, menuId, "next", 43, "ARROW", "lang:menu.navigation.next.name", List.of(), "next", "");
    }

    /**
     * Walks the tree depth-first and replaces a leaf only on an exact match with a known legacy
     * text or lore list; returns true if anything was rewritten.
     */
    private boolean repairLegacyText(ConfigurationSection section) {
        boolean changed = false;
        for (String key : section.getKeys(false)) {
            if (section.isConfigurationSection(key)) {
                changed |= repairLegacyText(section.getConfigurationSection(key));
                continue;
            }
            Object value = section.get(key);
            // Strings that differ in any character, including a user edit, are left untouched.
            if (value instanceof String text) {
                String replacement = LEGACY_TEXT_REFERENCES.get(text);
                if (replacement != null) {
                    section.set(key, replacement);
                    changed = true;
                }
                continue;
            }
            if (value instanceof List<?> list) {
                // A list with any non-string element becomes empty and, since no legacy key is
                // empty, is never replaced.
                List<String> lines = stringList(list);
                List<String> replacement = LEGACY_LORE_REFERENCES.get(lines);
                if (replacement != null) {
                    section.set(key, replacement);
                    changed = true;
                }
            }
        }
        return changed;
    }

    /**
     * Returns the elements as strings in order, or an empty list as soon as one element is not a
     * String.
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
     * Writes a fixed button; unlike entry() it includes a slot, so buttons() picks it up.
     */
    private void button(YamlConfiguration config, String menuId, String itemId, int slot, String material, String name, List<String> lore, String action, String permission) {
        String path = menuId + ".items." + itemId + ".";
        config.set(path + "slot", slot);
        config.set(path + "material", material);
        config.set(path + "name", name);
        config.set(path + "lore", lore);
        config.set(path + "action", action);
        config.set(path + "permission", permission);
    }

    /**
     * Writes a template item with no slot and an empty permission, which buttons() also skips by
     * name.
     */
    private void entry(YamlConfiguration config, String menuId, String itemId, String material, String name, List<String> lore, String action) {
        String path = menuId + ".items." + itemId + ".";
        config.set(path + "material", material);
        config.set(path + "name", name);
        config.set(path + "lore", lore);
        config.set(path + "action", action);
        config.set(path + "permission", "");
    }

    /**
     * Maps each legacy literal default to the lang key that defaults() writes at the same path.
     */
    private static Map<String, String> legacyTextReferences() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("<gradient:#00ffff:#0066ff>AxoProtectionBlock</gradient>", "lang:menu.systems.main-menu.title");
        values.put("<#00ff88>Impuestos", "lang:menu.systems.main-menu.items.tax.name");
        values.put("<#ffaa00>Rentas", "lang:menu.systems.main-menu.items.rent.name");
        values.put("<#ff5555>Admin", "lang:menu.systems.main-menu.items.admin.name");
        values.put("<#00ff88>Impuestos de protecciones", "lang:menu.systems.tax-menu.title");
        values.put("<#00ff88>%region%", "lang:menu.systems.tax-menu.items.entry.name");
        values.put("&cProtecciones en deuda", "lang:menu.systems.tax-menu.items.debt.name");
        values.put("<#ff5555>Protecciones en deuda", "lang:menu.systems.tax-debt-menu.title");
        values.put("&c%region%", "lang:menu.systems.tax-debt-menu.items.entry.name");
        values.put("<#ffaa00>Renta de protecciones", "lang:menu.systems.rent-menu.title");
        values.put("<#ffaa00>%region%", "lang:menu.systems.rent-menu.items.entry.name");
        values.put("&eRentas disponibles", "lang:menu.systems.rent-menu.items.available.name");
        values.put("<#ffaa00>Protecciones disponibles", "lang:menu.systems.rent-available-menu.title");
        values.put("&e%region%", "lang:menu.systems.rent-available-menu.items.entry.name");
        values.put("<#ff5555>Panel administrativo", "lang:menu.systems.admin-menu.title");
        values.put("&cTax: %region%", "lang:menu.systems.admin-menu.items.tax-entry.name");
        values.put("&6Rent: %region%", "lang:menu.systems.admin-menu.items.rent-entry.name");
        values.put("&eAnterior", "lang:menu.navigation.previous.name");
        values.put("&cVolver", "lang:menu.navigation.back.name");
        values.put("&cCerrar", "lang:menu.navigation.close.name");
        values.put("&eSiguiente", "lang:menu.navigation.next.name");
        // Immutable copy; iteration order no longer matters because lookups are exact-match gets.
        return Map.copyOf(values);
    }

    private static Map<List<String>, List<String>> legacyLoreReferences() {
        Map<List<String>, List<String>> values = new LinkedHashMap<>();
        values.put(List.of("&7Ver y pagar deudas."), List.of("lang:menu.systems.main-menu.items.tax.lore"));
        values.put(List.of("&7Administrar alquileres."), List.of("lang:menu.systems.main-menu.items.rent.lore"));
        values.put(List.of("&7Revisar impuestos y rentas."), List.of("lang:menu.systems.main-menu.items.admin.lore"));
        // Multi-line lores collapse into a single lang key line; the key must match all six lines,
        // the blank one included.
        values.put(List.of("&7ID: &f%protection_id%", "&7Impuesto: &a$%tax_amount%", "&7Deuda: &c$%debt_amount%", "&7Estado: &f%status%", "", "&eClic para pagar deuda."), List.of("lang:menu.systems.tax-menu.items.entry.lore"));
        values.put(List.of("&7Ver solo deudas pendientes."), List.of("lang:menu.systems.tax-menu.items.debt.lore"));
        values.put(List.of("&7Dueño: &f%owner%", "&7Deuda: &c$%debt_amount%", "&7Días en deuda: &f%debt_days%", "&7Estado: &f%status%", "", "&eClic para pagar."), List.of("lang:menu.systems.tax-debt-menu.items.entry.lore"));
        values.put(List.of("&7Dueño: &f%owner%", "&7Renter: &f%renter%", "&7Precio: &a$%rent_price%", "&7Tiempo: &f%rent_time_left%", "&7Auto-renew: &f%auto_renew%", "&7Estado: &f%status%", "", "&eClic para ejecutar acción."), List.of("lang:menu.systems.rent-menu.items.entry.lore"));
        values.put(List.of("&7Ver protecciones para rentar."), List.of("lang:menu.systems.rent-menu.items.available.lore"));
        values.put(List.of("&7Dueño: &f%owner%", "&7Precio: &a$%rent_price%", "&7Duración: &f%duration%", "", "&eClic para rentar."), List.of("lang:menu.systems.rent-available-menu.items.entry.lore"));
        values.put(List.of("&7Dueño: &f%owner%", "&7Deuda: &c$%debt_amount%", "&7Estado: &f%status%"), List.of("lang:menu.systems.admin-menu.items.tax-entry.lore"));
        values.put(List.of("&7Dueño: &f%owner%", "&7Renter: &f%renter%", "&7Precio: &a$%rent_price%", "&7Tiempo: &f%rent_time_left%", "&7Estado: &f%status%"), List.of("lang:menu.systems.admin-menu.items.rent-entry.lore"));
        return Map.copyOf(values);
    }

    /**
     * Resolved button holding a slot within the menu size, the action and permission (empty when
     * unset) and a prebuilt item.
     */
    public record MenuButton(int slot, String action, String permission, ItemStack item) {}
}
