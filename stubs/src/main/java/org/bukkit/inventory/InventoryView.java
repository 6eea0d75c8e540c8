// Stand-in for the Paper API type org.bukkit.inventory.InventoryView: only the members this project calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
	Inventory getTopInventory();

	HumanEntity getPlayer();

	String getTitle();

	/** The item at a raw slot (top inventory first, then the bottom one). */
	ItemStack getItem(int slot);

	/** The item on the player's cursor. */
	ItemStack getCursor();
}
