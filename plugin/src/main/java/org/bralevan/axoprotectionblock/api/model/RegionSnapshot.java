package org.bralevan.axoprotectionblock.api.model;

/**
 * Immutable geometry of a protection's region: its world, the protection block at its centre,
 * its cuboid bounds (inclusive) and its radii along each axis.
 */
public record RegionSnapshot(
        String worldName,
        int protectorX,
        int protectorY,
        int protectorZ,
        int minX,
        int minY,
        int minZ,
        int maxX,
        int maxY,
        int maxZ,
        int xRadius,
        int yRadius,
        int zRadius
) {
}
