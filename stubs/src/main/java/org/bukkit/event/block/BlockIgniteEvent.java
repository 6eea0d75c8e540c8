// Stand-in for the Paper API type org.bukkit.event.block.BlockIgniteEvent: only the members this project calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A block is set on fire. */
public class BlockIgniteEvent extends BlockEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final IgniteCause cause;
    private final Entity ignitingEntity;

    public BlockIgniteEvent(Block theBlock, IgniteCause cause, Entity ignitingEntity) {
        super(theBlock);
        this.cause = cause;
        this.ignitingEntity = ignitingEntity;
    }

    public IgniteCause getCause() {
        return cause;
    }

    /** The entity that lit the fire, or null. */
    public Entity getIgnitingEntity() {
        return ignitingEntity;
    }

    /** The player who lit the fire, or null when no player did. */
    public Player getPlayer() {
        return ignitingEntity instanceof Player player ? player : null;
    }

    /**
     * Bukkit also has ENDER_CRYSTAL, EXPLOSION and ARROW causes, which this stub lacks.
     */
    public enum IgniteCause {
        LAVA,
        FLINT_AND_STEEL,
        SPREAD,
        LIGHTNING,
        FIREBALL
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
