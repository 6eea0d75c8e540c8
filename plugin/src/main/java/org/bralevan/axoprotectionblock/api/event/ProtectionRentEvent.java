/*
 * Cancellable Bukkit event for a player renting a protection, carrying the renting player, the
 * protection snapshot, a price and durationMillis. All four are fixed at construction, so
 * listeners can only veto, not change the terms. Cancellation matters only if the raising code
 * checks isCancelled.
 */
package org.bralevan.axoprotectionblock.api.event;

import org.bralevan.axoprotectionblock.api.model.ProtectionSnapshot;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ProtectionRentEvent extends Event implements Cancellable {

    /**
     * Static handler list shared by all instances and returned by both accessors, which Bukkit
     * needs to register listeners.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player renter;
    private final ProtectionSnapshot protection;
    private final double price;
    private final long durationMillis;
    /**
     * Starts false; listeners flip it through setCancelled.
     */
    private boolean cancelled;

    public ProtectionRentEvent(Player renter, ProtectionSnapshot protection, double price, long durationMillis) {
        this.renter = renter;
        this.protection = protection;
        this.price = price;
        this.durationMillis = durationMillis;
    }

    public Player getRenter() {
        return renter;
    }

    public ProtectionSnapshot getProtection() {
        return protection;
    }

    public double getPrice() {
        return price;
    }

    public long getDurationMillis() {
        return durationMillis;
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
