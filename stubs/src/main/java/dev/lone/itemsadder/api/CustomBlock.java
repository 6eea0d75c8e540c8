// Stand-in for the ItemsAdder type dev.lone.itemsadder.api.CustomBlock: a custom block, backed by InMemoryItemsAdder.
package dev.lone.itemsadder.api;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

public class CustomBlock extends CustomStack {
	private final InMemoryItemsAdder.Definition definition;
	private final Block block;

	CustomBlock(InMemoryItemsAdder.Definition definition, Block block) {
		super(definition.namespacedId(), InMemoryItemsAdder.createItem(definition));
		this.definition = definition;
		this.block = block;
	}

	/** The custom block of that id; null if none (or if the id is an item that is no block). */
	public static CustomBlock getInstance(String namespacedIdOrId) {
		InMemoryItemsAdder.Definition definition = InMemoryItemsAdder.find(namespacedIdOrId);
		return definition == null || !definition.isBlock() ? null : new CustomBlock(definition, null);
	}

	/** The custom block whose item the stack is; null otherwise. */
	public static CustomBlock byItemStack(ItemStack itemStack) {
		InMemoryItemsAdder.Definition definition = InMemoryItemsAdder.byItem(itemStack);
		return definition == null || !definition.isBlock() ? null : new CustomBlock(definition, null);
	}

	/** The custom block placed at the block; null if it is a plain block. */
	public static CustomBlock byAlreadyPlaced(Block block) {
		InMemoryItemsAdder.Definition definition = InMemoryItemsAdder.placedAt(block);
		return definition == null ? null : new CustomBlock(definition, block);
	}

	/** Places the custom block of that id; null if there is none. */
	public static CustomBlock place(String namespacedId, Location location) {
		CustomBlock customBlock = getInstance(namespacedId);
		return customBlock == null ? null : customBlock.place(location);
	}

	public CustomBlock place(Location location) {
		Block target = location.getBlock();
		InMemoryItemsAdder.place(definition, target);
		return new CustomBlock(definition, target);
	}

	/** Removes this placed block (it becomes air); false if it is not placed. */
	public boolean remove() {
		return block != null && InMemoryItemsAdder.remove(block);
	}

	/** The placed block; null for a block that is only a kind. */
	public Block getBlock() {
		return block;
	}

	public BlockData getBaseBlockData() {
		return definition.blockMaterial().createBlockData();
	}

	public BlockData generateBlockData() {
		return definition.blockMaterial().createBlockData();
	}
}
