/*
 * Contract for region snapshots: the region of a protection id, the regions at a location, and an
 * overlap test for a box given by min and max corners in a named world.
 */
package org.bralevan.axoprotectionblock.api.service;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axoprotectionblock.api.model.RegionSnapshot;
import org.bukkit.Location;

public interface RegionApiService {

    Optional<RegionSnapshot> regionOf(UUID protectionId);

    List<RegionSnapshot> regionsAt(Location location);

    boolean overlaps(String worldName, int minX, int minY, int minZ, int maxX, int maxY, int maxZ);
}
