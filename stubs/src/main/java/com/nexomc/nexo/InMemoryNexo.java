// Stand-in for the Nexo plug-in's own item and block registry (no API type), in memory.
package com.nexomc.nexo;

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
 * Custom items and blocks by id (Nexo ids have no namespace), items marked in their persistent data, and the custom blocks
 * placed in the worlds. The stand-in server registers the ids when it enables Nexo by name.
 */
public final class InMemoryNexo {
	/** A custom item; blockMaterial is the vanilla block it shows as when placed, null for items that are no block. */
	public record Definition(String id, Material itemMaterial, Material blockMaterial) {
	}

	private static final NamespacedKey ITEM_ID = new NamespacedKey("nexo", "id");
	private static final Map<String, Definition> DEFINITIONS = new ConcurrentHashMap<>();
	private static final Map<String, String> PLACED = new ConcurrentHashMap<>();

	private InMemoryNexo() {
	}

	public static void registerItem(String id, Material itemMaterial) {
		DEFINITIONS.put(normalize(id), new Definition(normalize(id), itemMaterial, null));
	}

	public static void registerBlock(String id, Material itemMaterial, Material blockMaterial) {
		DEFINITIONS.put(normalize(id), new Definition(normalize(id), itemMaterial, blockMaterial));
	}

	private static String normalize(String id) {
		return id.trim().toLowerCase(Locale.ROOT);
	}

	public static Definition find(String id) {
		return id == null ? null : DEFINITIONS.get(normalize(id));
	}

	public static ItemStack createItem(Definition definition) {
		ItemStack item = new ItemStack(definition.itemMaterial());
		ItemMeta meta = item.getItemMeta();
		meta.getPersistentDataContainer().set(ITEM_ID, PersistentDataType.STRING, definition.id());
		item.setItemMeta(meta);
		return item;
	}

	public static Definition byItem(ItemStack item) {
		if (item == null || !item.hasItemMeta()) {
			return null;
		}
		String id = item.getItemMeta().getPersistentDataContainer().get(ITEM_ID, PersistentDataType.STRING);
		return id == null ? null : DEFINITIONS.get(id);
	}

	private static String position(Block block) {
		return block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
	}

	public static void place(Definition definition, Block block) {
		block.setType(definition.blockMaterial());
		PLACED.put(position(block), definition.id());
	}

	/** The custom block placed there; one whose block was changed by other means is gone. */
	public static Definition placedAt(Block block) {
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

	public static void remove(Block block) {
		PLACED.remove(position(block));
		block.setType(Material.AIR);
	}
}
