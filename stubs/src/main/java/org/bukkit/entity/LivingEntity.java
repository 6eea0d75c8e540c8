// Stand-in for the Paper API type org.bukkit.entity.LivingEntity: only the members this project calls.
package org.bukkit.entity;

import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
}
