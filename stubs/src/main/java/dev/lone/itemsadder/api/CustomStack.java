// Stand-in for the ItemsAdder type dev.lone.itemsadder.api.CustomStack: a custom item, backed by InMemoryItemsAdder.
package dev.lone.itemsadder.api;

import org.bukkit.inventory.ItemStack;

public class CustomStack {
	private final String namespacedId;
	private final ItemStack itemStack;

	CustomStack(String namespacedId, ItemStack itemStack) {
		this.namespacedId = namespacedId;
		this.itemStack = itemStack;
	}

	/** The custom item of that id ("namespace:id", or the bare id if only one namespace has it); null if none. */
	public static CustomStack getInstance(String namespacedIdOrId) {
		InMemoryItemsAdder.Definition definition = InMemoryItemsAdder.find(namespacedIdOrId);
		if (definition == null) {
			return null;
		}
		return definition.isBlock() ? new CustomBlock(definition, null)
				: new CustomStack(definition.namespacedId(), InMemoryItemsAdder.createItem(definition));
	}

	/** The custom item the stack is; null if it is a plain item. */
	public static CustomStack byItemStack(ItemStack itemStack) {
		InMemoryItemsAdder.Definition definition = InMemoryItemsAdder.byItem(itemStack);
		if (definition == null) {
			return null;
		}
		return definition.isBlock() ? new CustomBlock(definition, null)
				: new CustomStack(definition.namespacedId(), itemStack);
	}

	public String getNamespacedID() {
		return namespacedId;
	}

	public String getId() {
		return namespacedId.substring(namespacedId.indexOf(':') + 1);
	}

	public ItemStack getItemStack() {
		return itemStack;
	}
}
