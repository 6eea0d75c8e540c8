// Stand-in for the Paper API type org.bukkit.WorldBorder: only the members this project calls.
package org.bukkit;

/** The border of a world. */
public interface WorldBorder {
    boolean isInside(Location location);
}
