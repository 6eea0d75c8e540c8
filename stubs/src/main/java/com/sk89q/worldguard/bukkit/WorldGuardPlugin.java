// Stand-in for the WorldGuard plug-in class com.sk89q.worldguard.bukkit.WorldGuardPlugin.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loaded by the stand-in server when WorldGuard is enabled by name; while enabled, WorldGuard runs on an in-memory platform
 * and answers /region (/rg).
 */
public class WorldGuardPlugin extends JavaPlugin {
	private static volatile WorldGuardPlugin instance;

	public WorldGuardPlugin() {
		instance = this;
	}

	/** The loaded plug-in; null if WorldGuard is not loaded. */
	public static WorldGuardPlugin inst() {
		return instance;
	}

	@Override
	public void onEnable() {
		WorldGuard.getInstance().setPlatform(new BukkitWorldGuardPlatform());
		getServer().getCommandMap().register("worldguard", new RegionCommand());
	}

	@Override
	public void onDisable() {
		WorldGuard.getInstance().setPlatform(null);
	}

	public LocalPlayer wrapPlayer(Player player) {
		return new BukkitPlayer(player);
	}
}
