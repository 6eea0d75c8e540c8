// Stand-in for the WorldGuard type com.sk89q.worldguard.internal.platform.WorldGuardPlatform: what the server platform provides.
package com.sk89q.worldguard.internal.platform;

import com.sk89q.worldguard.protection.regions.RegionContainer;
import com.sk89q.worldguard.session.SessionManager;

public interface WorldGuardPlatform {
	RegionContainer getRegionContainer();

	SessionManager getSessionManager();
}
