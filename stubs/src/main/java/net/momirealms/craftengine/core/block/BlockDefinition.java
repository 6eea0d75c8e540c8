// Stand-in for the CraftEngine type net.momirealms.craftengine.core.block.BlockDefinition: a kind of custom block.
package net.momirealms.craftengine.core.block;

import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Material;

public final class BlockDefinition {
	private final Key id;
	private final ImmutableBlockState defaultState;

	public BlockDefinition(Key id, Material vanillaBlock) {
		this.id = id;
		this.defaultState = new ImmutableBlockState(vanillaBlock);
	}

	public Key id() {
		return id;
	}

	public ImmutableBlockState defaultState() {
		return defaultState;
	}
}
