// Stand-in for the Paper API type org.bukkit.entity.ArmorStand: only the members this project calls.
package org.bukkit.entity;

public interface ArmorStand extends LivingEntity {
}
