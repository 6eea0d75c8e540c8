// Stand-in for the Paper API type org.bukkit.Chunk: only the members this project calls.
package org.bukkit;

import org.bukkit.entity.Entity;

/** A 16x16 column of a world. */
public interface Chunk {
    World getWorld();

    int getX();

    int getZ();

    /** The entities in this chunk. */
    Entity[] getEntities();
}
