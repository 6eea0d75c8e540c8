// Stand-in for the Paper API type org.bukkit.event.world.StructureGrowEvent: only the members this project calls.
package org.bukkit.event.world;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.Location;
import org.bukkit.block.BlockState;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A tree or mushroom grows; listeners remove the states that must not change from {@link #getBlocks()}. */
public class StructureGrowEvent extends WorldEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final List<BlockState> blocks;

    public StructureGrowEvent(Location location, List<BlockState> blocks) {
        super(location.getWorld());
        this.blocks = new ArrayList<>(blocks);
    }

    /** The block states the structure sets; mutable. */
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
