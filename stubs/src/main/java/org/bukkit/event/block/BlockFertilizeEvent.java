// Stand-in for the Paper API type org.bukkit.event.block.BlockFertilizeEvent: only the members this project calls.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** Bone meal grows blocks; listeners remove the states that must not change from {@link #getBlocks()}. */
public class BlockFertilizeEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final List<BlockState> blocks;

    public BlockFertilizeEvent(Block theBlock, List<BlockState> blocks) {
        super(theBlock);
        this.blocks = new ArrayList<>(blocks);
    }

    /** The block states about to be set; mutable. */
    public List<BlockState> getBlocks() {
        return blocks;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
