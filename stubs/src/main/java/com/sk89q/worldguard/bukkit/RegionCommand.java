// Stand-in for WorldGuard's /region (/rg) command: list, info, define, flag and setpriority on the in-memory regions.
package com.sk89q.worldguard.bukkit;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * The region command of the sender's world (the first world for the console). The real one defines a region from
 * the WorldEdit selection; here {@code define} takes the two corners, then the owners as the real one does.
 */
final class RegionCommand extends Command {
	private static final String USAGE = "/rg list | info <id> | define <id> <x1> <y1> <z1> <x2> <y2> <z2> [owners...]"
			+ " | flag <id> <flag> [value] | setpriority <id> <n>";

	RegionCommand() {
		super("region", "WorldGuard regions", USAGE, List.of("rg", "regions"));
	}

	@Override
	public boolean execute(CommandSender sender, String label, String[] args) {
		// Only this single permission is checked; WorldGuard checks a separate permission for each
		// subcommand, such as worldguard.region.define.
		if (!sender.hasPermission("worldguard.region")) {
			sender.sendMessage("You don't have permission.");
			return true;
		}
		// The console always works on the first loaded world here, while WorldGuard's command asks
		// the console to name a world.
		World world = sender instanceof Player player ? player.getWorld() : Bukkit.getWorlds().getFirst();
		RegionManager manager = WorldGuard.getInstance().getPlatform().getRegionContainer().get(BukkitAdapter.adapt(world));
		String action = args.length == 0 ? "" : args[0].toLowerCase(java.util.Locale.ROOT);
		ProtectedRegion region = args.length > 1 ? manager.getRegion(args[1]) : null;
		if (action.equals("list")) {
			sender.sendMessage("Regions in " + world.getName() + ": " + String.join(", ", manager.getRegions().keySet()));
			return true;
		}
		if (action.equals("define") && args.length >= 8) {
			// Bad numbers make Integer.parseInt throw, and an existing id is passed straight to
			// addRegion; WorldGuard instead reports both to the sender.
			ProtectedCuboidRegion defined = new ProtectedCuboidRegion(args[1],
					BlockVector3.at(Integer.parseInt(args[2]), Integer.parseInt(args[3]), Integer.parseInt(args[4])),
					BlockVector3.at(Integer.parseInt(args[5]), Integer.parseInt(args[6]), Integer.parseInt(args[7])));
			for (int index = 8; index < args.length; index++) {
				defined.getOwners().addPlayer(Bukkit.getOfflinePlayer(args[index]).getUniqueId());
			}
			manager.addRegion(defined);
			sender.sendMessage("A new region has been made named '" + args[1] + "'.");
			return true;
		}
		if (region == null) {
			sender.sendMessage(args.length > 1 ? "A region with ID '" + args[1] + "' doesn't exist." : "Usage: " + USAGE);
			return true;
		}
		switch (action) {
			case "info" -> {
				List<String> flags = new ArrayList<>();
				region.getFlags().forEach((flag, value) -> flags.add(flag.getName() + ": " + value));
				flags.sort(null);
				sender.sendMessage("Region: " + region.getId() + " (type=cuboid, priority=" + region.getPriority() + ")");
				sender.sendMessage("Flags: " + String.join(", ", flags));
				sender.sendMessage("Owners: " + names(region.getOwners()));
				sender.sendMessage("Members: " + names(region.getMembers()));
				sender.sendMessage("Bounds: " + region.getMinimumPoint() + " -> " + region.getMaximumPoint());
			}
			case "flag" -> {
				Flag<?> flag = args.length > 2 ? WorldGuard.getInstance().getFlagRegistry().get(args[2]) : null;
				if (flag == null) {
					sender.sendMessage("Unknown flag specified: " + (args.length > 2 ? args[2] : ""));
				} else if (args.length == 3) {
					region.setFlag(flag, null);
					sender.sendMessage("Region flag " + flag.getName() + " removed from '" + region.getId() + "'.");
				} else {
					setFlag(region, flag, args[3]);
					sender.sendMessage("Region flag " + flag.getName() + " set on '" + region.getId() + "' to '" + args[3] + "'.");
				}
			}
			case "setpriority" -> {
				region.setPriority(Integer.parseInt(args[2]));
				sender.sendMessage("Priority of '" + region.getId() + "' set to " + region.getPriority() + ".");
			}
			default -> sender.sendMessage("Usage: " + USAGE);
		}
		return true;
	}

	private static <T> void setFlag(ProtectedRegion region, Flag<T> flag, String text) {
		T value = flag.unmarshal(text);
		if (value == null) {
			throw new IllegalArgumentException("Invalid value '" + text + "' for flag " + flag.getName());
		}
		region.setFlag(flag, value);
	}

	private static String names(DefaultDomain domain) {
		List<String> names = new ArrayList<>(domain.getPlayers());
		for (UUID id : domain.getUniqueIds()) {
			String name = Bukkit.getOfflinePlayer(id).getName();
			names.add(name == null ? id.toString() : name);
		}
		return String.join(", ", names);
	}
}
