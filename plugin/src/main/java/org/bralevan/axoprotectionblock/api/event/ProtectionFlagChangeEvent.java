/*
 * Carries one pending permission flag change as a Bukkit event. It holds the acting player, a
 * region snapshot, the target the change applies to, a target player UUID, and the flag's old and
 * new values in both FlagState and boolean form. Cancelled is the only mutable field, and the code
 * that fires the event decides what cancelling does.
 */
package org.bralevan.axoprotectionblock.api.event;

import java.util.UUID;

import org.bralevan.axoprotectionblock.api.ProtectionFlagTarget;
import org.bralevan.axoprotectionblock.api.ProtectionRegionSnapshot;
import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * Fired when a protection permission flag is about to change.
 *
 * <p>Cancel this event to prevent the permission update.
 */
public final class ProtectionFlagChangeEvent extends Event implements Cancellable {
    /**
     * Shared by every instance. Bukkit finds listeners through the static getHandlerList, and
     * getHandlers must return that same list.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player actor;
    private final ProtectionRegionSnapshot region;
    private final ProtectionFlagTarget target;
    private final UUID targetPlayerUuid;
    private final ProtectionFlag flag;
    private final FlagState previousState;
    private final FlagState newState;
    private final boolean previousAllowed;
    private final boolean newAllowed;
    /**
     * Starts false, and is the only field a listener can change.
     */
    private boolean cancelled;

    /**
     * Boolean form: derives both FlagStates with FlagState.fromBoolean and keeps the original
     * booleans, so the two forms start out in agreement.
     */
    public ProtectionFlagChangeEvent(
            Player actor,
            ProtectionRegionSnapshot region,
            ProtectionFlagTarget target,
            UUID targetPlayerUuid,
            ProtectionFlag flag,
            boolean previousAllowed,
            boolean newAllowed
    ) {
        this(
                actor,
                region,
                target,
                targetPlayerUuid,
                flag,
                FlagState.fromBoolean(previousAllowed),
                FlagState.fromBoolean(newAllowed),
                previousAllowed,
                newAllowed
        );
    }

    /**
     * A null state becomes FlagState.INHERIT, so the state accessors never return null. The
     * allowed booleans are stored as passed and are not recomputed from the states.
     */
    public ProtectionFlagChangeEvent(
            Player actor,
            ProtectionRegionSnapshot region,
            ProtectionFlagTarget target,
            UUID targetPlayerUuid,
            ProtectionFlag flag,
            FlagState previousState,
            FlagState newState,
            boolean previousAllowed,
            boolean newAllowed
    ) {
        this.actor = actor;
        this.region = region;
        this.target = target;
        this.targetPlayerUuid = targetPlayerUuid;
        this.flag = flag;
        this.previousState = previousState == null ? FlagState.INHERIT : previousState;
        this.newState = newState == null ? FlagState.INHERIT : newState;
        this.previousAllowed = previousAllowed;
        this.newAllowed = newAllowed;
    }


    public Player actor() {
        return actor;
    }

    public ProtectionRegionSnapshot region() {
        return region;
    }

    public ProtectionFlagTarget target() {
        return target;
    }

    public UUID targetPlayerUuid() {
        return targetPlayerUuid;
    }

    public ProtectionFlag flag() {
        return flag;
    }

    public FlagState previousState() {
        return previousState;
    }

    public FlagState newState() {
        return newState;
    }

    public boolean previousAllowed() {
        return previousAllowed;
    }

    public boolean newAllowed() {
        return newAllowed;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Setting true only records the request. The update is skipped only if the code that fired the
     * event reads isCancelled after dispatch.
     */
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
