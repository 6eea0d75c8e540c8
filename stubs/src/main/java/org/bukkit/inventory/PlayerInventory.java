// Stand-in for the Paper API type org.bukkit.inventory.PlayerInventory: only the members this project calls.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
	ItemStack getItemInMainHand();

	ItemStack getItemInOffHand();

	ItemStack getItem(EquipmentSlot slot);
}
