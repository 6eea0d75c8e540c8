// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.regions.RegionContainer: one region manager per world.
package com.sk89q.worldguard.protection.regions;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.protection.managers.RegionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RegionContainer {
	private final Map<String, RegionManager> managers = new ConcurrentHashMap<>();

	/** The regions of the world; a world gets its (empty) manager the first time it is asked for. */
	public RegionManager get(World world) {
		if (world == null) {
			return null;
		}
		return managers.computeIfAbsent(world.getName(), RegionManager::new);
	}

	public RegionQuery createQuery() {
		return new RegionQuery(this);
	}
}
