/*
 * Holds the three layer states, converts loose config or user input into them with parse, and
 * collapses a state to a boolean against an inherited value with resolve.
 */
package org.bralevan.axoprotectionblock.flag;

import java.util.Locale;
import java.util.Optional;

/**
 * Explicit tri-state used by the claim flag resolver.
 *
 * <p>INHERIT means the value should be read from the next resolver layer instead of
 * forcing final allow/deny.</p>
 */
public enum FlagState {
    ALLOW,
    DENY,
    INHERIT;

    public static FlagState fromBoolean(boolean allowed) {
        return allowed ? ALLOW : DENY;
    }

    /**
     * Accepts pragmatic user/config inputs without allowing ambiguous strings.
     */
    public static Optional<FlagState> parse(Object value) {
        if (value instanceof Boolean bool) return Optional.of(fromBoolean(bool));
        // intValue truncates, so 1.9 counts as 1 and gives ALLOW, while 2 or -1 give empty.
        if (value instanceof Number number) return switch (number.intValue()) {
            case 1 -> Optional.of(ALLOW);
            case 0 -> Optional.of(DENY);
            default -> Optional.empty();
        };
        if (!(value instanceof String raw) || raw.isBlank()) return Optional.empty();

        // Input is trimmed, upper-cased under Locale.ROOT so the default locale's case rules
        // cannot change it, and hyphens become underscores; " yes " maps to ALLOW. Unknown words,
        // like non-String, non-Boolean, non-Number or null input, give empty.
        return switch (raw.trim().toUpperCase(Locale.ROOT).replace('-', '_')) {
            case "ALLOW", "ALLOWED", "ENABLE", "ENABLED", "TRUE", "YES", "ON", "PERMIT", "PERMITIR" -> Optional.of(ALLOW);
            case "DENY", "DENIED", "DISABLE", "DISABLED", "FALSE", "NO", "OFF", "BLOCK", "BLOQUEAR" -> Optional.of(DENY);
            case "INHERIT", "INHERITED", "DEFAULT", "UNSET", "PARENT", "HEREDAR", "HEREDADO" -> Optional.of(INHERIT);
            default -> Optional.empty();
        };
    }

    /**
     * Unparseable input yields the fallback, and a null fallback yields INHERIT.
     */
    public static FlagState parseOrDefault(Object value, FlagState fallback) {
        return parse(value).orElse(fallback == null ? INHERIT : fallback);
    }

    public boolean resolve(boolean inherited) {
        return switch (this) {
            case ALLOW -> true;
            case DENY -> false;
            case INHERIT -> inherited;
        };
    }

    /**
     * Only ALLOW and DENY carry a value; INHERIT gives empty, which fits the Optional inputs of
     * HybridFlagDecision.resolve.
     */
    public Optional<Boolean> explicitValue() {
        return switch (this) {
            case ALLOW -> Optional.of(true);
            case DENY -> Optional.of(false);
            case INHERIT -> Optional.empty();
        };
    }
}
