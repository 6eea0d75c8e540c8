// Stand-in for the Paper API type org.bukkit.event.block.BlockMultiPlaceEvent: only the members this project calls.
package org.bukkit.event.block;

import java.util.List;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player places one item that sets several blocks (a bed, a door); the first state is the main block. */
public class BlockMultiPlaceEvent extends BlockPlaceEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final List<BlockState> states;

    public BlockMultiPlaceEvent(List<BlockState> states, ItemStack itemInHand, Player thePlayer) {
        super(states.getFirst().getBlock(), states.getFirst(), itemInHand, thePlayer);
        this.states = List.copyOf(states);
    }

    /** The states of all the blocks the placement replaces. */
    public List<BlockState> getReplacedBlockStates() {
        return states;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
