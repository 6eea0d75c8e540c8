// Stand-in for the Paper API type org.bukkit.entity.AnimalTamer: only the members this project calls.
package org.bukkit.entity;

public interface AnimalTamer {
}
