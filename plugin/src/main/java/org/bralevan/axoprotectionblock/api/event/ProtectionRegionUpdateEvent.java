/*
 * Reports a region update of a given type with its old and new values. Both values are typed as
 * Object so that one event class serves every update type. The class does no type checking and
 * stores all five values as passed, nulls included. Listeners must therefore check updateType
 * before casting previousValue or newValue.
 */
package org.bralevan.axoprotectionblock.api.event;

import org.bralevan.axoprotectionblock.api.ProtectionRegionSnapshot;
import org.bralevan.axoprotectionblock.api.ProtectionRegionUpdateType;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ProtectionRegionUpdateEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player actor;
    private final ProtectionRegionSnapshot region;
    private final ProtectionRegionUpdateType updateType;
    /**
     * No copy is made, so a mutable value here is the same object the caller holds, and changes to
     * it show up on both sides.
     */
    private final Object previousValue;
    private final Object newValue;
    private boolean cancelled;

    public ProtectionRegionUpdateEvent(
            Player actor,
            ProtectionRegionSnapshot region,
            ProtectionRegionUpdateType updateType,
            Object previousValue,
            Object newValue
    ) {
        this.actor = actor;
        this.region = region;
        this.updateType = updateType;
        this.previousValue = previousValue;
        this.newValue = newValue;
    }

    public Player actor() {
        return actor;
    }

    public ProtectionRegionSnapshot region() {
        return region;
    }

    public ProtectionRegionUpdateType updateType() {
        return updateType;
    }

    public Object previousValue() {
        return previousValue;
    }

    public Object newValue() {
        return newValue;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
