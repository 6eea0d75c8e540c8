// Stand-in for the Paper API type org.bukkit.entity.ItemDisplay: only the members this project calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface ItemDisplay extends Display {
	void setItemStack(ItemStack item);
}
