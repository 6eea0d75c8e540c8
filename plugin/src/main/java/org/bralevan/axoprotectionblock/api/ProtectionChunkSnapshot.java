/*
 * Chunk coordinate pair, with conversions from blocks and locations and the range of block
 * coordinates a chunk covers. compareTo orders chunks by x, then by z, which lets
 * ProtectionRegionSnapshot.from sort them in a TreeSet.
 */
package org.bralevan.axoprotectionblock.api;

import org.bralevan.axoprotectionblock.region.ProtectionChunk;
import org.bukkit.Location;
import org.bukkit.block.Block;

public record ProtectionChunkSnapshot(int x, int z) implements Comparable<ProtectionChunkSnapshot> {
    public static ProtectionChunkSnapshot from(ProtectionChunk chunk) {
        return new ProtectionChunkSnapshot(chunk.x(), chunk.z());
    }

    public static ProtectionChunkSnapshot fromBlock(Block block) {
        // floorDiv keeps negative coordinates in the right chunk. Block x -1 gives chunk -1, where
        // plain division would give 0.
        return new ProtectionChunkSnapshot(Math.floorDiv(block.getX(), 16), Math.floorDiv(block.getZ(), 16));
    }

    public static ProtectionChunkSnapshot fromLocation(Location location) {
        return new ProtectionChunkSnapshot(Math.floorDiv(location.getBlockX(), 16), Math.floorDiv(location.getBlockZ(), 16));
    }

    public ProtectionChunk toInternal() {
        return new ProtectionChunk(x, z);
    }

    public int minBlockX() {
        // Shifting left by 4 multiplies by 16. Chunk -1 covers block x from -16 through -1.
        return x << 4;
    }

    public int maxBlockX() {
        return (x << 4) + 15;
    }

    public int minBlockZ() {
        return z << 4;
    }

    public int maxBlockZ() {
        return (z << 4) + 15;
    }

    public String asString() {
        return x + "," + z;
    }

    @Override
    public int compareTo(ProtectionChunkSnapshot other) {
        int xCompare = Integer.compare(x, other.x);
        return xCompare != 0 ? xCompare : Integer.compare(z, other.z);
    }
}
