/*
 * Checks a loaded menu YAML and gathers warnings about inventory size, slot numbers and ranges,
 * material names and sound names into a MenuValidationReport. validate first works out the slot
 * count and clamps it to an effective size. It then walks the "items" (or "buttons") and
 * "decorations" entries, handing each to validateItem, which checks slots through
 * validateSlotEntry, then the material, then the sound through validateSound. Every check appends
 * to one shared warnings list, and the errors list gets an entry only when the config is null. Bad
 * values never throw, and the config is only read.
 */
package org.bralevan.axoprotectionblock.menu.migration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Herramienta de validación para conjuntos de configuración YAML de menús de AxoProtectionBlock.
 * 
 * Esta clase inspecciona las estructuras del YAML para identificar:
 * - Ranuras o rangos de slots fuera del rango válido.
 * - Nombres de materiales desconocidos.
 * - Nombres de sonidos que no son sonidos Bukkit estándar.
 *
 * Los mensajes detectados se registran en un MenuValidationReport como errores o advertencias.
 */
public final class MenuValidator {

    /**
     * The private constructor means no instance is created, since every method is static.
     */
    private MenuValidator() {
    }

    /**
     * Valida el contenido de un YAML de menú devolviendo un reporte.
     *
     * @param menuId  Identificador del menú (e.g. "mainmenu").
     * @param config  La configuración YAML cargada.
     * @return Reporte con errores y advertencias detectadas.
     */
    public static MenuValidationReport validate(String menuId, FileConfiguration config) {
        List<String> errors = new ArrayList<>();
        List<String> warnings = new ArrayList<>();

        if (config == null) {
            errors.add("La configuración del menú es nula.");
            return new MenuValidationReport(menuId, errors, warnings);
        }

        // Obtener tamaño del inventario (por slots)
        int size = -1;
        // The size source is chosen in order: an explicit "size" wins, then "rows" or "lines"
        // times 9, then one row of 9 per "matrix" line, and otherwise 27. For example, "rows: 4"
        // gives 36.
        if (config.contains("size")) {
            size = config.getInt("size", 27);
        } else if (config.contains("rows") || config.contains("lines")) {
            // "rows" takes precedence, and "lines" is read only as its fallback. A file with only
            // "lines: 2" therefore gives 18.
            int rows = config.getInt("rows", config.getInt("lines", 3));
            size = rows * 9;
        } else if (config.isList("matrix")) {
            size = config.getStringList("matrix").size() * 9;
        } else {
            // Tamaño por defecto si no se especifica
            size = 27;
        }

        // An odd size only warns, and validation goes on with the normalized size computed next.
        if (size < 9 || size > 54 || size % 9 != 0) {
            warnings.add("El tamaño configurado ('size: " + size + "') no es un múltiplo estándar de 9 entre 9 y 54. " +
                    "Se normalizará a un tamaño válido de inventario.");
        }

        // The size is rounded up to a multiple of 9 with integer division and then clamped to
        // 9..54. For example, 30 becomes 38/9=4, so 36. Likewise 60 becomes 63 and is clamped to
        // 54, and 0 becomes 0 and is raised to 9.
        int effectiveSize = Math.max(9, Math.min(54, ((size + 8) / 9) * 9));

        // Validar ítems
        ConfigurationSection itemsSection = config.getConfigurationSection("items");
        if (itemsSection == null) {
            // "buttons" is consulted only when there is no "items" section.
            itemsSection = config.getConfigurationSection("buttons");
        }

        boolean hasMatrix = config.isList("matrix");

        if (itemsSection != null) {
            for (String key : itemsSection.getKeys(false)) {
                ConfigurationSection itemSection = itemsSection.getConfigurationSection(key);
                // Entries whose value is a plain scalar rather than a section are skipped without
                // a warning.
                if (itemSection == null) {
                    continue;
                }
                validateItem(key, itemSection, effectiveSize, hasMatrix, warnings);
            }
        }

        // Validar sección de 'decorations' si existe
        ConfigurationSection decorationsSection = config.getConfigurationSection("decorations");
        if (decorationsSection != null) {
            for (String key : decorationsSection.getKeys(false)) {
                ConfigurationSection decSection = decorationsSection.getConfigurationSection(key);
                if (decSection != null) {
                    // The "decorations." prefix makes warnings name the full path of the entry.
                    validateItem("decorations." + key, decSection, effectiveSize, hasMatrix, warnings);
                }
            }
        }

        // Validar sonido de apertura del menú
        String openSound = config.getString("open-sound.name", config.getString("open-sound", ""));
        if (!openSound.isBlank()) {
            validateSound("open-sound", openSound, warnings);
        }

        return new MenuValidationReport(menuId, errors, warnings);
    }

