/*
 * Holds an immutable description of a menu, built from a Bukkit configuration file.
 * fromConfiguration reads the title, size, optional character matrix, open sound, filler, items
 * (or buttons) and decorations. Matrix characters become slot lists, which are attached to the
 * item or decoration whose key or "char" matches. The compact constructor then normalizes every
 * value. At runtime, item looks up entries by lowercase id and itemAtSlot resolves a clicked slot.
 */
package org.bralevan.axoprotectionblock.menu.model;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public record MenuDefinition(
        String id,
        String title,
        int size,
        int schemaVersion,
        String openSound,
        float openSoundVolume,
        float openSoundPitch,
        boolean fillerEnabled,
        Material fillerMaterial,
        String fillerName,
        Map<String, MenuItemDefinition> items,
        List<MenuItemDefinition> decorations,
        File sourceFile,
        boolean fallback
) {
    /**
     * Turns null strings into "", and non-positive volume or pitch into 1.0. Items and decorations
     * are copied into unmodifiable collections that keep their insertion order. sourceFile is
     * stored as given and may be null.
     */
    public MenuDefinition {
        id = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        title = title == null ? "" : title;
        size = normalizeSize(size);
        openSound = openSound == null ? "" : openSound.trim();
        openSoundVolume = openSoundVolume <= 0.0F ? 1.0F : openSoundVolume;
        openSoundPitch = openSoundPitch <= 0.0F ? 1.0F : openSoundPitch;
        fillerMaterial = fillerMaterial == null ? Material.AIR : fillerMaterial;
        fillerName = fillerName == null ? "" : fillerName;
        items = items == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<>(items));
        decorations = decorations == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(decorations));
    }

    /**
     * Clamps to 9..54 and rounds up to whole rows. For example, 20 gives (20+8)/9=3, so 27; 60
     * gives 54; 0 gives 9.
     */
    public static int normalizeSize(int size) {
        int clamped = Math.max(9, Math.min(54, size));
        return ((clamped + 8) / 9) * 9;
    }

    /**
     * fromConfiguration stores keys in lowercase, so the lookup lowercases too. The constructor
     * itself does not lowercase keys it is given.
     */
    public Optional<MenuItemDefinition> item(String itemId) {
        if (itemId == null || itemId.isBlank()) {
            return Optional.empty();
        }
        return Optional.ofNullable(items.get(itemId.toLowerCase(Locale.ROOT)));
    }

    /**
     * The first match wins: enabled items in insertion order, then enabled decorations. An item
     * therefore takes precedence over a decoration in the same slot.
     */
    public Optional<MenuItemDefinition> itemAtSlot(int slot) {
        for (MenuItemDefinition item : items.values()) {
            if (item.enabled() && item.occupiesSlot(slot)) {
                return Optional.of(item);
            }
        }
        for (MenuItemDefinition decoration : decorations) {
            if (decoration.enabled() && decoration.occupiesSlot(slot)) {
                return Optional.of(decoration);
            }
        }
        return Optional.empty();
    }

    public static MenuDefinition fromConfiguration(String id, FileConfiguration config, File sourceFile, boolean fallback) {
        String title = config.getString("title", config.getString("name", "&8Menu"));
        // Size comes from "size" if it is positive. Otherwise it is "rows", then "lines", times 9
        // (4 rows gives 36). Otherwise it is 27. The constructor normalizes the raw value later.
        int size = config.getInt("size", -1);
        if (size <= 0) {
            int rows = config.getInt("rows", config.getInt("lines", -1));
            if (rows > 0) {
                size = rows * 9;
            } else {
                size = 27;
            }
        }
        
        // Parse matrix
        Map<Character, List<Integer>> matrixSlots = new HashMap<>();
        if (config.isList("matrix")) {
            List<String> matrixRows = config.getStringList("matrix");
            if (!matrixRows.isEmpty()) {
                // A matrix can only enlarge the size, e.g. 5 rows forces at least 45. Slots from
                // rows past the sixth exceed the 54 cap the constructor applies.
                size = Math.max(size, matrixRows.size() * 9);
                for (int r = 0; r < matrixRows.size(); r++) {
                    String row = matrixRows.get(r);
                    // Only the first 9 characters of each row count. Spaces and '-' mark empty
                    // cells. 'A' at row 1, column 2 maps to slot 1*9+2=11.
                    for (int c = 0; c < Math.min(9, row.length()); c++) {
                        char ch = row.charAt(c);
                        if (ch == ' ' || ch == '-') continue;
                        int slot = r * 9 + c;
                        matrixSlots.computeIfAbsent(ch, k -> new ArrayList<>()).add(slot);
                    }
                }
            }
        }

        int schemaVersion = config.getInt("schema-version", 1);

        // Accepts either a nested open-sound section with a name or a plain open-sound string.
        String openSound = config.getString("open-sound.name", config.getString("open-sound", ""));
        float openSoundVolume = (float) config.getDouble("open-sound.volume", 1.0D);
        float openSoundPitch = (float) config.getDouble("open-sound.pitch", 1.0D);

        boolean fillerEnabled = config.getBoolean("filler.enabled", false);
        String rawFillerMat = config.getString("filler.material", "AIR");
        // An unrecognised filler material falls back to AIR.
        Material fillerMat = Material.matchMaterial(rawFillerMat == null ? "AIR" : rawFillerMat.trim());
        if (fillerMat == null) {
            fillerMat = Material.AIR;
        }
        String fillerName = config.getString("filler.name", "&r");

        Map<String, MenuItemDefinition> items = new LinkedHashMap<>();
        ConfigurationSection itemsSection = config.getConfigurationSection("items");
        if (itemsSection == null) {
            // The "buttons" section is used only when there is no "items" section.
            itemsSection = config.getConfigurationSection("buttons");
        }

        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
                if (itemSection == null) {
                    continue;
                }
                
                List<Integer> extraMatrixSlots = resolveMatrixSlots(key, itemSection, matrixSlots);
                
                MenuItemDefinition itemDef = MenuItemDefinition.fromConfiguration(key, itemSection, -1, Material.STONE, extraMatrixSlots);
                // Keys are lowercased so item() is case-insensitive. A later key that differs only
                // in case replaces the earlier one.
                items.put(key.toLowerCase(Locale.ROOT), itemDef);
            }
        }

        List<MenuItemDefinition> decorations = new ArrayList<>();
        ConfigurationSection decorationsSection = config.getConfigurationSection("decorations");
        if (decorationsSection != null) {
            for (String key : decorationsSection.getKeys(false)) {
                ConfigurationSection decSection = decorationsSection.getConfigurationSection(key);
                if (decSection != null) {
                    List<Integer> extraMatrixSlots = resolveMatrixSlots(key, decSection, matrixSlots);
                    // Decorations are kept as a list rather than by key, and use a gray pane as
                    // their default material.
                    decorations.add(MenuItemDefinition.fromConfiguration(key, decSection, -1, Material.GRAY_STAINED_GLASS_PANE, extraMatrixSlots));
                }
            }
        }

        return new MenuDefinition(
                id,
                title,
                size,
                schemaVersion,
                openSound,
                openSoundVolume,
                openSoundPitch,
                fillerEnabled,
                fillerMat,
                fillerName,
                items,
                decorations,
                sourceFile,
                fallback
        );
    }

    /**
     * Collects slots from the explicit "char" or "character" value (first character only), then
     * from the section key if it is a single character, skipping slots already added. A key "A"
     * with char "B" gets B's slots, then A's. It returns an empty list when there is no matrix.
     */
    private static List<Integer> resolveMatrixSlots(String key, ConfigurationSection section, Map<Character, List<Integer>> matrixSlots) {
        if (matrixSlots.isEmpty()) {
            return List.of();
        }
        List<Integer> result = new ArrayList<>();
        
        // Buscar por carácter explícito
        String explicitChar = section.getString("char", section.getString("character", ""));
        if (!explicitChar.isBlank()) {
            char ch = explicitChar.charAt(0);
            List<Integer> slots = matrixSlots.get(ch);
            if (slots != null) result.addAll(slots);
        }
        
        // Buscar por la llave de sección si es de un solo carácter
        if (key.length() == 1) {
            char ch = key.charAt(0);
            List<Integer> slots = matrixSlots.get(ch);
            if (slots != null) {
                for (int s : slots) {
                    if (!result.contains(s)) result.add(s);
                }
            }
        }
        return result;
    }
}
