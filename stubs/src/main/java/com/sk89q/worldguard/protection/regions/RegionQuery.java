// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.regions.RegionQuery: what the regions say at a point.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.util.Location;
import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.flags.RegionGroup;
import com.sk89q.worldguard.protection.flags.RegionGroupFlag;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.ArrayList;
import java.util.List;

public class RegionQuery {
	private final RegionContainer container;

	RegionQuery(RegionContainer container) {
		this.container = container;
	}

	/**
	 * The state of the flags at the location for the subject (null: nobody in particular), combined: DENY wins over
	 * ALLOW. As in WorldGuard, the regions of the highest priority that set a flag for the subject decide it; where
	 * no region does, the flag's default applies.
	 */
	public StateFlag.State queryState(Location location, RegionAssociable subject, StateFlag... flags) {
		RegionManager manager = location.getExtent() instanceof World world ? container.get(world) : null;
		List<ProtectedRegion> regions = manager == null ? List.of()
				: manager.getApplicableRegions(location.toBlockPoint());
		List<StateFlag.State> states = new ArrayList<>();
		for (StateFlag flag : flags) {
			states.add(queryState(regions, subject, flag));
		}
		return StateFlag.combine(states.toArray(StateFlag.State[]::new));
	}

	private StateFlag.State queryState(List<ProtectedRegion> regions, RegionAssociable subject, StateFlag flag) {
		Integer decidingPriority = null;
		List<StateFlag.State> found = new ArrayList<>();
		for (ProtectedRegion region : regions) {
			if (decidingPriority != null && region.getPriority() < decidingPriority) {
				break;
			}
			StateFlag.State value = region.getFlag(flag);
			if (value == null || !appliesTo(region, flag, subject)) {
				continue;
			}
			decidingPriority = region.getPriority();
			found.add(value);
		}
		if (found.isEmpty()) {
			return flag.getDefault();
		}
		return StateFlag.combine(found.toArray(StateFlag.State[]::new));
	}

	private boolean appliesTo(ProtectedRegion region, StateFlag flag, RegionAssociable subject) {
		RegionGroupFlag groupFlag = flag.getRegionGroupFlag();
		if (groupFlag == null) {
			return true;
		}
		RegionGroup group = region.getFlag(groupFlag);
		if (group == null) {
			group = groupFlag.getDefault();
		}
		return RegionGroupFlag.isMember(region, group, subject);
	}
}
