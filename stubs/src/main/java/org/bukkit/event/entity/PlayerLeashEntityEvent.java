// Stand-in for the Paper API type org.bukkit.event.entity.PlayerLeashEntityEvent: only the members this project calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** A player leashes an entity. */
public class PlayerLeashEntityEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final Entity leashed;
    private final Player player;

    /**
     * Unlike Paper, this constructor takes no leash holder or hand, so there is no getLeashHolder
     * here.
     */
    public PlayerLeashEntityEvent(Entity what, Player leasher) {
        this.leashed = what;
        this.player = leasher;
    }

    public Entity getEntity() {
        return leashed;
    }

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
