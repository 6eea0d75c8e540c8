/*
 * Offers listeners a proposed member change on a region: who acts, the region snapshot, the kind
 * of action, and the target's UUID and name. Every field except the cancel flag is final and is
 * set once in the constructor. Only targetName has a default, an empty string when it is null. The
 * actor, region, action and targetUuid are stored as given.
 */
package org.bralevan.axoprotectionblock.api.event;

import java.util.UUID;

import org.bralevan.axoprotectionblock.api.ProtectionMemberAction;
import org.bralevan.axoprotectionblock.api.ProtectionRegionSnapshot;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ProtectionMemberChangeEvent extends Event implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player actor;
    private final ProtectionRegionSnapshot region;
    private final ProtectionMemberAction action;
    private final UUID targetUuid;
    private final String targetName;
    private boolean cancelled;

    public ProtectionMemberChangeEvent(
            Player actor,
            ProtectionRegionSnapshot region,
            ProtectionMemberAction action,
            UUID targetUuid,
            String targetName
    ) {
        this.actor = actor;
        this.region = region;
        this.action = action;
        this.targetUuid = targetUuid;
        // Listeners can call targetName without a null check, but an empty name can mean none was
        // passed, so identify the target by targetUuid when it matters.
        this.targetName = targetName == null ? "" : targetName;
    }

    public Player actor() {
        return actor;
    }

    public ProtectionRegionSnapshot region() {
        return region;
    }

    public ProtectionMemberAction action() {
        return action;
    }

    public UUID targetUuid() {
        return targetUuid;
    }

    public String targetName() {
        return targetName;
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
