/*
 * Plain data for one entity: its type name, position, rotation, display and physics flags, and an
 * encoded item string.
 */
package org.bralevan.axoprotectionblock.backup;

public record ProtectionEntitySnapshot(
        String type,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        String customName,
        boolean customNameVisible,
        boolean glowing,
        boolean silent,
        boolean invulnerable,
        boolean gravity,
        String item
) {
}
