// Stand-in for the Paper API type org.bukkit.entity.Creeper: only the members this project calls.
package org.bukkit.entity;

public interface Creeper extends Monster {
}
