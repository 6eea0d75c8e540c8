// Stand-in for a Paper server's armour stand (CraftArmorStand).
package standin.server.entity;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

/** An armour stand. */
public final class StandInArmorStand extends StandInLivingEntity implements ArmorStand {
    public StandInArmorStand(Location location) {
        super(EntityType.ARMOR_STAND, location);
    }
}
