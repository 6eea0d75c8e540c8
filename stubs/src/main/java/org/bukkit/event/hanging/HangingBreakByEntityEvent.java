// Stand-in for the Paper API type org.bukkit.event.hanging.HangingBreakByEntityEvent: only the members this project calls.
package org.bukkit.event.hanging;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Hanging;
import org.bukkit.event.HandlerList;

/** A hanging entity is broken by an entity. */
public class HangingBreakByEntityEvent extends HangingBreakEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity remover;

    public HangingBreakByEntityEvent(Hanging hanging, Entity remover, RemoveCause cause) {
        super(hanging, cause);
        this.remover = remover;
    }

    public Entity getRemover() {
        return remover;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
