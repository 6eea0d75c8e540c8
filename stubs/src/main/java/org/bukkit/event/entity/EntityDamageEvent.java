// Stand-in for the Paper API type org.bukkit.event.entity.EntityDamageEvent: only the members this project calls.
package org.bukkit.event.entity;

import org.bukkit.damage.DamageSource;
import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;

/** An entity takes damage. */
public class EntityDamageEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    private boolean cancelled;

    private final DamageCause cause;
    private final DamageSource damageSource;

    public EntityDamageEvent(Entity damagee, DamageCause cause, DamageSource damageSource) {
        super(damagee);
        this.cause = cause;
        this.damageSource = damageSource;
    }

    public DamageCause getCause() {
        return cause;
    }

    /** What dealt the damage: the direct and the causing entity. */
    public DamageSource getDamageSource() {
        return damageSource;
    }

    public enum DamageCause {
        /** Hit by an entity (a player's blow). */
        ENTITY_ATTACK,
        ENTITY_EXPLOSION,
        BLOCK_EXPLOSION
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
