// Stand-in for the WorldGuard type com.sk89q.worldguard.bukkit.BukkitWorldGuardPlatform: regions and sessions of a Bukkit server.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.bukkit.session.BukkitSessionManager;
import com.sk89q.worldguard.internal.platform.WorldGuardPlatform;
import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.session.SessionManager;

public class BukkitWorldGuardPlatform implements WorldGuardPlatform {
	private final RegionContainer regionContainer = new RegionContainer();
	private final SessionManager sessionManager = new BukkitSessionManager();

	@Override
	public RegionContainer getRegionContainer() {
		return regionContainer;
	}

	@Override
	public SessionManager getSessionManager() {
		return sessionManager;
	}
}
