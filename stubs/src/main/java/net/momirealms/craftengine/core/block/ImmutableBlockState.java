// Stand-in for the CraftEngine type net.momirealms.craftengine.core.block.ImmutableBlockState: a state of a custom block.
package net.momirealms.craftengine.core.block;

import org.bukkit.Material;

/**
 * A state shows in the world as a vanilla block.
 */
public final class ImmutableBlockState {
	private final Material vanillaBlock;

	public ImmutableBlockState(Material vanillaBlock) {
		this.vanillaBlock = vanillaBlock;
	}

	/** The vanilla block the state shows as. */
	public Material vanillaBlock() {
		return vanillaBlock;
	}
}
