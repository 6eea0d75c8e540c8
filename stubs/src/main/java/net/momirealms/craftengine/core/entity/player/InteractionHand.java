// Stand-in for the CraftEngine type net.momirealms.craftengine.core.entity.player.InteractionHand: the hand used.
package net.momirealms.craftengine.core.entity.player;

public enum InteractionHand {
	MAIN_HAND,
	OFF_HAND
}
