/*
 * Paged menu listing the player's regions sorted by name, ignoring case. Left click teleports to a
 * region's home, and right or shift-right click sets that home at the player's position. The
 * number of regions per page is the first slot index of the bottom row, so the rest of that row
 * holds navigation. Previous and next arrows appear only when that page exists and reopen the menu
 * at page minus or plus one; back opens the main menu.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionLocation;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

public final class HomesMenu {

    /**
     * Zero-based page index, clamped so a negative value shows the first page.
     */
    private final int page;

    public HomesMenu(int page) {
        this.page = Math.max(0, page);
    }

    public void open(MenuManager manager, Player player) {
        MenuHolder holder = new MenuHolder("homes");
        holder.setNavigationContext(Integer.toString(page));
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(player, "homes", "lang:menu.homes.title", Map.of()));
        manager.fillBottom(inventory);
        List<ProtectionRegion> regions = manager.playerRegions(player).stream()
                .sorted(Comparator.comparing(ProtectionRegion::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        // Content slots per page. If lastRowStart returns 45, page 2 covers list indexes 90 to
        // 134.
        int contentSize = manager.lastRowStart(inventory);
        int start = page * contentSize;
        // On a page past the end, start is at least the list size, so the loop adds nothing and
        // only navigation is shown.
        int end = Math.min(start + contentSize, regions.size());
        for (int index = start; index < end; index++) {
            ProtectionRegion region = regions.get(index);
            RegionLocation home = region.getHomeLocation();
            // Items fill the page from slot 0, whatever the page number.
            int slot = index - start;
            // The world comes from the home if one is set, and otherwise from the region. A null
            // or blank server id shows as "local".
            inventory.setItem(slot, manager.menuConfig().item(player, "homes", "region", Material.ENDER_PEARL, "lang:menu.homes.items.region.name", List.of("lang:menu.homes.items.region.lore"), Map.of(
                    "region", region.getName(),
                    "world", home == null ? region.getWorldName() : home.getWorld(),
                    "home", formatHome(home),
                    "server", region.getServerId() == null || region.getServerId().isBlank() ? "local" : region.getServerId()
            )));
            holder.setAction(slot, (clicker, event) -> {
                // Right and shift-right set the home, passing the current page; every other click
                // type teleports.
                if (event.getClick() == org.bukkit.event.inventory.ClickType.RIGHT || event.getClick() == org.bukkit.event.inventory.ClickType.SHIFT_RIGHT) {
                    manager.setHomeAtPlayerLocation(clicker, region.getId(), false, page);
                    return;
                }
                manager.teleportHome(clicker, region);
            }, new MenuHolder.BedrockAction(ClickType.LEFT, "teleport-home"), new MenuHolder.BedrockAction(ClickType.RIGHT, "set-home"));
        }
        // Previous is offered from page 1 onward.
        if (page > 0 && manager.menuConfig().isItemEnabled("homes", "previous")) {
            int previousSlot = manager.menuConfig().slot("homes", "previous", manager.lastRowStart(inventory));
            if (previousSlot >= 0) {
                inventory.setItem(previousSlot, manager.menuConfig().item(player, "homes", "previous", Material.ARROW, "lang:menu.navigation.previous.name", List.of(), Map.of()));
                holder.setAction(previousSlot, (clicker, event) -> manager.openHomesMenu(clicker, page - 1));
            }
        }
        if (manager.menuConfig().isItemEnabled("homes", "back")) {
            // The back button defaults to the fifth slot of the last row, and next defaults to the
            // ninth.
            int backSlot = manager.menuConfig().slot("homes", "back", manager.lastRowStart(inventory) + 4);
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, "homes", "back", Material.BARRIER, "lang:menu.navigation.back.name", List.of(), Map.of()));
                holder.setAction(backSlot, (clicker, event) -> manager.openMainMenu(clicker));
            }
        }
        // Next appears only when regions remain beyond this page. With 45 slots and 50 regions,
        // page 0 shows it (45 < 50) but page 1 does not (90 ≥ 50).
        if ((page + 1) * contentSize < regions.size() && manager.menuConfig().isItemEnabled("homes", "next")) {
            int nextSlot = manager.menuConfig().slot("homes", "next", manager.lastRowStart(inventory) + 8);
            if (nextSlot >= 0) {
                inventory.setItem(nextSlot, manager.menuConfig().item(player, "homes", "next", Material.ARROW, "lang:menu.navigation.next.name", List.of(), Map.of()));
                holder.setAction(nextSlot, (clicker, event) -> manager.openHomesMenu(clicker, page + 1));
            }
        }
        manager.open(player, inventory);
    }

    /**
     * Returns "N/A" when no home is set, and otherwise block coordinates as "x, y, z".
     */
    private String formatHome(RegionLocation home) {
        if (home == null) {
            return "N/A";
        }
        return home.getBlockX() + ", " + home.getBlockY() + ", " + home.getBlockZ();
    }

}
