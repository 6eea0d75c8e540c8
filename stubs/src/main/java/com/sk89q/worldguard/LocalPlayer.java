// Stand-in for the WorldGuard type com.sk89q.worldguard.LocalPlayer: a player as WorldGuard sees it.
package com.sk89q.worldguard;

import com.sk89q.worldguard.domains.Association;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.List;
import java.util.UUID;

public abstract class LocalPlayer implements RegionAssociable {
	public abstract UUID getUniqueId();

	public abstract String getName();

	public abstract boolean hasPermission(String permission);

	@Override
	public Association getAssociation(List<ProtectedRegion> regions) {
		boolean member = false;
		for (ProtectedRegion region : regions) {
			if (region.isOwner(this)) {
				return Association.OWNER;
			}
			if (region.isMember(this)) {
				member = true;
			}
		}
		return member ? Association.MEMBER : Association.NON_MEMBER;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof LocalPlayer that && getUniqueId().equals(that.getUniqueId());
	}

	@Override
	public int hashCode() {
		return getUniqueId().hashCode();
	}
}
