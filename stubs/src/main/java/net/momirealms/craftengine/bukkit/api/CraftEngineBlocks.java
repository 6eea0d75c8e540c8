// Stand-in for the CraftEngine type net.momirealms.craftengine.bukkit.api.CraftEngineBlocks: custom blocks by key, placed and removed.
package net.momirealms.craftengine.bukkit.api;

import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.bukkit.plugin.BukkitCraftEngine;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.block.ImmutableBlockState;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;

public final class CraftEngineBlocks {
	private CraftEngineBlocks() {
	}

	/** The custom block of that key; null if none. */
	public static BlockDefinition byId(Key id) {
		return BukkitCraftEngine.block(id);
	}

	/** Places the custom block; false if there is no such block. */
	public static boolean place(Location location, Key id, boolean playSound) {
		BlockDefinition definition = BukkitCraftEngine.block(id);
		if (definition == null) {
			return false;
		}
		BukkitCraftEngine.place(definition, location.getBlock());
		return true;
	}

	public static boolean isCustomBlock(Block block) {
		return BukkitCraftEngine.placedAt(block) != null;
	}

	/** Removes the custom block there (it becomes air), dropping its item if asked; false if it is a plain block. */
	public static boolean remove(Block block, boolean dropLoot) {
		BlockDefinition definition = BukkitCraftEngine.placedAt(block);
		if (definition == null) {
			return false;
		}
		BukkitCraftEngine.remove(block);
		BukkitItemDefinition item = BukkitCraftEngine.item(definition.id());
		if (dropLoot && item != null) {
			block.getWorld().dropItemNaturally(block.getLocation(), item.buildBukkitItem());
		}
		return true;
	}

	public static BlockData getBukkitBlockData(ImmutableBlockState state) {
		return state.vanillaBlock().createBlockData();
	}
}
