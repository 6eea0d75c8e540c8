/*
 * Forwards ItemsAdder's custom block place, interact and break events to ProtectionBlockListener,
 * and RegionManager tells whether a block is already a protector. Priorities match the CraftEngine
 * listener: placement runs at HIGH for uncancelled events only, and interaction at LOWEST and
 * breaking at HIGHEST also see cancelled events. Hand and action already arrive from the event as
 * Bukkit types and pass through unchanged.
 */
package org.bralevan.axoprotectionblock.hook.itemsadder;

import dev.lone.itemsadder.api.Events.CustomBlockBreakEvent;
import dev.lone.itemsadder.api.Events.CustomBlockInteractEvent;
import dev.lone.itemsadder.api.Events.CustomBlockPlaceEvent;

import org.bralevan.axoprotectionblock.listener.ProtectionBlockListener;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;

public final class ItemsAdderEventsListener implements Listener {

    private final ProtectionBlockListener protectionBlockListener;
    private final RegionManager regionManager;

    public ItemsAdderEventsListener(
            ProtectionBlockListener protectionBlockListener, RegionManager regionManager
    ) {
        this.protectionBlockListener = protectionBlockListener;
        this.regionManager = regionManager;
    }

/*  1. COLOCACIÓN  (CustomBlockPlaceEvent — ignoreCancelled = true)
 */

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCustomBlockPlace(final CustomBlockPlaceEvent event) {
        final Player player = event.getPlayer();
        final Block block = event.getBlock();
        final ItemStack item = event.getItemInHand();

        // The item is the one the event reports in hand. If the player, block or item is null, the
        // event is skipped.
        if (player == null || block == null || item == null) {
            return;
        }

        // El bloque ya es un protector conocido en la capa de datos; no se procesa de nuevo
        if (this.regionManager.getRegionByProtector(block).isPresent()) {
            return;
        }

        if (this.protectionBlockListener.isProtectionBlockItem(item)) {
            boolean placed = this.protectionBlockListener.handleProtectionBlockPlace(player, block, item);
            // A refused placement cancels the event; a successful one is left to complete.
            if (!placed) {
                event.setCancelled(true);
            }
        }
    }

/*  2. INTERACCIÓN  (CustomBlockInteractEvent — LOWEST)
 */

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onCustomBlockInteract(final CustomBlockInteractEvent event) {
        final Block block = event.getBlockClicked();
        if (block == null) {
            return;
        }

        // Solo proteger si este bloque YA ES un protectionBlock conocido en la capa de datos
        if (this.regionManager.getRegionByProtector(block).isPresent()) {
            final boolean handled = this.protectionBlockListener.handleProtectionBlockInteract(
                    event.getPlayer(), block, event.getHand(), event.getAction()
            );
            // The event is cancelled only when the listener reports the interaction as handled. An
            // existing cancel is never cleared.
            if (handled) {
                event.setCancelled(true);
            }
        }
    }

/*  3. ROMPIMIENTO  (CustomBlockBreakEvent — HIGHEST)
 */

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onCustomBlockBreak(final CustomBlockBreakEvent event) {
        final Block block = event.getBlock();
        if (block == null) {
            return;
        }

        // Every break of a protector block is cancelled and handed to the listener. Unlike the
        // CraftEngine listener, the drop flag is not touched here.
        if (this.protectionBlockListener.isProtectorBlock(block)) {
            event.setCancelled(true);
            this.protectionBlockListener.handleProtectionBlockBreak(event.getPlayer(), block);
        }
    }
}
