// Stand-in for the Paper API type org.bukkit.projectiles.ProjectileSource: only the members this project calls.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
