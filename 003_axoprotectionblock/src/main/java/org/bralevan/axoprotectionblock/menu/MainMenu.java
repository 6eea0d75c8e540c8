/*
 * Builds the top-level chest menu with buttons for the protection list, the region the player
 * stands in, homes, help and, for players allowed by canOpenAdmin, the admin menu. Each position
 * is read through menuConfig().slot with a fixed default, and each button's click is bound on the
 * same MenuHolder. Clicks hand control back to the manager, which opens the list menus at page 0.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class MainMenu {
    public void open(MenuManager manager, Player player) {
        MenuHolder holder = new MenuHolder("main");
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(player, "main", "lang:menu.main.title", Map.of()));
        // Filler goes in first, so any button set afterwards in the same slot replaces it.
        manager.fillBottom(inventory);

        // The defaults put the four main buttons at 10, 12, 14 and 16 and admin at 22, unless
        // menuConfig().slot returns other positions.
        int protectionsSlot = manager.menuConfig().slot("main", "protections", 10);
        int currentSlot = manager.menuConfig().slot("main", "current", 12);
        int homesSlot = manager.menuConfig().slot("main", "homes", 14);
        int helpSlot = manager.menuConfig().slot("main", "help", 16);
        int adminSlot = manager.menuConfig().slot("main", "admin", 22);

        inventory.setItem(protectionsSlot, manager.menuConfig().item(player, "main", "protections", Material.CHEST,
                "lang:menu.main.items.protections.name",
                List.of("lang:menu.main.items.protections.lore"),
                Map.of()));
        holder.setAction(protectionsSlot, (clicker, event) -> manager.openProtectionListMenu(clicker, 0));

        // The region is looked up once, from where the player stands when the menu opens, so the
        // button keeps that region even if the player walks away before clicking.
        ProtectionRegion current = manager.regions().getRegionAt(player.getLocation()).orElse(null);
        String status = current == null ? manager.messages().plain(player, "menu.main.items.current.status.none") : current.getName();
        inventory.setItem(currentSlot, manager.menuConfig().item(player, "main", "current", Material.BEACON,
                "lang:menu.main.items.current.name",
                List.of("lang:menu.main.items.current.lore"),
                Map.of("status", status)));
        // With no region at the player's position, the button only shows the localized "none"
        // status and gets no click action.
        if (current != null) holder.setAction(currentSlot, (clicker, event) -> manager.openProtectionManageMenu(clicker, current.getId(), false, 0, ProtectionMenuOrigin.MAIN));

        inventory.setItem(homesSlot, manager.menuConfig().item(player, "main", "homes", Material.ENDER_PEARL,
                "lang:menu.main.items.homes.name",
                List.of("lang:menu.main.items.homes.lore"),
                Map.of()));
        holder.setAction(homesSlot, (clicker, event) -> manager.openHomesMenu(clicker, 0));

        inventory.setItem(helpSlot, manager.menuConfig().item(player, "main", "help", Material.BOOK,
                "lang:menu.main.items.help.name",
                List.of("lang:menu.main.items.help.lore"),
                Map.of()));
        holder.setAction(helpSlot, (clicker, event) -> manager.openHelp(clicker));

        // Without canOpenAdmin, the admin slot gets neither an item nor an action.
        if (manager.canOpenAdmin(player)) {
            inventory.setItem(adminSlot, manager.menuConfig().item(player, "main", "admin", Material.REDSTONE_TORCH,
                    "lang:menu.main.items.admin.name",
                    List.of("lang:menu.main.items.admin.lore"),
                    Map.of()));
            holder.setAction(adminSlot, (clicker, event) -> manager.openAdminMenu(clicker, 0, null));
        }
        manager.open(player, inventory);
    }
}
