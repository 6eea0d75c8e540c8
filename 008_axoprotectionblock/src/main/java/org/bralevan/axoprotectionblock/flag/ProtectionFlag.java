/*
 * Lists every region protection flag, each carrying a trustedBypass value and the message key sent
 * when the action is blocked. Static helpers turn free text into a flag and expose two fixed,
 * ordered flag lists. Each list has a matching set, so membership checks don't scan the list.
 * defaultAllowed gives each flag's starting state, which is allowed only for ENTRY and MOB_DAMAGE.
 */
package org.bralevan.axoprotectionblock.flag;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

public enum ProtectionFlag {
    /**
     * The first argument is returned by allowsTrustedBypass and the second by blockedMessageKey;
     * only PVP uses a key other than blocked-action.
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
    ENTRY(true, "blocked-action"),
    INVINCIBLE(false, "blocked-action"),
    MOB_DAMAGE(false, "blocked-action"),
    FIRE_SPREAD(false, "blocked-action"),
    LIGHTER(true, "blocked-action"),
    ENDERMAN_GRIEF(false, "blocked-action"),
    TRAMPLE_BLOCKS(true, "blocked-action"),
    CREEPER_EXPLOSION(false, "blocked-action"),
    WITHER_DAMAGE(false, "blocked-action"),
    GHAST_FIREBALL(false, "blocked-action");

    /**
     * The order here is the order secondaryPermissionFlags returns. List.of makes the list
     * immutable, so callers share this instance but can't change it.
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
            EXPLOSIONS,
            LIQUID_FLOW,
            PISTONS,
            INVINCIBLE,
            MOB_DAMAGE,
            FIRE_SPREAD,
            LIGHTER,
            ENDERMAN_GRIEF,
            TRAMPLE_BLOCKS,
            CREEPER_EXPLOSION,
            WITHER_DAMAGE,
            GHAST_FIREBALL
    );

    /**
     * This set mirrors the list so isSecondaryPermissionFlag is a hash lookup rather than a scan;
     * any new flag must be added to the list for both to see it.
     */
    private static final Set<ProtectionFlag> SECONDARY_PERMISSION_FLAG_SET = Set.copyOf(SECONDARY_PERMISSION_FLAGS);

    private static final List<ProtectionFlag> PUBLIC_GUEST_PERMISSION_FLAGS = List.of(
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
            EXPLOSIONS,
            LIQUID_FLOW,
            PISTONS,
            INVINCIBLE,
            MOB_DAMAGE,
            FIRE_SPREAD,
            LIGHTER,
            ENDERMAN_GRIEF,
            TRAMPLE_BLOCKS,
            CREEPER_EXPLOSION,
            WITHER_DAMAGE,
            GHAST_FIREBALL
    );

    private static final Set<ProtectionFlag> PUBLIC_GUEST_PERMISSION_FLAG_SET = Set.copyOf(PUBLIC_GUEST_PERMISSION_FLAGS);

    private final boolean trustedBypass;
    private final String blockedMessageKey;

    ProtectionFlag(boolean trustedBypass, String blockedMessageKey) {
        this.trustedBypass = trustedBypass;
        this.blockedMessageKey = blockedMessageKey;
    }

    /**
     * Trims and upper-cases the input, so " block_break " yields BLOCK_BREAK. Null, blank or
     * unknown names give an empty Optional instead of the exception valueOf throws. Locale.ROOT
     * keeps casing stable under locales such as Turkish, where "interact" would otherwise
     * upper-case to a dotted İ and fail to match.
     */
    public static Optional<ProtectionFlag> fromName(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        try {
            return Optional.of(ProtectionFlag.valueOf(value.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    public static List<ProtectionFlag> secondaryPermissionFlags() {
        return SECONDARY_PERMISSION_FLAGS;
    }

    /**
     * The null check is needed because sets built by Set.copyOf throw NullPointerException on
     * contains(null).
     */
    public static boolean isSecondaryPermissionFlag(ProtectionFlag flag) {
        return flag != null && SECONDARY_PERMISSION_FLAG_SET.contains(flag);
    }

    public static List<ProtectionFlag> publicGuestPermissionFlags() {
        return PUBLIC_GUEST_PERMISSION_FLAGS;
    }

    public static boolean isPublicGuestPermissionFlag(ProtectionFlag flag) {
        return flag != null && PUBLIC_GUEST_PERMISSION_FLAG_SET.contains(flag);
    }

    public boolean allowsTrustedBypass() {
        return trustedBypass;
    }

    /**
     * Fixed in code rather than passed to the constructor: true only for ENTRY and MOB_DAMAGE,
     * false for every other flag.
     */
    public boolean defaultAllowed() {
        return this == ENTRY || this == MOB_DAMAGE;
    }

    public String blockedMessageKey() {
        return blockedMessageKey;
    }
}
