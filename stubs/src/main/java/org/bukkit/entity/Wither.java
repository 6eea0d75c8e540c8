// Stand-in for the Paper API type org.bukkit.entity.Wither: only the members this project calls.
package org.bukkit.entity;

public interface Wither extends Monster, Boss {
}
