// Stand-in for the Paper API type org.bukkit.potion.PotionType: only the members this project calls.
package org.bukkit.potion;

import java.util.List;

/** The base types of potions, each with the effects it gives (durations in ticks). */
public enum PotionType {
    /**
     * Only the base variants are here; Paper's enum also has LONG_ and STRONG_ types, such as
     * LONG_SWIFTNESS and STRONG_HEALING, which this stub lacks.
     */
    WATER,
    MUNDANE,
    THICK,
    AWKWARD,
    NIGHT_VISION(new PotionEffect(PotionEffectType.NIGHT_VISION, 3600, 0)),
    INVISIBILITY(new PotionEffect(PotionEffectType.INVISIBILITY, 3600, 0)),
    LEAPING(new PotionEffect(PotionEffectType.JUMP_BOOST, 3600, 0)),
    FIRE_RESISTANCE(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 3600, 0)),
    SWIFTNESS(new PotionEffect(PotionEffectType.SPEED, 3600, 0)),
    SLOWNESS(new PotionEffect(PotionEffectType.SLOWNESS, 1800, 0)),
    TURTLE_MASTER(new PotionEffect(PotionEffectType.SLOWNESS, 400, 3), new PotionEffect(PotionEffectType.RESISTANCE, 400, 2)),
    WATER_BREATHING(new PotionEffect(PotionEffectType.WATER_BREATHING, 3600, 0)),
    HEALING(new PotionEffect(PotionEffectType.INSTANT_HEALTH, 1, 0)),
    HARMING(new PotionEffect(PotionEffectType.INSTANT_DAMAGE, 1, 0)),
    POISON(new PotionEffect(PotionEffectType.POISON, 900, 0)),
    REGENERATION(new PotionEffect(PotionEffectType.REGENERATION, 900, 0)),
    STRENGTH(new PotionEffect(PotionEffectType.STRENGTH, 3600, 0)),
    WEAKNESS(new PotionEffect(PotionEffectType.WEAKNESS, 1800, 0)),
    LUCK(new PotionEffect(PotionEffectType.LUCK, 6000, 0)),
    SLOW_FALLING(new PotionEffect(PotionEffectType.SLOW_FALLING, 1800, 0));

    private final List<PotionEffect> effects;

    PotionType(PotionEffect... effects) {
        this.effects = List.of(effects);
    }

    public List<PotionEffect> getPotionEffects() {
        return effects;
    }
}
