// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.association.RegionAssociable: a subject of a region query.
package com.sk89q.worldguard.protection.association;

import com.sk89q.worldguard.domains.Association;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.List;

public interface RegionAssociable {
	/** The closest relation the subject has to any of the regions. */
	Association getAssociation(List<ProtectedRegion> regions);
}
