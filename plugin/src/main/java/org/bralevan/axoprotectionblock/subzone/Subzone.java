/*
 * Holds an immutable sub-area inside a protection region: its block bounds, toggles, priority,
 * area flags, members with per-member flag overrides and an optional marker block. The constructor
 * validates its input and copies every map; rename, withMarker and edit all build new instances
 * through it, so each change is checked again.
 */
package org.bralevan.axoprotectionblock.subzone;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;

public record Subzone(
    UUID id,
    String name,
    String description,
    Subzone.Bounds bounds,
    boolean fullHeight,
    boolean enabled,
    int priority,
    Map<ProtectionFlag, Boolean> flags,
    Map<UUID, String> members,
    Map<UUID, Map<ProtectionFlag, Boolean>> memberFlags,
    Subzone.Marker marker
) {
    /**
     * Requires an id, a non-blank name and bounds; a null description becomes empty. Map.copyOf
     * rejects null maps, keys and values, so flags, members and memberFlags must all be non-null.
     */
    public Subzone(
        UUID id,
        String name,
        String description,
        Bounds bounds,
        boolean fullHeight,
        boolean enabled,
        int priority,
        Map<ProtectionFlag, Boolean> flags,
        Map<UUID, String> members,
        Map<UUID, Map<ProtectionFlag, Boolean>> memberFlags,
        Marker marker
    ) {
        if (id == null || name == null || name.isBlank() || bounds == null) {
            throw new IllegalArgumentException("Invalid subzone");
        }
        // A marker, when present, must lie inside the bounds.
        if (marker != null && !bounds.contains(marker.x(), marker.y(), marker.z())) {
            throw new IllegalArgumentException("Marker outside subzone");
        }
        this.description = description == null ? "" : description;
        this.flags = Map.copyOf(flags);
        this.members = Map.copyOf(members);
        Map<UUID, Map<ProtectionFlag, Boolean>> copied = new HashMap<>();
        // Inner flag maps are copied too, so later changes to the caller's maps do not reach this
        // subzone.
        memberFlags.forEach((key, value) -> copied.put(key, Map.copyOf(value)));
        this.memberFlags = Map.copyOf(copied);
        this.id = id;
        this.name = name;
        this.bounds = bounds;
        this.fullHeight = fullHeight;
        this.enabled = enabled;
        this.priority = priority;
        this.marker = marker;
    }

    public Subzone rename(String value) {
        return edit(value, description, bounds, fullHeight, enabled, priority, flags, members, memberFlags, marker);
    }

    public Subzone withMarker(Marker value) {
        return edit(name, description, bounds, fullHeight, enabled, priority, flags, members, memberFlags, value);
    }

    public Subzone edit(
        String newName, String newDescription, Bounds newBounds, boolean newFullHeight, boolean newEnabled,
        int newPriority, Map<ProtectionFlag, Boolean> newFlags, Map<UUID, String> newMembers,
        Map<UUID, Map<ProtectionFlag, Boolean>> newMemberFlags, Marker newMarker
    ) {
        // The id is always carried over, so edits keep the same identity.
        return new Subzone(id, newName, newDescription, newBounds, newFullHeight, newEnabled, newPriority, newFlags,
            newMembers, newMemberFlags, newMarker);
    }

    public record Bounds(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        public Bounds {
            // Each axis needs min no greater than max; a single-block box with min equal to max is
            // allowed.
            if (minX > maxX || minY > maxY || minZ > maxZ) {
                throw new IllegalArgumentException("Invalid bounds");
            }
        }

        /**
         * Both ends are inclusive on every axis.
         */
        public boolean contains(int x, int y, int z) {
            return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
        }

        /**
         * Boxes that share even one block overlap: one with maxX 10 intersects another with minX
         * 10.
         */
        public boolean intersects(Bounds other) {
            return minX <= other.maxX && maxX >= other.minX && minY <= other.maxY
                && maxY >= other.minY && minZ <= other.maxZ && maxZ >= other.minZ;
        }

        public boolean inside(ProtectionRegion parent) {
            // The vertical span must fit within the parent's Y range before any horizontal check.
            if (minY < parent.getMinY() || maxY > parent.getMaxY()) {
                return false;
            }
            if (!parent.isChunkClaim()) {
                return minX >= parent.getMinX() && maxX <= parent.getMaxX()
                    && minZ >= parent.getMinZ() && maxZ <= parent.getMaxZ();
            }
            // For chunk claims, each 16-block chunk column the box touches is tested once; >> 4
            // floors negative coordinates, so x -1 falls in chunk -1. The probe point is that
            // chunk's corner raised to the box minimum, at minY.
            for (int x = minX >> 4; x <= maxX >> 4; x++) {
                for (int z = minZ >> 4; z <= maxZ >> 4; z++) {
                    if (!parent.contains(parent.getWorldName(),
                        Math.max(minX, x << 4), minY, Math.max(minZ, z << 4))) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public record Marker(int x, int y, int z, Material material) {
        public Marker {
            // A marker must be a block material that is not air.
            if (material == null || !material.isBlock() || MaterialCompatibility.isAir(material)) {
                throw new IllegalArgumentException("Invalid marker material");
            }
        }
    }
}
