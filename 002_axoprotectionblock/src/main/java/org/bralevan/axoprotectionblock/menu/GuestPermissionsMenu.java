/*
 * Shows paged toggles for what the public (guests) may do in a region: the public-guest permission
 * flags and, when available, flight. Region state is read at open time, flags hidden in the config
 * are removed before paging, and every button sends the clicker back through MenuManager. Two page
 * numbers are kept. parentPage only passes through, so that back and the toggles can restore the
 * parent flag-permissions menu. memberPage chooses the page of this list. Flight is placed first
 * here, which shifts each flag's index by one.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class GuestPermissionsMenu {
    private final UUID regionId;
    private final boolean adminView;
    private final int parentPage;
    private final int memberPage;
    private final ProtectionMenuOrigin origin;

    public GuestPermissionsMenu(UUID regionId, boolean adminView, int parentPage, int memberPage, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        // Both pages are clamped only at zero here; open clamps memberPage to the real page count
        // later.
        this.parentPage = Math.max(0, parentPage);
        this.memberPage = Math.max(0, memberPage);
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    public void open(MenuManager manager, Player player) {
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null) {
            manager.messages().send(player, "region-not-found");
            return;
        }
        if (!manager.canManage(player, region)) {
            manager.messages().send(player, "not-owner");
            return;
        }

        // The map made by Map.of cannot be changed, so helpers copy it before adding per-item
        // keys. The player placeholder holds the localized public name instead of a player's name.
        Map<String, String> basePlaceholders = Map.of(
                "region", region.getName(),
                "owner", region.getOwnerName(),
                "player", manager.messages().plain(player, "menu.guest-permissions.public-name")
        );
        List<ProtectionFlag> availableFlags = manager.publicGuestPermissionFlags(region).stream()
                .filter(flag -> !manager.menuConfig().isFlagHidden(flag))
                .toList();
        boolean flightAvailable = manager.isFlightAvailable(region) && !manager.menuConfig().isFlightHidden();
        // Flight counts as one extra entry in the paging total.
        int totalItems = availableFlags.size() + (flightAvailable ? 1 : 0);

        MenuHolder holder = new MenuHolder("guest-permissions");
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(
                player,
                "guest-permissions",
                "lang:menu.guest-permissions.title",
                basePlaceholders
        ), totalItems);
        manager.fillBottom(inventory);

        // One page holds every slot above the bottom row, the same layout as the other flag menus.
        int pageSize = manager.lastRowStart(inventory);
        int totalPages = Math.max(1, (int) Math.ceil((double) totalItems / pageSize));
        // A memberPage beyond the last page clamps to it, for example page 4 with 2 pages becomes
        // 1.
        int currentPage = Math.max(0, Math.min(memberPage, totalPages - 1));
        int start = currentPage * pageSize;
        int end = Math.min(totalItems, start + pageSize);
        for (int i = start; i < end; i++) {
            int slot = i - start;
            // Flight, when available, takes the first position before the flags
            if (flightAvailable && i == 0) {
                // continue skips the flag lookup, because index 0 is not a flag when flight is
                // present.
                addFlightToggle(manager, player, inventory, holder, region, slot, basePlaceholders, currentPage);
                continue;
            }
            // With flight at index 0, i = 3 maps to flag 2; without flight, i = 3 maps to flag 3.
            // The last index, totalItems - 1, therefore always maps to availableFlags.size() - 1.
            int flagIndex = flightAvailable ? i - 1 : i;
            ProtectionFlag flag = availableFlags.get(flagIndex);
            addFlagToggle(manager, player, inventory, holder, region, slot, flag, basePlaceholders, currentPage);
        }

        if (currentPage > 0) {
            int previousSlot = manager.menuConfig().slot("guest-permissions", "previous", manager.lastRowStart(inventory));
            inventory.setItem(previousSlot, manager.menuConfig().item(
                    player,
                    "guest-permissions",
                    "previous",
                    Material.ARROW,
                    "lang:menu.navigation.previous.name",
                    List.of(),
                    basePlaceholders
            ));
            // Paging keeps parentPage unchanged and changes only the member page.
            holder.setAction(previousSlot, (clicker, event) -> manager.openPublicGuestPermissionsMenu(
                    clicker, regionId, adminView, parentPage, currentPage - 1, origin
            ));
        }
        int backSlot = manager.menuConfig().slot("guest-permissions", "back", manager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, manager.menuConfig().item(
                player,
                "guest-permissions",
                "back",
                Material.BARRIER,
                "lang:menu.navigation.back.name",
                List.of(),
                basePlaceholders
        ));
        // Back returns to the flag-permissions menu at parentPage; this menu's own page is
        // dropped.
        holder.setAction(backSlot, (clicker, event) -> manager.openFlagPermissionsMenu(
                clicker, regionId, adminView, parentPage, origin
        ));
        // Next is shown only if a later page exists, by default in the last slot of the bottom
        // row.
        if (currentPage < totalPages - 1) {
            int nextSlot = manager.menuConfig().slot("guest-permissions", "next", manager.lastRowStart(inventory) + 8);
            inventory.setItem(nextSlot, manager.menuConfig().item(
                    player,
                    "guest-permissions",
                    "next",
                    Material.ARROW,
                    "lang:menu.navigation.next.name",
                    List.of(),
                    basePlaceholders
            ));
            holder.setAction(nextSlot, (clicker, event) -> manager.openPublicGuestPermissionsMenu(
                    clicker, regionId, adminView, parentPage, currentPage + 1, origin
            ));
        }
        manager.open(player, inventory);
    }

    /**
     * Places the feather item for public-guest flight and binds its click to the manager's flight
     * toggle for guests.
     */
    private void addFlightToggle(
            MenuManager manager,
            Player player,
            Inventory inventory,
            MenuHolder holder,
            ProtectionRegion region,
            int slot,
            Map<String, String> basePlaceholders,
            int currentMemberPage
    ) {
        boolean enabled = region.isPublicGuestFlightAllowed();
        // statusPlaceholders returns a HashMap copy, so the put below neither throws on the
        // unmodifiable base map nor leaks the flag name into other items.
        Map<String, String> placeholders = statusPlaceholders(manager, player, basePlaceholders, enabled);
        placeholders.put("flag", manager.messages().plain(player, "flag-label.FLIGHT"));
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(
                player,
                "guest-permissions",
                enabled ? "enabled" : "disabled",
                Material.FEATHER,
                enabled ? "lang:menu.guest-permissions.items.enabled.name" : "lang:menu.guest-permissions.items.disabled.name",
                List.of(enabled ? "lang:menu.guest-permissions.items.enabled.lore" : "lang:menu.guest-permissions.items.disabled.lore"),
                placeholders
        ));
        // The callback carries both pages, so after the toggle the manager can rebuild this menu
        // at the same position.
        holder.setAction(slot, (clicker, event) -> manager.togglePublicGuestFlight(
                clicker, regionId, adminView, parentPage, currentMemberPage, origin
        ));
    }

    /**
     * Places one public-guest flag item and binds its click to the toggle for that flag.
     */
    private void addFlagToggle(
            MenuManager manager,
            Player player,
            Inventory inventory,
            MenuHolder holder,
            ProtectionRegion region,
            int slot,
            ProtectionFlag flag,
            Map<String, String> basePlaceholders,
            int currentMemberPage
    ) {
        boolean enabled = region.isPublicGuestFlagAllowed(flag);
        Map<String, String> placeholders = statusPlaceholders(manager, player, basePlaceholders, enabled);
        placeholders.put("flag", manager.messages().plain(player, "flag-label." + flag.name()));
        // Only enabled and disabled states exist here, and the state picks the dye used when the
        // config sets no material for the flag.
        Material material = manager.menuConfig().flagMaterial(flag, enabled ? Material.LIME_DYE : Material.GRAY_DYE);
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(
                player,
                "guest-permissions",
                enabled ? "enabled" : "disabled",
                material,
                enabled ? "lang:menu.guest-permissions.items.enabled.name" : "lang:menu.guest-permissions.items.disabled.name",
                List.of(enabled ? "lang:menu.guest-permissions.items.enabled.lore" : "lang:menu.guest-permissions.items.disabled.lore"),
                placeholders
        ));
        holder.setAction(slot, (clicker, event) -> manager.togglePublicGuestFlag(
                clicker, regionId, flag, adminView, parentPage, currentMemberPage, origin
        ));
    }

    /**
     * Copies the base placeholders and adds the localized enabled or disabled text as value.
     */
    private Map<String, String> statusPlaceholders(
            MenuManager manager,
            Player player,
            Map<String, String> basePlaceholders,
            boolean enabled
    ) {
        Map<String, String> placeholders = new HashMap<>(basePlaceholders);
        placeholders.put("value", manager.messages().plain(player, enabled ? "common.enabled" : "common.disabled"));
        return placeholders;
    }
}
