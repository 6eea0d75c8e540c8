// Stand-in for the Paper API type org.bukkit.Particle: only the members this project calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.ItemStack;

/** Particles, each with the type of the extra data it takes ({@code Void} when none). */
public enum Particle {
    POOF,
    EXPLOSION,
    EXPLOSION_EMITTER,
    FIREWORK,
    BUBBLE,
    SPLASH,
    FISHING,
    CRIT,
    ENCHANTED_HIT,
    SMOKE,
    LARGE_SMOKE,
    EFFECT,
    INSTANT_EFFECT,
    ENTITY_EFFECT(Color.class),
    WITCH,
    DRIPPING_WATER,
    DRIPPING_LAVA,
    ANGRY_VILLAGER,
    HAPPY_VILLAGER,
    NOTE,
    PORTAL,
    ENCHANT,
    FLAME,
    SOUL_FIRE_FLAME,
    LAVA,
    CLOUD,
    DUST(Particle.DustOptions.class),
    DUST_COLOR_TRANSITION(Particle.DustTransition.class),
    ITEM(ItemStack.class),
    BLOCK(BlockData.class),
    BLOCK_MARKER(BlockData.class),
    FALLING_DUST(BlockData.class),
    HEART,
    END_ROD,
    DRAGON_BREATH,
    TOTEM_OF_UNDYING,
    SPIT,
    GLOW,
    WAX_ON,
    WAX_OFF,
    ELECTRIC_SPARK,
    SCRAPE,
    SCULK_CHARGE(Float.class),
    SCULK_SOUL,
    SHRIEK(Integer.class),
    CHERRY_LEAVES,
    TRIAL_SPAWNER_DETECTION,
    WHITE_SMOKE;

    private final Class<?> dataType;

    Particle() {
        this(Void.class);
    }

    Particle(Class<?> dataType) {
        this.dataType = dataType;
    }

    /** The type of the data this particle needs when spawned. */
    public Class<?> getDataType() {
        return dataType;
    }

    /** Data of the {@link #DUST} particle: a colour and a size. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            if (color == null) {
                throw new IllegalArgumentException("color");
            }
            this.color = color;
            this.size = size;
        }

        public Color getColor() {
            return color;
        }

        public float getSize() {
            return size;
        }
    }

    /** Data of the {@link #DUST_COLOR_TRANSITION} particle: from one colour to another. */
    public static class DustTransition extends DustOptions {
        private final Color toColor;

        public DustTransition(Color fromColor, Color toColor, float size) {
            super(fromColor, size);
            if (toColor == null) {
                throw new IllegalArgumentException("toColor");
            }
            this.toColor = toColor;
        }

        public Color getToColor() {
            return toColor;
        }
    }
}
