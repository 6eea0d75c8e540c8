// Stand-in for the Paper API type org.bukkit.entity.Firework: only the members this project calls.
package org.bukkit.entity;

public interface Firework extends Projectile {
}
