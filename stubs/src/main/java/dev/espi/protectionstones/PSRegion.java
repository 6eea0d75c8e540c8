// Stand-in for the ProtectionStones type dev.espi.protectionstones.PSRegion: a ProtectionStones view of a WorldGuard region.
package dev.espi.protectionstones;

import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;

public class PSRegion {
	private static final Pattern ID = Pattern.compile("^ps(-?\\d+)x(-?\\d+)y(-?\\d+)z$");

	private final World world;
	private final ProtectedRegion region;

	PSRegion(World world, ProtectedRegion region) {
		this.world = world;
		this.region = region;
	}

	/** The region as a ProtectionStones region; null if ProtectionStones did not make it. */
	public static PSRegion fromWGRegion(World world, ProtectedRegion region) {
		return ProtectionStones.isPSRegionFormat(region) ? new PSRegion(world, region) : null;
	}

	public String getName() {
		return region.getFlag(FlagHandler.PS_NAME);
	}

	public String getType() {
		return region.getFlag(FlagHandler.PS_BLOCK_MATERIAL);
	}

	public PSProtectBlock getTypeOptions() {
		return ProtectionStones.getBlockOptions(getType());
	}

	/** The block the region was made from: its coordinates are in the id, or the middle of the region. */
	public Block getProtectBlock() {
		Matcher matcher = ID.matcher(region.getId());
		if (matcher.matches()) {
			return world.getBlockAt(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
					Integer.parseInt(matcher.group(3)));
		}
		BlockVector3 min = region.getMinimumPoint();
		BlockVector3 max = region.getMaximumPoint();
		return world.getBlockAt(Math.floorDiv(min.getBlockX() + max.getBlockX(), 2),
				Math.floorDiv(min.getBlockY() + max.getBlockY(), 2), Math.floorDiv(min.getBlockZ() + max.getBlockZ(), 2));
	}

	/** The home set in the ps-home flag, else just above the protection block. */
	public Location getHome() {
		String home = region.getFlag(FlagHandler.PS_HOME);
		if (home != null) {
			String[] parts = home.trim().split("\\s+");
			try {
				if (parts.length >= 3) {
					float yaw = parts.length >= 5 ? Float.parseFloat(parts[3]) : 0.0F;
					float pitch = parts.length >= 5 ? Float.parseFloat(parts[4]) : 0.0F;
					return new Location(world, Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
							Double.parseDouble(parts[2]), yaw, pitch);
				}
			} catch (NumberFormatException ignored) {
				// an unreadable home falls back to the block
			}
		}
		Block block = getProtectBlock();
		return new Location(world, block.getX() + 0.5, block.getY() + 1.0, block.getZ() + 0.5);
	}
}
