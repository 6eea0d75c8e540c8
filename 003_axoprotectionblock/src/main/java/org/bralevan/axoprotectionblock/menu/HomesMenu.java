/*
 * Builds a paged chest menu of the regions that manager.playerRegions returns for a player, sorted
 * by name ignoring case, with one ender pearl per region above a bottom row of navigation buttons.
 * Each region item shows its name, world and home coordinates. A right or shift-right click hands
 * the clicker's current location to manager.setHomeAtPlayerLocation for that region, and any other
 * click teleports to its home. Previous and next reopen this menu one page away, back returns to
 * the main menu, and manager.open finally shows the inventory.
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
    private final int page;

    /**
     * Negative pages are clamped to 0, so page 0 is always the first page.
     */
    public HomesMenu(int page) { this.page = Math.max(0, page); }

    public void open(MenuManager manager, Player player) {
        MenuHolder holder = new MenuHolder("homes");
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(player, "homes", "lang:menu.homes.title", Map.of()));
        manager.fillBottom(inventory);
        List<ProtectionRegion> homes = manager.playerRegions(player).stream().sorted(Comparator.comparing(ProtectionRegion::getName, String.CASE_INSENSITIVE_ORDER)).toList();
        // Every slot before lastRowStart holds a region, so the page size equals that slot index.
        // With 45 content slots, page 1 covers homes 45 to 89 at slots 0 to 44.
        int contentEnd = manager.lastRowStart(inventory);
        int start = page * contentEnd;
        int end = Math.min(start + contentEnd, homes.size());
        for (int index = start; index < end; index++) {
            ProtectionRegion region = homes.get(index);
            RegionLocation home = region.getHomeLocation();
            int slot = index - start;
            // When no home is set, the world placeholder falls back to the region's own world and
            // the coordinates read "N/A".
            inventory.setItem(slot, manager.menuConfig().item(player, "homes", "region", Material.ENDER_PEARL,
                    "lang:menu.homes.items.region.name",
                    List.of("lang:menu.homes.items.region.lore"),
                    Map.of("region", region.getName(),
                            "world", home == null ? region.getWorldName() : home.getWorld(),
                            "home", formatHome(home))));
            // The lambda captures this region and page, so a click acts on the region as listed
            // when the menu was built, and setting a home passes the current page along.
            holder.setAction(slot, (clicker, event) -> {
                if (event.getClick() == ClickType.RIGHT || event.getClick() == ClickType.SHIFT_RIGHT) manager.setHomeAtPlayerLocation(clicker, region.getId(), false, page);
                else manager.teleportHome(clicker, region);
            });
        }
        if (page > 0) {
            int slot = manager.menuConfig().slot("homes", "previous", manager.lastRowStart(inventory));
            inventory.setItem(slot, manager.menuConfig().item(player, "homes", "previous", Material.ARROW, "lang:menu.navigation.previous.name", List.of(), Map.of()));
            holder.setAction(slot, (clicker, event) -> manager.openHomesMenu(clicker, page - 1));
        }
        int backSlot = manager.menuConfig().slot("homes", "back", manager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, manager.menuConfig().item(player, "homes", "back", Material.BARRIER, "lang:menu.navigation.back.name", List.of(), Map.of()));
        holder.setAction(backSlot, (clicker, event) -> manager.openMainMenu(clicker));
        // Next appears only when homes remain past this page. With 45 per page and 50 homes, page
        // 0 gives 45 < 50 and shows it, while page 1 gives 90 < 50 and hides it.
        if ((page + 1) * contentEnd < homes.size()) {
            int nextSlot = manager.menuConfig().slot("homes", "next", manager.lastRowStart(inventory) + 8);
            inventory.setItem(nextSlot, manager.menuConfig().item(player, "homes", "next", Material.ARROW, "lang:menu.navigation.next.name", List.of(), Map.of()));
            holder.setAction(nextSlot, (clicker, event) -> manager.openHomesMenu(clicker, page + 1));
        }
        manager.open(player, inventory);
    }

    /**
     * Returns "N/A" when no home is set, or else the block coordinates joined by commas, such as
     * "10, 64, -3".
     */
    private String formatHome(RegionLocation home) {
        if (home == null) return "N/A";
        return home.getBlockX() + ", " + home.getBlockY() + ", " + home.getBlockZ();
    }
}
