// Stand-in for the Paper server's item meta (CraftMetaItem): implements org.bukkit.inventory.meta.ItemMeta in memory.
package standin.inventory;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * What an item carries beyond its type and amount: name, lore, custom model data, enchantments,
 * glint override, hidden flags and persistent data. Copies are deep, so an {@code ItemStack}
 * hands out and keeps its own copy as on a Paper server.
 */
public class StandInItemMeta implements ItemMeta {
	private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacySection();
	private static final MiniMessage MINI = MiniMessage.miniMessage();

	private Component displayName;
	private List<Component> lore;
	private Integer customModelData;
	private Boolean glintOverride;
	private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
	private EnumSet<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
	private StandInPersistentDataContainer data = new StandInPersistentDataContainer();

	@Override
	public boolean hasDisplayName() {
		return displayName != null;
	}

	@Override
	public String getDisplayName() {
		return displayName == null ? "" : LEGACY.serialize(displayName);
	}

	@Override
	public void setDisplayName(String name) {
		displayName = name == null ? null : LEGACY.deserialize(name);
	}

	@Override
	public void displayName(Component displayName) {
		this.displayName = displayName;
	}

	/** The name as a component, or null. */
	public Component displayName() {
		return displayName;
	}

	@Override
	public List<String> getLore() {
		if (lore == null) {
			return null;
		}
		List<String> lines = new ArrayList<>();
		for (Component line : lore) {
			lines.add(LEGACY.serialize(line));
		}
		return lines;
	}

	@Override
	public void setLore(List<String> lines) {
		if (lines == null || lines.isEmpty()) {
			lore = null;
			return;
		}
		List<Component> components = new ArrayList<>();
		for (String line : lines) {
			components.add(LEGACY.deserialize(line == null ? "" : line));
		}
		lore = components;
	}

