// Stand-in for the Nexo type com.nexomc.nexo.api.NexoBlocks: Nexo blocks, placed and removed.
package com.nexomc.nexo.api;

import com.nexomc.nexo.InMemoryNexo;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class NexoBlocks {
	private NexoBlocks() {
	}

	/** Whether the id is a Nexo item that is a block. */
	public static boolean isCustomBlock(String itemId) {
		InMemoryNexo.Definition definition = InMemoryNexo.find(itemId);
		return definition != null && definition.blockMaterial() != null;
	}

	/** Whether a Nexo block is placed there. */
	public static boolean isCustomBlock(Block block) {
		return block != null && InMemoryNexo.placedAt(block) != null;
	}

	/** Places the block of that id; nothing happens if the id is no Nexo block. */
	public static void place(String itemId, Location location) {
		if (isCustomBlock(itemId)) {
			InMemoryNexo.place(InMemoryNexo.find(itemId), location.getBlock());
		}
	}

	/** Removes the Nexo block there (it becomes air), dropping its item if forced; false if there is none. */
	public static boolean remove(Location location, Player player, boolean forceDrop) {
		Block block = location.getBlock();
		InMemoryNexo.Definition definition = InMemoryNexo.placedAt(block);
		if (definition == null) {
			return false;
		}
		InMemoryNexo.remove(block);
		if (forceDrop) {
			block.getWorld().dropItemNaturally(block.getLocation(), InMemoryNexo.createItem(definition));
		}
		return true;
	}
}
