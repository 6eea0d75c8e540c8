/*
 * Loads the per-menu layout file menu/systems.yml from the plugin data folder and fills in
 * built-in defaults for six menus, saving the file back when anything was added. It then serves
 * each menu's title, size, content slots, fixed buttons and item stacks from that YAML. Text goes
 * through LanguageManager for translation and placeholder substitution. load() must run before the
 * getters can read the file's values; until then the held configuration is empty, so every lookup
 * uses its fallback.
 */
package org.bralevan.axoprotectionblock.systems;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
     * Each id here gets a default size of 45 and content slots 0..35 in defaults(); menus outside
     * this list get only what the file itself defines.
     */
    private static final List<String> MENU_IDS = List.of(
        "main-menu",
        "tax-menu",
        "tax-debt-menu",
        "rent-menu",
        "rent-available-menu",
        "admin-menu"
    );

    private final JavaPlugin plugin;
    private final LanguageManager languageManager;
    private final File file;
    /**
     * Replaced as a whole at the end of load(), and volatile, so a reader on another thread sees
     * either the previous configuration or the fully merged new one.
     */
    private volatile YamlConfiguration config = new YamlConfiguration();

    public SystemMenuConfig(JavaPlugin plugin, LanguageManager languageManager) {
        this.plugin = plugin;
        this.languageManager = languageManager;
        this.file = new File(plugin.getDataFolder(), "menu/systems.yml");
    }

    public void load() {
        YamlConfiguration defaults = defaults();
        // A missing file is treated as an empty configuration, so copyMissing fills in every
        // default and the save below writes a complete file.
        YamlConfiguration loaded = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
        boolean changed = copyMissing(defaults, loaded);

        // Writes only when the file is new or keys were added, so values the user edited are never
        // rewritten. A failed folder creation or save only logs a warning; the merged values are
        // still used in memory.
        if (!file.exists() || changed) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                plugin.getLogger().warning("No se pudo crear la carpeta " + parent.getAbsolutePath());
            }
            try {
                loaded.save(file);
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo guardar menu/systems.yml: " + exception.getMessage());
            }
        }

        this.config = loaded;
    }

    public boolean enabled() {
        // Read from the main plugin config, not from systems.yml, and on when the key is absent.
        return plugin.getConfig().getBoolean("menu-system.enabled", true);
    }

    public String title(CommandSender viewer, String id, Map<String, String> placeholders) {
        // Title lookup order: "<id>.title" in systems.yml, then "menu-system.<id>.title" in the
        // main config, then the literal plugin name.
        String fallback = plugin.getConfig().getString("menu-system." + id + ".title", "&8AxoProtectionBlock");
        return languageManager.translateConfigString(viewer, config.getString(id + ".title", fallback), placeholders);
    }

    public int size(String menuId) {
        int fallback = plugin.getConfig().getInt("menu-system." + menuId + ".size", 45);
        int size = config.getInt(menuId + ".size", fallback);
        // Clamps to 27..54 and then rounds down to a whole number of 9-slot rows: 50 gives 45, 20
        // gives 27, 100 gives 54.
        size = Math.max(27, Math.min(54, size));
        return (size / 9) * 9;
    }

    public List<Integer> contentSlots(String menuId) {
        List<Integer> slots = config.getIntegerList(menuId + ".content-slots");
        int size = size(menuId);
        // With no list configured, every slot above the bottom row is content: a 45-slot menu gets
        // 0..35.
        if (slots.isEmpty()) {
            for (int slot = 0; slot < size - 9; slot++) {
                slots.add(slot);
            }
        }
        // Slots outside the chest are dropped, so slot 50 in a 45-slot menu disappears; duplicates
        // and order are kept as written.
        return slots.stream()
            .filter(slot -> slot >= 0 && slot < size)
            .toList();
    }

    public Map<String, MenuButton> buttons(String menuId) {
        // LinkedHashMap keeps the buttons in the order their keys appear in the YAML.
        Map<String, MenuButton> buttons = new LinkedHashMap<>();
        ConfigurationSection section = config.getConfigurationSection(menuId + ".items");
        if (section == null) {
            return buttons;
        }

        for (String key : section.getKeys(false)) {
            // These keys are templates for per-protection entries, not fixed buttons, and the
            // match ignores case.
            if (key.equalsIgnoreCase("entry") || key.equalsIgnoreCase("tax-entry") || key.equalsIgnoreCase("rent-entry")) {
                continue;
            }
            // A missing slot reads as -1, so keys without a slot, or with a slot beyond the
            // clamped menu size, are skipped.
            int slot = section.getInt(key + ".slot", -1);
            if (slot < 0 || slot >= size(menuId)) {
                continue;
            }
            // The stored item is built with a null viewer and no placeholders, so its text is
            // translated without a viewer or placeholder values.
            buttons.put(key, new MenuButton(slot, action(menuId, key), permission(menuId, key), item(null, menuId, key, Map.of())));
        }
        return buttons;
    }

    public ItemStack item(CommandSender viewer, String menuId, String itemId, Map<String, String> placeholders) {
        String path = menuId + ".items." + itemId + ".";
        // Unknown names make matchMaterial return null; air cannot be shown as an item, so both
        // fall back to stone.
        Material material = Material.matchMaterial(config.getString(path + "material", "STONE"));
        if (material == null || material.isAir()) {
            material = Material.STONE;
        }
        Map<String, String> finalPlaceholders = new LinkedHashMap<>(placeholders);
        String name = languageManager.translateConfigString(viewer, config.getString(path + "name", "&f" + itemId), finalPlaceholders);
        // Lore is only read when it is a YAML list; a single string under "lore" gives no lore at
        // all.
        List<String> lore = config.isList(path + "lore") ? config.getStringList(path + "lore") : List.of();
        lore = languageManager.translateConfigLines(viewer, lore, finalPlaceholders);
        return MenuItemBuilder.item(material)
            .name(name)
            .lore(lore)
            .build();
    }

    public String action(String menuId, String itemId) {
        // Absent actions and permissions come back as an empty string rather than null.
        return config.getString(menuId + ".items." + itemId + ".action", "");
    }

    public String permission(String menuId, String itemId) {
        return config.getString(menuId + ".items." + itemId + ".permission", "");
    }

    public ItemStack filler(CommandSender viewer) {
        // Same fallback rule as item(): an unknown or air material becomes a gray glass pane.
        Material material = Material.matchMaterial(config.getString("filler.material", "GRAY_STAINED_GLASS_PANE"));
        if (material == null || material.isAir()) {
            material = Material.GRAY_STAINED_GLASS_PANE;
        }
        return MenuItemBuilder.item(material)
            .name(languageManager.translateConfigString(viewer, config.getString("filler.name", "&7"), Map.of()))
            .build();
    }

    /**
     * Defaults are built in code, not loaded from a bundled resource, and only fill gaps in the
     * file through copyMissing.
     */
    private YamlConfiguration defaults() {
        YamlConfiguration defaults = new YamlConfiguration();
        defaults.set("filler.material", "GRAY_STAINED_GLASS_PANE");
        defaults.set("filler.name", "&7");

        for (String menuId : MENU_IDS) {
            defaults.set(menuId + ".size", 45);
            defaults.set(menuId + ".content-slots", defaultContentSlots());
        }

        defaults.set("main-menu.title", "<gradient:#00ffff:#0066ff>AxoProtectionBlock</gradient>");
        button(defaults, "main-menu", "tax", 20, "EMERALD", "<#00ff88>Impuestos", List.of("&7Ver y pagar deudas."), "tax_menu", "axoprotectionblock.tax.menu");
        button(defaults, "main-menu", "rent", 22, "GOLD_INGOT", "<#ffaa00>Rentas", List.of("&7Administrar alquileres."), "rent_menu", "axoprotectionblock.rent.menu");
        button(defaults, "main-menu", "admin", 24, "REDSTONE_TORCH", "<#ff5555>Admin", List.of("&7Revisar impuestos y rentas."), "admin_menu", "axoprotectionblock.menu.admin");
        navigation(defaults, "main-menu", false);

        defaults.set("tax-menu.title", "<#00ff88>Impuestos de protecciones");
        entry(defaults, "tax-menu", "entry", "PAPER", "<#00ff88>%region%", List.of(
            "&7ID: &f%protection_id%",
            "&7Impuesto: &a$%tax_amount%",
            "&7Deuda: &c$%debt_amount%",
            "&7Estado: &f%status%",
            "",
            "&eClic para pagar deuda."
        ), "tax_pay %protection_uuid%");
        button(defaults, "tax-menu", "debt", 40, "REDSTONE", "&cProtecciones en deuda", List.of("&7Ver solo deudas pendientes."), "tax_debt_menu", "axoprotectionblock.tax.info");
        navigation(defaults, "tax-menu", true);

        defaults.set("tax-debt-menu.title", "<#ff5555>Protecciones en deuda");
        entry(defaults, "tax-debt-menu", "entry", "REDSTONE", "&c%region%", List.of(
            "&7Dueño: &f%owner%",
            "&7Deuda: &c$%debt_amount%",
            "&7Días en deuda: &f%debt_days%",
            "&7Estado: &f%status%",
            "",
            "&eClic para pagar."
        ), "tax_pay %protection_uuid%");
        navigation(defaults, "tax-debt-menu", true);

        defaults.set("rent-menu.title", "<#ffaa00>Renta de protecciones");
        entry(defaults, "rent-menu", "entry", "GOLD_INGOT", "<#ffaa00>%region%", List.of(
            "&7Dueño: &f%owner%",
            "&7Renter: &f%renter%",
            "&7Precio: &a$%rent_price%",
            "&7Tiempo: &f%rent_time_left%",
            "&7Auto-renew: &f%auto_renew%",
            "&7Estado: &f%status%",
            "",
            "&eClic para ejecutar acción."
        ), "rent_context %protection_uuid%");
        button(defaults, "rent-menu", "available", 40, "CHEST", "&eRentas disponibles", List.of("&7Ver protecciones para rentar."), "rent_available_menu", "axoprotectionblock.rent.buy");
        navigation(defaults, "rent-menu", true);

        defaults.set("rent-available-menu.title", "<#ffaa00>Protecciones disponibles");
        entry(defaults, "rent-available-menu", "entry", "CHEST", "&e%region%", List.of(
            "&7Dueño: &f%owner%",
            "&7Precio: &a$%rent_price%",
            "&7Duración: &f%duration%",
            "",
            "&eClic para rentar."
        ), "rent_buy %protection_uuid%");
        navigation(defaults, "rent-available-menu", true);

        defaults.set("admin-menu.title", "<#ff5555>Panel administrativo");
        entry(defaults, "admin-menu", "tax-entry", "REDSTONE", "&cTax: %region%", List.of(
            "&7Dueño: &f%owner%",
            "&7Deuda: &c$%debt_amount%",
            "&7Estado: &f%status%"
        ), "");
        entry(defaults, "admin-menu", "rent-entry", "GOLD_INGOT", "&6Rent: %region%", List.of(
            "&7Dueño: &f%owner%",
            "&7Renter: &f%renter%",
            "&7Precio: &a$%rent_price%",
            "&7Tiempo: &f%rent_time_left%",
            "&7Estado: &f%status%"
        ), "");
        navigation(defaults, "admin-menu", true);
        return defaults;
    }

    /**
     * Walks the default tree recursively and adds only keys the file lacks; it returns true when
     * anything was added. A list counts as one value, so a shorter user lore is kept whole. Keys
     * the user deleted come back on the next load, so a removed default button reappears. Where
     * the file has a plain value at a path that is a section in the defaults, createSection puts
     * an empty section there before the recursion fills it.
     */
    private boolean copyMissing(ConfigurationSection source, ConfigurationSection target) {
        boolean changed = false;
        for (String key : source.getKeys(false)) {
            if (source.isConfigurationSection(key)) {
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
     * Slots 0..35 are the top four rows of the default 45-slot menu; the bottom row 36..44 holds
     * the navigation buttons.
     */
    private List<Integer> defaultContentSlots() {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < 36; slot++) {
            slots.add(slot);
        }
        return slots;
    }

    /**
     * Navigation goes in the bottom row of a 45-slot menu: previous at 36, the optional back at
     * 39, next at 43, close at 44. Back sends to main_menu and is left out of the main menu
     * itself.
     */
    private void navigation(YamlConfiguration config, String menuId, boolean withBack) {
        button(config, menuId, "previous", 36, "ARROW", "&eAnterior", List.of(), "previous", "");
        if (withBack) {
            button(config, menuId, "back", 39, "BARRIER", "&cVolver", List.of(), "main_menu", "");
        }
        button(config, menuId, "close", 44, "OAK_DOOR", "&cCerrar", List.of(), "close", "");
        button(config, menuId, "next", 43, "ARROW", "&eSiguiente", List.of(), "next", "");
    }

    /**
     * Writes a complete fixed button under "<menu>.items.<key>"; an empty permission string is
     * stored for buttons that need none.
     */
    private void button(YamlConfiguration config, String menuId, String key, int slot, String material, String name, List<String> lore, String action, String permission) {
        String path = menuId + ".items." + key + ".";
        config.set(path + "slot", slot);
        config.set(path + "material", material);
        config.set(path + "name", name);
        config.set(path + "lore", lore);
        config.set(path + "action", action);
        config.set(path + "permission", permission);
    }

    /**
     * Unlike button(), no slot is written, so an entry template would also fail the slot check in
     * buttons(). The admin entries are given an empty action.
     */
    private void entry(YamlConfiguration config, String menuId, String key, String material, String name, List<String> lore, String action) {
        String path = menuId + ".items." + key + ".";
        config.set(path + "material", material);
        config.set(path + "name", name);
        config.set(path + "lore", lore);
        config.set(path + "action", action);
        config.set(path + "permission", "");
    }

    /**
     * The button's item is built when buttons() runs and is held here with its slot, action and
     * permission.
     */
    public record MenuButton(int slot, String action, String permission, ItemStack item) {
    }
}
