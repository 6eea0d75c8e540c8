// Stand-in for the Paper API type org.bukkit.entity.EnderCrystal: only the members this project calls.
package org.bukkit.entity;

public interface EnderCrystal extends Entity {
}
