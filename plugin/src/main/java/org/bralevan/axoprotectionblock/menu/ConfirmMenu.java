/*
 * Shows a two-button confirmation menu that runs caller-supplied Runnables. A non-blank custom
 * title is translated for the player; otherwise the configured "confirm" title is used. Either
 * button can be disabled or moved through the menu config.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.List;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class ConfirmMenu {
    private final String title;
    private final Runnable confirmAction;
    private final Runnable cancelAction;

    public ConfirmMenu(String title, Runnable confirmAction, Runnable cancelAction) {
        this.title = title;
        this.confirmAction = confirmAction;
        this.cancelAction = cancelAction;
    }

    public void open(MenuManager manager, Player player) {
        MenuHolder holder = new MenuHolder("confirm");
        // A null or blank title falls back to the configured one; any other title is passed
        // through the language manager's translation.
        String resolvedTitle = title != null && !title.isBlank()
                ? manager.messages().languageManager().translateConfigString(player, title, Map.of())
                : manager.menuConfig().title(player, "confirm", "&8Confirmar eliminación", Map.of());
        Inventory inventory = manager.createInventory(holder, resolvedTitle);
        manager.fillBottom(inventory);
        if (manager.menuConfig().isItemEnabled("confirm", "confirm")) {
            int confirmSlot = manager.menuConfig().slot("confirm", "confirm", 12);
            if (confirmSlot >= 0) {
                inventory.setItem(confirmSlot, manager.menuConfig().item(player, "confirm", "confirm", Material.LIME_CONCRETE,
                        "&aConfirmar", List.of("&7Esta acción no se puede deshacer."), Map.of()));
                // The menu neither closes nor reopens itself, so the Runnables must handle any
                // further navigation.
                holder.setAction(confirmSlot, (clicker, event) -> confirmAction.run());
            }
        }
        if (manager.menuConfig().isItemEnabled("confirm", "cancel")) {
            int cancelSlot = manager.menuConfig().slot("confirm", "cancel", 14);
            if (cancelSlot >= 0) {
                inventory.setItem(cancelSlot, manager.menuConfig().item(player, "confirm", "cancel", Material.RED_CONCRETE,
                        "&cCancelar", List.of(), Map.of()));
                holder.setAction(cancelSlot, (clicker, event) -> cancelAction.run());
            }
        }
        manager.open(player, inventory);
    }
}