	@Override
	public void lore(List<? extends Component> lines) {
		lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines);
	}

	/** The lore as components, or null. */
	public List<Component> lore() {
		return lore == null ? null : new ArrayList<>(lore);
	}

	@Override
	public boolean hasCustomModelData() {
		return customModelData != null;
	}

	@Override
	public void setCustomModelData(Integer data) {
		customModelData = data;
	}

	@Override
	public void setEnchantmentGlintOverride(Boolean override) {
		glintOverride = override;
	}

	@Override
	public boolean addEnchant(Enchantment enchantment, int level, boolean ignoreLevelRestriction) {
		Objects.requireNonNull(enchantment, "enchantment");
		if (!ignoreLevelRestriction && level < 1) {
			return false;
		}
		Integer old = enchants.put(enchantment, level);
		return old == null || old != level;
	}

	/** The enchantments by level, a copy. */
	public Map<Enchantment, Integer> getEnchants() {
		return new LinkedHashMap<>(enchants);
	}

	@Override
	public void addItemFlags(ItemFlag... itemFlags) {
		for (ItemFlag flag : itemFlags) {
			flags.add(flag);
		}
	}

	@Override
	public StandInPersistentDataContainer getPersistentDataContainer() {
		return data;
	}

	/** Whether nothing at all is set (an item with such a meta has no meta). */
	public boolean isEmpty() {
		return displayName == null && lore == null && customModelData == null && glintOverride == null
				&& enchants.isEmpty() && flags.isEmpty() && data.isEmpty();
	}

	@Override
	public StandInItemMeta clone() {
		try {
			StandInItemMeta copy = (StandInItemMeta) super.clone();
			copy.lore = lore == null ? null : new ArrayList<>(lore);
			copy.enchants = new LinkedHashMap<>(enchants);
			copy.flags = EnumSet.copyOf(flags);
			copy.data = data.copy();
			return copy;
		} catch (CloneNotSupportedException exception) {
			throw new AssertionError(exception);
		}
	}

	/**
	 * This meta as the kind an item of the given sort carries (a head's or the general one):
	 * a copy, with what the other kind has no room for left out, as a Paper server converts it.
	 */
	public StandInItemMeta asMetaFor(boolean head) {
		if (head == this instanceof StandInSkullMeta) {
			return clone();
		}
		StandInItemMeta converted = head ? new StandInSkullMeta() : new StandInItemMeta();
		converted.displayName = displayName;
		converted.lore = lore == null ? null : new ArrayList<>(lore);
		converted.customModelData = customModelData;
		converted.glintOverride = glintOverride;
		converted.enchants = new LinkedHashMap<>(enchants);
		converted.flags = EnumSet.copyOf(flags);
		converted.data = data.copy();
		return converted;
	}

	/**
	 * The meta as plain values (strings, numbers, lists, maps) under the keys a Paper server
	 * writes: texts in MiniMessage, persistent data as {@code KIND:value} by key.
	 */
	public Map<String, Object> serialize() {
		Map<String, Object> map = new LinkedHashMap<>();
		if (displayName != null) {
			map.put("display-name", MINI.serialize(displayName));
		}
		if (lore != null) {
			List<String> lines = new ArrayList<>();
			for (Component line : lore) {
				lines.add(MINI.serialize(line));
			}
			map.put("lore", lines);
		}
		if (customModelData != null) {
			map.put("custom-model-data", customModelData);
		}
		if (glintOverride != null) {
			map.put("enchantment-glint-override", glintOverride);
		}
		if (!enchants.isEmpty()) {
			Map<String, Integer> levels = new LinkedHashMap<>();
			for (Map.Entry<Enchantment, Integer> entry : enchants.entrySet()) {
				levels.put(entry.getKey().getKey().toString(), entry.getValue());
			}
			map.put("enchants", levels);
		}
		if (!flags.isEmpty()) {
			List<String> names = new ArrayList<>();
			for (ItemFlag flag : flags) {
				names.add(flag.name());
			}
			map.put("ItemFlags", names);
		}
		if (!data.isEmpty()) {
			Map<String, String> values = new LinkedHashMap<>();
			for (Map.Entry<NamespacedKey, Object> entry : data.raw().entrySet()) {
				values.put(entry.getKey().toString(), StoredValue.write(entry.getValue()));
			}
			map.put("PublicBukkitValues", values);
		}
		return map;
	}

	/** Fills this meta from what {@link #serialize()} wrote; unknown keys are skipped. */
	public void readFrom(Map<?, ?> map) {
		Object name = map.get("display-name");
		if (name != null) {
			displayName = MINI.deserialize(name.toString());
		}
		if (map.get("lore") instanceof List<?> lines) {
			List<Component> components = new ArrayList<>();
			for (Object line : lines) {
				components.add(MINI.deserialize(String.valueOf(line)));
			}
			lore = components.isEmpty() ? null : components;
		}
		if (map.get("custom-model-data") instanceof Number number) {
			customModelData = number.intValue();
		}
		if (map.get("enchantment-glint-override") instanceof Boolean glint) {
			glintOverride = glint;
		}
		if (map.get("enchants") instanceof Map<?, ?> levels) {
			for (Map.Entry<?, ?> entry : levels.entrySet()) {
				NamespacedKey key = parseKey(String.valueOf(entry.getKey()));
				Enchantment enchantment = key == null ? null : Registry.ENCHANTMENT.get(key);
				if (enchantment != null && entry.getValue() instanceof Number level) {
					enchants.put(enchantment, level.intValue());
				}
			}
		}
		if (map.get("ItemFlags") instanceof List<?> names) {
			for (Object flagName : names) {
				try {
					flags.add(ItemFlag.valueOf(String.valueOf(flagName)));
				} catch (IllegalArgumentException ignored) {
					// A flag this server does not know.
				}
			}
		}
		if (map.get("PublicBukkitValues") instanceof Map<?, ?> values) {
			for (Map.Entry<?, ?> entry : values.entrySet()) {
				NamespacedKey key = parseKey(String.valueOf(entry.getKey()));
				Object value = StoredValue.read(String.valueOf(entry.getValue()));
				if (key != null && value != null) {
					data.putRaw(key, value);
				}
			}
		}
	}

	private static NamespacedKey parseKey(String text) {
		int colon = text.indexOf(':');
		if (colon <= 0) {
			return null;
		}
		try {
			return new NamespacedKey(text.substring(0, colon), text.substring(colon + 1));
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		StandInItemMeta that = (StandInItemMeta) other;
		return Objects.equals(displayName, that.displayName) && Objects.equals(lore, that.lore)
				&& Objects.equals(customModelData, that.customModelData)
				&& Objects.equals(glintOverride, that.glintOverride) && enchants.equals(that.enchants)
				&& flags.equals(that.flags) && data.equals(that.data);
	}

	@Override
	public int hashCode() {
		return Objects.hash(displayName, lore, customModelData, glintOverride, enchants, flags, data);
	}

	/** Persistent values written as text with their kind, so a byte stays a byte after a save. */
	private static final class StoredValue {
		private StoredValue() {
		}

		static String write(Object value) {
			if (value instanceof Byte b) {
				return "BYTE:" + b;
			}
			if (value instanceof Integer i) {
				return "INTEGER:" + i;
			}
			return "STRING:" + value;
		}

		static Object read(String text) {
			int colon = text.indexOf(':');
			if (colon < 0) {
				return null;
			}
			String value = text.substring(colon + 1);
			try {
				return switch (text.substring(0, colon)) {
					case "BYTE" -> Byte.parseByte(value);
					case "INTEGER" -> Integer.parseInt(value);
					case "STRING" -> value;
					default -> null;
				};
			} catch (NumberFormatException exception) {
				return null;
			}
		}
	}
}
