// Stand-in for the Paper API type org.bukkit.event.player.PlayerShearEntityEvent: only the members this project calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** A player shears an entity. */
public class PlayerShearEntityEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final Entity what;

    public PlayerShearEntityEvent(Player who, Entity sheared) {
        super(who);
        this.what = sheared;
    }

    public Entity getEntity() {
        return what;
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
