/*
 * Shows the player's protection regions as a paged inventory sorted case-insensitively by name,
 * where each icon opens that region's management menu. Every slot before the last row holds
 * content, so page p shows the regions from index p times contentSize up to, but not including,
 * (p+1) times contentSize. The last row holds the previous, back and next controls, and previous
 * and next reopen this menu one page away. Icons come from the protection block manager when one
 * exists, and otherwise from the region's block material.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public final class ProtectionListMenu {
    private final int page;

    public ProtectionListMenu(int page) {
        // A negative page is clamped to the first page.
        this.page = Math.max(0, page);
    }

    public void open(MenuManager manager, Player player) {
        MenuHolder holder = new MenuHolder("protections");
        // The navigation context is just the page number as text.
        holder.setNavigationContext(Integer.toString(page));
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(player, "protections", "&8Mis protecciones", Map.of()));
        manager.fillBottom(inventory);
        List<ProtectionRegion> regions = manager.playerRegions(player).stream()
                .sorted(Comparator.comparing(ProtectionRegion::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();
        // The number of content slots equals the index where the last row starts; if that were 45,
        // page 2 would show regions 90 to 134.
        int contentSize = manager.lastRowStart(inventory);
        int start = page * contentSize;
        // end is capped at the list size; when start is already past it, the loop does not run and
        // the page has no region icons.
        int end = Math.min(start + contentSize, regions.size());

        for (int index = start; index < end; index++) {
            ProtectionRegion region = regions.get(index);
            // Slots restart at zero on each page, so the region at index start goes in the first
            // slot.
            int slot = index - start;
            ItemStack icon = iconItem(manager, region);
            inventory.setItem(slot, manager.menuConfig().itemWithBase(player, "protections", "region", icon, "&a%region%",
                    List.of("&7ID: &f%id%", "&7Mundo: &f%world%", "&7Bloque: &f%x%, %y%, %z%", "&7Radio: &f%radius%", "&eHaz clic para administrar"),
                    regionPlaceholders(region)));
            // Opens management with adminView false and the PROTECTIONS origin, and passes this
            // page so the way back lands on the same page.
            holder.setAction(slot, (clicker, event) -> manager.openProtectionManageMenu(clicker, region.getId(), false,
                    page, ProtectionMenuOrigin.PROTECTIONS));
        }
        addPageControls(manager, player, holder, inventory, regions.size(), contentSize);
        manager.open(player, inventory);
    }

    private void addPageControls(MenuManager manager, Player player, MenuHolder holder, Inventory inventory,
                                 int total, int contentSize) {
        // Previous is only offered after the first page.
        if (page > 0 && manager.menuConfig().isItemEnabled("protections", "previous")) {
            int previousSlot = manager.menuConfig().slot("protections", "previous", manager.lastRowStart(inventory));
            if (previousSlot >= 0) {
                inventory.setItem(previousSlot, manager.menuConfig().item(player, "protections", "previous",
                        Material.ARROW, "&eAnterior", List.of(), Map.of()));
                holder.setAction(previousSlot, (clicker, event) -> manager.openProtectionListMenu(clicker, page - 1));
            }
        }
        if (manager.menuConfig().isItemEnabled("protections", "back")) {
            int backSlot = manager.menuConfig().slot("protections", "back", manager.lastRowStart(inventory) + 4);
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, "protections", "back",
                        Material.BARRIER, "&cVolver", List.of(), Map.of()));
                holder.setAction(backSlot, (clicker, event) -> manager.openMainMenu(clicker));
            }
        }
        // Next appears only if regions remain past this page: with contentSize 45 and 90 regions,
        // page 0 checks 45 < 90 and shows it, while page 1 checks 90 < 90 and does not.
        if ((page + 1) * contentSize < total && manager.menuConfig().isItemEnabled("protections", "next")) {
            int nextSlot = manager.menuConfig().slot("protections", "next", manager.lastRowStart(inventory) + 8);
            if (nextSlot >= 0) {
                inventory.setItem(nextSlot, manager.menuConfig().item(player, "protections", "next",
                        Material.ARROW, "&aSiguiente", List.of(), Map.of()));
                holder.setAction(nextSlot, (clicker, event) -> manager.openProtectionListMenu(clicker, page + 1));
            }
        }
    }

    private Map<String, String> regionPlaceholders(ProtectionRegion region) {
        // Map.ofEntries builds an immutable map, and every value must be non-null.
        return Map.ofEntries(
                Map.entry("region", region.getName()),
                Map.entry("id", region.getShortId()),
                Map.entry("full_id", region.getId().toString()),
                Map.entry("owner", region.getOwnerName()),
                Map.entry("world", region.getWorldName()),
                Map.entry("x", Integer.toString(region.getProtectorX())),
                Map.entry("y", Integer.toString(region.getProtectorY())),
                Map.entry("z", Integer.toString(region.getProtectorZ())),
                Map.entry("radius", Integer.toString(region.getRadius())),
                Map.entry("x_radius", Integer.toString(region.getXRadius())),
                Map.entry("y_radius", Integer.toString(region.getYRadius())),
                Map.entry("z_radius", Integer.toString(region.getZRadius())),
                Map.entry("server", region.getServerId() == null || region.getServerId().isBlank() ? "local" : region.getServerId()));
    }

    private ItemStack iconItem(MenuManager manager, ProtectionRegion region) {
        // The manager's icon is preferred whenever a protection block manager is available.
        if (manager != null && manager.protectionBlockManager() != null) {
            return manager.protectionBlockManager().createIconItem(region);
        }
        Material material = region.getProtectionBlockMaterial();
        // Wall heads have no item form; show the regular player head instead.
        if (material == Material.PLAYER_WALL_HEAD) {
            return new ItemStack(Material.PLAYER_HEAD);
        }
        // Falls back to an emerald block when the material is missing, is air or has no item form.
        if (material == null || material.isAir() || !material.isItem()) {
            return new ItemStack(Material.EMERALD_BLOCK);
        }
        return new ItemStack(material);
    }
}
