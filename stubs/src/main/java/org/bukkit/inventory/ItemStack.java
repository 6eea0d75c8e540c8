// Stand-in for the Paper API type org.bukkit.inventory.ItemStack: only the members this project calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.configuration.serialization.ConfigurationSerializable;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.inventory.StandInItemMeta;
import standin.inventory.StandInSkullMeta;

/**
 * A stack of items: a material, an amount and, when anything is set on it, its own meta. The
 * meta handed out by {@link #getItemMeta()} is a copy; {@link #setItemMeta(ItemMeta)} keeps a
 * copy, so changes show only once set back, as on a Paper server.
 */
public class ItemStack implements Cloneable, ConfigurationSerializable {
	private Material type;
	private int amount;
	private StandInItemMeta meta;

	public ItemStack(Material type) {
		this(type, 1);
	}

	public ItemStack(Material type, int amount) {
		this.type = Objects.requireNonNull(type, "type");
		this.amount = amount;
	}

	public Material getType() {
		return type;
	}

	public void setType(Material type) {
		this.type = Objects.requireNonNull(type, "type");
		if (meta != null) {
			meta = type.isAir() ? null : meta.asMetaFor(isHead(type));
		}
	}

	public int getAmount() {
		return amount;
	}

	public void setAmount(int amount) {
		this.amount = amount;
	}

	/** A copy of this stack's meta (a fresh one if none is set), or null for air. */
	public ItemMeta getItemMeta() {
		if (type.isAir()) {
			return null;
		}
		if (meta != null) {
			return meta.clone();
		}
		return isHead(type) ? new StandInSkullMeta() : new StandInItemMeta();
	}

	/** Keeps a copy of the meta (null clears it); false when it does not fit this material. */
	public boolean setItemMeta(ItemMeta itemMeta) {
		if (itemMeta == null) {
			meta = null;
			return true;
		}
		if (!(itemMeta instanceof StandInItemMeta given)) {
			throw new IllegalArgumentException("Meta of an unknown kind: " + itemMeta.getClass().getName());
		}
		if (type.isAir() || given instanceof StandInSkullMeta && !isHead(type)) {
			return false;
		}
		meta = given.asMetaFor(isHead(type));
		return true;
	}

	public boolean hasItemMeta() {
		return meta != null && !meta.isEmpty();
	}

	public Map<Enchantment, Integer> getEnchantments() {
		return meta == null ? Map.of() : Map.copyOf(meta.getEnchants());
	}

	/** Same material and meta, whatever the amounts. */
	public boolean isSimilar(ItemStack other) {
		if (other == null) {
			return false;
		}
		if (other == this) {
			return true;
		}
		return type == other.type && Objects.equals(comparableMeta(), other.comparableMeta());
	}

	private StandInItemMeta comparableMeta() {
		return meta == null || meta.isEmpty() ? null : meta;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, amount, comparableMeta());
	}

	@Override
	public ItemStack clone() {
		try {
			ItemStack copy = (ItemStack) super.clone();
			copy.meta = meta == null ? null : meta.clone();
			return copy;
		} catch (CloneNotSupportedException exception) {
			throw new AssertionError(exception);
		}
	}

	/** The stack as plain values under a Paper server's keys: type, amount (when not 1) and meta. */
	@Override
	public Map<String, Object> serialize() {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put("type", type.name());
		if (amount != 1) {
			map.put("amount", amount);
		}
		if (hasItemMeta()) {
			map.put("meta", meta.serialize());
		}
		return map;
	}

	/** The stack {@link #serialize()} wrote; an unknown material reads as air. */
	public static ItemStack deserialize(Map<String, Object> args) {
		Material material = Material.matchMaterial(String.valueOf(args.get("type")));
		ItemStack stack = new ItemStack(material == null ? Material.AIR : material,
				args.get("amount") instanceof Number number ? number.intValue() : 1);
		if (args.get("meta") instanceof Map<?, ?> metaValues && !stack.type.isAir()) {
			StandInItemMeta read = isHead(stack.type) ? new StandInSkullMeta() : new StandInItemMeta();
			read.readFrom(metaValues);
			stack.meta = read;
		}
		return stack;
	}

	private static boolean isHead(Material material) {
		return material == Material.PLAYER_HEAD || material == Material.PLAYER_WALL_HEAD;
	}

	@Override
	public String toString() {
		return "ItemStack{" + type.name() + " x " + amount + (hasItemMeta() ? ", " + meta.serialize() : "") + "}";
	}
}
