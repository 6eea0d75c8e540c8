// Stand-in for the Paper API type org.bukkit.event.block.BlockPistonExtendEvent: only the members this project calls.
package org.bukkit.event.block;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.HandlerList;

/** A piston pushes blocks out. */
public class BlockPistonExtendEvent extends BlockPistonEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final List<Block> blocks;

    public BlockPistonExtendEvent(Block block, List<Block> blocks, BlockFace direction) {
        super(block, direction);
        this.blocks = new ArrayList<>(blocks);
    }

    /** The blocks the piston moves. */
    public List<Block> getBlocks() {
        return blocks;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
