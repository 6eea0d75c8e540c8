package org.bralevan.axoprotectionblock.util;

import org.bukkit.block.Block;

/** Keys of blocks and chunks for the region indexes. */
public final class LocationUtil {
    private LocationUtil() {
    }

    public static String blockKey(Block block) {
        return blockKey(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    public static String blockKey(String worldName, int x, int y, int z) {
        return worldName + ":" + x + ":" + y + ":" + z;
    }

    /** Packs chunk coordinates into one long: X in the high half, Z in the low half. */
    public static long chunkKey(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }
}
