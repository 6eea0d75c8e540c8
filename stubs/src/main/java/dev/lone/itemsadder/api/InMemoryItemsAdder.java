// Stand-in for the ItemsAdder plug-in's own item and block registry (no API type), in memory.
package dev.lone.itemsadder.api;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Custom items and blocks by namespaced id, items marked in their persistent data, and the custom blocks placed in the
 * worlds. The stand-in server registers the ids when it enables ItemsAdder by name.
 */
public final class InMemoryItemsAdder {
	/** A custom item; blockMaterial is the vanilla block it shows as when placed, null for items that are no block. */
	public record Definition(String namespacedId, Material itemMaterial, Material blockMaterial) {
		public boolean isBlock() {
			return blockMaterial != null;
		}
	}

	private static final NamespacedKey ITEM_ID = new NamespacedKey("itemsadder", "id");
	private static final Map<String, Definition> DEFINITIONS = new ConcurrentHashMap<>();
	private static final Map<String, String> PLACED = new ConcurrentHashMap<>();

	private InMemoryItemsAdder() {
	}

	public static void registerItem(String namespacedId, Material itemMaterial) {
		register(new Definition(normalize(namespacedId), itemMaterial, null));
	}

	public static void registerBlock(String namespacedId, Material itemMaterial, Material blockMaterial) {
		register(new Definition(normalize(namespacedId), itemMaterial, blockMaterial));
	}

	private static void register(Definition definition) {
		if (definition.namespacedId().indexOf(':') <= 0) {
			throw new IllegalArgumentException("ItemsAdder ids are namespace:id, got " + definition.namespacedId());
		}
		DEFINITIONS.put(definition.namespacedId(), definition);
	}

	private static String normalize(String id) {
		return id.trim().toLowerCase(Locale.ROOT);
	}

	/** By "namespace:id", or by the bare id when a single namespace has it. */
	static Definition find(String id) {
		if (id == null || id.isBlank()) {
			return null;
		}
		String key = normalize(id);
		Definition exact = DEFINITIONS.get(key);
		if (exact != null || key.indexOf(':') >= 0) {
			return exact;
		}
		Definition match = null;
		for (Definition definition : DEFINITIONS.values()) {
			if (definition.namespacedId().substring(definition.namespacedId().indexOf(':') + 1).equals(key)) {
				if (match != null) {
					return null;
				}
				match = definition;
			}
		}
		return match;
	}

	static ItemStack createItem(Definition definition) {
		ItemStack item = new ItemStack(definition.itemMaterial());
		ItemMeta meta = item.getItemMeta();
		meta.getPersistentDataContainer().set(ITEM_ID, PersistentDataType.STRING, definition.namespacedId());
		item.setItemMeta(meta);
		return item;
	}

	static Definition byItem(ItemStack item) {
		if (item == null || !item.hasItemMeta()) {
			return null;
		}
		String id = item.getItemMeta().getPersistentDataContainer().get(ITEM_ID, PersistentDataType.STRING);
		return id == null ? null : DEFINITIONS.get(id);
	}

	private static String position(Block block) {
		return block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
	}

	static void place(Definition definition, Block block) {
		block.setType(definition.blockMaterial());
		PLACED.put(position(block), definition.namespacedId());
	}

	/** The custom block placed there; one whose block was changed by other means is gone. */
	static Definition placedAt(Block block) {
		String key = position(block);
		String id = PLACED.get(key);
		Definition definition = id == null ? null : DEFINITIONS.get(id);
		if (definition == null) {
			return null;
		}
		if (block.getType() != definition.blockMaterial()) {
			PLACED.remove(key, id);
			return null;
		}
		return definition;
	}

	static boolean remove(Block block) {
		if (placedAt(block) == null) {
			return false;
		}
		PLACED.remove(position(block));
		block.setType(Material.AIR);
		return true;
	}
}
