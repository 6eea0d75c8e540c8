// Stand-in for the WorldGuard type com.sk89q.worldguard.WorldGuard: the entry point to the platform and the flag registry.
package com.sk89q.worldguard;

import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;
import com.sk89q.worldguard.protection.flags.registry.SimpleFlagRegistry;

public final class WorldGuard {
	private static final WorldGuard INSTANCE = new WorldGuard();

	private final FlagRegistry flagRegistry = new SimpleFlagRegistry();
	private volatile WorldGuardPlatform platform;

	private WorldGuard() {
	}

	public static WorldGuard getInstance() {
		return INSTANCE;
	}

	public FlagRegistry getFlagRegistry() {
		return flagRegistry;
	}

	/** The platform WorldGuard runs on; set when the WorldGuard plug-in loads. */
	public WorldGuardPlatform getPlatform() {
		WorldGuardPlatform current = platform;
		if (current == null) {
			throw new IllegalStateException("WorldGuard is not loaded: no platform");
		}
		return current;
	}

	public void setPlatform(WorldGuardPlatform platform) {
		this.platform = platform;
	}
}
