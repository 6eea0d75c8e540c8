/*
 * Builds and opens the management inventory for one protection region and wires a click callback
 * to each button. open looks up the region by id. It stops with a message if the region is gone or
 * the viewer fails the owner or admin check. Otherwise it builds one placeholder map, shared by
 * the title and every item. Each button goes through addAction or addDynamicAction, which place
 * the configured item in its configured slot and register the callback on the same MenuHolder
 * under that slot. Callbacks pass regionId, adminView, page and origin on to submenus, so those
 * can return here with the same context.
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

public final class ProtectionManageMenu {
    /**
     * Only the id is kept, and the region is looked up on each open, so a region deleted in the
     * meantime gives "region-not-found" instead of a stale view.
     */
    private final UUID regionId;
    /**
     * Decides which permission check open applies, and is passed unchanged to every submenu and to
     * the back button.
     */
    private final boolean adminView;
    /**
     * Page of the parent list to return to; the constructor clamps it to zero or more, so -3 is
     * stored as 0.
     */
    private final int page;
    /**
     * Never null after construction, so callbacks never pass a null origin onward.
     */
    private final ProtectionMenuOrigin origin;

    public ProtectionManageMenu(UUID regionId, boolean adminView, int page) {
        // Uses the default origin for the chosen view.
        this(regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    public ProtectionManageMenu(UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.page = Math.max(0, page);
        // A null origin is replaced by the same default the three-argument constructor uses.
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    public void open(MenuManager manager, Player player) {
        // A missing region is turned into null here, so one null check covers the not-found case.
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null) {
            manager.messages().send(player, "region-not-found");
            return;
        }
        // Only one of the two checks below applies: the owner view needs canManage, and the admin
        // view needs canOpenAdmin instead and skips canManage.
        if (!adminView && !manager.canManage(player, region)) {
            manager.messages().send(player, "not-owner");
            return;
        }
        if (adminView && !manager.canOpenAdmin(player)) {
            manager.messages().send(player, "admin-only");
            return;
        }

        // Built once, before the title and items, so every item shows the same snapshot of the
        // region; nothing here refreshes it while the inventory stays open.
        Map<String, String> placeholders = regionPlaceholders(manager, player, region);
        MenuHolder holder = new MenuHolder("manage");
        Inventory inventory = manager.createInventory(
                holder,
                manager.menuConfig().title(player, "manage", "lang:menu.manage.title", placeholders)
        );
        // Runs before any item is placed, so setItem calls below replace whatever it put in a slot
        // they share.
        manager.fillBottom(inventory);

        // The info item is set directly and never given an action, so clicking it runs no callback
        // from this class.
        int infoSlot = manager.menuConfig().slot("manage", "info", 4);
        inventory.setItem(infoSlot, manager.menuConfig().item(
                player,
                "manage",
                "info",
                Material.PAPER,
                "lang:menu.manage.items.info.name",
                List.of("lang:menu.manage.items.info.lore"),
                placeholders
        ));

        // Fallback slots 10–16 and 19–24 apply only when config gives no slot. If two items
        // resolve to the same slot, the later setItem replaces the earlier item, so the order of
        // these calls matters.
        addAction(manager, player, holder, inventory, "home", 10, Material.ENDER_PEARL,
                "lang:menu.manage.items.home.name", List.of(), placeholders,
                (clicker, event) -> manager.teleportHome(clicker, region));
        addAction(manager, player, holder, inventory, "protector", 11, Material.COMPASS,
                "lang:menu.manage.items.protector.name", List.of(), placeholders,
                (clicker, event) -> manager.teleportProtector(clicker, region));
        addAction(manager, player, holder, inventory, "members", 12, Material.PLAYER_HEAD,
                "lang:menu.manage.items.members.name", List.of(), placeholders,
                (clicker, event) -> manager.openMembersMenu(clicker, regionId, adminView, page, origin));
        addAction(manager, player, holder, inventory, "flags", 13, Material.REPEATER,
                "lang:menu.manage.items.flags.name", List.of(), placeholders,
                (clicker, event) -> manager.openFlagPermissionsMenu(clicker, regionId, adminView, page, origin));
        addAction(manager, player, holder, inventory, "set-home", 14, Material.LODESTONE,
                "lang:menu.manage.items.set-home.name", List.of("lang:menu.manage.items.set-home.lore"), placeholders,
                (clicker, event) -> manager.setHomeAtPlayerLocation(clicker, regionId, adminView, page, origin));
        addAction(manager, player, holder, inventory, "rename", 15, Material.NAME_TAG,
                "lang:menu.manage.items.rename.name", List.of(), placeholders,
                (clicker, event) -> {
                    // Permission is checked when clicked, not when placed, so the button shows for
                    // everyone; either node is enough.
                    if (!clicker.hasPermission("axoprotectionblock.rename") && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.requestRename(clicker, regionId, adminView, page, origin);
                });
        addAction(manager, player, holder, inventory, "delete", 16, Material.TNT,
                "lang:menu.manage.items.delete.name", List.of("lang:menu.manage.items.delete.lore"), placeholders,
                (clicker, event) -> manager.openConfirmDelete(clicker, regionId, adminView, page, origin));
        // The icon is picked at open time from the region's current state: LIME_DYE when the enter
        // message is enabled, GRAY_DYE otherwise.
        addDynamicAction(manager, player, holder, inventory, "enter-message-toggle", 19,
                region.isEnterMessageEnabled() ? Material.LIME_DYE : Material.GRAY_DYE,
                "lang:menu.manage.items.enter-message-toggle.name", List.of("lang:menu.manage.items.enter-message-toggle.lore"), placeholders,
                (clicker, event) -> {
                    // canEditMessages is checked against the clicker at click time, so viewers who
                    // lack it still see the button and get "no-permission".
                    if (!manager.canEditMessages(clicker, region)) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    // The final true picks the enter message; the leave toggle below passes false.
                    manager.toggleMessageEnabled(clicker, regionId, adminView, page, origin, true);
                });
        addDynamicAction(manager, player, holder, inventory, "leave-message-toggle", 20,
                region.isLeaveMessageEnabled() ? Material.LIME_DYE : Material.GRAY_DYE,
                "lang:menu.manage.items.leave-message-toggle.name", List.of("lang:menu.manage.items.leave-message-toggle.lore"), placeholders,
                (clicker, event) -> {
                    if (!manager.canEditMessages(clicker, region)) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.toggleMessageEnabled(clicker, regionId, adminView, page, origin, false);
                });
        addAction(manager, player, holder, inventory, "hide", 21, Material.ENDER_EYE,
                "lang:menu.manage.items.hide.name", List.of("lang:menu.manage.items.hide.lore"), placeholders,
                (clicker, event) -> {
                    // Either the hide node or the general admin node is enough.
                    if (!clicker.hasPermission("axoprotectionblock.hide") && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.toggleHidden(clicker, regionId, adminView, page, origin);
                });
        addAction(manager, player, holder, inventory, "enter-message", 22, Material.OAK_SIGN,
                "lang:menu.manage.items.enter-message.name", List.of("lang:menu.manage.items.enter-message.lore"), placeholders,
                (clicker, event) -> {
                    if (!manager.canEditMessages(clicker, region)) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    // true edits the enter message and false, in the next button, the leave
                    // message, as with the toggles.
                    manager.requestEditMessage(clicker, regionId, adminView, page, origin, true);
                });
        addAction(manager, player, holder, inventory, "leave-message", 23, Material.SPRUCE_SIGN,
                "lang:menu.manage.items.leave-message.name", List.of("lang:menu.manage.items.leave-message.lore"), placeholders,
                (clicker, event) -> {
                    if (!manager.canEditMessages(clicker, region)) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.requestEditMessage(clicker, regionId, adminView, page, origin, false);
                });
        addAction(manager, player, holder, inventory, "logs", 24, Material.PAPER,
                "lang:menu.manage.items.logs.name", List.of("lang:menu.manage.items.logs.lore"), placeholders,
                (clicker, event) -> {
                    // Any one of the three nodes is enough to open the logs.
                    if (!clicker.hasPermission("axoprotectionblock.logs")
                            && !clicker.hasPermission("axoprotectionblock.admin.logs")
                            && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    // The final 0 opens the logs at their first page.
                    manager.openLogsMenu(clicker, regionId, adminView, page, origin, 0);
                });
        // The button appears only for chunk-claim regions while chunk claims exist and are
        // enabled. The null check comes first, so enabled() is never called on null.
        if (region.isChunkClaim() && manager.chunkClaims() != null && manager.chunkClaims().enabled()) {
            addAction(manager, player, holder, inventory, "chunk-claims", 26, Material.MAP,
                    "lang:menu.manage.items.chunk-claims.name", List.of("lang:menu.manage.items.chunk-claims.lore"), placeholders,
                    (clicker, event) -> manager.openChunkClaimsMenu(clicker, regionId, adminView, page, origin));
        }
        // Added only in the admin view and only if the viewer could manage backups at open time.
        if (adminView && manager.canManageBackups(player)) {
            addAction(manager, player, holder, inventory, "backups", 25, Material.BOOKSHELF,
                    "lang:menu.manage.items.backups.name", List.of("lang:menu.manage.items.backups.lore"), placeholders,
                    (clicker, event) -> {
                        // Checked again for the clicker when clicked, so a permission lost after
                        // the menu opened still blocks the action.
                        if (!manager.canManageBackups(clicker)) {
                            manager.messages().send(clicker, "no-permission");
                            return;
                        }
                        // adminView is passed as a literal true, since this button exists only in
                        // the admin view.
                        manager.openBackupsMenu(clicker, regionId, true, page, origin);
                    });
        }

        // The default is the fifth slot of the last row: if lastRowStart returns 45, the back
        // button goes to 49 unless config says otherwise.
        int backSlot = manager.menuConfig().slot("manage", "back", manager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, manager.menuConfig().item(
                player,
                "manage",
                "back",
                Material.BARRIER,
                "lang:menu.navigation.back.name",
                List.of(),
                placeholders
        ));
        // Returns to the parent list with the same view, page and origin this menu was opened
        // with.
        holder.setAction(backSlot, (clicker, event) -> manager.openProtectionParent(clicker, adminView, page, origin));

        // Runs only after every item and action is registered on the holder.
        manager.open(player, inventory);
    }

    private void addAction(
            MenuManager manager,
            Player viewer,
            MenuHolder holder,
            Inventory inventory,
            String item,
            int fallbackSlot,
            Material fallbackMaterial,
            String fallbackName,
            List<String> fallbackLore,
            Map<String, String> placeholders,
            BiConsumer<Player, InventoryClickEvent> action
    ) {
        // Config can move the item, so the slot is resolved first and used for both the item and
        // its action.
        int slot = manager.menuConfig().slot("manage", item, fallbackSlot);
        inventory.setItem(slot, manager.menuConfig().item(
                viewer,
                "manage",
                item,
                fallbackMaterial,
                fallbackName,
                fallbackLore,
                placeholders
        ));
        // Keyed by the resolved slot rather than fallbackSlot, so the click handler always matches
        // where the item really appears.
        holder.setAction(slot, action);
    }

    // Like addAction, but the given material is used as-is instead of only as a fallback.
    private void addDynamicAction(
            MenuManager manager,
            Player viewer,
            MenuHolder holder,
            Inventory inventory,
            String item,
            int fallbackSlot,
            Material material,
            String fallbackName,
            List<String> fallbackLore,
            Map<String, String> placeholders,
            BiConsumer<Player, InventoryClickEvent> action
    ) {
        int slot = manager.menuConfig().slot("manage", item, fallbackSlot);
        // Passes the state-based material through itemWithMaterial instead of item, so config
        // cannot replace the icon that shows the toggle state.
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(
                viewer,
                "manage",
                item,
                material,
                fallbackName,
                fallbackLore,
                placeholders
        ));
        holder.setAction(slot, action);
    }

    /**
     * Gathers the values for every placeholder name in this menu's title and items, mostly numbers
     * turned into text and status words in the player's language.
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
        // Bounds are inclusive, so the size adds one: min -5 and max 5 give 11 blocks.
        placeholders.put("size_x", Integer.toString(region.getMaxX() - region.getMinX() + 1));
        placeholders.put("size_y", Integer.toString(region.getMaxY() - region.getMinY() + 1));
        placeholders.put("size_z", Integer.toString(region.getMaxZ() - region.getMinZ() + 1));
        placeholders.put("min_x", Integer.toString(region.getMinX()));
        placeholders.put("min_y", Integer.toString(region.getMinY()));
        placeholders.put("min_z", Integer.toString(region.getMinZ()));
        placeholders.put("max_x", Integer.toString(region.getMaxX()));
        placeholders.put("max_y", Integer.toString(region.getMaxY()));
        placeholders.put("max_z", Integer.toString(region.getMaxZ()));
        // The primary owner plus all co-owners.
        placeholders.put("owners", Integer.toString(region.getCoOwners().size() + 1));
        // Counts only the co-owner list, without the primary owner counted in "owners" above.
        placeholders.put("co_owners", Integer.toString(region.getCoOwners().size()));
        placeholders.put("members", Integer.toString(region.getMembers().size()));
        placeholders.put("guests", Integer.toString(region.getGuests().size()));
        placeholders.put("chunks", Integer.toString(region.getClaimedChunkCount()));
        // Uses the localized enabled or disabled text for the viewer instead of a raw boolean.
        placeholders.put("hidden", manager.messages().plain(player, region.isHidden() ? "common.enabled" : "common.disabled"));
        placeholders.put("flight", manager.messages().plain(player, region.isFlightEnabled() ? "common.enabled" : "common.disabled"));
        // Unset messages get a readable "not set" text instead of an empty value.
        placeholders.put("enter_message", displayMessage(manager, player, region.getEnterMessage()));
        placeholders.put("leave_message", displayMessage(manager, player, region.getLeaveMessage()));
        placeholders.put("enter_message_status", manager.messages().plain(player, region.isEnterMessageEnabled() ? "common.enabled" : "common.disabled"));
        placeholders.put("leave_message_status", manager.messages().plain(player, region.isLeaveMessageEnabled() ? "common.enabled" : "common.disabled"));
        return placeholders;
    }

    private String displayMessage(MenuManager manager, Player player, String message) {
        // Null, empty and whitespace-only messages all count as unset and return the localized
        // common.not-set text; any other text is returned unchanged.
        if (message == null || message.isBlank()) {
            return manager.messages().plain(player, "common.not-set");
        }
        return message;
    }
}
