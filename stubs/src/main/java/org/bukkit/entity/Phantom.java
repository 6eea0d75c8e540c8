// Stand-in for the Paper API type org.bukkit.entity.Phantom: only the members this project calls.
package org.bukkit.entity;

public interface Phantom extends Mob, Enemy {
}
