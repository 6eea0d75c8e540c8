// Stand-in for the Paper API type org.bukkit.event.Listener: only the members this project calls.
package org.bukkit.event;

/** Marker for classes whose {@link EventHandler} methods are registered. */
public interface Listener {
}
