// Stand-in for the Paper API type org.bukkit.event.player.PlayerBucketEvent: only the members this project calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** A player uses a bucket. */
public abstract class PlayerBucketEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    private final Block block;

    public PlayerBucketEvent(Player who, Block block) {
        super(who);
        this.block = block;
    }

    /** The block the bucket empties into or fills from. */
    public final Block getBlock() {
        return block;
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
