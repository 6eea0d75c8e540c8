// Stand-in for the Paper API type org.bukkit.entity.TNTPrimed: only the members this project calls.
package org.bukkit.entity;

public interface TNTPrimed extends Entity {
	Entity getSource();
}
