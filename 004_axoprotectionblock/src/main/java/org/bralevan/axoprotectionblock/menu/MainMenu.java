/*
 * Builds the top-level menu with up to five buttons: protections, the current region, homes, help
 * and admin. Each button is placed only if the config enables it and gives a slot of zero or more,
 * and each click opens another menu through the manager. The current-region button looks up the
 * region at the player's position when the menu is built. The admin button also requires the
 * canOpenAdmin permission. The menu is opened only after all buttons and actions are set.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class MainMenu {
    // Стартовое меню. Здесь игрок выбирает крупную ветку и сразу видит свое текущее состояние.
    public void open(MenuManager manager, Player player) {
        MenuHolder holder = new MenuHolder("main");
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(player, "main", "lang:menu.main.title", Map.of()));
        manager.fillBottom(inventory);

        if (manager.menuConfig().isItemEnabled("main", "protections")) {
            // 10 is the default passed to menuConfig().slot. If the result is negative, the button
            // is skipped; the other buttons use 12, 14, 16 and 22 the same way.
            int protectionsSlot = manager.menuConfig().slot("main", "protections", 10);
            if (protectionsSlot >= 0) {
                inventory.setItem(protectionsSlot, manager.menuConfig().item(
                        player,
                        "main",
                    "protections",
                    Material.CHEST,
                    "lang:menu.main.items.protections.name",
                    List.of("lang:menu.main.items.protections.lore"),
                    Map.of()
            ));
                // Always opens the protection list at page 0.
                holder.setAction(protectionsSlot, (clicker, event) -> manager.openProtectionListMenu(clicker, 0));
            }
        }
        if (manager.menuConfig().isItemEnabled("main", "current")) {
            int currentSlot = manager.menuConfig().slot("main", "current", 12);
            if (currentSlot >= 0) {
                // The region is read once, at the player's location when the menu is built, and is
                // not updated if the player moves while it is open.
                ProtectionRegion currentRegion = manager.regions().getRegionAt(player.getLocation()).orElse(null);
                String currentStatus = currentRegion == null
                    ? manager.messages().plain(player, "menu.main.items.current.status.none")
                    : currentRegion.getName();
                inventory.setItem(currentSlot, manager.menuConfig().item(
                        player,
                        "main",
                        "current",
                        Material.BEACON,
                        "lang:menu.main.items.current.name",
                        List.of("lang:menu.main.items.current.lore"),
                    Map.of("status", currentStatus)
                ));
                // Outside any region, the button still shows the none status but has no click
                // action.
                if (currentRegion != null) {
                    // Opens the manage menu outside admin view, with parent page 0 and origin
                    // MAIN.
                    holder.setAction(currentSlot, (clicker, event) -> manager.openProtectionManageMenu(clicker, currentRegion.getId(), false, 0, ProtectionMenuOrigin.MAIN));
                }
            }
        }
        if (manager.menuConfig().isItemEnabled("main", "homes")) {
            int homesSlot = manager.menuConfig().slot("main", "homes", 14);
            if (homesSlot >= 0) {
                inventory.setItem(homesSlot, manager.menuConfig().item(
                        player,
                        "main",
                        "homes",
                        Material.ENDER_PEARL,
                        "lang:menu.main.items.homes.name",
                        List.of("lang:menu.main.items.homes.lore"),
                        Map.of()
                    ));
                holder.setAction(homesSlot, (clicker, event) -> manager.openHomesMenu(clicker, 0));
            }
        }
        if (manager.menuConfig().isItemEnabled("main", "help")) {
            int helpSlot = manager.menuConfig().slot("main", "help", 16);
            if (helpSlot >= 0) {
                inventory.setItem(helpSlot, manager.menuConfig().item(
                        player,
                        "main",
                        "help",
                        Material.BOOK,
                        "lang:menu.main.items.help.name",
                        List.of("lang:menu.main.items.help.lore"),
                        Map.of()
                    ));
                holder.setAction(helpSlot, (clicker, event) -> manager.openHelp(clicker));
            }
        }
        // The permission is checked first, so players without admin access never see this button,
        // whatever the config says.
        if (manager.canOpenAdmin(player) && manager.menuConfig().isItemEnabled("main", "admin")) {
            int adminSlot = manager.menuConfig().slot("main", "admin", 22);
            if (adminSlot >= 0) {
                inventory.setItem(adminSlot, manager.menuConfig().item(
                        player,
                        "main",
                    "admin",
                    Material.REDSTONE_TORCH,
                    "lang:menu.main.items.admin.name",
                    List.of("lang:menu.main.items.admin.lore"),
                    Map.of()
                ));
                // Opens the admin menu at page 0, with null as its last argument.
                holder.setAction(adminSlot, (clicker, event) -> manager.openAdminMenu(clicker, 0, null));
            }
        }
        manager.open(player, inventory);
    }
}
