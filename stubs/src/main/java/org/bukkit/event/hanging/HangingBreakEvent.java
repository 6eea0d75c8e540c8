// Stand-in for the Paper API type org.bukkit.event.hanging.HangingBreakEvent: only the members this project calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A hanging entity is broken. */
public class HangingBreakEvent extends HangingEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final RemoveCause cause;

    public HangingBreakEvent(Hanging hanging, RemoveCause cause) {
        super(hanging);
        this.cause = cause;
    }

    public RemoveCause getCause() {
        return cause;
    }

    /**
     * Bukkit's RemoveCause also has OBSTRUCTION, PHYSICS and DEFAULT.
     */
    public enum RemoveCause {
        /** Broken by an entity (a player's blow). */
        ENTITY,
        EXPLOSION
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
