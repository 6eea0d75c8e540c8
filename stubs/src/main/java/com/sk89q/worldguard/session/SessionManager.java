// Stand-in for the WorldGuard type com.sk89q.worldguard.session.SessionManager: per-player state, here the region bypass.
package com.sk89q.worldguard.session;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;

public interface SessionManager {
	/** Whether the player ignores the regions of the world. */
	boolean hasBypass(LocalPlayer player, World world);
}
