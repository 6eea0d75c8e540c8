/*
 * Builds and opens a menu for managing the chunks claimed by one protection region. It opens only
 * if the region exists and is a chunk claim, chunk claims are enabled, and the viewer may manage
 * it or, in admin view, may open admin menus. Each button's slot, material, name and lore come
 * from the "chunk-claims" menu config, with the hardcoded values as fallbacks. Click actions are
 * stored on the MenuHolder by slot. The add and remove buttons call the chunk-claim service and
 * then reopen a menu with the same region, view, page and origin, so the counts shown are rebuilt.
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

/** Manages chunk claims attached to an existing protection. */
public final class ChunkClaimsMenu {
    private final UUID regionId;
    private final boolean adminView;
    /**
     * Not used to page this menu; it is only passed on so that the reopened and parent menus
     * return to the same page.
     */
    private final int page;
    private final ProtectionMenuOrigin origin;

    ChunkClaimsMenu(UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        // Negative pages are clamped, so a page of -3 is stored as 0.
        this.page = Math.max(0, page);
        // A null origin is replaced by the default for the view mode, so the back and parent
        // navigation get a non-null origin whenever defaultFor returns one.
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    public void open(MenuManager manager, Player player) {
        ProtectionRegion region = manager.region(regionId).orElse(null);
        // A region that exists but is not a chunk claim gets the same not-found message as a
        // missing one.
        if (region == null || !region.isChunkClaim()) {
            manager.messages().send(player, "chunk-claim-not-found");
            return;
        }
        if (manager.chunkClaims() == null || !manager.chunkClaims().enabled()) {
            manager.messages().send(player, "chunk-claim-disabled");
            return;
        }
        // Admin view skips the ownership check and uses the admin check below instead, so each
        // view applies exactly one of the two checks.
        if (!adminView && !manager.canManage(player, region)) {
            manager.messages().send(player, "not-owner");
            return;
        }
        if (adminView && !manager.canOpenAdmin(player)) {
            manager.messages().send(player, "admin-only");
            return;
        }

        // Copied into a new map because the title and every item share these placeholders; the
        // fallback texts expect keys such as region, chunks, limit, available, material and
        // chunk_list.
        Map<String, String> placeholders = new HashMap<>(manager.chunkClaims().chunkPlaceholders(region, player));
        MenuHolder holder = new MenuHolder("chunk-claims");
        Inventory inventory = manager.createInventory(holder,
                manager.menuConfig().title(player, "chunk-claims", "&8Chunks de %region%", placeholders));
        manager.fillBottom(inventory);

        setItem(manager, player, holder, inventory, "info", 4, Material.MAP, "&bDatos de chunks",
                List.of("&7Protección: &f%region%", "&7Chunks: &f%chunks%&7/&f%limit%",
                        "&7Disponibles: &f%available%", "&7Bloque: &f%material%"), placeholders, null);
        setItem(manager, player, holder, inventory, "add", 11, Material.LIME_CONCRETE, "&aAñadir chunk actual",
                List.of("&7El chunk debe tocar esta protección."), placeholders, (clicker, event) -> {
                    manager.chunkClaims().addCurrentChunkToRegion(clicker, regionId);
                    manager.openChunkClaimsMenu(clicker, regionId, adminView, page, origin);
                });
        setItem(manager, player, holder, inventory, "remove", 13, Material.RED_CONCRETE, "&cEliminar chunk actual",
                List.of("&7No puede separar la protección."), placeholders, (clicker, event) -> {
                    manager.chunkClaims().removeCurrentChunkFromRegion(clicker, regionId);
                    // The region is looked up again after removal; if it no longer exists, this
                    // menu cannot open, so the parent protection menu opens instead.
                    if (manager.region(regionId).isPresent()) {
                        manager.openChunkClaimsMenu(clicker, regionId, adminView, page, origin);
                    } else {
                        manager.openProtectionParent(clicker, adminView, page, origin);
                    }
                });
        setItem(manager, player, holder, inventory, "chunks", 15, Material.FILLED_MAP, "&eChunks reclamados",
                List.of("&f%chunk_list%"), placeholders, null);
        // Uses the region object captured when the menu opened, not a fresh lookup.
        setItem(manager, player, holder, inventory, "teleport", 22, Material.ENDER_PEARL, "&dIr al bloque principal",
                List.of("&7Requiere permiso de teletransporte."), placeholders, (clicker, event) -> manager.teleportProtector(clicker, region));
        if (manager.menuConfig().isItemEnabled("chunk-claims", "back")) {
            // The default back slot is 4 past the value lastRowStart returns; for example, 45
            // gives slot 49.
            int backSlot = manager.menuConfig().slot("chunk-claims", "back", manager.lastRowStart(inventory) + 4);
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, "chunk-claims", "back", Material.BARRIER, "&cVolver", List.of(), placeholders));
                holder.setAction(backSlot, (clicker, event) -> manager.openProtectionManageMenu(clicker, regionId, adminView, page, origin));
            }
        }
        manager.open(player, inventory);
    }

    /**
     * Places one configurable button; a disabled item or a negative configured slot leaves the
     * slot untouched and binds no action.
     */
    private void setItem(MenuManager manager, Player viewer, MenuHolder holder, Inventory inventory, String item,
            int fallbackSlot, Material fallbackMaterial, String fallbackName, List<String> fallbackLore,
            Map<String, String> placeholders, BiConsumer<Player, InventoryClickEvent> action) {
        if (!manager.menuConfig().isItemEnabled("chunk-claims", item)) {
            return;
        }
        int slot = manager.menuConfig().slot("chunk-claims", item, fallbackSlot);
        if (slot < 0) {
            return;
        }
        inventory.setItem(slot, manager.menuConfig().item(viewer, "chunk-claims", item, fallbackMaterial, fallbackName, fallbackLore, placeholders));
        // Display-only items such as info and chunks pass a null action, so clicking them does
        // nothing.
        if (action != null) {
            holder.setAction(slot, action);
        }
    }
}
