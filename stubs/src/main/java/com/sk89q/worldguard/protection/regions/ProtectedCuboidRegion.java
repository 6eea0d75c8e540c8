// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion: a box-shaped region.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.math.BlockVector3;

public class ProtectedCuboidRegion extends ProtectedRegion {
	public ProtectedCuboidRegion(String id, BlockVector3 pt1, BlockVector3 pt2) {
		super(id);
		setMinMaxPoints(pt1, pt2);
	}

	private void setMinMaxPoints(BlockVector3 pt1, BlockVector3 pt2) {
		this.min = pt1.getMinimum(pt2);
		this.max = pt1.getMaximum(pt2);
	}

	public void setMinimumPoint(BlockVector3 position) {
		setMinMaxPoints(position, max);
	}

	public void setMaximumPoint(BlockVector3 position) {
		setMinMaxPoints(min, position);
	}

	@Override
	public boolean isPhysicalArea() {
		return true;
	}

	@Override
	public boolean contains(BlockVector3 point) {
		return point.getBlockX() >= min.getBlockX() && point.getBlockX() <= max.getBlockX()
				&& point.getBlockY() >= min.getBlockY() && point.getBlockY() <= max.getBlockY()
				&& point.getBlockZ() >= min.getBlockZ() && point.getBlockZ() <= max.getBlockZ();
	}
}
