/*
 * Builds one page of an admin-only inventory listing every protection region, sorted by owner and
 * then region name, optionally filtered by a case-insensitive substring of the owner name. Each
 * region item opens the manage menu for that region. The previous, next, search, clear-search,
 * recipes and back buttons act through MenuManager, which reopens this menu with a changed page or
 * filter. Page and filter are fixed when the menu is constructed, so paging always builds a new
 * instance rather than mutating this one.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class AdminProtectionsMenu {

    /**
     * Zero-based page index, clamped to at least 0 by the constructor.
     */
    private final int page;
    private final String ownerFilter;

    public AdminProtectionsMenu(int page, String ownerFilter) {
        this.page = Math.max(0, page);
        // A null or blank filter becomes null, meaning no filtering; otherwise it is trimmed, e.g.
        // "  Alex " becomes "Alex".
        this.ownerFilter = ownerFilter == null || ownerFilter.isBlank() ? null : ownerFilter.trim();
    }

    public void open(MenuManager manager, Player player) {
        // The permission check runs before any inventory is built, so refused players only get the
        // message.
        if (!manager.canOpenAdmin(player)) {
            manager.messages().send(player, "admin-only");
            return;
        }

        MenuHolder holder = new MenuHolder("admin");
        Inventory inventory = manager.createInventory(
                holder,
                manager.menuConfig().title(player, "admin", "lang:menu.admin.title", Map.of())
        );
        manager.fillBottom(inventory);

        // Both sides are lowercased with Locale.ROOT so matching does not depend on the server
        // locale; ties on owner are broken by region name, keeping the order stable across pages.
        List<ProtectionRegion> regions = manager.allRegions().stream()
                .filter(region -> ownerFilter == null
                        || region.getOwnerName().toLowerCase(Locale.ROOT)
                        .contains(ownerFilter.toLowerCase(Locale.ROOT)))
                .sorted(Comparator.comparing(ProtectionRegion::getOwnerName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparing(ProtectionRegion::getName, String.CASE_INSENSITIVE_ORDER))
                .toList();

        // Every slot before the last row holds region items. If lastRowStart returns 45, page 2
        // covers list indices 90 to 134, and end clips that to the list size.
        int contentSize = manager.lastRowStart(inventory);
        int start = page * contentSize;
        int end = Math.min(start + contentSize, regions.size());

        // Slots count from 0 on every page. A page past the end has start at or beyond end, so it
        // shows no region items but still gets its buttons.
        for (int index = start; index < end; index++) {
            ProtectionRegion region = regions.get(index);
            int slot = index - start;
            inventory.setItem(slot, manager.menuConfig().item(
                    player,
                    "admin",
                    "region",
                    Material.MAP,
                    "lang:menu.admin.items.region.name",
                    List.of("lang:menu.admin.items.region.lore"),
                    regionPlaceholders(region)
            ));
            // The current page is passed along with the region id so the manage menu can return to
            // this same page.
            holder.setAction(slot, (clicker, event) ->
                    manager.openProtectionManageMenu(clicker, region.getId(), true, page, ProtectionMenuOrigin.ADMIN));
        }

        // Previous appears only after the first page; its fallback slot is the first slot of the
        // last row.
        if (page > 0) {
            int previousSlot = manager.menuConfig().slot("admin", "previous", manager.lastRowStart(inventory));
            inventory.setItem(previousSlot, manager.menuConfig().item(
                    player,
                    "admin",
                    "previous",
                    Material.ARROW,
                    "lang:menu.navigation.previous.name",
                    List.of(),
                    Map.of()
            ));
            holder.setAction(previousSlot, (clicker, event) -> manager.openAdminMenu(clicker, page - 1, ownerFilter));
        }

        // Unlike previous, back and next, whose fallbacks are offsets from the last row, search,
        // recipes and clear-search fall back to the fixed slots 20, 21 and 24.
        int searchSlot = manager.menuConfig().slot("admin", "search", 20);
        inventory.setItem(searchSlot, manager.menuConfig().item(
                player,
                "admin",
                "search",
                Material.OAK_SIGN,
                "lang:menu.admin.items.search.name",
                List.of(),
                Map.of()
        ));
        holder.setAction(searchSlot, (clicker, event) -> manager.requestAdminSearch(clicker));

        if (manager.canOpenRecipes(player)) {
            int recipesSlot = manager.menuConfig().slot("admin", "recipes", 21);
            inventory.setItem(recipesSlot, manager.menuConfig().item(
                    player,
                    "admin",
                    "recipes",
                    Material.CRAFTING_TABLE,
                    "lang:menu.admin.items.recipes.name",
                    List.of("lang:menu.admin.items.recipes.lore"),
                    Map.of()
            ));
            holder.setAction(recipesSlot, (clicker, event) -> manager.openRecipeBrowser(clicker, 0));
        }

        int backSlot = manager.menuConfig().slot("admin", "back", manager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, manager.menuConfig().item(
                player,
                "admin",
                "back",
                Material.BARRIER,
                "lang:menu.navigation.back.name",
                List.of(),
                Map.of()
        ));
        holder.setAction(backSlot, (clicker, event) -> manager.openMainMenu(clicker));

        // Clear-search appears only while a filter is active and returns to page 0 with no filter.
        if (ownerFilter != null) {
            int clearSlot = manager.menuConfig().slot("admin", "clear-search", 24);
            inventory.setItem(clearSlot, manager.menuConfig().item(
                    player,
                    "admin",
                    "clear-search",
                    Material.MILK_BUCKET,
                    "lang:menu.admin.items.clear-search.name",
                    List.of(),
                    Map.of()
            ));
            holder.setAction(clearSlot, (clicker, event) -> manager.openAdminMenu(clicker, 0, null));
        }

        // Next appears only when regions remain beyond this page: with 45 per page and 90 regions,
        // page 1 gives 90 < 90, so no button.
        if ((page + 1) * contentSize < regions.size()) {
            int nextSlot = manager.menuConfig().slot("admin", "next", manager.lastRowStart(inventory) + 8);
            inventory.setItem(nextSlot, manager.menuConfig().item(
                    player,
                    "admin",
                    "next",
                    Material.ARROW,
                    "lang:menu.navigation.next.name",
                    List.of(),
                    Map.of()
            ));
            holder.setAction(nextSlot, (clicker, event) -> manager.openAdminMenu(clicker, page + 1, ownerFilter));
        }

        // The inventory is opened only after every slot action has been registered on the holder.
        manager.open(player, inventory);
    }

    /**
     * Map.entry rejects null values, so every getter used here must return non-null or building
     * the menu throws.
     */
    private Map<String, String> regionPlaceholders(ProtectionRegion region) {
        return Map.ofEntries(
                java.util.Map.entry("region", region.getName()),
                java.util.Map.entry("id", region.getShortId()),
                java.util.Map.entry("full_id", region.getId().toString()),
                java.util.Map.entry("owner", region.getOwnerName()),
                java.util.Map.entry("world", region.getWorldName()),
                java.util.Map.entry("x", Integer.toString(region.getProtectorX())),
                java.util.Map.entry("y", Integer.toString(region.getProtectorY())),
                java.util.Map.entry("z", Integer.toString(region.getProtectorZ())),
                java.util.Map.entry("radius", Integer.toString(region.getRadius())),
                java.util.Map.entry("x_radius", Integer.toString(region.getXRadius())),
                java.util.Map.entry("y_radius", Integer.toString(region.getYRadius())),
                java.util.Map.entry("z_radius", Integer.toString(region.getZRadius()))
        );
    }
}
