/*
 * Cancellable Bukkit event for one request to add a player to a protection, carrying the sender
 * who acts, the protection snapshot, the target's UUID and name, and a role string. Every field
 * but the cancel flag is fixed at construction. A listener's setCancelled(true) only has effect if
 * the code raising the event reads isCancelled after dispatch.
 */
package org.bralevan.axoprotectionblock.api.event;

import java.util.UUID;

import org.bralevan.axoprotectionblock.api.model.ProtectionSnapshot;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ProtectionMemberAddEvent extends Event implements Cancellable {

    /**
     * One handler list shared by all instances; Bukkit looks it up through the static
     * getHandlerList, so both accessors return this same object.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender actor;
    private final ProtectionSnapshot protection;
    private final UUID targetUuid;
    private final String targetName;
    private final String role;
    /**
     * Starts false; the last setCancelled call before dispatch ends decides the value.
     */
    private boolean cancelled;

    public ProtectionMemberAddEvent(CommandSender actor, ProtectionSnapshot protection, UUID targetUuid, String targetName, String role) {
        this.actor = actor;
        this.protection = protection;
        this.targetUuid = targetUuid;
        this.targetName = targetName;
        this.role = role;
    }

    public CommandSender getActor() {
        return actor;
    }

    public ProtectionSnapshot getProtection() {
        return protection;
    }

    public UUID getTargetUuid() {
        return targetUuid;
    }

    public String getTargetName() {
        return targetName;
    }

    public String getRole() {
        return role;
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
