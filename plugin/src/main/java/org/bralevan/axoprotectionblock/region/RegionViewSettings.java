/*
 * Reads the region outline display options from a configuration section into an immutable record,
 * replacing invalid or missing values with defaults and clamping numbers to fixed ranges. read
 * builds the main view settings. readSubzone calls read for the shared values and overrides the
 * rest from the subzone visualization keys. data builds the payload a particle's data type
 * requires, and a particle whose payload cannot be built is replaced by END_ROD.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.Locale;

import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.configuration.ConfigurationSection;

public record RegionViewSettings(Method method, Shape shape, int durationTicks,
                                 int updateTicks, double spacing, double distance, int maxPoints,
                                 Particle particle, int count, Object particleData, Material blockMaterial,
                                 Method bedrockMethod, Particle bedrockParticle, Object bedrockParticleData) {
    public enum Method {PARTICLES, VIRTUAL_BLOCKS}
    public enum Shape {CORNERS, PERIMETER, VERTICAL}

    private static final String ROOT = "region-features.view.";

    public static RegionViewSettings read(ConfigurationSection config) {
        Particle particle = particle(config.getString(ROOT + "particle", "END_ROD"));
        Color color;
        try {
            // The text is hex after removing '#', so "#55FFFF" gives 0x55FFFF. A parse failure or
            // an out-of-range value raises IllegalArgumentException, and AQUA is used instead.
            color = Color.fromRGB(Integer.parseInt(config.getString(ROOT + "color", "#55FFFF").replace("#", ""), 16));
        } catch (IllegalArgumentException invalidColor) {
            color = Color.AQUA;
        }
        // A non-finite size becomes 1.0; other sizes are clamped to 0.01 through 4.0.
        float size = (float) finite(config.getDouble(ROOT + "dust-size", 1.0), 1.0, 0.01, 4.0);
        Object data = data(particle, color, size);
        // Replacing the particle here keeps the particle and its null data consistent when data
        // could not build a payload.
        if (particle.getDataType() != Void.class && data == null) {
            particle = Particle.END_ROD;
        }
        Material material = Material.matchMaterial(config.getString(ROOT + "virtual-blocks.material", "GLASS"));
        // Unknown names, non-block materials and air all fall back to GLASS.
        if (material == null || !material.isBlock() || MaterialCompatibility.isAir(material)) {
            material = Material.GLASS;
        }
        Particle bedrockParticle = particle(config.getString(ROOT + "bedrock.particle", "END_ROD"));
        Object bedrockData = data(bedrockParticle, color, size);
        if (bedrockParticle.getDataType() != Void.class && bedrockData == null) {
            bedrockParticle = Particle.END_ROD;
        }
        // Durations are read in seconds, clamped to 1 through 300, then multiplied by 20 to get
        // ticks: the default 4 gives 80. A view-distance of 200 is clamped to 128.
        return new RegionViewSettings(
                value(Method.class, config.getString(ROOT + "method"), Method.PARTICLES),
                value(Shape.class, config.getString(ROOT + "shape"), Shape.VERTICAL),
                Math.clamp(config.getInt(ROOT + "duration-seconds", 4), 1, 300) * 20,
                Math.clamp(config.getInt(ROOT + "update-interval-ticks", 20), 1, 100),
                finite(config.getDouble(ROOT + "spacing", 1.0), 1.0, 0.25, 16.0),
                finite(config.getDouble(ROOT + "view-distance", 64.0), 64.0, 8.0, 128.0),
                Math.clamp(config.getInt(ROOT + "max-points", 256), 8, 1024),
                particle, Math.clamp(config.getInt(ROOT + "count", 1), 1, 10), data, material,
                value(Method.class, config.getString(ROOT + "bedrock.method"), Method.PARTICLES),
                bedrockParticle, bedrockData);
    }

    /**
     * fullHeight selects PERIMETER, the eye-level ring only, instead of VERTICAL. Update rate,
     * spacing, distance and block material come from read. The default duration of 10 seconds
     * gives 200 ticks.
     */
    public static RegionViewSettings readSubzone(ConfigurationSection config, boolean fullHeight) {
        RegionViewSettings base = read(config);
        Particle marker = particle(config.getString("subzones.visualization.particle", "HAPPY_VILLAGER"));
        // Only particles that take no data are accepted as markers, because particleData is always
        // null here.
        if (marker.getDataType() != Void.class) {
            marker = Particle.END_ROD;
        }
        return new RegionViewSettings(
                value(Method.class, config.getString("subzones.visualization.method"), Method.PARTICLES),
                fullHeight ? Shape.PERIMETER : Shape.VERTICAL,
                Math.clamp(config.getInt("subzones.visualization.duration-seconds", 10), 1, 300) * 20,
                base.updateTicks(), base.spacing(), base.distance(),
                Math.clamp(config.getInt("subzones.visualization.max-points", 240), 16, 512),
                marker, 1, null, base.blockMaterial(), Method.PARTICLES, marker, null);
    }

    /**
     * Picks the payload by the particle's data type: both dust colours use the same colour, and
     * Integer receives packed RGB. Any other type returns null.
     */
    static Object data(Particle particle, Color color, float size) {
        Class<?> type = particle.getDataType();
        if (type == Particle.DustOptions.class) {
            return new Particle.DustOptions(color, size);
        }
        if (type == Particle.DustTransition.class) {
            return new Particle.DustTransition(color, color, size);
        }
        if (type == Color.class) {
            return color;
        }
        if (type == Float.class) {
            return size;
        }
        if (type == Integer.class) {
            return color.asRGB();
        }
        return null;
    }

    private static Particle particle(String name) {
        try {
            // Names match case-insensitively; unknown names give END_ROD.
            return Particle.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            return Particle.END_ROD;
        }
    }

    private static <T extends Enum<T>> T value(Class<T> type, String name, T fallback) {
        try {
            // A missing or unknown name gives the fallback, and matching ignores case.
            return name == null ? fallback : Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException invalid) {
            return fallback;
        }
    }

    private static double finite(double value, double fallback, double min, double max) {
        // NaN or infinite values get the fallback unclamped; finite values are clamped to min
        // through max.
        return Double.isFinite(value) ? Math.clamp(value, min, max) : fallback;
    }
}
