/*
 * Describes a proposed change to the set of chunks a region covers, giving listeners the acting
 * player, the region snapshot, and the chunk sets before and after. The constructor copies both
 * sets into unmodifiable sets. Later edits to the caller's collections therefore do not show
 * through the event, and listeners cannot change the sets they read.
 */
package org.bralevan.axoprotectionblock.api.event;

import java.util.Set;

import org.bralevan.axoprotectionblock.api.ProtectionChunkSnapshot;
import org.bralevan.axoprotectionblock.api.ProtectionRegionSnapshot;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ProtectionChunkChangeEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player actor;
    private final ProtectionRegionSnapshot region;
    private final Set<ProtectionChunkSnapshot> previousChunks;
    private final Set<ProtectionChunkSnapshot> newChunks;
    /**
     * The only mutable field, changed through setCancelled.
     */
    private boolean cancelled;

    public ProtectionChunkChangeEvent(
            Player actor,
            ProtectionRegionSnapshot region,
            Set<ProtectionChunkSnapshot> previousChunks,
            Set<ProtectionChunkSnapshot> newChunks
    ) {
        this.actor = actor;
        this.region = region;
        // A null set becomes an empty set, and Set.copyOf drops duplicates. Set.copyOf also throws
        // NullPointerException on a null element, so a set containing a null chunk fails here
        // rather than later.
        this.previousChunks = previousChunks == null ? Set.of() : Set.copyOf(previousChunks);
        this.newChunks = newChunks == null ? Set.of() : Set.copyOf(newChunks);
    }

    public Player actor() {
        return actor;
    }

    public ProtectionRegionSnapshot region() {
        return region;
    }

    public Set<ProtectionChunkSnapshot> previousChunks() {
        return previousChunks;
    }

    public Set<ProtectionChunkSnapshot> newChunks() {
        return newChunks;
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
