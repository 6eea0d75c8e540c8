// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.flags.RegionGroupFlag: to whom another flag applies.
package com.sk89q.worldguard.protection.flags;

import com.sk89q.worldguard.domains.Association;
import com.sk89q.worldguard.protection.association.RegionAssociable;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.List;

public class RegionGroupFlag extends EnumFlag<RegionGroup> {
	private final RegionGroup defaultGroup;

	public RegionGroupFlag(String name, RegionGroup defaultGroup) {
		super(name, RegionGroup.class, null);
		this.defaultGroup = defaultGroup;
	}

	@Override
	public RegionGroup getDefault() {
		return defaultGroup;
	}

	/** Whether the subject (null: nobody in particular) falls in the group of the region. */
	public static boolean isMember(ProtectedRegion region, RegionGroup group, RegionAssociable subject) {
		if (group == null || group == RegionGroup.ALL) {
			return true;
		}
		if (group == RegionGroup.NONE) {
			return false;
		}
		Association association = subject == null ? Association.NON_MEMBER : subject.getAssociation(List.of(region));
		return switch (group) {
			case OWNERS -> association == Association.OWNER;
			case MEMBERS -> association != Association.NON_MEMBER;
			case NON_OWNERS -> association != Association.OWNER;
			case NON_MEMBERS -> association == Association.NON_MEMBER;
			default -> false;
		};
	}
}
