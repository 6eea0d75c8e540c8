// Stand-in for the Paper API type org.bukkit.entity.Vehicle: only the members this project calls.
package org.bukkit.entity;

public interface Vehicle extends Entity {
}
