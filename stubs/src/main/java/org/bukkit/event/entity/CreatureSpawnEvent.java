// Stand-in for the Paper API type org.bukkit.event.entity.CreatureSpawnEvent: only the members this project calls.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.HandlerList;

/** A living entity spawns. */
public class CreatureSpawnEvent extends EntitySpawnEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public CreatureSpawnEvent(LivingEntity spawnee) {
        super(spawnee);
    }

    @Override
    public LivingEntity getEntity() {
        return (LivingEntity) entity;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
