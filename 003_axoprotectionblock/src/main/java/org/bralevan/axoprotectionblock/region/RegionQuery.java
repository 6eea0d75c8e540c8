/*
 * Bundles a world name, a block position and the regions found there into a value whose region
 * list cannot be modified. It answers simple questions about that list: whether it is empty, its
 * first entry, membership by id, and id-by-id equality with another query.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.List;
import java.util.UUID;

public record RegionQuery(
        String worldName,
        int blockX,
        int blockY,
        int blockZ,
        List<ProtectionRegion> regions
) {

    public RegionQuery {
        worldName = worldName == null ? "" : worldName;
        // List.copyOf detaches the list from the caller's list and rejects null elements; a null
        // world name becomes an empty string.
        regions = regions == null ? List.of() : List.copyOf(regions);
    }

    public static RegionQuery empty(String worldName, int blockX, int blockY, int blockZ) {
        return new RegionQuery(worldName, blockX, blockY, blockZ, List.of());
    }

    public boolean isEmpty() {
        return regions.isEmpty();
    }

    public ProtectionRegion primaryRegion() {
        return regions.isEmpty() ? null : regions.get(0);
    }

    public boolean contains(UUID regionId) {
        if (regionId == null) {
            return false;
        }

        for (ProtectionRegion region : regions) {
            if (region.getId().equals(regionId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Ids are compared index by index, so lists [a, b] and [b, a] count as different.
     */
    public boolean sameRegions(RegionQuery other) {
        if (other == null || regions.size() != other.regions.size()) {
            return false;
        }

        for (int index = 0; index < regions.size(); index++) {
            if (!regions.get(index).getId().equals(other.regions.get(index).getId())) {
                return false;
            }
        }

        return true;
    }
}
