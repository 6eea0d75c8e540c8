// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.flags.Flags: the built-in flags (names and defaults as WorldGuard's).
package com.sk89q.worldguard.protection.flags;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Flags {
	private static final List<Flag<?>> INBUILT = new ArrayList<>();

	/** Every built-in flag, in the order declared; the flag registry starts with these. */
	public static final List<Flag<?>> INBUILT_FLAGS = Collections.unmodifiableList(INBUILT);

	/**
	 * Only these built-in flags are declared in this stub, far fewer than WorldGuard's own Flags
	 * class, so any other flag name is unknown to a registry that starts from INBUILT_FLAGS.
	 */
	public static final StateFlag BUILD = register(new StateFlag("build", true, RegionGroup.NON_MEMBERS));
	public static final StateFlag INTERACT = register(new StateFlag("interact", false));
	public static final StateFlag BLOCK_BREAK = register(new StateFlag("block-break", false));
	public static final StateFlag BLOCK_PLACE = register(new StateFlag("block-place", false));
	public static final StateFlag USE = register(new StateFlag("use", false));
	public static final StateFlag DAMAGE_ANIMALS = register(new StateFlag("damage-animals", false));
	public static final StateFlag CHEST_ACCESS = register(new StateFlag("chest-access", false));
	public static final StateFlag PVP = register(new StateFlag("pvp", false));
	public static final StateFlag TNT = register(new StateFlag("tnt", false));
	public static final StateFlag LIGHTER = register(new StateFlag("lighter", false));
	public static final StateFlag TRAMPLE_BLOCKS = register(new StateFlag("trample-blocks", false));
	public static final StateFlag DESTROY_VEHICLE = register(new StateFlag("vehicle-destroy", false));
	public static final StateFlag PISTONS = register(new StateFlag("pistons", true));
	public static final StateFlag CREEPER_EXPLOSION = register(new StateFlag("creeper-explosion", true));
	public static final StateFlag ENDER_BUILD = register(new StateFlag("enderman-grief", true));
	public static final StateFlag GHAST_FIREBALL = register(new StateFlag("ghast-fireball", true));
	public static final StateFlag OTHER_EXPLOSION = register(new StateFlag("other-explosion", true));
	public static final StateFlag WITHER_DAMAGE = register(new StateFlag("wither-damage", true));
	public static final StateFlag FIRE_SPREAD = register(new StateFlag("fire-spread", true));
	public static final StateFlag LAVA_FIRE = register(new StateFlag("lava-fire", true));
	public static final StateFlag WATER_FLOW = register(new StateFlag("water-flow", true));
	public static final StateFlag LAVA_FLOW = register(new StateFlag("lava-flow", true));
	public static final StateFlag MOB_SPAWNING = register(new StateFlag("mob-spawning", true));
	public static final StateFlag MOB_DAMAGE = register(new StateFlag("mob-damage", true));
	public static final StateFlag ENTITY_PAINTING_DESTROY = register(new StateFlag("entity-painting-destroy", true));
	public static final StateFlag ENTITY_ITEM_FRAME_DESTROY = register(new StateFlag("entity-item-frame-destroy", true));
	public static final StateFlag INVINCIBILITY = register(new StateFlag("invincible", false));
	public static final StateFlag ENTRY = register(new StateFlag("entry", true, RegionGroup.NON_MEMBERS));
	public static final StringFlag GREET_MESSAGE = register(new StringFlag("greeting"));
	public static final StringFlag FAREWELL_MESSAGE = register(new StringFlag("farewell"));

	private Flags() {
	}

	private static <T extends Flag<?>> T register(T flag) {
		INBUILT.add(flag);
		return flag;
	}
}
