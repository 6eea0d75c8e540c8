// Stand-in for the Paper API type org.bukkit.event.entity.ProjectileLaunchEvent: only the members this project calls.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Projectile;
import org.bukkit.event.HandlerList;

/** A projectile is shot or thrown. */
public class ProjectileLaunchEvent extends EntitySpawnEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public ProjectileLaunchEvent(Entity what) {
        super(what);
    }

    @Override
    public Projectile getEntity() {
        return (Projectile) entity;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
