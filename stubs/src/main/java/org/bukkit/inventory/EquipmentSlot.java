// Stand-in for the Paper API type org.bukkit.inventory.EquipmentSlot: only the members this project calls.
package org.bukkit.inventory;

/**
 * Only the two hands here; Paper's enum also has the armor slots, so its values() returns more.
 */
public enum EquipmentSlot {
	HAND,
	OFF_HAND
}
