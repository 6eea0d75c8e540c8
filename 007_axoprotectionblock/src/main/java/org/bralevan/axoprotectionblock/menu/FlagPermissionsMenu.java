/*
 * Opens a small hub menu for a region that leads to the member flag menu or to the public guest
 * permissions menu, plus a back button to the region's manage menu. open checks only that the
 * region exists and that the viewer can manage it. adminView is not checked here and is only
 * passed on to the next menus. Each button checks a permission again when clicked, so a viewer who
 * can open the hub may still be refused a submenu.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class FlagPermissionsMenu {
    private final UUID regionId;
    private final boolean adminView;
    private final int page;
    private final ProtectionMenuOrigin origin;

    /**
     * A negative page is clamped to zero and a null origin becomes the default for the view, the
     * same as in the other region menus.
     */
    public FlagPermissionsMenu(UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.page = Math.max(0, page);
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

        // Map.of rejects null values, so this line throws NullPointerException unless both the
        // region name and the owner name are non-null.
        Map<String, String> placeholders = Map.of("region", region.getName(), "owner", region.getOwnerName());
        MenuHolder holder = new MenuHolder("flag-permissions");
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(
                player, "flag-permissions", "lang:menu.flag-permissions.title", placeholders));
        manager.fillBottom(inventory);

        int memberSlot = manager.menuConfig().slot("flag-permissions", "member-flags", 11);
        inventory.setItem(memberSlot, manager.menuConfig().item(
                player,
                "flag-permissions",
                "member-flags",
                Material.PLAYER_HEAD,
                "lang:menu.flag-permissions.items.member-flags.name",
                List.of("lang:menu.flag-permissions.items.member-flags.lore"),
                placeholders));
        holder.setAction(memberSlot, (actionPlayer, event) -> {
            // Either the members.permissions node or the admin node grants access. A viewer with
            // neither gets no-permission and stays on this menu.
            if (!actionPlayer.hasPermission("axoprotectionblock.members.permissions")
                    && !actionPlayer.hasPermission("axoprotectionblock.admin")) {
                manager.messages().send(actionPlayer, "no-permission");
                return;
            }
            manager.openMemberFlagsMenu(actionPlayer, regionId, adminView, page, origin);
        });

        int publicSlot = manager.menuConfig().slot("flag-permissions", "public-flags", 15);
        inventory.setItem(publicSlot, manager.menuConfig().item(
                player,
                "flag-permissions",
                "public-flags",
                Material.YELLOW_CONCRETE,
                "lang:menu.flag-permissions.items.public-flags.name",
                List.of("lang:menu.flag-permissions.items.public-flags.lore"),
                placeholders));
        holder.setAction(publicSlot, (actionPlayer, event) -> {
            if (!actionPlayer.hasPermission("axoprotectionblock.guest.flag")
                    && !actionPlayer.hasPermission("axoprotectionblock.admin")) {
                manager.messages().send(actionPlayer, "no-permission");
                return;
            }
            // The guest permissions menu always opens at member page 0, while the current page is
            // kept as its parent page for the way back.
            manager.openPublicGuestPermissionsMenu(actionPlayer, regionId, adminView, page, 0, origin);
        });

        // The back button defaults to four slots past the start of the last row.
        int backSlot = manager.menuConfig().slot("flag-permissions", "back", manager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, manager.menuConfig().item(
                player,
                "flag-permissions",
                "back",
                Material.BARRIER,
                "lang:menu.navigation.back.name",
                List.of(),
                placeholders));
        holder.setAction(backSlot, (actionPlayer, event) ->
                manager.openProtectionManageMenu(actionPlayer, regionId, adminView, page, origin));

        manager.open(player, inventory);
    }
}
