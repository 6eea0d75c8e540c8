/*
 * Holds the data for a region creation from a protector block: the owner, the block, a snapshot of
 * the region, and the request it came from. Listeners may cancel it. Each value is stored as
 * passed, with no copying and no null defaults, so listeners see the caller's own objects.
 */
package org.bralevan.axoprotectionblock.api.event;

import org.bralevan.axoprotectionblock.api.ProtectionCreateRequest;
import org.bralevan.axoprotectionblock.api.ProtectionRegionSnapshot;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ProtectionRegionCreateEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player owner;
    private final Block protectorBlock;
    private final ProtectionRegionSnapshot region;
    private final ProtectionCreateRequest request;
    /**
     * Defaults to false; setCancelled is the only way it changes.
     */
    private boolean cancelled;

    public ProtectionRegionCreateEvent(
            Player owner,
            Block protectorBlock,
            ProtectionRegionSnapshot region,
            ProtectionCreateRequest request
    ) {
        this.owner = owner;
        this.protectorBlock = protectorBlock;
        this.region = region;
        this.request = request;
    }

    public Player owner() {
        return owner;
    }

    public Block protectorBlock() {
        return protectorBlock;
    }

    public ProtectionRegionSnapshot region() {
        return region;
    }

    public ProtectionCreateRequest request() {
        return request;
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
