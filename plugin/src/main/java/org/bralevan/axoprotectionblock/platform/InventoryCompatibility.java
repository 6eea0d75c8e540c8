/*
 * Checks the platform from the player's server on every call, and either opens the inventory or
 * sends the player a fixed notice instead.
 */
package org.bralevan.axoprotectionblock.platform;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/** Opens custom menus only on platforms with complete inventory support. */
public final class InventoryCompatibility {

    private InventoryCompatibility() {
    }

    public static void open(Player player, Inventory inventory) {
        if (!ServerPlatform.detect(player.getServer()).supportsCustomInventories()) {
            player.sendMessage("Los menús de APB no están disponibles en esta versión de Pumpkin/PatchBukkit.");
            return;
        }
        player.openInventory(inventory);
    }
}