    private static void validateItem(String key, ConfigurationSection section, int menuSize, boolean hasMatrix, List<String> warnings) {
        ConfigurationSection itemBlock = section.getConfigurationSection("item");
        
        // 1. Validar Slots
        if (section.isList("slots")) {
            List<?> slots = section.getList("slots", List.of());
            for (Object raw : slots) {
                validateSlotEntry(key, raw, menuSize, warnings);
            }
        } else if (section.contains("slots")) {
            validateSlotEntry(key, section.get("slots"), menuSize, warnings);
        } else if (section.contains("slot")) {
            validateSlotEntry(key, section.get("slot"), menuSize, warnings);
        }

        // 2. Validar Material
        String rawMat = null;
        // A material in the nested "item" block takes precedence over one at the entry's top
        // level.
        if (itemBlock != null && itemBlock.contains("material")) {
            rawMat = itemBlock.getString("material");
        } else if (section.contains("material")) {
            rawMat = section.getString("material");
        }

        if (rawMat != null && !rawMat.isBlank()) {
            Material mat = Material.matchMaterial(rawMat.trim());
            // An unmatched material is only a warning, because the name may belong to a
            // custom-item plugin.
            if (mat == null) {
                warnings.add("El ítem '" + key + "' define un material desconocido ('" + rawMat + "'). " +
                        "Si no es un ítem de Nexo/ItemsAdder/CraftEngine, usará el material por defecto.");
            }
        }

        // 3. Validar Sonidos
        String sound = section.getString("sound.name", section.getString("sound", ""));
        // The item block's sound is read only when the entry itself defines none.
        if (sound.isBlank() && itemBlock != null) {
            sound = itemBlock.getString("sound.name", itemBlock.getString("sound", ""));
        }
        if (!sound.isBlank()) {
            validateSound(key + ".sound", sound, warnings);
        }
    }

    private static void validateSlotEntry(String key, Object raw, int menuSize, List<String> warnings) {
        if (raw == null) {
            return;
        }

        // A numeric slot must lie in 0..menuSize-1. For example, 27 warns for a 27-slot menu.
        if (raw instanceof Number number) {
            int slot = number.intValue();
            if (slot < 0 || slot >= menuSize) {
                warnings.add("El ítem '" + key + "' define un slot fuera de rango: " + slot + 
                        " (el menú tiene " + menuSize + " espacios).");
            }
            return;
        }

        String text = raw.toString().trim();
        // "auto" in any case, as well as blank text, is accepted without checks.
        if (text.equalsIgnoreCase("auto") || text.isBlank()) {
            return;
        }

        // Puede ser rango o coma
        String[] parts = text.split(",");
        // Each comma-separated part is either a range or a single slot. For example, "0-8, 45"
        // with menuSize 27 passes the range and warns for 45.
        for (String part : parts) {
            part = part.trim();
            if (part.contains("-")) {
                String[] range = part.split("-");
                if (range.length == 2) {
                    // Parts that do not parse as integers are skipped silently, with no warning.
                    try {
                        int start = Integer.parseInt(range[0].trim());
                        int end = Integer.parseInt(range[1].trim());
                        // Both range ends must lie in 0..menuSize-1. One out-of-range end is
                        // enough to warn about the whole part.
                        if (start < 0 || start >= menuSize || end < 0 || end >= menuSize) {
                            warnings.add("El ítem '" + key + "' define un rango de slots fuera de rango: " + part +
                                    " (el menú tiene " + menuSize + " espacios).");
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            } else {
                try {
                    int slot = Integer.parseInt(part);
                    if (slot < 0 || slot >= menuSize) {
                        warnings.add("El ítem '" + key + "' define un slot fuera de rango: " + slot +
                                " (el menú tiene " + menuSize + " espacios).");
                    }
                } catch (NumberFormatException ignored) {
                }
            }
        }
    }

    private static void validateSound(String path, String soundName, List<String> warnings) {
        try {
            // Trimming and upper-casing let lower-case names match the enum constant form. A name
            // that matches no constant only adds a warning.
            Sound.valueOf(soundName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            // Un nombre que no es un sonido Bukkit solo genera una advertencia
            warnings.add("El sonido '" + soundName + "' en '" + path + "' no es un sonido Bukkit estándar. " +
                    "Se intentará reproducir como clave personalizada.");
        }
    }
}
