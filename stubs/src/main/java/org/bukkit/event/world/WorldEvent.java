// Stand-in for the Paper API type org.bukkit.event.world.WorldEvent: only the members this project calls.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Event;

/** An event about a world. */
public abstract class WorldEvent extends Event {
    private final World world;

    public WorldEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
