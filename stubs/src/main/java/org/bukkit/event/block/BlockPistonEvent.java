// Stand-in for the Paper API type org.bukkit.event.block.BlockPistonEvent: only the members this project calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.Cancellable;

/** A piston moves. */
public abstract class BlockPistonEvent extends BlockEvent implements Cancellable {
    private boolean cancelled;

    private final BlockFace direction;

    public BlockPistonEvent(Block block, BlockFace direction) {
        super(block);
        this.direction = direction;
    }

    /** The direction the piston faces. */
    public BlockFace getDirection() {
        return direction;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
