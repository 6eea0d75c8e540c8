// Stand-in for the PlaceholderAPI plug-in class me.clip.placeholderapi.PlaceholderAPIPlugin: its /papi parse command.
package me.clip.placeholderapi;

import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loaded by the stand-in server when PlaceholderAPI is enabled by name. {@code /papi parse <me|player> <text>} sends
 * the sender the text with its placeholders replaced for that player, as PlaceholderAPI does.
 */
public final class PlaceholderAPIPlugin extends JavaPlugin {
	@Override
	public void onEnable() {
		getServer().getCommandMap().register("placeholderapi", new Command("placeholderapi", "PlaceholderAPI",
				"/papi parse <me|player> <text>", List.of("papi")) {
			@Override
			public boolean execute(CommandSender sender, String label, String[] args) {
				if (args.length < 3 || !args[0].equalsIgnoreCase("parse")) {
					sender.sendMessage("Usage: " + getUsage());
					return true;
				}
				OfflinePlayer target = args[1].equalsIgnoreCase("me") && sender instanceof Player player
						? player
						: Bukkit.getOfflinePlayer(args[1]);
				sender.sendMessage(PlaceholderAPI.setPlaceholders(target,
						String.join(" ", Arrays.copyOfRange(args, 2, args.length))));
				return true;
			}
		});
	}
}
