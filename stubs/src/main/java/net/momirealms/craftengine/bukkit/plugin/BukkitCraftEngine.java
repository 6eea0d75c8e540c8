// Stand-in for the CraftEngine plug-in's own registry net.momirealms.craftengine.bukkit.plugin.BukkitCraftEngine, in memory.
package net.momirealms.craftengine.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.momirealms.craftengine.bukkit.item.BukkitItemDefinition;
import net.momirealms.craftengine.core.block.BlockDefinition;
import net.momirealms.craftengine.core.util.Key;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Custom items and blocks by key, items marked in their persistent data, and the custom blocks placed in the worlds. The
 * stand-in server registers the keys when it enables CraftEngine by name.
 */
public final class BukkitCraftEngine {
	private static final NamespacedKey ITEM_ID = new NamespacedKey("craftengine", "id");
	private static final Map<Key, BukkitItemDefinition> ITEMS = new ConcurrentHashMap<>();
	private static final Map<Key, BlockDefinition> BLOCKS = new ConcurrentHashMap<>();
	private static final Map<String, Key> PLACED = new ConcurrentHashMap<>();

	private BukkitCraftEngine() {
	}

	public static void registerItem(Key id, Material material) {
		ITEMS.put(id, new BukkitItemDefinition(id, material));
	}

	/** A custom block and the item that places it (same key). */
	public static void registerBlock(Key id, Material itemMaterial, Material vanillaBlock) {
		registerItem(id, itemMaterial);
		BLOCKS.put(id, new BlockDefinition(id, vanillaBlock));
	}

	public static BukkitItemDefinition item(Key id) {
		return ITEMS.get(id);
	}

	public static BlockDefinition block(Key id) {
		return BLOCKS.get(id);
	}

	public static ItemStack markItem(ItemStack item, Key id) {
		ItemMeta meta = item.getItemMeta();
		meta.getPersistentDataContainer().set(ITEM_ID, PersistentDataType.STRING, id.asString());
		item.setItemMeta(meta);
		return item;
	}

	public static Key itemId(ItemStack item) {
		if (item == null || !item.hasItemMeta()) {
			return null;
		}
		String id = item.getItemMeta().getPersistentDataContainer().get(ITEM_ID, PersistentDataType.STRING);
		return id == null ? null : Key.of(id);
	}

	private static String position(Block block) {
		return block.getWorld().getName() + ":" + block.getX() + ":" + block.getY() + ":" + block.getZ();
	}

	public static void place(BlockDefinition definition, Block block) {
		block.setType(definition.defaultState().vanillaBlock());
		PLACED.put(position(block), definition.id());
	}

	/** The custom block placed there; one whose block was changed by other means is gone. */
	public static BlockDefinition placedAt(Block block) {
		String key = position(block);
		Key id = PLACED.get(key);
		BlockDefinition definition = id == null ? null : BLOCKS.get(id);
		if (definition == null) {
			return null;
		}
		if (block.getType() != definition.defaultState().vanillaBlock()) {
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
