// Stand-in for the Paper API type org.bukkit.entity.Shulker: only the members this project calls.
package org.bukkit.entity;

public interface Shulker extends Mob, Enemy {
}
