/*
 * Translates between the plugin's ProtectionFlag values and WorldGuard StateFlags through a fixed
 * EnumMap of seventeen pairs. Some pairs have different names: EXPLOSIONS maps to OTHER_EXPLOSION,
 * CONTAINER_ACCESS to CHEST_ACCESS, INTERACT to USE, ENDERMAN_GRIEF to ENDER_BUILD, and INVINCIBLE
 * to INVINCIBILITY. Any other flag has no equivalent. State conversion turns booleans into ALLOW
 * or DENY and back.
 */
package org.bralevan.axoprotectionblock.worldguard;

import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;

import java.util.EnumMap;
import java.util.Map;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;

/**
 * Mapea únicamente flags equivalentes y conserva el estado como un modelo de
 * tres valores. El estado de WorldGuard puede ser null y una flag AxoProtectionBlock puede
 * no tener equivalente directo.
 */
public final class WorldGuardFlagMapper {
    /**
     * Filled once in the static block and only read afterwards.
     */
    private static final Map<ProtectionFlag, StateFlag> FLAG_MAP = new EnumMap<>(ProtectionFlag.class);

    static {
        FLAG_MAP.put(ProtectionFlag.PVP, Flags.PVP);
        FLAG_MAP.put(ProtectionFlag.MOB_DAMAGE, Flags.MOB_DAMAGE);
        FLAG_MAP.put(ProtectionFlag.CREEPER_EXPLOSION, Flags.CREEPER_EXPLOSION);
        FLAG_MAP.put(ProtectionFlag.WITHER_DAMAGE, Flags.WITHER_DAMAGE);
        FLAG_MAP.put(ProtectionFlag.GHAST_FIREBALL, Flags.GHAST_FIREBALL);
        FLAG_MAP.put(ProtectionFlag.EXPLOSIONS, Flags.OTHER_EXPLOSION);
        FLAG_MAP.put(ProtectionFlag.ENTRY, Flags.ENTRY);
        FLAG_MAP.put(ProtectionFlag.BLOCK_BREAK, Flags.BLOCK_BREAK);
        FLAG_MAP.put(ProtectionFlag.BLOCK_PLACE, Flags.BLOCK_PLACE);
        FLAG_MAP.put(ProtectionFlag.CONTAINER_ACCESS, Flags.CHEST_ACCESS);
        FLAG_MAP.put(ProtectionFlag.INTERACT, Flags.USE);
        FLAG_MAP.put(ProtectionFlag.LIGHTER, Flags.LIGHTER);
        FLAG_MAP.put(ProtectionFlag.FIRE_SPREAD, Flags.FIRE_SPREAD);
        FLAG_MAP.put(ProtectionFlag.ENDERMAN_GRIEF, Flags.ENDER_BUILD);
        FLAG_MAP.put(ProtectionFlag.PISTONS, Flags.PISTONS);
        FLAG_MAP.put(ProtectionFlag.INVINCIBLE, Flags.INVINCIBILITY);
        FLAG_MAP.put(ProtectionFlag.MOB_SPAWNING, Flags.MOB_SPAWNING);
    }

    private WorldGuardFlagMapper() {
    }

    public static StateFlag toWorldGuardFlag(ProtectionFlag flag) {
        // Returns null both for a null flag and for a flag missing from the map, so callers must
        // treat null as "no equivalent".
        if (flag == null) return null;
        return FLAG_MAP.get(flag);
    }

    public static StateFlag.State toWorldGuardState(boolean allowed) {
        // Has only two outcomes; an unset WorldGuard state cannot be produced here.
        return allowed ? StateFlag.State.ALLOW : StateFlag.State.DENY;
    }

    public static Boolean fromWorldGuardState(StateFlag.State state) {
        // A null state means WorldGuard has no value at that point. It stays null rather than
        // false so callers can fall back to other rules.
        if (state == null) return null;
        // ALLOW gives true and DENY gives false.
        return state == StateFlag.State.ALLOW;
    }
}
