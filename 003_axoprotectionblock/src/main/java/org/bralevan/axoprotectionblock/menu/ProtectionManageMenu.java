/*
 * Builds the region management chest menu for one player and opens it. It checks that the region
 * exists and that the viewer may use this view, then fills an info item and a row of action
 * buttons. Each button's slot and icon come from the menu config under the "manage" section, with
 * hard-coded fallbacks. A click callback is registered on the MenuHolder at the same slot as each
 * button. Every callback forwards regionId, adminView, page and origin, so submenus and the back
 * button can return the player to the same list page and parent menu.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Holds which region to show, whether it is the admin view, the list page and the parent origin;
 * open rebuilds the inventory from current region data on each call.
 */
public final class ProtectionManageMenu {
    private final UUID regionId;
    private final boolean adminView;
    private final int page;
    private final ProtectionMenuOrigin origin;

    public ProtectionManageMenu(UUID regionId, boolean adminView, int page) {
        // When no origin is given it follows the view mode: admin view gives ADMIN, otherwise
        // PROTECTIONS.
        this(regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    public ProtectionManageMenu(UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        // Negative pages are clamped, so -3 is stored as 0; larger values are kept as given.
        this.page = Math.max(0, page);
        // A null origin gets the same default as the three-argument constructor, so origin is
        // never null after construction.
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    /**
     * The checks run in a fixed order: a missing region first, then the ownership check (player
     * view only), then the admin permission check (admin view only). Each failure sends one
     * message and opens no inventory.
     */
    public void open(MenuManager manager, Player player) {
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null) {
            manager.messages().send(player, "region-not-found");
            return;
        }
        if (!adminView && !manager.canManage(player, region)) {
            manager.messages().send(player, "not-owner");
            return;
        }
        if (adminView && !manager.canOpenAdmin(player)) {
            manager.messages().send(player, "admin-only");
            return;
        }

        // Placeholders are computed once and shared by the title and every item, so they show the
        // region as it was when the menu was opened.
        Map<String, String> placeholders = regionPlaceholders(manager, player, region);
        MenuHolder holder = new MenuHolder("manage");
        // The holder is given to the inventory before any actions are registered; click callbacks
        // are then stored on the holder by slot.
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(player, "manage", "lang:menu.manage.title", placeholders));
        manager.fillBottom(inventory);

        // The info item defaults to slot 4 and gets no click action here, so it is display only.
        int infoSlot = manager.menuConfig().slot("manage", "info", 4);
        inventory.setItem(infoSlot, manager.menuConfig().item(player, "manage", "info", Material.PAPER, "lang:menu.manage.items.info.name", List.of("lang:menu.manage.items.info.lore"), placeholders));

        // The fallback slots are 10 to 16 and 19 to 20, but config can move any of them. If two
        // items resolve to the same slot, the later setItem replaces the earlier icon.
        addAction(manager, player, holder, inventory, "home", 10, Material.ENDER_PEARL, "lang:menu.manage.items.home.name", List.of(), placeholders, (p, event) -> manager.teleportHome(p, region));
        addAction(manager, player, holder, inventory, "protector", 11, Material.COMPASS, "lang:menu.manage.items.protector.name", List.of(), placeholders, (p, event) -> manager.teleportProtector(p, region));
        addAction(manager, player, holder, inventory, "members", 12, Material.PLAYER_HEAD, "lang:menu.manage.items.members.name", List.of(), placeholders, (p, event) -> manager.openMembersMenu(p, regionId, adminView, page, origin));
        addAction(manager, player, holder, inventory, "flags", 13, Material.REPEATER, "lang:menu.manage.items.flags.name", List.of(), placeholders, (p, event) -> manager.openFlagsMenu(p, regionId, adminView, page, origin));
        addAction(manager, player, holder, inventory, "set-home", 14, Material.LODESTONE, "lang:menu.manage.items.set-home.name", List.of("lang:menu.manage.items.set-home.lore"), placeholders, (p, event) -> manager.setHomeAtPlayerLocation(p, regionId, adminView, page, origin));
        // Rename, hide and flight check permission again at click time, and the admin permission
        // counts as an alternative. The other actions do no permission check here.
        addAction(manager, player, holder, inventory, "rename", 15, Material.NAME_TAG, "lang:menu.manage.items.rename.name", List.of(), placeholders, (p, event) -> {
            if (!p.hasPermission("axoprotectionblock.rename") && !p.hasPermission("axoprotectionblock.admin")) {
                manager.messages().send(p, "no-permission");
                return;
            }
            manager.requestRename(p, regionId, adminView, page, origin);
        });
        addAction(manager, player, holder, inventory, "delete", 16, Material.TNT, "lang:menu.manage.items.delete.name", List.of("lang:menu.manage.items.delete.lore"), placeholders, (p, event) -> manager.openConfirmDelete(p, regionId, adminView, page, origin));
        addAction(manager, player, holder, inventory, "hide", 19, Material.ENDER_EYE, "lang:menu.manage.items.hide.name", List.of("lang:menu.manage.items.hide.lore"), placeholders, (p, event) -> {
            if (!p.hasPermission("axoprotectionblock.hide") && !p.hasPermission("axoprotectionblock.admin")) {
                manager.messages().send(p, "no-permission");
                return;
            }
            manager.toggleHidden(p, regionId, adminView, page, origin);
        });
        addAction(manager, player, holder, inventory, "flight", 20, Material.FEATHER, "lang:menu.manage.items.flight.name", List.of("lang:menu.manage.items.flight.lore"), placeholders, (p, event) -> {
            if (!p.hasPermission("axoprotectionblock.flight") && !p.hasPermission("axoprotectionblock.admin")) {
                manager.messages().send(p, "no-permission");
                return;
            }
            manager.toggleFlight(p, regionId, adminView, page, origin);
        });

        // The back button falls back to the middle of the last row: if lastRowStart returns 45,
        // the default slot is 49.
        int backSlot = manager.menuConfig().slot("manage", "back", manager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, manager.menuConfig().item(player, "manage", "back", Material.BARRIER, "lang:menu.navigation.back.name", List.of(), placeholders));
        // Going back uses origin to pick the parent menu, together with the view mode and page it
        // was opened with.
        holder.setAction(backSlot, (p, event) -> manager.openProtectionParent(p, adminView, page, origin));
        // The inventory is opened only after every item and action is in place.
        manager.open(player, inventory);
    }

    /**
     * Resolves the slot for this item key, places the configured item there with the given
     * fallbacks, and binds the click action to that same slot, so the icon and its behaviour
     * always share one position.
     */
    private void addAction(MenuManager manager, Player viewer, MenuHolder holder, Inventory inventory, String item, int fallbackSlot, Material fallbackMaterial, String fallbackName, List<String> fallbackLore, Map<String, String> placeholders, BiConsumer<Player, InventoryClickEvent> action) {
        int slot = manager.menuConfig().slot("manage", item, fallbackSlot);
        inventory.setItem(slot, manager.menuConfig().item(viewer, "manage", item, fallbackMaterial, fallbackName, fallbackLore, placeholders));
        holder.setAction(slot, action);
    }

    /**
     * Every value is a string; coordinates and radii are plain decimal integers. The hidden and
     * flight states are turned into localized text for this player through the common.enabled and
     * common.disabled message keys.
     */
    private Map<String, String> regionPlaceholders(MenuManager manager, Player player, ProtectionRegion region) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("region", region.getName());
        placeholders.put("id", region.getShortId());
        placeholders.put("full_id", region.getId().toString());
        placeholders.put("owner", region.getOwnerName());
        placeholders.put("world", region.getWorldName());
        placeholders.put("x", Integer.toString(region.getProtectorX()));
        placeholders.put("y", Integer.toString(region.getProtectorY()));
        placeholders.put("z", Integer.toString(region.getProtectorZ()));
        placeholders.put("radius", Integer.toString(region.getRadius()));
        placeholders.put("x_radius", Integer.toString(region.getXRadius()));
        placeholders.put("y_radius", Integer.toString(region.getYRadius()));
        placeholders.put("z_radius", Integer.toString(region.getZRadius()));
        placeholders.put("hidden", manager.messages().plain(player, region.isHidden() ? "common.enabled" : "common.disabled"));
        placeholders.put("flight", manager.messages().plain(player, region.isFlightEnabled() ? "common.enabled" : "common.disabled"));
        return placeholders;
    }
}
