// Stand-in for the ProtectionStones type dev.espi.protectionstones.FlagHandler: its WorldGuard flags.
package dev.espi.protectionstones;

import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.StringFlag;
import com.sk89q.worldguard.protection.flags.registry.FlagRegistry;

/**
 * The flags ProtectionStones keeps its data in.
 */
public final class FlagHandler {
	public static final StringFlag PS_NAME = new StringFlag("ps-name");
	public static final StringFlag PS_BLOCK_MATERIAL = new StringFlag("ps-block-material");
	/** "x y z" or "x y z yaw pitch". */
	public static final StringFlag PS_HOME = new StringFlag("ps-home");

	private FlagHandler() {
	}

	/** Adds the flags to WorldGuard's registry (once; ProtectionStones does it when it loads). */
	static void registerFlags() {
		FlagRegistry registry = WorldGuard.getInstance().getFlagRegistry();
		for (Flag<?> flag : new Flag<?>[] {PS_NAME, PS_BLOCK_MATERIAL, PS_HOME}) {
			if (registry.get(flag.getName()) == null) {
				registry.register(flag);
			}
		}
	}
}
