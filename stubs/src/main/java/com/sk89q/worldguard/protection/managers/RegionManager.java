// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.managers.RegionManager: the regions of one world, in memory.
package com.sk89q.worldguard.protection.managers;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class RegionManager {
	private final String name;
	private final Map<String, ProtectedRegion> regions = new LinkedHashMap<>();

	public RegionManager(String name) {
		this.name = name;
	}

	/** The world the regions belong to. */
	public String getName() {
		return name;
	}

	private static String key(String id) {
		return id.trim().toLowerCase(Locale.ROOT);
	}

	/** Adds the region, replacing one of the same id. */
	public synchronized void addRegion(ProtectedRegion region) {
		regions.put(key(region.getId()), region);
	}

	public synchronized boolean hasRegion(String id) {
		return regions.containsKey(key(id));
	}

	public synchronized ProtectedRegion getRegion(String id) {
		return regions.get(key(id));
	}

	/** Removes the region; returns what was removed, or null if there was none. */
	public synchronized Set<ProtectedRegion> removeRegion(String id) {
		ProtectedRegion removed = regions.remove(key(id));
		return removed == null ? null : Set.of(removed);
	}

	/** A copy of the regions by lower-case id. */
	public synchronized Map<String, ProtectedRegion> getRegions() {
		return Collections.unmodifiableMap(new LinkedHashMap<>(regions));
	}

	/** The regions that contain the point, highest priority first. */
	public synchronized List<ProtectedRegion> getApplicableRegions(BlockVector3 point) {
		// This stub returns a plain sorted list, unlike WorldGuard, which returns an
		// ApplicableRegionSet.
		return regions.values().stream()
				.filter(region -> region.isPhysicalArea() && region.contains(point))
				.sorted()
				.toList();
	}
}
