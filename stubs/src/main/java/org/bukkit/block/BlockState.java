// Stand-in for the Paper API type org.bukkit.block.BlockState: only the members this project calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

/** A snapshot of a block's state; changes go back to the block with {@link #update(boolean, boolean)}. */
public interface BlockState {
    Block getBlock();

    Location getLocation();

    Material getType();

    /** Writes this state to the block; {@code force} even if its type changed meanwhile. */
    boolean update(boolean force, boolean applyPhysics);
}
