// Stand-in for a Paper server's damage source (CraftDamageSource): who dealt a damage directly and who caused it.
package standin.server.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;

/** A damage's direct entity (e.g. an arrow) and causing entity (e.g. its archer); both the attacker for a blow. */
public record StandInDamageSource(Entity getCausingEntity, Entity getDirectEntity) implements DamageSource {
}
