// Stand-in for the Paper API type org.bukkit.entity.Enemy: only the members this project calls.
package org.bukkit.entity;

public interface Enemy extends LivingEntity {
}
