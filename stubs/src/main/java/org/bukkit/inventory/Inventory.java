// Stand-in for the Paper API type org.bukkit.inventory.Inventory: only the members this project calls.
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory {
	int getSize();

	ItemStack getItem(int index);

	void setItem(int index, ItemStack item);

	HashMap<Integer, ItemStack> addItem(ItemStack... items);

	ItemStack[] getContents();

	void setContents(ItemStack[] items);

	ItemStack[] getStorageContents();

	int firstEmpty();

	boolean isEmpty();

	void clear();

	InventoryHolder getHolder();
}
