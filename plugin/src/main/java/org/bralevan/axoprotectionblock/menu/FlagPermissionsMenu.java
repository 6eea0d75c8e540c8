/*
 * Builds a hub menu that links a protection region to its member-flag and public-flag editors and
 * to the region's manage menu. Opening requires that the player can manage the region. Each link
 * checks permissions again against whoever clicks it, using a wider rule that also accepts
 * specific permission nodes or the admin permission. Slots, items and titles come from the
 * "flag-permissions" menu config, with the hardcoded values as fallbacks, and negative slots hide
 * an item. View mode, page and origin are passed through unchanged so that navigation comes back
 * to the same place.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/** Hub for trusted-member and public flag configuration. */
public final class FlagPermissionsMenu {
    private final UUID regionId;
    private final boolean adminView;
    private final int page;
    private final ProtectionMenuOrigin origin;

    public FlagPermissionsMenu(UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        // Negative pages are stored as 0.
        this.page = Math.max(0, page);
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    public void open(MenuManager manager, Player player) {
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null) {
            manager.messages().send(player, "region-not-found");
            return;
        }
        // Unlike the chunk-claims menu, admin view does not bypass this check; canManage must pass
        // even when adminView is true.
        if (!manager.canManage(player, region)) {
            manager.messages().send(player, "not-owner");
            return;
        }
        // Map.of rejects null values, so the region name and owner name must both be non-null
        // here.
        Map<String, String> placeholders = Map.of("region", region.getName(), "owner", region.getOwnerName());
        MenuHolder holder = new MenuHolder("flag-permissions");
        Inventory inventory = manager.createInventory(holder,
                manager.menuConfig().title(player, "flag-permissions", "&8Flags de %region%", placeholders));
        manager.fillBottom(inventory);

        if (manager.menuConfig().isItemEnabled("flag-permissions", "member-flags")) {
            int memberSlot = manager.menuConfig().slot("flag-permissions", "member-flags", 11);
            if (memberSlot >= 0) {
                inventory.setItem(memberSlot, manager.menuConfig().item(player, "flag-permissions", "member-flags",
                        Material.PLAYER_HEAD, "&eFlags de miembros",
                        List.of("&7Configura permisos individuales", "&7para miembros de la protección."), placeholders));
                holder.setAction(memberSlot, (clicker, event) -> {
                    // The clicker is let through if it can manage the region, or holds the
                    // member-permissions node, or holds the admin node; only failing all three
                    // shows no-permission.
                    if (!manager.canManage(clicker, region) && !clicker.hasPermission("axoprotectionblock.members.permissions")
                            && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.openMemberFlagsMenu(clicker, regionId, adminView, page, origin);
                });
            }
        }
        if (manager.menuConfig().isItemEnabled("flag-permissions", "public-flags")) {
            int publicSlot = manager.menuConfig().slot("flag-permissions", "public-flags", 15);
            if (publicSlot >= 0) {
                inventory.setItem(publicSlot, manager.menuConfig().item(player, "flag-permissions", "public-flags",
                        Material.YELLOW_CONCRETE, "&6Flags públicas",
                        List.of("&7Configura lo que pueden hacer", "&7visitantes y no miembros."), placeholders));
                holder.setAction(publicSlot, (clicker, event) -> {
                    // Same three-way rule as the member button, but with the guest-flag node in
                    // place of the member-permissions node.
                    if (!manager.canManage(clicker, region)
                            && !clicker.hasPermission("axoprotectionblock.guest.flag")
                            && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    // The public-flags menu always starts on its own first page (0); the page
                    // argument is the parent's page, kept for back navigation.
                    manager.openPublicGuestPermissionsMenu(clicker, regionId, adminView, page, 0, origin);
                });
            }
        }
        if (manager.menuConfig().isItemEnabled("flag-permissions", "back")) {
            // The back button defaults to 4 past the value lastRowStart returns, and returns to
            // the protection manage menu.
            int backSlot = manager.menuConfig().slot("flag-permissions", "back", manager.lastRowStart(inventory) + 4);
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, "flag-permissions", "back",
                        Material.BARRIER, "&cVolver", List.of(), placeholders));
                holder.setAction(backSlot, (clicker, event) -> manager.openProtectionManageMenu(clicker, regionId, adminView, page, origin));
            }
        }
        manager.open(player, inventory);
    }
}
