// Stand-in for the Paper API type org.bukkit.potion.PotionEffectType: only the members this project calls.
package org.bukkit.potion;

import org.bukkit.Keyed;
import org.bukkit.NamespacedKey;

/** A kind of potion effect, known by its Minecraft key. */
public abstract class PotionEffectType implements Keyed {
    /**
     * Only these 26 types exist in this stub; the Bukkit class also has others, such as
     * ABSORPTION, GLOWING and SATURATION, so code that needs them won't compile against it.
     */
    public static final PotionEffectType SPEED = new Known("speed");
    public static final PotionEffectType SLOWNESS = new Known("slowness");
    public static final PotionEffectType HASTE = new Known("haste");
    public static final PotionEffectType MINING_FATIGUE = new Known("mining_fatigue");
    public static final PotionEffectType STRENGTH = new Known("strength");
    public static final PotionEffectType INSTANT_HEALTH = new Known("instant_health");
    public static final PotionEffectType INSTANT_DAMAGE = new Known("instant_damage");
    public static final PotionEffectType JUMP_BOOST = new Known("jump_boost");
    public static final PotionEffectType NAUSEA = new Known("nausea");
    public static final PotionEffectType REGENERATION = new Known("regeneration");
    public static final PotionEffectType RESISTANCE = new Known("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = new Known("fire_resistance");
    public static final PotionEffectType WATER_BREATHING = new Known("water_breathing");
    public static final PotionEffectType INVISIBILITY = new Known("invisibility");
    public static final PotionEffectType BLINDNESS = new Known("blindness");
    public static final PotionEffectType NIGHT_VISION = new Known("night_vision");
    public static final PotionEffectType HUNGER = new Known("hunger");
    public static final PotionEffectType WEAKNESS = new Known("weakness");
    public static final PotionEffectType POISON = new Known("poison");
    public static final PotionEffectType WITHER = new Known("wither");
    public static final PotionEffectType LEVITATION = new Known("levitation");
    public static final PotionEffectType LUCK = new Known("luck");
    public static final PotionEffectType UNLUCK = new Known("unluck");
    public static final PotionEffectType SLOW_FALLING = new Known("slow_falling");
    public static final PotionEffectType BAD_OMEN = new Known("bad_omen");
    public static final PotionEffectType DARKNESS = new Known("darkness");

    private final NamespacedKey key;

    protected PotionEffectType(NamespacedKey key) {
        this.key = key;
    }

    @Override
    public NamespacedKey getKey() {
        return key;
    }

    @Override
    public String toString() {
        return "PotionEffectType[" + key + "]";
    }

    private static final class Known extends PotionEffectType {
        Known(String key) {
            super(NamespacedKey.minecraft(key));
        }
    }
}
