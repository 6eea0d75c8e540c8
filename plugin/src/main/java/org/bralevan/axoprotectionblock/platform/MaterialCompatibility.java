package org.bralevan.axoprotectionblock.platform;

import org.bukkit.Material;

/** Material checks by name, so they hold on every platform and server version. */
public final class MaterialCompatibility {

    private MaterialCompatibility() {
    }

    public static boolean isAir(Material material) {
        if (material == null) {
            return true;
        }
        return switch (material.name()) {
            case "AIR", "CAVE_AIR", "VOID_AIR", "LEGACY_AIR" -> true;
            default -> false;
        };
    }
}
