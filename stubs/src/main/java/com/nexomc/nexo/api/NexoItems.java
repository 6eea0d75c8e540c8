// Stand-in for the Nexo type com.nexomc.nexo.api.NexoItems: Nexo items by id.
package com.nexomc.nexo.api;

import com.nexomc.nexo.InMemoryNexo;
import com.nexomc.nexo.items.ItemBuilder;

import org.bukkit.inventory.ItemStack;

public final class NexoItems {
	private NexoItems() {
	}

	public static boolean exists(String itemId) {
		return InMemoryNexo.find(itemId) != null;
	}

	/** The builder of the item; null if there is no such item. */
	public static ItemBuilder itemFromId(String itemId) {
		InMemoryNexo.Definition definition = InMemoryNexo.find(itemId);
		return definition == null ? null : new ItemBuilder(definition);
	}

	/** The Nexo id of the stack; null if it is a plain item. */
	public static String idFromItem(ItemStack item) {
		InMemoryNexo.Definition definition = InMemoryNexo.byItem(item);
		return definition == null ? null : definition.id();
	}
}
