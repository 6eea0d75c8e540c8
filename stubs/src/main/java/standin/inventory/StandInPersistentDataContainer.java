// Stand-in for the Paper server's persistent data container (CraftPersistentDataContainer): values kept in memory by key.
package standin.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * The values of a holder (an item's meta, an entity, a block) by key. Each value is kept in its
 * stored (primitive) class, so a read with another kind than the one written finds nothing,
 * as on a Paper server.
 */
public final class StandInPersistentDataContainer implements PersistentDataContainer {
	private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

	@Override
	public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
		Objects.requireNonNull(key, "key");
		Objects.requireNonNull(type, "type");
		Objects.requireNonNull(value, "value");
		values.put(key, type.getPrimitiveType().cast(value));
	}

	@Override
	public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
		Object stored = values.get(key);
		return stored != null && type.getPrimitiveType().isInstance(stored);
	}

	@Override
	public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
		Object stored = values.get(key);
		if (stored == null || !type.getPrimitiveType().isInstance(stored)) {
			return null;
		}
		return type.getComplexType().cast(stored);
	}

	/** Every stored value by key, for copying and saving. */
	public Map<NamespacedKey, Object> raw() {
		return new LinkedHashMap<>(values);
	}

	/** Puts a stored value back as it was read from a save. */
	public void putRaw(NamespacedKey key, Object value) {
		values.put(Objects.requireNonNull(key, "key"), Objects.requireNonNull(value, "value"));
	}

	public boolean isEmpty() {
		return values.isEmpty();
	}

	public StandInPersistentDataContainer copy() {
		StandInPersistentDataContainer copy = new StandInPersistentDataContainer();
		copy.values.putAll(values);
		return copy;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof StandInPersistentDataContainer that && values.equals(that.values);
	}

	@Override
	public int hashCode() {
		return values.hashCode();
	}
}
