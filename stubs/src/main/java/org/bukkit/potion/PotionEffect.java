// Stand-in for the Paper API type org.bukkit.potion.PotionEffect: only the members this project calls.
package org.bukkit.potion;

import java.util.Objects;

/** A potion effect: its type, duration in ticks and amplifier (0 is level I). */
public class PotionEffect {
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;

    public PotionEffect(PotionEffectType type, int duration, int amplifier) {
        this.type = Objects.requireNonNull(type, "type");
        this.duration = duration;
        this.amplifier = amplifier;
    }

    public PotionEffectType getType() {
        return type;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PotionEffect that && type.equals(that.type) && duration == that.duration
                && amplifier == that.amplifier;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, duration, amplifier);
    }

    @Override
    public String toString() {
        return type.getKey().getKey() + ":t" + duration + "-x" + amplifier;
    }
}
