/*
 * Shows the public guest permissions for a region: a flight toggle when it is available, then one
 * toggle for each public guest flag the config does not hide, and a back button to the flag
 * permissions hub. Both pages are clamped and passed to every toggle call, but only parentPage is
 * used for the way back. Each toggle gets its own placeholder map, built from a shared base map
 * plus that item's flag name and status.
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
    /**
     * Page of the menus above this one, handed to the back target and to the toggles.
     */
    private final int parentPage;
    /**
     * Never read for display here; it is only passed on to the toggle calls.
     */
    private final int memberPage;
    private final ProtectionMenuOrigin origin;

    public GuestPermissionsMenu(
            UUID regionId,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        // Both pages clamp negatives to zero (for example -1 becomes 0), and a null origin becomes
        // the default for the view.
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

        // The player placeholder holds the public-name message, so text that names a player shows
        // that label here.
        Map<String, String> basePlaceholders = Map.of(
                "region", region.getName(),
                "owner", region.getOwnerName(),
                "player", manager.messages().plain(player, "menu.guest-permissions.public-name"));
        List<ProtectionFlag> availableFlags = manager.publicGuestPermissionFlags(region).stream()
                .filter(flag -> !manager.menuConfig().isFlagHidden(flag))
                .toList();
        // When flight is available, it adds one to the entry count passed to createInventory.
        boolean flightAvailable = manager.isFlightAvailable(region) && !manager.menuConfig().isFlightHidden();

        MenuHolder holder = new MenuHolder("guest-permissions");
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(
                player,
                "guest-permissions",
                "lang:menu.guest-permissions.title",
                basePlaceholders), availableFlags.size() + (flightAvailable ? 1 : 0));
        manager.fillBottom(inventory);

        // The post-increment puts flight first at slot 0 and the flags after it. With flight and
        // two flags they use 0, 1 and 2; without flight the flags start at 0. This is the reverse
        // of the flags menu, which puts flight last.
        int slot = 0;
        if (flightAvailable) {
            addFlightToggle(manager, player, inventory, holder, region, slot++, basePlaceholders);
        }
        for (ProtectionFlag flag : availableFlags) {
            addFlagToggle(manager, player, inventory, holder, region, slot++, flag, basePlaceholders);
        }

        // Unlike the other region menus, the back button defaults to the first slot of the last
        // row rather than four slots past it.
        int backSlot = manager.menuConfig().slot("guest-permissions", "back", manager.lastRowStart(inventory));
        inventory.setItem(backSlot, manager.menuConfig().item(
                player,
                "guest-permissions",
                "back",
                Material.BARRIER,
                "lang:menu.navigation.back.name",
                List.of(),
                basePlaceholders));
        // Back uses parentPage, so the hub reopens on the page it was opened from.
        holder.setAction(backSlot, (actionPlayer, event) ->
                manager.openFlagPermissionsMenu(actionPlayer, regionId, adminView, parentPage, origin));
        manager.open(player, inventory);
    }

    private void addFlightToggle(
            MenuManager manager,
            Player player,
            Inventory inventory,
            MenuHolder holder,
            ProtectionRegion region,
            int slot,
            Map<String, String> basePlaceholders) {
        // Flight state comes from isPublicGuestFlightAllowed, and the icon is always FEATHER.
        boolean enabled = region.isPublicGuestFlightAllowed();
        Map<String, String> placeholders = statusPlaceholders(manager, player, basePlaceholders, enabled);
        placeholders.put("flag", manager.messages().plain(player, "flag-label.FLIGHT"));
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(
                player,
                "guest-permissions",
                enabled ? "enabled" : "disabled",
                Material.FEATHER,
                enabled ? "lang:menu.guest-permissions.items.enabled.name"
                        : "lang:menu.guest-permissions.items.disabled.name",
                List.of(enabled ? "lang:menu.guest-permissions.items.enabled.lore"
                        : "lang:menu.guest-permissions.items.disabled.lore"),
                placeholders));
        holder.setAction(slot, (actionPlayer, event) ->
                manager.togglePublicGuestFlight(actionPlayer, regionId, adminView, parentPage, memberPage, origin));
    }

    private void addFlagToggle(
            MenuManager manager,
            Player player,
            Inventory inventory,
            MenuHolder holder,
            ProtectionRegion region,
            int slot,
            ProtectionFlag flag,
            Map<String, String> basePlaceholders) {
        // There is no locked state here. Only enabled or disabled picks the key, the text and the
        // fallback dye, and flagMaterial may replace the dye.
        boolean enabled = region.isPublicGuestFlagAllowed(flag);
        Map<String, String> placeholders = statusPlaceholders(manager, player, basePlaceholders, enabled);
        placeholders.put("flag", manager.messages().plain(player, "flag-label." + flag.name()));
        Material material = manager.menuConfig().flagMaterial(flag, enabled ? Material.LIME_DYE : Material.GRAY_DYE);
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(
                player,
                "guest-permissions",
                enabled ? "enabled" : "disabled",
                material,
                enabled ? "lang:menu.guest-permissions.items.enabled.name"
                        : "lang:menu.guest-permissions.items.disabled.name",
                List.of(enabled ? "lang:menu.guest-permissions.items.enabled.lore"
                        : "lang:menu.guest-permissions.items.disabled.lore"),
                placeholders));
        holder.setAction(slot, (actionPlayer, event) ->
                manager.togglePublicGuestFlag(actionPlayer, regionId, flag, adminView, parentPage, memberPage, origin));
    }

    /**
     * Returns a new mutable copy of the base map with value set to the enabled or disabled label.
     * The callers then add flag to this copy, so the shared base map and the other items' maps
     * stay unchanged.
     */
    private Map<String, String> statusPlaceholders(
            MenuManager manager,
            Player player,
            Map<String, String> basePlaceholders,
            boolean enabled) {
        Map<String, String> placeholders = new HashMap<>(basePlaceholders);
        placeholders.put("value", manager.messages().plain(player, enabled ? "common.enabled" : "common.disabled"));
        return placeholders;
    }
}
