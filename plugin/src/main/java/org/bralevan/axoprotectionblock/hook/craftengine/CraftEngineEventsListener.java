/*
 * Forwards CraftEngine's custom block events to the shared ProtectionBlockListener, and
 * RegionManager decides whether a block is already a region's protector. Placement runs at HIGH
 * priority and only for uncancelled events. Interaction runs at LOWEST and breaking at HIGHEST,
 * and both also receive events that are already cancelled. CraftEngine's hand and action values
 * are converted to Bukkit's EquipmentSlot and Action before they are passed on.
 */
package org.bralevan.axoprotectionblock.hook.craftengine;

import net.momirealms.craftengine.bukkit.api.event.CustomBlockBreakEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockInteractEvent;
import net.momirealms.craftengine.bukkit.api.event.CustomBlockPlaceEvent;
import net.momirealms.craftengine.core.entity.player.InteractionHand;

import org.bralevan.axoprotectionblock.listener.ProtectionBlockListener;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;

public final class CraftEngineEventsListener implements Listener {

    private final ProtectionBlockListener protectionBlockListener;
    private final RegionManager regionManager;

    public CraftEngineEventsListener(
            ProtectionBlockListener protectionBlockListener,
            RegionManager regionManager
    ) {
        this.protectionBlockListener = protectionBlockListener;
        this.regionManager = regionManager;
    }

/*  1. CAPA DE COLOCACIÓN  (CustomBlockPlaceEvent)
 */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCustomBlockPlace(final CustomBlockPlaceEvent event) {
        final Player player = event.player();
        final Block block = event.bukkitBlock();
        if (player == null || block == null) {
            return;
        }

        // The item is read from the inventory hand that CraftEngine reports. Any hand other than
        // OFF_HAND reads the main hand.
        final org.bukkit.inventory.ItemStack item = event.hand() == InteractionHand.OFF_HAND
                ? player.getInventory().getItemInOffHand()
                : player.getInventory().getItemInMainHand();
        if (item == null || item.getType().isAir()) {
            return;
        }

        // A block that is already registered as a protector is not handed to the place handler
        // again.
        if (this.regionManager.getRegionByProtector(block).isPresent()) {
            return;
        }

        if (this.protectionBlockListener.isProtectionBlockItem(item)) {
            boolean placed = this.protectionBlockListener.handleProtectionBlockPlace(player, block, item);
            // When the handler refuses a placement, the event is cancelled. Successful placements
            // are left to complete.
            if (!placed) {
                event.setCancelled(true);
            }
        }
    }

/*  2. CAPA DE INTERACCIÓN  (CustomBlockInteractEvent — LOWEST)
 */

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onCustomBlockInteract(final CustomBlockInteractEvent event) {
        final Block block = event.bukkitBlock();
        if (block == null) {
            return;
        }

        // Only blocks already registered as protectors are intercepted; interaction with any other
        // custom block passes through untouched.
        if (this.regionManager.getRegionByProtector(block).isPresent()) {
            final EquipmentSlot slot = event.hand() == InteractionHand.OFF_HAND
                    ? EquipmentSlot.OFF_HAND
                    : EquipmentSlot.HAND;
            // Any action other than RIGHT_CLICK, such as a left click, becomes LEFT_CLICK_BLOCK.
            final Action action = event.action() == CustomBlockInteractEvent.Action.RIGHT_CLICK
                    ? Action.RIGHT_CLICK_BLOCK
                    : Action.LEFT_CLICK_BLOCK;

            final boolean handled = this.protectionBlockListener.handleProtectionBlockInteract(
                    event.player(), block, slot, action
            );
            // An unhandled interaction leaves the cancelled flag as it was and does not clear it.
            if (handled) {
                event.setCancelled(true);
            }
        }
    }

/*  3. CAPA DE ROMPIMIENTO  (CustomBlockBreakEvent)
 */

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCustomBlockBreak(final CustomBlockBreakEvent event) {
        final Block block = event.bukkitBlock();
        if (block == null) {
            return;
        }

        // Every break of a protector block is cancelled with drops turned off. The listener's
        // break handler then decides what happens to the block.
        if (this.protectionBlockListener.isProtectorBlock(block)) {
            event.setCancelled(true);
            event.setDropItems(false);

            // Player platformPlayer() already returns Bukkit Player
            final org.bukkit.entity.Player player = event.player() != null
                    ? event.player().platformPlayer()
                    : null;

            this.protectionBlockListener.handleProtectionBlockBreak(player, block);
        }
    }
}
