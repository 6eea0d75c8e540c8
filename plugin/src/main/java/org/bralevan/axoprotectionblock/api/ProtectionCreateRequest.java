/*
 * Parameters for creating a protection. The compact constructor normalizes raw input, and the
 * factories fill in every enforcement and side-effect switch as true.
 */
package org.bralevan.axoprotectionblock.api;

import org.bukkit.Material;

public record ProtectionCreateRequest(
        String blockTypeId,
        Integer xRadius,
        Integer yRadius,
        Integer zRadius,
        Material material,
        String name,
        boolean enforceWorldRestrictions,
        boolean enforceRegionLimits,
        boolean enforceBlockTypePermission,
        boolean placeProtectorBlock,
        boolean runDefinitionEvents,
        boolean createBackup,
        boolean sendWebhook,
        boolean writeLog,
        boolean save
) {
    /**
     * Trimming and null-to-empty keep blockTypeId and name non-null. A null radius stays null,
     * which leaves that axis unset. x and z are clamped at 0, so -5 becomes 0. Any negative y
     * collapses to -1, so -7 becomes -1. A material that is not a block, or is air, is dropped to
     * null.
     */
    public ProtectionCreateRequest {
        blockTypeId = blockTypeId == null ? "" : blockTypeId.trim();
        xRadius = xRadius == null ? null : Math.max(0, xRadius);
        yRadius = yRadius == null ? null : (yRadius < 0 ? -1 : yRadius);
        zRadius = zRadius == null ? null : Math.max(0, zRadius);
        material = material == null || !material.isBlock() || material.isAir() ? null : material;
        name = name == null ? "" : name.trim();
    }

    /**
     * Leaves the radii, material and name unset, so only the block type id is given.
     */
    public static ProtectionCreateRequest blockType(String blockTypeId) {
        return defaults(blockTypeId, null, null, null, null, "");
    }

    /**
     * The int arguments are boxed, so all three radii are always set here and still pass through
     * the constructor's clamping.
     */
    public static ProtectionCreateRequest radii(int xRadius, int yRadius, int zRadius, Material material) {
        return defaults("", xRadius, yRadius, zRadius, material, "");
    }

    public static ProtectionCreateRequest defaults(
            String blockTypeId,
            Integer xRadius,
            Integer yRadius,
            Integer zRadius,
            Material material,
            String name
    ) {
        return new ProtectionCreateRequest(
                blockTypeId,
                xRadius,
                yRadius,
                zRadius,
                material,
                name,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true,
                true
        );
    }

    /**
     * Copies every other component unchanged. The new name still passes through the constructor,
     * so it is trimmed and null becomes empty.
     */
    public ProtectionCreateRequest withName(String newName) {
        return new ProtectionCreateRequest(
                blockTypeId,
                xRadius,
                yRadius,
                zRadius,
                material,
                newName,
                enforceWorldRestrictions,
                enforceRegionLimits,
                enforceBlockTypePermission,
                placeProtectorBlock,
                runDefinitionEvents,
                createBackup,
                sendWebhook,
                writeLog,
                save
        );
    }
}
