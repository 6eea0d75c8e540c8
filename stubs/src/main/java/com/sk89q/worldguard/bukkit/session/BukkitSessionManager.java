// Stand-in for the WorldGuard type com.sk89q.worldguard.bukkit.session.BukkitSessionManager: the bypass by permission.
package com.sk89q.worldguard.bukkit.session;

import com.sk89q.worldedit.world.World;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.session.SessionManager;

public class BukkitSessionManager implements SessionManager {
	@Override
	public boolean hasBypass(LocalPlayer player, World world) {
		return player.hasPermission("worldguard.region.bypass." + world.getName());
	}
}
