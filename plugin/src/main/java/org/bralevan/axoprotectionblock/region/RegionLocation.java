/*
 * Keeps a position as a world name plus raw coordinates and view angles rather than a Bukkit
 * Location, so it can exist while that world is not loaded. It is built from a live Location or
 * from a protection's block, and it is turned back into a Location only when a world of that name
 * is found.
 */
package org.bralevan.axoprotectionblock.region;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/** A stored location of a protection (its home): world name, coordinates and view. */
public final class RegionLocation {
    private final String world;
    private final double x;
    private final double y;
    private final double z;
    private final float yaw;
    private final float pitch;

    public RegionLocation(String world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public static RegionLocation fromLocation(Location location) {
        if (location == null || location.getWorld() == null) {
            // A location without a world cannot be stored by name, so the caller gets null instead
            // of an object.
            return null;
        }
        return new RegionLocation(location.getWorld().getName(), location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    /** The spot standing on top of the protection block, in its centre. */
    public static RegionLocation atProtectionBlock(ProtectionRegion region) {
        // Adding 0.5 centres the spot on the block column, and 1.0 puts the feet on its top face.
        // A block at 10, 64, -3 gives 10.5, 65.0, -2.5, facing yaw 0 and pitch 0.
        return new RegionLocation(region.getWorldName(),
                region.getProtectorX() + 0.5D, region.getProtectorY() + 1.0D, region.getProtectorZ() + 0.5D,
                0.0F, 0.0F);
    }

    public String getWorld() {
        return world;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public int getBlockX() {
        // Math.floor before the cast rounds negative values down. For example, x = -2.5 gives
        // block -3, where a plain cast would give -2.
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    /** The Bukkit location, or null while its world is not loaded. */
    public Location toBukkitLocation() {
        World bukkitWorld = world == null ? null : Bukkit.getWorld(world);
        if (bukkitWorld == null) {
            return null;
        }
        return new Location(bukkitWorld, x, y, z, yaw, pitch);
    }
}
