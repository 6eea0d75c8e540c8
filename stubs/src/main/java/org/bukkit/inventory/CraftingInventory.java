// Stand-in for the Paper API type org.bukkit.inventory.CraftingInventory: only the members this project calls.
package org.bukkit.inventory;

public interface CraftingInventory extends Inventory {
	Recipe getRecipe();

	void setResult(ItemStack newResult);
}
