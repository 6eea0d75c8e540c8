/*
 * Turns the holograms config section into an immutable record, with a default for every missing
 * key. It also converts two raw values into the forms a text Display needs: an ARGB Color from a
 * hex string, and a view-range multiplier from a distance in blocks. defaults() serves when there
 * is no section at all, and fromConfiguration reads each key with the same defaults. The compact
 * constructor replaces a null billboard and freezes the line lists.
 */
package org.bralevan.axoprotectionblock.hologram;

import java.util.List;
import java.util.Locale;

import org.bukkit.Color;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Display;

/**
 * Ajustes globales de los hologramas (seccion "holograms" del config).
 * Es inmutable: al recargar se crea una nueva instancia, asi el manager detecta cambios por referencia.
 */
public record HologramConfig(
        boolean enabled,
        double heightOffset,
        int updateIntervalSeconds,
        Display.Billboard billboard,
        boolean shadowed,
        boolean seeThrough,
        String backgroundColor,
        double viewRange,
        boolean rentOnlyIfRented,
        List<String> lines,
        List<String> rentLines
) {

    /** Lineas por defecto; %rent_lines% marca donde van las lineas de alquiler. */
    public static final List<String> DEFAULT_LINES = List.of(
            "&6&l%display_name%",
            "&7Dueño: &f%owner%",
            "&7Miembros: &f%members_count%",
            "%rent_lines%"
    );

    public static final List<String> DEFAULT_RENT_LINES = List.of(
            "&7Alquiler: &f%expiration%"
    );

    private static final double DEFAULT_HEIGHT_OFFSET = 2.0D;
    private static final int DEFAULT_UPDATE_INTERVAL_SECONDS = 30;
    /**
     * This value has eight hex digits, so resolvedBackgroundColor reads it as ARGB with alpha 0,
     * which gives a fully transparent background.
     */
    private static final String DEFAULT_BACKGROUND_COLOR = "#00000000";
    /**
     * A distance of 48 blocks becomes a multiplier of 48 / 64 = 0.75 in resolvedViewRange.
     */
    private static final double DEFAULT_VIEW_RANGE = 48.0D;
    /** Distancia en bloques que equivale a un view-range de 1.0 en un Display. */
    private static final double VIEW_RANGE_UNIT_BLOCKS = 64.0D;

    /**
     * A null billboard falls back to CENTER. The line lists are frozen with List.copyOf, so later
     * edits to the caller's lists do not reach the record. A null list stays null rather than
     * becoming empty.
     */
    public HologramConfig {
        billboard = billboard == null ? Display.Billboard.CENTER : billboard;
        lines = lines == null ? null : List.copyOf(lines);
        rentLines = rentLines == null ? null : List.copyOf(rentLines);
    }

    public static HologramConfig defaults() {
        return new HologramConfig(
                true,
                DEFAULT_HEIGHT_OFFSET,
                DEFAULT_UPDATE_INTERVAL_SECONDS,
                Display.Billboard.CENTER,
                true,
                false,
                DEFAULT_BACKGROUND_COLOR,
                DEFAULT_VIEW_RANGE,
                false,
                DEFAULT_LINES,
                DEFAULT_RENT_LINES
        );
    }

    public static HologramConfig fromConfiguration(ConfigurationSection section) {
        if (section == null) {
            return defaults();
        }
        // A key that exists but is not a list, such as a single string, is ignored and the
        // defaults are used instead. An explicit empty list is kept as empty.
        List<String> lines = section.isList("lines") ? section.getStringList("lines") : DEFAULT_LINES;
        List<String> rentLines = section.isList("rent-lines") ? section.getStringList("rent-lines") : DEFAULT_RENT_LINES;
        // A negative update interval is clamped to 0 below. height-offset and view-range are not
        // bounded here, and view-range is only checked when it is converted.
        return new HologramConfig(
                section.getBoolean("enabled", true),
                section.getDouble("height-offset", DEFAULT_HEIGHT_OFFSET),
                Math.max(0, section.getInt("update-interval-seconds", DEFAULT_UPDATE_INTERVAL_SECONDS)),
                parseBillboard(section.getString("billboard", "CENTER")),
                section.getBoolean("shadowed", true),
                section.getBoolean("see-through", false),
                section.getString("background-color", DEFAULT_BACKGROUND_COLOR),
                section.getDouble("view-range", DEFAULT_VIEW_RANGE),
                section.getBoolean("rent-only-if-rented", false),
                lines,
                rentLines
        );
    }

    /**
     * Color de fondo a partir de "#AARRGGBB" o "#RRGGBB" (opaco). Si no se entiende, fondo transparente.
     */
    public Color resolvedBackgroundColor() {
        // A leading '#' or a case-insensitive '0x' prefix is stripped, so "0xFF112233" becomes
        // "FF112233".
        String raw = backgroundColor == null ? "" : backgroundColor.trim();
        if (raw.startsWith("#")) {
            raw = raw.substring(1);
        } else if (raw.regionMatches(true, 0, "0x", 0, 2)) {
            raw = raw.substring(2);
        }
        try {
            if (raw.length() == 6) {
                // Six digits are read as RGB with full alpha. For "336699", rgb >> 16 gives 0x33,
                // (rgb >> 8) & 0xFF gives 0x66 and rgb & 0xFF gives 0x99.
                int rgb = Integer.parseUnsignedInt(raw, 16);
                return Color.fromARGB(255, (rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
            }
            if (raw.length() == 8) {
                // parseUnsignedInt accepts values above 0x7FFFFFFF, such as "FF000000", by storing
                // them as a negative int. The unsigned shift >>> 24 with the mask still yields
                // alpha 255.
                int argb = Integer.parseUnsignedInt(raw, 16);
                return Color.fromARGB((argb >>> 24) & 0xFF, (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
            }
        } catch (NumberFormatException ignored) {
            // cae al fondo transparente
        }
        // Any other length, or a string with non-hex characters, ends here as transparent black.
        return Color.fromARGB(0, 0, 0, 0);
    }

    /**
     * El config da la distancia en bloques; el Display espera un multiplicador (1.0 = 64 bloques).
     */
    public float resolvedViewRange() {
        // A zero or negative distance uses the 48-block default. For example, 96 blocks gives 96 /
        // 64 = 1.5.
        double blocks = viewRange > 0.0D ? viewRange : DEFAULT_VIEW_RANGE;
        return (float) (blocks / VIEW_RANGE_UNIT_BLOCKS);
    }

    private static Display.Billboard parseBillboard(String raw) {
        if (raw == null || raw.isBlank()) {
            return Display.Billboard.CENTER;
        }
        try {
            // Matching ignores case after trimming, so "vertical" maps to VERTICAL. An unknown
            // name falls back to CENTER instead of failing the whole load.
            return Display.Billboard.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Display.Billboard.CENTER;
        }
    }
}
