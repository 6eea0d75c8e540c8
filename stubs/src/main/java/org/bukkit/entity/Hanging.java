// Stand-in for the Paper API type org.bukkit.entity.Hanging: only the members this project calls.
package org.bukkit.entity;

public interface Hanging extends Entity {
}
