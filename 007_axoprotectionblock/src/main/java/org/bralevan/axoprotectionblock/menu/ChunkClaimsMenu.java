/*
 * Builds and opens an inventory menu for a region that is a chunk claim, with info, add, remove,
 * chunk list and teleport entries plus a back button. open runs its checks in a fixed order and
 * stops at the first failure after sending a message, so nothing is built unless all of them pass.
 * Every slot and item comes from the "chunk-claims" menu config, with the hard-coded values as
 * fallbacks. Click handlers are stored on the MenuHolder under the resolved slot, and add and
 * remove reopen the menu with the same region, view, page and origin so the placeholders are
 * rebuilt.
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

public final class ChunkClaimsMenu {
    private final UUID regionId;
    private final boolean adminView;
    /**
     * Page is never used for display here; it is only passed on so the menus reached from here can
     * return to the same page.
     */
    private final int page;
    private final ProtectionMenuOrigin origin;

    /**
     * Package-private. A negative page is clamped to zero (for example -2 becomes 0), and a null
     * origin is replaced by the default for the view, so the handlers never carry a null origin.
     */
    ChunkClaimsMenu(UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.page = Math.max(0, page);
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    public void open(MenuManager manager, Player player) {
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null || !region.isChunkClaim()) {
            manager.messages().send(player, "chunk-claim-not-found");
            return;
        }
        // A missing chunk-claim service is treated the same as a disabled one.
        if (manager.chunkClaims() == null || !manager.chunkClaims().enabled()) {
            manager.messages().send(player, "chunk-claim-disabled");
            return;
        }
        // Access depends on the view: the normal view needs canManage on the region, while the
        // admin view needs canOpenAdmin and skips canManage.
        if (!adminView && !manager.canManage(player, region)) {
            manager.messages().send(player, "not-owner");
            return;
        }
        if (adminView && !manager.canOpenAdmin(player)) {
            manager.messages().send(player, "admin-only");
            return;
        }

        // Copied into a new HashMap that then feeds the title and every item, so its values
        // describe the region as it stood when the menu opened.
        Map<String, String> placeholders = new HashMap<>(manager.chunkClaims().chunkPlaceholders(region, player));
        MenuHolder holder = new MenuHolder("chunk-claims");
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(
                player,
                "chunk-claims",
                "lang:menu.chunk-claims.title",
                placeholders));
        manager.fillBottom(inventory);

        // Info and chunks pass a null action, so setItem registers no click handler for their
        // slots.
        setItem(manager, player, holder, inventory, "info", 4, Material.MAP,
                "lang:menu.chunk-claims.items.info.name",
                List.of("lang:menu.chunk-claims.items.info.lore"),
                placeholders,
                null);

        setItem(manager, player, holder, inventory, "add", 11, Material.LIME_CONCRETE,
                "lang:menu.chunk-claims.items.add.name",
                List.of("lang:menu.chunk-claims.items.add.lore"),
                placeholders,
                (actionPlayer, event) -> {
                    manager.chunkClaims().addCurrentChunkToRegion(actionPlayer, regionId);
                    manager.openChunkClaimsMenu(actionPlayer, regionId, adminView, page, origin);
                });

        setItem(manager, player, holder, inventory, "remove", 13, Material.RED_CONCRETE,
                "lang:menu.chunk-claims.items.remove.name",
                List.of("lang:menu.chunk-claims.items.remove.lore"),
                placeholders,
                (actionPlayer, event) -> {
                    manager.chunkClaims().removeCurrentChunkFromRegion(actionPlayer, regionId);
                    // A removal may leave the region absent, and this menu's open would then only
                    // send chunk-claim-not-found, so the parent menu opens instead.
                    if (manager.region(regionId).isPresent()) {
                        manager.openChunkClaimsMenu(actionPlayer, regionId, adminView, page, origin);
                    } else {
                        manager.openProtectionParent(actionPlayer, adminView, page, origin);
                    }
                });

        setItem(manager, player, holder, inventory, "chunks", 15, Material.FILLED_MAP,
                "lang:menu.chunk-claims.items.chunks.name",
                List.of("lang:menu.chunk-claims.items.chunks.lore"),
                placeholders,
                null);

        // Uses the region object fetched at open time rather than looking it up again on click.
        setItem(manager, player, holder, inventory, "teleport", 22, Material.ENDER_PEARL,
                "lang:menu.chunk-claims.items.teleport.name",
                List.of("lang:menu.chunk-claims.items.teleport.lore"),
                placeholders,
                (actionPlayer, event) -> manager.teleportProtector(actionPlayer, region));

        // The fallback is four past the first slot of the last row; if lastRowStart returns 45,
        // the back button defaults to slot 49.
        int backSlot = manager.menuConfig().slot(
                "chunk-claims",
                "back",
                manager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, manager.menuConfig().item(
                player,
                "chunk-claims",
                "back",
                Material.BARRIER,
                "lang:menu.navigation.back.name",
                List.of(),
                placeholders));
        holder.setAction(backSlot, (actionPlayer, event) ->
                manager.openProtectionManageMenu(actionPlayer, regionId, adminView, page, origin));

        manager.open(player, inventory);
    }

    /**
     * Looks up the configured slot for the item key, falling back to fallbackSlot, and places the
     * configured item there. The action is bound to that same resolved slot, so clicks follow any
     * repositioning made in config.
     */
    private void setItem(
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
            BiConsumer<Player, InventoryClickEvent> action) {
        int slot = manager.menuConfig().slot("chunk-claims", item, fallbackSlot);
        inventory.setItem(slot, manager.menuConfig().item(
                viewer,
                "chunk-claims",
                item,
                fallbackMaterial,
                fallbackName,
                fallbackLore,
                placeholders));
        if (action != null) {
            holder.setAction(slot, action);
        }
    }
}
