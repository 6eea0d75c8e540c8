// Stand-in for the Nexo type com.nexomc.nexo.items.ItemBuilder: builds the stack of a Nexo item.
package com.nexomc.nexo.items;

import com.nexomc.nexo.InMemoryNexo;

import org.bukkit.inventory.ItemStack;

public class ItemBuilder {
	private final InMemoryNexo.Definition definition;

	public ItemBuilder(InMemoryNexo.Definition definition) {
		this.definition = definition;
	}

	/** A new stack of one, marked with the Nexo id. */
	public ItemStack build() {
		return InMemoryNexo.createItem(definition);
	}
}
