/*
 * Holds the protection regions found at one block position in a world, and compares two such
 * snapshots. The region list is copied into an unmodifiable list, and its order matters. Index 0
 * is the primary region, and comparisons go index by index. They also check which subzone of each
 * region holds the stored block coordinates.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.bralevan.axoprotectionblock.subzone.Subzone;

public record RegionQuery(String worldName, int blockX, int blockY, int blockZ, List<ProtectionRegion> regions) {
    /**
     * A null world name becomes an empty string and a null list becomes an empty list; List.copyOf
     * also rejects null elements.
     */
    public RegionQuery {
        worldName = worldName == null ? "" : worldName;
        regions = regions == null ? List.of() : List.copyOf(regions);
    }

    public static RegionQuery empty(String worldName, int blockX, int blockY, int blockZ) {
        return new RegionQuery(worldName, blockX, blockY, blockZ, List.of());
    }

    public boolean isEmpty() {
        return this.regions.isEmpty();
    }

    public ProtectionRegion primaryRegion() {
        return this.regions.isEmpty() ? null : this.regions.get(0);
    }

    public boolean contains(UUID regionId) {
        if (regionId == null) {
            return false;
        }
        for (ProtectionRegion region : this.regions) {
            if (region.getId().equals(regionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only lists of equal length match, with the same region id at every index, so the same
     * regions in another order count as different.
     */
    public boolean sameRegions(RegionQuery other) {
        if (other == null || this.regions.size() != other.regions.size()) {
            return false;
        }
        for (int index = 0; index < this.regions.size(); index++) {
            if (!this.regions.get(index).getId().equals(other.regions.get(index).getId())) {
                return false;
            }

            // Each side resolves the subzone at its own block position, so two positions in one
            // region still differ when they fall in different subzones.
            if (!Objects.equals(subzoneId(this.regions.get(index)), other.subzoneId(other.regions.get(index)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Two empty queries match on their empty id lists. An empty and a non-empty query fall through
     * to the primary check, which fails because one primary is null.
     */
    public boolean sameMergeTerritory(RegionQuery other) {
        if (other != null
                && this.regions.stream().map(ProtectionRegion::getId).toList()
                .equals(other.regions.stream().map(ProtectionRegion::getId).toList())) {
            return true;
        }
        if (sameRegions(other)) {
            return true;
        }
        ProtectionRegion first = primaryRegion();
        ProtectionRegion second = other == null ? null : other.primaryRegion();
        return first != null && second != null && first.isSameMergeGroup(second);
    }

    /**
     * The parent must be non-null; the result is null when the parent has no subzone container or
     * no subzone covers this query's block.
     */
    public UUID subzoneId(ProtectionRegion parent) {
        if (parent.getSubzones() == null) {
            return null;
        }
        Subzone subzone = parent.getSubzones().at(this.blockX, this.blockY, this.blockZ);
        return subzone == null ? null : subzone.id();
    }
}
