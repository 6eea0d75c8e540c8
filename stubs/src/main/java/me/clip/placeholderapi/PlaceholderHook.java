// Stand-in for the PlaceholderAPI type me.clip.placeholderapi.PlaceholderHook: answers the placeholders of one identifier.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderHook {
	/** The value of %identifier_params% for the player; null leaves the placeholder as it is. */
	public String onRequest(OfflinePlayer player, String params) {
		Player online = player == null ? null : player instanceof Player direct ? direct : player.getPlayer();
		return onPlaceholderRequest(online, params);
	}

	public String onPlaceholderRequest(Player player, String params) {
		return null;
	}
}
