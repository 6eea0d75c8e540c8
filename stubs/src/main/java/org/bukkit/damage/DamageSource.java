// Stand-in for the Paper API type org.bukkit.damage.DamageSource: only the members this project calls.
package org.bukkit.damage;

import org.bukkit.entity.Entity;

/** Where a damage comes from: the entity that dealt it directly (an arrow) and the one that caused it (the archer). */
public interface DamageSource {
    Entity getCausingEntity();

    Entity getDirectEntity();
}
