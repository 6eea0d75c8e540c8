// Stand-in for the Paper API type org.bukkit.entity.Player: only the members this project calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender, PluginMessageRecipient {
	boolean performCommand(String command);

	boolean isSneaking();

	boolean getAllowFlight();

	void setAllowFlight(boolean flight);

	boolean isFlying();

	void setFlying(boolean value);

	/** The client's language, e.g. {@code en_us}. */
	String getLocale();

	void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

	void hideEntity(Plugin plugin, Entity entity);

	void showEntity(Plugin plugin, Entity entity);

	void playSound(Location location, Sound sound, float volume, float pitch);

	void playSound(Location location, String sound, float volume, float pitch);

	void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
			double extra);

	void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
			double offsetZ, double extra);

	<T> void spawnParticle(Particle particle, double x, double y, double z, int count, double offsetX, double offsetY,
			double offsetZ, double extra, T data);
}
