// Stand-in for the Paper API type org.bukkit.event.player.PlayerTakeLecternBookEvent: only the members this project calls.
package org.bukkit.event.player;

import org.bukkit.block.Lectern;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player takes the book from a lectern. */
public class PlayerTakeLecternBookEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final Lectern lectern;

    public PlayerTakeLecternBookEvent(Player who, Lectern lectern) {
        super(who);
        this.lectern = lectern;
    }

    public Lectern getLectern() {
        return lectern;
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
