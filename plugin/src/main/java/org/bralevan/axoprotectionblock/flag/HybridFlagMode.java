package org.bralevan.axoprotectionblock.flag;

import java.util.Locale;

/**
 * How the native region decision and the WorldGuard decision are combined
 * (config key {@code worldguard-integration.resolution-mode}).
 */
public enum HybridFlagMode {
    /** Only the plugin's own regions decide; WorldGuard is not queried. */
    NATIVE_ONLY,
    /** The native decision wins; WorldGuard is used when no native region decides. */
    NATIVE_FIRST,
    /** The WorldGuard decision wins; the native one is used when WorldGuard does not decide. */
    WORLDGUARD_FIRST,
    /** Any deny wins, whether it comes from the native regions or from WorldGuard. */
    STRICT;

    /**
     * Reads the mode from the config; unknown or empty values fall back to STRICT.
     */
    public static HybridFlagMode parse(String value) {
        if (value == null || value.isBlank()) return STRICT;
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace('-', '_').replace(' ', '_');
        for (HybridFlagMode mode : values()) {
            if (mode.name().equals(normalized)) return mode;
        }
        return STRICT;
    }
}
