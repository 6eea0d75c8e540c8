// Stand-in for the Paper API type org.bukkit.entity.Tameable: only the members this project calls.
package org.bukkit.entity;

public interface Tameable extends Entity {
	AnimalTamer getOwner();
}
