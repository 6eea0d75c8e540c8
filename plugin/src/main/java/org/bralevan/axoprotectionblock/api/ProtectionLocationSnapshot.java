package org.bralevan.axoprotectionblock.api;

import org.bralevan.axoprotectionblock.region.RegionLocation;
import org.bukkit.Location;

/**
 * Immutable copy of a location of a protection (such as its home), safe to hand to other plugins.
 *
 * @param worldName world name, empty when the location had no world
 * @param x X coordinate
 * @param y Y coordinate
 * @param z Z coordinate
 * @param yaw yaw
 * @param pitch pitch
 */
public record ProtectionLocationSnapshot(
        String worldName,
        double x,
        double y,
        double z,
        float yaw,
        float pitch) {

    public ProtectionLocationSnapshot {
        worldName = worldName == null ? "" : worldName;
    }

    /**
     * @return the snapshot of a stored region location, or {@code null} when there is none
     */
    public static ProtectionLocationSnapshot from(RegionLocation location) {
        if (location == null) {
            return null;
        }
        return new ProtectionLocationSnapshot(
                location.getWorld(),
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch());
    }

    /**
     * @return the snapshot of a Bukkit location, or {@code null} when there is none
     */
    public static ProtectionLocationSnapshot from(Location location) {
        if (location == null) {
            return null;
        }
        return new ProtectionLocationSnapshot(
                location.getWorld() != null ? location.getWorld().getName() : "",
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch());
    }
}
