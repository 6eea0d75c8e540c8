// Stand-in for the Paper API type org.bukkit.entity.Mob: only the members this project calls.
package org.bukkit.entity;

public interface Mob extends LivingEntity {
}
