// Stand-in for how a Paper server makes an entity of a class or kind (CraftRegionAccessor.createEntity).
package standin.server.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemStack;

/** Makes (not yet spawns) the entity a spawn call asks for. */
public final class EntityFactory {
    private EntityFactory() {
    }

    /** A new entity of the kind. */
    public static StandInEntity create(EntityType type, Location location) {
        if (type == null || !type.isSpawnable()) {
            throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        }
        return switch (type) {
            case CREEPER -> new StandInMobs.StandInCreeper(location);
            case ENDERMAN -> new StandInMobs.StandInEnderman(location);
            case WITHER -> new StandInMobs.StandInWither(location);
            case WITHER_SKULL -> new StandInMobs.StandInWitherSkull(location);
            case ITEM -> new StandInItem(location, new ItemStack(Material.STONE));
            case ARMOR_STAND -> new StandInArmorStand(location);
            case TEXT_DISPLAY -> new StandInTextDisplay(location);
            case ITEM_DISPLAY -> new StandInItemDisplay(location);
            case BLOCK_DISPLAY -> new StandInBlockDisplay(location);
            default -> throw new IllegalArgumentException("Cannot spawn an entity for " + type);
        };
    }

    /** A new entity of the first kind whose class is, or is a kind of, the asked class. */
    public static <T extends Entity> T create(Class<T> type, Location location) {
        if (type == null) {
            throw new IllegalArgumentException("Entity class cannot be null");
        }
        for (EntityType kind : EntityType.values()) {
            if (!kind.isSpawnable()) {
                continue;
            }
            StandInEntity made = create(kind, location);
            if (type.isInstance(made)) {
                return type.cast(made);
            }
        }
        throw new IllegalArgumentException("Cannot spawn an entity for " + type.getName());
    }
}
