// Stand-in for the Paper API type org.bukkit.event.entity.EntityCombustByEntityEvent: only the members this project calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;

/** An entity sets another on fire. */
public class EntityCombustByEntityEvent extends EntityCombustEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity combuster;

    public EntityCombustByEntityEvent(Entity combuster, Entity combustee) {
        super(combustee);
        this.combuster = combuster;
    }

    public Entity getCombuster() {
        return combuster;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
