package org.bralevan.axoprotectionblock.creator;

import org.bralevan.axoprotectionblock.menu.MenuHolder;
import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;

/**
 * Completes the creator's block selection: while {@link CreatorItemSelector} waits for a
 * player, the item the player clicks in an inventory is taken as the protection block
 * and the creator editor is opened again. Clicks in the plugin's own menus are left to
 * the menu manager.
 */
public final class CreatorInventoryListener implements Listener {

    private final CreatorManager creatorManager;
    private final CreatorItemSelector itemSelector;

    public CreatorInventoryListener(CreatorManager creatorManager, CreatorItemSelector itemSelector) {
        this.creatorManager = creatorManager;
        this.itemSelector = itemSelector;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player) || !itemSelector.isWaiting(player)) {
            return;
        }
        if (event.getView().getTopInventory().getHolder() instanceof MenuHolder) {
            return;
        }
        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || MaterialCompatibility.isAir(clicked.getType())) {
            return;
        }
        // The chosen item stays where it is: only a copy goes to the draft.
        event.setCancelled(true);
        if (itemSelector.handleSelection(player, clicked)) {
            player.closeInventory();
            creatorManager.reopenAfterItemSelection(player);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        itemSelector.cancel(event.getPlayer());
    }
}
