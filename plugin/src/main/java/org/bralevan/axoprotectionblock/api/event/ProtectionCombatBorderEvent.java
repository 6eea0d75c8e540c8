/*
 * Holds one player, a list of region snapshots and a reason string for listeners, who may cancel
 * the event. The region list is copied into an unmodifiable list and a null reason becomes an
 * empty string, so neither accessor ever returns null.
 */
package org.bralevan.axoprotectionblock.api.event;

import java.util.List;

import org.bralevan.axoprotectionblock.api.ProtectionRegionSnapshot;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ProtectionCombatBorderEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final List<ProtectionRegionSnapshot> regions;
    private final String reason;
    private boolean cancelled;

    public ProtectionCombatBorderEvent(Player player, List<ProtectionRegionSnapshot> regions, String reason) {
        this.player = player;
        // List.copyOf keeps order and duplicates but throws NullPointerException on a null
        // element. A null list becomes empty.
        this.regions = regions == null ? List.of() : List.copyOf(regions);
        this.reason = reason == null ? "" : reason;
    }

    public Player player() {
        return player;
    }

    public List<ProtectionRegionSnapshot> regions() {
        return regions;
    }

    public String reason() {
        return reason;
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
