// Stand-in for the Paper API type org.bukkit.event.block.BlockPlaceEvent: only the members this project calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;

/** A player places a block. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    protected final BlockState replacedBlockState;
    protected final ItemStack itemInHand;
    protected final Player player;

    /**
     * Unlike the Paper constructor, this one takes no block placed against, no can-build flag and
     * no hand, so their getters are absent here.
     */
    public BlockPlaceEvent(Block placedBlock, BlockState replacedBlockState, ItemStack itemInHand, Player thePlayer) {
        super(placedBlock);
        this.replacedBlockState = replacedBlockState;
        this.itemInHand = itemInHand;
        this.player = thePlayer;
    }

    public Player getPlayer() {
        return player;
    }

    public Block getBlockPlaced() {
        return getBlock();
    }

    public BlockState getBlockReplacedState() {
        return replacedBlockState;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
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
