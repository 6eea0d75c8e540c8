// Stand-in for the Paper API type org.bukkit.event.hanging.HangingPlaceEvent: only the members this project calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Hanging;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player hangs a painting or item frame. */
public class HangingPlaceEvent extends HangingEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final Player player;

    public HangingPlaceEvent(Hanging hanging, Player player) {
        super(hanging);
        this.player = player;
    }

    /** The player who placed it, or null. */
    public Player getPlayer() {
        return player;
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
