/*
 * Defines the protection flags a claim can set, each with whether a role or trusted player may
 * override it and the message key shown when the action is blocked. fromName maps text names to
 * flags, accepting dashes, any case and a few spawning aliases. Two fixed subsets choose the flags
 * offered in permission GUIs, each kept as an ordered list for display and as a set for membership
 * checks. The instance methods report per-flag defaults.
 */
package org.bralevan.axoprotectionblock.flag;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public enum ProtectionFlag {
    /**
     * The boolean is the override permission read by allowsRoleOverride and allowsTrustedBypass;
     * the string is the key returned by blockedMessageKey, shared by all flags except PVP.
     */
    BLOCK_BREAK(true, "blocked-action"),
    BLOCK_PLACE(true, "blocked-action"),
    INTERACT(true, "blocked-action"),
    CONTAINER_ACCESS(true, "blocked-action"),
    DOORS(true, "blocked-action"),
    BUTTONS(true, "blocked-action"),
    LEVERS(true, "blocked-action"),
    PVP(false, "pvp-disabled"),
    PLAYER_DAMAGE(true, "blocked-action"),
    ENTITY_DAMAGE(true, "blocked-action"),
    EXPLOSIONS(false, "blocked-action"),
    LIQUID_FLOW(false, "blocked-action"),
    PISTONS(false, "blocked-action"),

    /** Controls whether players can physically enter/use the protected area. */
    ENTRY(true, "blocked-action"),

    INVINCIBLE(false, "blocked-action"),

    MOB_DAMAGE(false, "blocked-action"),

    /** Fire spread. false prevents spreading, true allows vanilla spread. */
    FIRE_SPREAD(false, "blocked-action"),

    /** Lighter use. true allows lighter fires, false blocks it. */
    LIGHTER(true, "blocked-action"),

    ENDERMAN_GRIEF(false, "blocked-action"),

    TRAMPLE_BLOCKS(true, "blocked-action"),

    CREEPER_EXPLOSION(false, "blocked-action"),
    WITHER_DAMAGE(false, "blocked-action"),
    GHAST_FIREBALL(false, "blocked-action"),
    MOB_SPAWNING(false, "blocked-action"),

    /** Comerciar con aldeanos y comerciantes. */
    TRADE(true, "blocked-action");

    private final boolean roleOverrideAllowed;
    private final String blockedMessageKey;

    ProtectionFlag(boolean roleOverrideAllowed, String blockedMessageKey) {
        this.roleOverrideAllowed = roleOverrideAllowed;
        this.blockedMessageKey = blockedMessageKey;
    }

    public static Optional<ProtectionFlag> fromName(String raw) {
        if (raw == null || raw.isBlank()) return Optional.empty();
        // Trimming, uppercasing with Locale.ROOT and turning dashes into underscores makes "
        // block-break " resolve to BLOCK_BREAK; the fixed locale keeps letters like i from
        // uppercasing differently under some default locales.
        String normalized = raw.trim().toUpperCase(Locale.ROOT).replace('-', '_');
        // These three spellings have no constant of their own, so they are mapped to MOB_SPAWNING
        // before valueOf, which would reject them.
        if (normalized.equals("MOB_SPAWN") || normalized.equals("NO_MOB_SPAWN") || normalized.equals("NO_MOB_SPAWNING")) return Optional.of(MOB_SPAWNING);
        try {
            return Optional.of(ProtectionFlag.valueOf(normalized));
        } catch (IllegalArgumentException exception) {
            // Unknown names yield empty instead of an exception, so callers decide how to report
            // them.
            return Optional.empty();
        }
    }

    /**
     * Flags que se muestran dentro de la GUI de permisos cuando el jugador está en un claim hijo.
     */
    private static final List<ProtectionFlag> SECONDARY_PERMISSION_FLAGS = List.of(
            ENTRY,
            BLOCK_BREAK,
            BLOCK_PLACE,
            INTERACT,
            CONTAINER_ACCESS,
            DOORS,
            BUTTONS,
            LEVERS,
            PVP,
            PLAYER_DAMAGE,
            ENTITY_DAMAGE,
            MOB_DAMAGE,
            LIGHTER,
            TRAMPLE_BLOCKS
    );

    /**
     * The set mirrors the list for membership tests, while the list keeps display order.
     */
    private static final Set<ProtectionFlag> SECONDARY_PERMISSION_FLAG_SET = Set.copyOf(SECONDARY_PERMISSION_FLAGS);

    public static List<ProtectionFlag> secondaryPermissionFlags() {
        return SECONDARY_PERMISSION_FLAGS;
    }

    public static boolean isSecondaryPermissionFlag(ProtectionFlag flag) {
        // The null check comes first because sets built by Set.copyOf throw on contains(null).
        return flag != null && SECONDARY_PERMISSION_FLAG_SET.contains(flag);
    }


    /**
     * Flags también editables desde la GUI del root claim para jugadores no invitados.
     */
    private static final List<ProtectionFlag> PUBLIC_GUEST_PERMISSION_FLAGS = List.of(
            ENTRY,
            BLOCK_BREAK,
            BLOCK_PLACE,
            INTERACT,
            CONTAINER_ACCESS,
            DOORS,
            BUTTONS,
            LEVERS,
            PLAYER_DAMAGE,
            ENTITY_DAMAGE,
            LIGHTER,
            TRAMPLE_BLOCKS,
            MOB_DAMAGE
    );

    /**
     * Holds the same flags as the child-claim list except PVP, which is not offered here, and
     * places MOB_DAMAGE last.
     */
    private static final Set<ProtectionFlag> PUBLIC_GUEST_PERMISSION_FLAG_SET = Set.copyOf(PUBLIC_GUEST_PERMISSION_FLAGS);

    public static List<ProtectionFlag> publicGuestPermissionFlags() {
        return PUBLIC_GUEST_PERMISSION_FLAGS;
    }

    public static boolean isPublicGuestPermissionFlag(ProtectionFlag flag) {
        return flag != null && PUBLIC_GUEST_PERMISSION_FLAG_SET.contains(flag);
    }

    /**
     * Returns the same field as allowsRoleOverride, so the two answers agree for every flag.
     */
    public boolean allowsTrustedBypass() {
        return roleOverrideAllowed;
    }

    public boolean allowsRoleOverride() {
        return roleOverrideAllowed;
    }

    /** Valor que protege la zona: false bloquea la acción, salvo INVINCIBLE, que protege con true. */
    public boolean protectiveValue() {
        // Only INVINCIBLE returns true; any other flag, such as BLOCK_BREAK, returns false.
        return this == INVINCIBLE;
    }

    public boolean defaultAllowed() {
        // ENTRY and MOB_DAMAGE are the only flags allowed by default.
        return this == ENTRY || this == MOB_DAMAGE;
    }

    public String blockedMessageKey() {
        return blockedMessageKey;
    }
}
