// Stand-in for the ProtectionStones plug-in class dev.espi.protectionstones.ProtectionStones.
package dev.espi.protectionstones;

import com.sk89q.worldguard.protection.regions.ProtectedRegion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loaded by the stand-in server when ProtectionStones is enabled by name; it registers its flags and keeps its kinds of
 * blocks in memory.
 */
public class ProtectionStones extends JavaPlugin {
	private static final Map<String, PSProtectBlock> BLOCK_OPTIONS = new ConcurrentHashMap<>();

	@Override
	public void onEnable() {
		FlagHandler.registerFlags();
	}

	/** Makes a kind of protection block known, as ProtectionStones does from its blocks/ folder. */
	public static void addBlockOptions(PSProtectBlock options) {
		BLOCK_OPTIONS.put(options.type.toUpperCase(Locale.ROOT), options);
	}

	/** The options of the block type; null if there is no such kind. */
	public static PSProtectBlock getBlockOptions(String type) {
		return type == null ? null : BLOCK_OPTIONS.get(type.toUpperCase(Locale.ROOT));
	}

	/** Whether the region is one ProtectionStones made: an id starting with "ps" and a block material flag. */
	public static boolean isPSRegionFormat(ProtectedRegion region) {
		return region != null && region.getId().startsWith("ps") && region.getFlag(FlagHandler.PS_BLOCK_MATERIAL) != null;
	}
}
