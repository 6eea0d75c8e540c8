// Stand-in for a Paper server's living entity (CraftLivingEntity): an entity that can be hurt and shoot.
package standin.server.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

/** A living entity: the stand-in keeps no health; damage goes only through the events. */
public class StandInLivingEntity extends StandInEntity implements LivingEntity {
    public StandInLivingEntity(EntityType type, Location location) {
        super(type, location);
    }

    protected StandInLivingEntity(UUID uniqueId, EntityType type, Location location) {
        super(uniqueId, type, location);
    }
}
