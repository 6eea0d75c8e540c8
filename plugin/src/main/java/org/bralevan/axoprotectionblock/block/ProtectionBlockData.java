/*
 * Wraps a ProtectionBlockType and forwards its radius getters, so the values are the type's
 * already-clamped radii.
 */
package org.bralevan.axoprotectionblock.block;

public record ProtectionBlockData(ProtectionBlockType type) {
    public int radius() {
        return type.radius();
    }

    public int xRadius() {
        return type.xRadius();
    }

    public int yRadius() {
        return type.yRadius();
    }

    public int zRadius() {
        return type.zRadius();
    }
}
