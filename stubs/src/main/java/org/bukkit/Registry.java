// Stand-in for the Paper API type org.bukkit.Registry: only the members this project calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.enchantments.Enchantment;

/** Keyed things of one kind, looked up by key. */
public interface Registry<T extends Keyed> {
    /** Every {@link Sound} by its Minecraft key (e.g. {@code minecraft:ui.button.click}). */
    Registry<Sound> SOUNDS = new SimpleRegistry<>(Sound.values());

    /** The enchantments there are, by key (an item's saved enchantments are read back through it). */
    Registry<Enchantment> ENCHANTMENT = new SimpleRegistry<>(Enchantment.LUCK_OF_THE_SEA);

    /** The entry with this key, or null. */
    T get(NamespacedKey key);

    /** A registry over a fixed set of entries. */
    final class SimpleRegistry<T extends Keyed> implements Registry<T> {
        private final Map<NamespacedKey, T> byKey = new HashMap<>();

        @SafeVarargs
        SimpleRegistry(T... entries) {
            for (T entry : entries) {
                byKey.put(entry.getKey(), entry);
            }
        }

        @Override
        public T get(NamespacedKey key) {
            return byKey.get(key);
        }
    }
}
