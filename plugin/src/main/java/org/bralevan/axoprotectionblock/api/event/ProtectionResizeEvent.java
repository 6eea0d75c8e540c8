/*
 * Cancellable Bukkit event for a change to a protection's bounds, carrying the acting sender, the
 * protection snapshot and the region both before and after. Both regions are fixed at
 * construction, so a listener can compare them and veto but not alter the new bounds. The veto
 * only counts if the raising code reads isCancelled after dispatch.
 */
package org.bralevan.axoprotectionblock.api.event;

import org.bralevan.axoprotectionblock.api.model.ProtectionSnapshot;
import org.bralevan.axoprotectionblock.api.model.RegionSnapshot;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ProtectionResizeEvent extends Event implements Cancellable {

    /**
     * Shared static list; getHandlers and the static getHandlerList must return the same object
     * for Bukkit to route this event.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender actor;
    private final ProtectionSnapshot protection;
    private final RegionSnapshot oldRegion;
    private final RegionSnapshot newRegion;
    /**
     * Starts false and is the only mutable field.
     */
    private boolean cancelled;

    public ProtectionResizeEvent(CommandSender actor, ProtectionSnapshot protection, RegionSnapshot oldRegion, RegionSnapshot newRegion) {
        this.actor = actor;
        this.protection = protection;
        this.oldRegion = oldRegion;
        this.newRegion = newRegion;
    }

    public CommandSender getActor() {
        return actor;
    }

    public ProtectionSnapshot getProtection() {
        return protection;
    }

    public RegionSnapshot getOldRegion() {
        return oldRegion;
    }

    public RegionSnapshot getNewRegion() {
        return newRegion;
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
