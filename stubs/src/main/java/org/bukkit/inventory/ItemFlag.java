// Stand-in for the Paper API type org.bukkit.inventory.ItemFlag: only the members this project calls.
package org.bukkit.inventory;

// All of Paper's flags: the menus walk values() and hide every one.
public enum ItemFlag {
	HIDE_ENCHANTS,
	HIDE_ATTRIBUTES,
	HIDE_UNBREAKABLE,
	HIDE_DESTROYS,
	HIDE_PLACED_ON,
	HIDE_ADDITIONAL_TOOLTIP,
	HIDE_DYE,
	HIDE_ARMOR_TRIM,
	HIDE_STORED_ENCHANTS
}
