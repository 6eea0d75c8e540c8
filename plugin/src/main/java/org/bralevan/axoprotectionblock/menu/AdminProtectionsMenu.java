/*
 * Builds the admin inventory listing all protection regions, one page at a time, optionally
 * narrowed by an owner-name substring and sorted by owner and then region name. Each region slot
 * opens that region's manage menu. Previous, search, recipes, back, clear-search and next buttons
 * go at configurable slots and reopen this menu through the manager with a new page or filter. The
 * page and filter are written into the holder's navigation context, which the Bedrock form layer
 * compares when restoring a page.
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
     * Zero-based page; the constructor raises negative values to 0.
     */
    private final int page;
    /**
     * Trimmed owner search text, or null for no filter; blank input counts as no filter.
     */
    private final String ownerFilter;

    public AdminProtectionsMenu(final int page, final String ownerFilter) {
        this.page = Math.max(0, page);
        this.ownerFilter = ownerFilter == null || ownerFilter.isBlank() ? null : ownerFilter.trim();
    }

    /**
     * Only players passing canOpenAdmin see the menu; others get the admin-only message.
     */
    public void open(final MenuManager manager, final Player player) {
        if (!manager.canOpenAdmin(player)) {
            manager.messages().send(player, "admin-only");
            return;
        }

        final MenuHolder holder = new MenuHolder("admin");
        // Page and filter joined by a colon, for example "2:null" without a filter, so each page
        // and filter combination is a distinct view.
        holder.setNavigationContext(this.page + ":" + this.ownerFilter);
        final Inventory inventory = manager.createInventory(
            holder,
            manager.menuConfig().title(player, "admin", "&8Administrar protecciones", Map.of())
        );
        manager.fillBottom(inventory);
        // Case-insensitive substring match on the owner name using the root locale; for example,
        // the filter "ste" keeps owner "Steve".
        final List<ProtectionRegion> regions = manager.allRegions().stream()
            .filter(region -> this.ownerFilter == null
                || region.getOwnerName().toLowerCase(Locale.ROOT).contains(this.ownerFilter.toLowerCase(Locale.ROOT)))
            .sorted(Comparator.comparing(ProtectionRegion::getOwnerName, String.CASE_INSENSITIVE_ORDER)
                .thenComparing(ProtectionRegion::getName, String.CASE_INSENSITIVE_ORDER))
            .toList();

        // Region items fill every slot above the last row, so the page size equals the last row's
        // start index. For example, if that index is 45, page 1 shows regions 45 to 89.
        final int contentSize = manager.lastRowStart(inventory);
        final int start = this.page * contentSize;
        final int end = Math.min(start + contentSize, regions.size());
        for (int index = start; index < end; index++) {
            final ProtectionRegion region = regions.get(index);
            final int slot = index - start;
            inventory.setItem(slot, manager.menuConfig().item(player, "admin", "region", Material.MAP, "&c%region%", List.of(
                "&7Dueño: &f%owner%",
                "&7ID: &f%id%",
                "&7Mundo: &f%world%",
                "&7Coordenadas: &f%x%, %y%, %z%",
                "&7Radio: &f%radius%",
                "&eHaz clic para administrar"
            ), regionPlaceholders(region)));
            // The action captures the region object itself, so the click opens that region by id
            // rather than by list position.
            holder.setAction(slot, (clicker, event) -> manager.openProtectionManageMenu(
                clicker,
                region.getId(),
                true,
                this.page,
                ProtectionMenuOrigin.ADMIN
            ));
        }

        // Previous appears only after page 0. Its default slot is the start of the last row, and a
        // negative configured slot hides it.
        if (this.page > 0 && manager.menuConfig().isItemEnabled("admin", "previous")) {
            final int previousSlot = manager.menuConfig().slot("admin", "previous", manager.lastRowStart(inventory));
            if (previousSlot >= 0) {
                inventory.setItem(previousSlot, manager.menuConfig().item(player, "admin", "previous", Material.ARROW, "&eAnterior", List.of(), Map.of()));
                holder.setAction(previousSlot, (clicker, event) -> manager.openAdminMenu(clicker, this.page - 1, this.ownerFilter));
            }
        }

        // Search opens the manager's owner-name prompt when the item is enabled and has a
        // non-negative slot.
        if (manager.menuConfig().isItemEnabled("admin", "search")) {
            final int searchSlot = manager.menuConfig().slot("admin", "search", 20);
            if (searchSlot >= 0) {
                inventory.setItem(searchSlot, manager.menuConfig().item(
                    player,
                    "admin",
                    "search",
                    Material.OAK_SIGN,
                    "&eBuscar por dueño",
                    List.of(),
                    Map.of()
                ));
                holder.setAction(searchSlot, (clicker, event) -> manager.requestAdminSearch(clicker));
            }
        }

        // Recipes needs both the recipe permission check and the config switch.
        if (manager.canOpenRecipes(player) && manager.menuConfig().isItemEnabled("admin", "recipes")) {
            final int recipesSlot = manager.menuConfig().slot("admin", "recipes", 21);
            if (recipesSlot >= 0) {
                inventory.setItem(recipesSlot, manager.menuConfig().item(
                    player,
                    "admin",
                    "recipes",
                    Material.CRAFTING_TABLE,
                    "&bRecetas",
                    List.of("&7Editar recetas de crafteo."),
                    Map.of()
                ));
                holder.setAction(recipesSlot, (clicker, event) -> manager.openRecipeBrowser(clicker, 0));
            }
        }

        // Back defaults to the middle of the last row (start + 4) and opens the main menu.
        if (manager.menuConfig().isItemEnabled("admin", "back")) {
            final int backSlot = manager.menuConfig().slot("admin", "back", manager.lastRowStart(inventory) + 4);
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, "admin", "back", Material.BARRIER, "&cVolver", List.of(), Map.of()));
                holder.setAction(backSlot, (clicker, event) -> manager.openMainMenu(clicker));
            }
        }

        // Clear-search appears only while a filter is active and reopens page 0 with no filter.
        if (this.ownerFilter != null && manager.menuConfig().isItemEnabled("admin", "clear-search")) {
            final int clearSlot = manager.menuConfig().slot("admin", "clear-search", 24);
            if (clearSlot >= 0) {
                inventory.setItem(clearSlot, manager.menuConfig().item(
                    player,
                    "admin",
                    "clear-search",
                    Material.MILK_BUCKET,
                    "&fLimpiar búsqueda",
                    List.of(),
                    Map.of()
                ));
                holder.setAction(clearSlot, (clicker, event) -> manager.openAdminMenu(clicker, 0, null));
            }
        }

        // Next appears only when regions remain beyond this page. For example, 100 regions at 45
        // per page show it on pages 0 and 1 but not on page 2.
        if ((this.page + 1) * contentSize < regions.size() && manager.menuConfig().isItemEnabled("admin", "next")) {
            final int nextSlot = manager.menuConfig().slot("admin", "next", manager.lastRowStart(inventory) + 8);
            if (nextSlot >= 0) {
                inventory.setItem(nextSlot, manager.menuConfig().item(player, "admin", "next", Material.ARROW, "&aSiguiente", List.of(), Map.of()));
                holder.setAction(nextSlot, (clicker, event) -> manager.openAdminMenu(clicker, this.page + 1, this.ownerFilter));
            }
        }

        manager.open(player, inventory);
    }

    /**
     * Values substituted into the region item's name and lore; coordinates and radii become
     * decimal strings.
     */
    private Map<String, String> regionPlaceholders(final ProtectionRegion region) {
        return Map.ofEntries(Map.entry("region", region.getName()), Map.entry("id", region.getShortId()), Map.entry("full_id", region.getId().toString()),
            Map.entry("owner", region.getOwnerName()), Map.entry("world", region.getWorldName()), Map.entry("x", Integer.toString(region.getProtectorX())),
            Map.entry("y", Integer.toString(region.getProtectorY())), Map.entry("z", Integer.toString(region.getProtectorZ())),
            Map.entry("radius", Integer.toString(region.getRadius())), Map.entry("x_radius", Integer.toString(region.getXRadius())),
            Map.entry("y_radius", Integer.toString(region.getYRadius())), Map.entry("z_radius", Integer.toString(region.getZRadius())));
    }
}
