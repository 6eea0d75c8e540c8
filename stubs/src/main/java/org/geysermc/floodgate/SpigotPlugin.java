// Stand-in for the Floodgate plug-in class org.geysermc.floodgate.SpigotPlugin.
package org.geysermc.floodgate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.cumulus.form.impl.BedrockClients;
import org.geysermc.floodgate.api.InMemoryFloodgateApi;
import org.geysermc.floodgate.api.InstanceHolder;

import standin.server.StandInServer;

/**
 * Loaded by the stand-in server when floodgate is enabled by name: while enabled, FloodgateApi.getInstance() is an
 * in-memory Floodgate, and the forms its Bedrock players get are printed as sent to them.
 */
public class SpigotPlugin extends JavaPlugin {
	@Override
	public void onEnable() {
		InstanceHolder.set(new InMemoryFloodgateApi());
		BedrockClients.setDisplay((uuid, form) -> {
			Player player = Bukkit.getPlayer(uuid);
			if (player != null && Bukkit.getServer() instanceof StandInServer server) {
				form.describe().forEach(line -> server.output().line(player.getName(), line));
			}
		});
	}

	@Override
	public void onDisable() {
		InstanceHolder.set(null);
		BedrockClients.setDisplay((uuid, form) -> { });
	}
}
