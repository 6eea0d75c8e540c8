// Stand-in for the Paper API type org.bukkit.block.Block: only the members this project calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A block at a position of a world. */
public interface Block {
    World getWorld();

    int getX();

    int getY();

    int getZ();

    Location getLocation();

    Material getType();

    void setType(Material type);

    /** Sets the type; {@code applyPhysics} false leaves the blocks around untouched. */
    void setType(Material type, boolean applyPhysics);

    BlockData getBlockData();

    void setBlockData(BlockData data, boolean applyPhysics);

    /** A snapshot of this block's state (tile data included). */
    BlockState getState();

    Block getRelative(BlockFace face);

    Block getRelative(int modX, int modY, int modZ);

    /** Whether this block is air. */
    boolean isEmpty();

    /** Whether this block is water, lava or a bubble column. */
    boolean isLiquid();

    /** Whether an entity can pass through this block. */
    boolean isPassable();
}
