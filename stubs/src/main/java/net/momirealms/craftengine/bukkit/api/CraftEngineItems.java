// Stand-in for the CraftEngine type net.momirealms.craftengine.bukkit.api.CraftEngineItems: custom items by key.
package net.momirealms.craftengine.bukkit.api;

import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.bukkit.plugin.BukkitCraftEngine;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.inventory.ItemStack;

public final class CraftEngineItems {
	private CraftEngineItems() {
	}

	/** The custom item of that key; null if none. */
	public static BukkitItemDefinition byId(Key id) {
		return BukkitCraftEngine.item(id);
	}

	/** The key of the custom item the stack is; null if it is a plain item. */
	public static Key getCustomItemId(ItemStack itemStack) {
		Key id = BukkitCraftEngine.itemId(itemStack);
		return id != null && BukkitCraftEngine.item(id) != null ? id : null;
	}
}
