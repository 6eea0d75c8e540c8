/*
 * Shows a two-button confirmation inventory whose confirm and cancel items run the Runnables given
 * at construction. The title is resolved through the menu config like any other menu title, and
 * slots and items can be overridden under the "confirm" menu key. Beyond running the chosen
 * Runnable, a click does nothing, so closing or reopening any menu is up to the caller's actions.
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
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(player, "confirm", title, Map.of()));
        manager.fillBottom(inventory);

        int confirmSlot = manager.menuConfig().slot("confirm", "confirm", 12);
        inventory.setItem(confirmSlot, manager.menuConfig().item(
                player,
                "confirm",
                "confirm",
                Material.LIME_CONCRETE,
                "lang:menu.confirm.items.confirm.name",
                List.of("lang:menu.confirm.items.confirm.lore"),
                Map.of()
        ));
        // The clicker and the click event are ignored, so each Runnable must already capture
        // whatever context it needs.
        holder.setAction(confirmSlot, (clicker, event) -> confirmAction.run());

        int cancelSlot = manager.menuConfig().slot("confirm", "cancel", 14);
        inventory.setItem(cancelSlot, manager.menuConfig().item(
                player,
                "confirm",
                "cancel",
                Material.RED_CONCRETE,
                "lang:menu.confirm.items.cancel.name",
                List.of(),
                Map.of()
        ));
        // The cancel action is bound the same way to its own slot, which falls back to 14 against
        // confirm's 12.
        holder.setAction(cancelSlot, (clicker, event) -> cancelAction.run());

        manager.open(player, inventory);
    }
}
