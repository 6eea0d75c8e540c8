// Stand-in for the CraftEngine type net.momirealms.craftengine.bukkit.item.BukkitItemDefinition: a kind of custom item.
package net.momirealms.craftengine.bukkit.item;

import net.momirealms.craftengine.bukkit.plugin.BukkitCraftEngine;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public final class BukkitItemDefinition {
	private final Key id;
	private final Material material;

	public BukkitItemDefinition(Key id, Material material) {
		this.id = id;
		this.material = material;
	}

	/** A new stack of one, marked with the id. */
	public ItemStack buildBukkitItem() {
		return BukkitCraftEngine.markItem(new ItemStack(material), id);
	}
}
