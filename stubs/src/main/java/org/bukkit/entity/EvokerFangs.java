// Stand-in for the Paper API type org.bukkit.entity.EvokerFangs: only the members this project calls.
package org.bukkit.entity;

public interface EvokerFangs extends Entity {
	LivingEntity getOwner();
}
