/*
 * Record of a protection block type's id, alias, material, radius values per axis and limit.
 */
package org.bralevan.axoprotectionblock.api.model;

import org.bukkit.Material;

public record ProtectionBlockSnapshot(
        String id,
        String alias,
        Material material,
        int radius,
        int xRadius,
        int yRadius,
        int zRadius,
        int limit
) {
}
