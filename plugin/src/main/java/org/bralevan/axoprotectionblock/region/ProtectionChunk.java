/*
 * Chunk coordinate pair for claims, built from blocks or locations by floor division by 16. It
 * gives the chunk's block bounds, tests edge adjacency, writes and parses a text form, and sorts
 * by x then z.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.Optional;

import org.bralevan.axoprotectionblock.util.LocationUtil;
import org.bukkit.Location;
import org.bukkit.block.Block;

public record ProtectionChunk(int x, int z) implements Comparable<ProtectionChunk> {
    public static ProtectionChunk fromBlock(Block block) {
        // floorDiv keeps negative blocks in the right chunk: block -1 is chunk -1, not 0.
        return new ProtectionChunk(Math.floorDiv(block.getX(), 16), Math.floorDiv(block.getZ(), 16));
    }

    public static ProtectionChunk fromLocation(Location location) {
        return new ProtectionChunk(Math.floorDiv(location.getBlockX(), 16), Math.floorDiv(location.getBlockZ(), 16));
    }

    public long key() {
        return LocationUtil.chunkKey(x, z);
    }

    public int minBlockX() {
        // Shifting by 4 multiplies by 16, so chunk -1 spans blocks -16 to -1.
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

    public boolean touches(ProtectionChunk other) {
        if (other == null) return false;
        // True only for the four edge neighbours; diagonal neighbours and the same chunk give
        // false.
        return Math.abs(x - other.x) + Math.abs(z - other.z) == 1;
    }

    public String asString() {
        return x + "," + z;
    }

    public static Optional<ProtectionChunk> parse(String value) {
        if (value == null || value.isBlank()) {
            return Optional.empty();
        }
        // Comma, semicolon or colon are accepted, so "3;-4" parses as (3, -4); asString writes a
        // comma, so its output parses back.
        String[] parts = value.trim().split("[,;:]");
        if (parts.length != 2) {
            return Optional.empty();
        }
        try {
            return Optional.of(new ProtectionChunk(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim())));
        } catch (NumberFormatException exception) {
            return Optional.empty();
        }
    }

    @Override
    public int compareTo(ProtectionChunk other) {
        int xCompare = Integer.compare(x, other.x);
        return xCompare != 0 ? xCompare : Integer.compare(z, other.z);
    }
}
