/*
 * Builds the main hub inventory with up to five buttons: protections, current protection, homes,
 * help and admin. Each button is shown only if enabled in the menu config, at a configured slot or
 * its default (10, 12, 14, 16, 22). Each one opens another menu through `MenuManager`. The admin
 * button also needs admin permission, and the current-protection button only reacts to clicks when
 * the player stands inside a region.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.Map;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;

public final class MainMenu {
    public void open(MenuManager menus, Player player) {
        MenuHolder holder = new MenuHolder("main");
        var inventory = menus.createInventory(holder, menus.menuConfig().title(player, "main", "&8AxoProtectionBlock", Map.of()));
        menus.fillBottom(inventory);

        if (menus.menuConfig().isItemEnabled("main", "protections")) {
            // A negative configured slot hides the item; otherwise the default slot 10 is used
            // when none is configured.
            int slot = menus.menuConfig().slot("main", "protections", 10);
            if (slot >= 0) {
                inventory.setItem(slot, menus.menuConfig().item(player, "main", "protections", Material.CHEST, "&aMis protecciones", java.util.List.of(
                        "&7Ver y administrar tus protecciones."
                ), Map.of()));
                holder.setAction(slot, (p, event) -> menus.openProtectionListMenu(p, 0));
            }
        }

        if (menus.menuConfig().isItemEnabled("main", "current")) {
            int slot = menus.menuConfig().slot("main", "current", 12);
            if (slot >= 0) {
                // The region is looked up once, when the menu is built, so a click opens the
                // region captured here even if the player has moved since.
                ProtectionRegion current = menus.regions().getRegionAt(player.getLocation()).orElse(null);
                String status = current == null
                        ? menus.menuConfig().text(player, "main", "items.current.status.none", "No estás dentro de una protección.", Map.of())
                        : current.getName();
                inventory.setItem(slot, menus.menuConfig().item(player, "main", "current", Material.BEACON, "&bProtección actual", java.util.List.of(
                        "&7%status%"
                ), Map.of("status", status)));
                // Outside a region the item only displays the "none" status and has no click
                // action.
                if (current != null) {
                    // Opens the manage menu as a non-admin view on page 0, with `MAIN` as the
                    // origin for the return path.
                    holder.setAction(slot, (p, event) -> menus.openProtectionManageMenu(p, current.getId(), false, 0, ProtectionMenuOrigin.MAIN));
                }
            }
        }

        if (menus.menuConfig().isItemEnabled("main", "homes")) {
            int slot = menus.menuConfig().slot("main", "homes", 14);
            if (slot >= 0) {
                inventory.setItem(slot, menus.menuConfig().item(player, "main", "homes", Material.ENDER_PEARL, "&dHomes", java.util.List.of(
                        "&7Ver homes disponibles."
                ), Map.of()));
                holder.setAction(slot, (p, event) -> menus.openHomesMenu(p, 0));
            }
        }

        if (menus.menuConfig().isItemEnabled("main", "help")) {
            int slot = menus.menuConfig().slot("main", "help", 16);
            if (slot >= 0) {
                inventory.setItem(slot, menus.menuConfig().item(player, "main", "help", Material.BOOK, "&eAyuda", java.util.List.of(
                        "&7Mostrar comandos disponibles."
                ), Map.of()));
                holder.setAction(slot, (p, event) -> menus.openHelp(p));
            }
        }

        // Players without admin access never see this button, whatever the config says.
        if (menus.canOpenAdmin(player) && menus.menuConfig().isItemEnabled("main", "admin")) {
            int slot = menus.menuConfig().slot("main", "admin", 22);
            if (slot >= 0) {
                inventory.setItem(slot, menus.menuConfig().item(player, "main", "admin", Material.REDSTONE_TORCH, "&cAdministracion", java.util.List.of(
                        "&7Ver protecciones del servidor."
                ), Map.of()));
                holder.setAction(slot, (p, event) -> menus.openAdminMenu(p, 0, null));
            }
        }

        menus.open(player, inventory);
    }
}
