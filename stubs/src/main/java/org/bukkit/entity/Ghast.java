// Stand-in for the Paper API type org.bukkit.entity.Ghast: only the members this project calls.
package org.bukkit.entity;

public interface Ghast extends Mob, Enemy {
}
