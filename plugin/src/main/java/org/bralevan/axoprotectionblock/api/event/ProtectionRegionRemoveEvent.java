/*
 * Holds a region removal for listeners: the acting player, the region snapshot, and whether the
 * protection block is to be given back, plus a cancel flag. The three values are fixed at
 * construction and stored without null checks.
 */
package org.bralevan.axoprotectionblock.api.event;

import org.bralevan.axoprotectionblock.api.ProtectionRegionSnapshot;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ProtectionRegionRemoveEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player actor;
    private final ProtectionRegionSnapshot region;
    /**
     * Listeners can only read this; with no setter, a listener can cancel the removal but cannot
     * switch this choice.
     */
    private final boolean returnProtectionBlock;
    private boolean cancelled;

    public ProtectionRegionRemoveEvent(Player actor, ProtectionRegionSnapshot region, boolean returnProtectionBlock) {
        this.actor = actor;
        this.region = region;
        this.returnProtectionBlock = returnProtectionBlock;
    }

    public Player actor() {
        return actor;
    }

    public ProtectionRegionSnapshot region() {
        return region;
    }

    public boolean returnProtectionBlock() {
        return returnProtectionBlock;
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
