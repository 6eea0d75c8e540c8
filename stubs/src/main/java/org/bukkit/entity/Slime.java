// Stand-in for the Paper API type org.bukkit.entity.Slime: only the members this project calls.
package org.bukkit.entity;

public interface Slime extends Mob, Enemy {
}
