// Stand-in for the Paper API type org.bukkit.entity.EntityType: only the members this project calls.
package org.bukkit.entity;

/**
 * Paper lists every entity kind; here EntityType.valueOf throws IllegalArgumentException for any
 * other name.
 */
public enum EntityType {
	// The kinds the code names, and the ones the stand-in server gives the entities it holds.
	CREEPER(true),
	ENDERMAN(true),
	WITHER(true),
	WITHER_SKULL(true),
	ITEM(true),
	ARMOR_STAND(true),
	TEXT_DISPLAY(true),
	ITEM_DISPLAY(true),
	BLOCK_DISPLAY(true),
	PLAYER(false);

	private final boolean spawnable;

	EntityType(boolean spawnable) {
		this.spawnable = spawnable;
	}

	public boolean isSpawnable() {
		return spawnable;
	}
}
