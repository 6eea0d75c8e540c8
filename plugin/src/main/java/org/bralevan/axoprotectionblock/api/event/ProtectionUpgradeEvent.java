/*
 * Cancellable Bukkit event for a player applying an upgrade to a protection, carrying the player,
 * the protection snapshot, the upgrade id string and the level reached. Values are fixed at
 * construction, so listeners may only cancel. Cancellation takes effect only if the raising code
 * checks isCancelled.
 */
package org.bralevan.axoprotectionblock.api.event;

import org.bralevan.axoprotectionblock.api.model.ProtectionSnapshot;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public final class ProtectionUpgradeEvent extends Event implements Cancellable {

    /**
     * One static list for every instance, exposed through getHandlerList as Bukkit requires.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final Player player;
    private final ProtectionSnapshot protection;
    private final String upgradeId;
    private final int newLevel;
    /**
     * Starts false; set by listeners through setCancelled.
     */
    private boolean cancelled;

    public ProtectionUpgradeEvent(Player player, ProtectionSnapshot protection, String upgradeId, int newLevel) {
        this.player = player;
        this.protection = protection;
        this.upgradeId = upgradeId;
        this.newLevel = newLevel;
    }

    public Player getPlayer() {
        return player;
    }

    public ProtectionSnapshot getProtection() {
        return protection;
    }

    public String getUpgradeId() {
        return upgradeId;
    }

    public int getNewLevel() {
        return newLevel;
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
