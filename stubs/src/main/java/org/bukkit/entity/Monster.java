// Stand-in for the Paper API type org.bukkit.entity.Monster: only the members this project calls.
package org.bukkit.entity;

public interface Monster extends Mob, Enemy {
}
