// Stand-in for the Paper API type org.bukkit.enchantments.Enchantment: only the members this project calls.
package org.bukkit.enchantments;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** An enchantment, known by its Minecraft key. */
public abstract class Enchantment implements Keyed {
    public static final Enchantment LUCK_OF_THE_SEA = new Known("luck_of_the_sea");

    private final NamespacedKey key;

    protected Enchantment(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }

    private static final class Known extends Enchantment {
        Known(String key) {
            super(NamespacedKey.minecraft(key));
        }
    }
}
