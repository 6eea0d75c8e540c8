// Stand-in for the WorldGuard type com.sk89q.worldguard.bukkit.BukkitPlayer: a Bukkit player seen as a LocalPlayer.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldguard.LocalPlayer;

import java.util.UUID;

import org.bukkit.entity.Player;

public class BukkitPlayer extends LocalPlayer {
	private final Player player;

	public BukkitPlayer(Player player) {
		this.player = player;
	}

	@Override
	public UUID getUniqueId() {
		return player.getUniqueId();
	}

	@Override
	public String getName() {
		return player.getName();
	}

	@Override
	public boolean hasPermission(String permission) {
		return player.hasPermission(permission);
	}
}
