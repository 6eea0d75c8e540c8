// Stand-in for the CraftEngine type net.momirealms.craftengine.bukkit.plugin.user.BukkitServerPlayer: CraftEngine's view of a player.
package net.momirealms.craftengine.bukkit.plugin.user;

import org.bukkit.entity.Player;

public class BukkitServerPlayer {
	private final Player player;

	public BukkitServerPlayer(Player player) {
		this.player = player;
	}

	public Player platformPlayer() {
		return player;
	}
}
