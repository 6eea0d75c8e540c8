/*
 * Builds and opens the chest menu for managing a single protection region, then wires each
 * button's click to an action on the shared MenuManager. open checks that the region exists and
 * that the viewer may see it. It then computes one placeholder map for titles, names and lore, and
 * places each button at its configured slot, registering the click handler on the MenuHolder under
 * that same slot. Most handlers pass adminView, page and origin on to the MenuManager call so the
 * next menu can lead back to the same place. Several handlers end by reopening this menu to show
 * the new state. refreshViewButton redraws only the boundary-view button in a menu that is already
 * open.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;

/**
 * Stateless apart from its four final fields, so one instance can be opened again to rebuild the
 * whole menu from the region's current state.
 */
public final class ProtectionManageMenu {
    /**
     * Only the id is kept; the region is looked up again on every open, in each add helper and in
     * some click handlers, so a deleted region is noticed instead of stale data being used.
     */
    private final UUID regionId;
    private final boolean adminView;
    /**
     * The page the viewer came from, clamped to zero or more, and handed on so submenus and the
     * back button return to it.
     */
    private final int page;
    private final ProtectionMenuOrigin origin;

    public ProtectionManageMenu(UUID regionId, boolean adminView, int page) {
        // Derives the navigation origin from the view mode when the caller gives none.
        this(regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    public ProtectionManageMenu(UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        // Clamps negative pages, so a page of -3 is stored as 0.
        this.page = Math.max(0, page);
        // A null origin gets the same default as the three-argument constructor.
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    /**
     * Runs the access checks in a fixed order, sending one message and stopping at the first
     * failure. Then it fills the inventory and opens it only after every button and action has
     * been registered.
     */
    public void open(MenuManager manager, Player player) {
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null) {
            manager.messages().send(player, "region-not-found");
            return;
        }
        // In the player view, either managing rights or membership passes. A member who cannot
        // manage still gets in, but the add helpers then show such a player only the home and
        // protector buttons, plus the info and back items.
        if (!adminView && !manager.canManage(player, region) && !region.isMember(player.getUniqueId())) {
            manager.messages().send(player, "not-owner");
            return;
        }
        // The admin view ignores ownership and depends only on the admin-open check.
        if (adminView && !manager.canOpenAdmin(player)) {
            manager.messages().send(player, "admin-only");
            return;
        }
        // Computed once and shared by the title, every button and the holder, so all of them show
        // the same snapshot of the region.
        Map<String, String> placeholders = regionPlaceholders(manager, player, region);
        MenuHolder holder = new MenuHolder("manage");
        // The region id string is stored as navigation context on the holder.
        holder.setNavigationContext(regionId.toString());
        holder.setPlaceholders(placeholders);
        Inventory inventory = manager.createInventory(holder,
                manager.menuConfig().title(player, "manage", "&8%region%", placeholders));
        // Filling the bottom happens before the buttons are placed, so a button configured into a
        // filled slot replaces the filler item there.
        manager.fillBottom(inventory);
        if (manager.menuConfig().isItemEnabled("manage", "info")) {
            // The config may move the info item. A negative slot hides it, and 4 is used when no
            // slot is configured.
            int infoSlot = manager.menuConfig().slot("manage", "info", 4);
            if (infoSlot >= 0) {
                inventory.setItem(infoSlot, manager.menuConfig().item(player, "manage", "info", Material.PAPER, "&b&lDATOS DE LA PROTECCIÓN",
                        List.of(
                                "&8Resumen de esta región",
                                "",
                                "&bIdentidad",
                                "&7Nombre: &f%region%",
                                "&7Dueño principal: &f%owner%",
                                "",
                                "&bAcceso",
                                "&7Dueños totales: &f%owners%",
                                "&7Co-dueños: &f%co_owners%",
                                "&7Miembros: &f%members%",
                                "&7Invitados: &f%guests%",
                                "",
                                "&bTerreno",
                                "&7Mundo: &f%world%",
                                "&7Área X/Z: &a%size_x%x%size_z%",
                                "&7Altura: &a%size_y%",
                                "&7Centro: &f%x%, %y%, %z%",
                                "&7Límites: &3%min_x%, %min_z% &7-> &3%max_x%, %max_z%",
                                "",
                                "&7Oculto: &f%hidden% &8| &7Vuelo: &f%flight%"), placeholders));
                // Reads back the item just placed and overwrites the slot with a copy that has
                // merge details appended, so this step must follow the setItem above.
                inventory.setItem(infoSlot, manager.menuConfig().appendMergeInfo(
                        player, "manage", inventory.getItem(infoSlot), region, manager.regions()));
            }
        }
        // Home and protector are the two buttons addAction shows even to viewers who cannot manage
        // the region.
        addAction(manager, player, holder, inventory, "home", 10, Material.ENDER_PEARL, "&dIr al home", List.of(),
                placeholders, (clicker, event) -> manager.teleportHome(clicker, region));

        // Subzones appear only when the plugin instance is AxoProtectionBlock, its subzone service
        // exists and that service reports itself enabled. The click runs through the service's
        // safely wrapper.
        if (manager.plugin() instanceof AxoProtectionBlock axo
                && axo.subzoneService() != null
                && axo.subzoneService().enabled()) {
            addAction(manager, player, holder, inventory, "subzones", 34, Material.LODESTONE, "&bSubzonas", List.of(),
                    placeholders, (clicker, event) -> axo.subzoneService().safely(clicker,
                            () -> manager.openSubzonesMenu(clicker, regionId)));
        }

        addAction(manager, player, holder, inventory, "protector", 11, Material.COMPASS,
                "&aIr al bloque protector", List.of(), placeholders,
                (clicker, event) -> manager.teleportProtector(clicker, region));
        // This and the following handlers pass adminView, page and origin so the submenu can route
        // back here.
        addAction(manager, player, holder, inventory, "members", 12, Material.PLAYER_HEAD,
                "&eMiembros", List.of(), placeholders,
                (clicker, event) -> manager.openMembersMenu(clicker, regionId, adminView, page, origin));
        addAction(manager, player, holder, inventory, "flags", 13, Material.REPEATER,
                "&6Configurar flags", List.of(), placeholders,
                (clicker, event) -> manager.openFlagPermissionsMenu(clicker, regionId, adminView, page, origin));
        addAction(manager, player, holder, inventory, "set-home", 14, Material.LODESTONE,
                "&bEstablecer home", List.of("&7Debes estar dentro de esta protección."), placeholders,
                (clicker, event) -> manager.setHomeAtPlayerLocation(clicker, regionId, adminView, page, origin));
        // The rename handler checks rights again at click time and accepts management rights, the
        // rename permission or the admin permission.
        addAction(manager, player, holder, inventory, "rename", 15, Material.NAME_TAG,
                "&aRenombrar", List.of(), placeholders, (clicker, event) -> {
                    if (!manager.canManage(clicker, region)
                            && !clicker.hasPermission("axoprotectionblock.rename")
                            && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.requestRename(clicker, regionId, adminView, page, origin);
                });
        addAction(manager, player, holder, inventory, "delete", 16, Material.TNT,
                "&cEliminar protección", List.of("&7Requiere confirmación."), placeholders,
                (clicker, event) -> manager.openConfirmDelete(clicker, regionId, adminView, page, origin));

        // The material is picked from the region's state when the menu is built: lime dye when the
        // hologram is on, gray when it is off. The click handler requires management rights or the
        // admin permission.
        addDynamicAction(manager, player, holder, inventory, "hologram-toggle", 19,
                region.isHologramEnabled() ? Material.LIME_DYE : Material.GRAY_DYE, "&aHolograma flotante",
                List.of("&7Estado: &f%hologram_status%", "&eHaz clic para alternar."), placeholders, (clicker, event) -> {
                    if (!manager.canManage(clicker, region)
                            && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.toggleHologram(clicker, regionId, adminView, page, origin);
                });
        // The final boolean chooses the message: true for enter, false for leave. Both toggles
        // require canEditMessages.
        addDynamicAction(manager, player, holder, inventory, "enter-message-toggle", 20,
                region.isEnterMessageEnabled() ? Material.LIME_DYE : Material.GRAY_DYE, "&aMostrar entrada",
                List.of("&7Estado: &f%enter_message_status%", "&eHaz clic para alternar."), placeholders, (clicker, event) -> {
                    if (!manager.canEditMessages(clicker, region)) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.toggleMessageEnabled(clicker, regionId, adminView, page, origin, true);
                });
        addDynamicAction(manager, player, holder, inventory, "leave-message-toggle", 21,
                region.isLeaveMessageEnabled() ? Material.LIME_DYE : Material.GRAY_DYE, "&aMostrar salida",
                List.of("&7Estado: &f%leave_message_status%", "&eHaz clic para alternar."), placeholders, (clicker, event) -> {
                    if (!manager.canEditMessages(clicker, region)) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.toggleMessageEnabled(clicker, regionId, adminView, page, origin, false);
                });
        // Hiding needs management rights, the hide permission or the admin permission when
        // clicked.
        addAction(manager, player, holder, inventory, "hide", 22,
                Material.ENDER_EYE, "&bOcultar bloque", List.of("&7Actual: &f%hidden%", "&eHaz clic para alternar."), placeholders,
                (clicker, event) -> {
                    if (!manager.canManage(clicker, region)
                            && !clicker.hasPermission("axoprotectionblock.hide")
                            && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.toggleHidden(clicker, regionId, adminView, page, origin);
                });

        // The lore shows the current text and the placeholder names that a custom message may use.
        // Editing is gated on canEditMessages, and true selects the enter message.
        addAction(manager, player, holder, inventory, "enter-message", 23, Material.OAK_SIGN,
                "&bMensaje de entrada", List.of("&7Estado: &f%enter_message_status%", "&7Actual: &f%enter_message%", "",
                        "&8Placeholders disponibles:", "&7%message_placeholders_primary%", "&7%message_placeholders_size%", "&eHaz clic para editar."),
                placeholders,
                (clicker, event) -> {
                    if (!manager.canEditMessages(clicker, region)) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.requestEditMessage(clicker, regionId, adminView, page, origin, true);
                });
        // Same flow as the enter-message button, with false selecting the leave message.
        addAction(manager, player, holder, inventory, "leave-message", 24, Material.SPRUCE_SIGN,
                "&bMensaje de salida", List.of("&7Estado: &f%leave_message_status%", "&7Actual: &f%leave_message%", "",
                        "&8Placeholders disponibles:", "&7%message_placeholders_primary%", "&7%message_placeholders_size%", "&eHaz clic para editar."),
                placeholders,
                (clicker, event) -> {
                    if (!manager.canEditMessages(clicker, region)) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.requestEditMessage(clicker, regionId, adminView, page, origin, false);
                });

        // The logs button is placed only for managers, but the click also requires one of the
        // three log or admin permissions.
        addAction(manager, player, holder, inventory, "logs", 25, Material.PAPER,
                "&eLogs de la protección", List.of(
                        "&7Mira el historial de acciones",
                        "&7realizadas dentro de esta protección.",
                        "",
                        "&aHaz clic para abrir"
                ), placeholders,
                (clicker, event) -> {
                    if (!clicker.hasPermission("axoprotectionblock.logs")
                            && !clicker.hasPermission("axoprotectionblock.admin.logs")
                            && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    // The trailing 0 opens the logs at their first page, while page still records
                    // where this menu came from.
                    manager.openLogsMenu(clicker, regionId, adminView, page, origin, 0);
                });

        // Chunk management shows only for regions claimed by chunk and only while the chunk-claim
        // service exists and is enabled.
        if (region.isChunkClaim() && manager.chunkClaims() != null && manager.chunkClaims().enabled()) {
            addAction(manager, player, holder, inventory, "chunk-claims", 33, Material.MAP, "&aChunks", List.of(
                    "&7Administra chunks reclamados.",
                    "&7Actual: &f%chunks%"), placeholders,
                    (clicker, event) -> manager.openChunkClaimsMenu(clicker, regionId, adminView, page, origin));
        }
        // Backups are offered only in the admin view to a viewer allowed to manage them. The click
        // checks that right again, and true keeps the backups menu in admin mode.
        if (adminView && manager.canManageBackups(player)) {
            addAction(manager, player, holder, inventory, "backups", 30, Material.BOOKSHELF,
                    "&bBackups", List.of(
                            "&7Gestiona copias de seguridad",
                            "&7guardadas de esta protección.",
                            "",
                            "&aHaz clic para abrir"
                    ), placeholders,
                    (clicker, event) -> {
                        if (!manager.canManageBackups(clicker)) {
                            manager.messages().send(clicker, "no-permission");
                            return;
                        }
                        manager.openBackupsMenu(clicker, regionId, true, page, origin);
                    });
        }
        // The boundary-view icon reflects whether this viewer is currently showing the region's
        // limits.
        Material viewMaterial = viewMaterial(manager, player, regionId, placeholders);
        addAction(manager, player, holder, inventory, "view-toggle", 31, viewMaterial,
                "&bLímites: %view_status%", List.of("&7Estado: &f%view_status%", "&eHaz clic para alternar."), placeholders,
                (clicker, event) -> manager.toggleView(clicker, regionId, adminView, page, origin));

        // Merge controls are left out for chunk-claim regions.
        if (!region.isChunkClaim()) {
            addDynamicAction(manager, player, holder, inventory, "merge-auto-toggle", 32,
                    region.isAutoMergeEnabled() ? Material.LIME_DYE : Material.GRAY_DYE, "&aMerge automático",
                    List.of("&7Estado: &f%auto_merge%", "&7Grupo actual: &f%merge_group%", "",
                            "&7Permite que esta protección se una", "&7a otras protecciones adyacentes.",
                            "", "&eHaz clic para alternar."),
                    placeholders,
                    (clicker, event) -> {
                        // The region is fetched at click time; if it has been deleted in the
                        // meantime, the handler sends the no-permission message.
                        ProtectionRegion current = manager.region(regionId).orElse(null);
                        if (current == null || (!manager.canManage(clicker, current)
                                && !clicker.hasPermission("axoprotectionblock.admin"))) {
                            manager.messages().send(clicker, "no-permission");
                            return;
                        }
                        // After toggling, the menu is reopened so the dye colour and placeholders
                        // show the new state. If there is no merge manager, the click does
                        // nothing.
                        if (manager.plugin() instanceof AxoProtectionBlock axoMerge && axoMerge.mergeManager() != null) {
                            axoMerge.mergeManager().toggleAutoMerge(current, clicker);
                            manager.openProtectionManageMenu(clicker, regionId, adminView, page, origin);
                        }
                    });

            if (region.isMerged()) {
                // A second click within 10 seconds of the first confirms the separation
                long[] unlinkConfirmationUntil = {0L};
                addAction(manager, player, holder, inventory, "merge-unlink", 41, Material.SHEARS,
                        "&cSeparar del Merge", List.of("&7Estado del Merge: &f%is_merged%", "&7Grupo: &f%merge_group%", "",
                                "&7Separa esta protección del grupo", "&7para que sea independiente.",
                                "&7El merge automático se desactivará.", "", "&cHaz clic para separar."),
                        placeholders,
                        (clicker, event) -> {
                            ProtectionRegion current = manager.region(regionId).orElse(null);
                            if (current == null || (!manager.canManage(clicker, current)
                                    && !clicker.hasPermission("axoprotectionblock.admin"))) {
                                manager.messages().send(clicker, "no-permission");
                                return;
                            }
                            long now = System.currentTimeMillis();
                            // Trace: first click at now=1000 sets the deadline to 11000 and only
                            // asks for confirmation. A click at 5000 is not past 11000, so the
                            // separation proceeds; a click at 12000 would arm the window again
                            // instead.
                            if (now > unlinkConfirmationUntil[0]) {
                                unlinkConfirmationUntil[0] = now + 10_000L;
                                manager.messages().send(clicker, "merge-confirm-separate");
                                return;
                            }
                            // Cleared before separating, so a later click needs a fresh
                            // confirmation.
                            unlinkConfirmationUntil[0] = 0L;
                            if (manager.plugin() instanceof AxoProtectionBlock axoMerge && axoMerge.mergeManager() != null) {
                                axoMerge.mergeManager().separateFromMerge(current, clicker);
                                manager.openProtectionManageMenu(clicker, regionId, adminView, page, origin);
                            }
                        });
            }
        }

        if (manager.menuConfig().isItemEnabled("manage", "back")) {
            // Without a configured slot, the back button goes four slots past lastRowStart, which
            // is the middle of a nine-wide chest row.
            int backSlot = manager.menuConfig().slot("manage", "back", manager.lastRowStart(inventory) + 4);
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, "manage", "back", Material.BARRIER,
                        "&cVolver", List.of(), placeholders));
                // The back button returns to the parent protection list with the same mode, page
                // and origin.
                holder.setAction(backSlot, (clicker, event) -> manager.openProtectionParent(clicker, adminView, page, origin));
            }
        }
        // Opened last, so the player never sees a partly built menu.
        manager.open(player, inventory);
    }

    /**
     * Places a configurable button and binds its click handler to the same slot. It skips the
     * button when the region is gone, when the viewer cannot manage it (except for home and
     * protector), when the config disables it, or when the configured slot is negative.
     */
    private void addAction(MenuManager manager, Player viewer, MenuHolder holder, Inventory inventory, String item,
                           int fallbackSlot, Material fallbackMaterial, String fallbackName, List<String> fallbackLore,
                           Map<String, String> placeholders, BiConsumer<Player, InventoryClickEvent> action) {
        ProtectionRegion current = manager.region(regionId).orElse(null);
        if (current == null || (!manager.canManage(viewer, current) && !item.equals("home") && !item.equals("protector")))
            return;
        if (!manager.menuConfig().isItemEnabled("manage", item))
            return;
        int slot = manager.menuConfig().slot("manage", item, fallbackSlot);
        if (slot < 0)
            return;
        // Config values for material, name and lore win over the fallbacks passed in, with the
        // shared placeholders applied.
        inventory.setItem(slot, manager.menuConfig().item(viewer, "manage", item, fallbackMaterial, fallbackName, fallbackLore, placeholders));
        holder.setAction(slot, action);
    }

    /**
     * Works like addAction but passes a state-dependent material through itemWithMaterial and has
     * no exemption for non-managers. Toggle buttons built this way are therefore hidden from
     * anyone without management rights.
     */
    private void addDynamicAction(MenuManager manager, Player viewer, MenuHolder holder, Inventory inventory, String item,
                                  int fallbackSlot, Material material, String fallbackName, List<String> fallbackLore,
                                  Map<String, String> placeholders, BiConsumer<Player, InventoryClickEvent> action) {
        ProtectionRegion current = manager.region(regionId).orElse(null);
        if (current == null || !manager.canManage(viewer, current))
            return;
        if (!manager.menuConfig().isItemEnabled("manage", item))
            return;
        int slot = manager.menuConfig().slot("manage", item, fallbackSlot);
        if (slot < 0)
            return;
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(viewer, "manage", item, material, fallbackName, fallbackLore, placeholders));
        holder.setAction(slot, action);
    }

    /**
     * Redraws only the view-toggle button in a menu that is already open, for use after the
     * viewing state changes without a full rebuild. The click action already bound to the slot is
     * left untouched.
     */
    static void refreshViewButton(MenuManager manager, Player player, MenuHolder holder, Inventory inventory, ProtectionRegion region) {
        if (!manager.menuConfig().isItemEnabled("manage", "view-toggle"))
            return;
        int slot = manager.menuConfig().slot("manage", "view-toggle", 31);
        // Unlike open, this checks the slot against the inventory size, so a configured slot
        // beyond the menu is skipped instead of being written.
        if (slot < 0 || slot >= inventory.getSize())
            return;
        Map<String, String> placeholders = regionPlaceholders(manager, player, region);
        // Replaces the holder's placeholder map with a fresh one, so later lookups see the new
        // view status.
        holder.setPlaceholders(placeholders);
        inventory.setItem(slot, manager.menuConfig().item(player, "manage", "view-toggle", viewMaterial(manager, player, region.getId(), placeholders),
                "&bLímites: %view_status%", List.of("&7Estado: &f%view_status%", "&eHaz clic para alternar."), placeholders));
    }

    /**
     * Reads the configured material name for the current on or off state and falls back to lime
     * dye when viewing and gray dye otherwise. A name that matches nothing, is not an item, or is
     * air also gets the fallback.
     */
    private static Material viewMaterial(MenuManager manager, Player player, UUID regionId, Map<String, String> placeholders) {
        boolean viewing = manager.isViewing(player, regionId);
        Material material = Material.matchMaterial(manager.menuConfig().text(player, "manage",
                "items.view-toggle." + (viewing ? "on-material" : "off-material"), viewing ? "LIME_DYE" : "GRAY_DYE", placeholders));
        // For example, configuring AIR as on-material yields LIME_DYE, while a valid item name
        // such as DIAMOND is used as given.
        return material == null || !material.isItem() || MaterialCompatibility.isAir(material)
                ? (viewing ? Material.LIME_DYE : Material.GRAY_DYE)
                : material;
    }

    /**
     * Builds the placeholder map used by this menu's titles, names and lore. On/off values are
     * localized through the message files, and sizes are derived from the region bounds.
     */
    private static Map<String, String> regionPlaceholders(MenuManager manager, Player player, ProtectionRegion region) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("region", region.getName());
        // The view status text comes from the menu config under view-status.on or view-status.off,
        // defaulting to a coloured ON or OFF.
        placeholders.put("view_status", manager.menuConfig().text(player, "manage", "view-status." + (manager.isViewing(player, region.getId()) ? "on" : "off"),
                manager.isViewing(player, region.getId()) ? "&aON" : "&cOFF", Map.of()));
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
        // Bounds are inclusive, so a region from minX=-10 to maxX=10 has a size_x of 21 blocks.
        placeholders.put("size_x", Integer.toString(region.getMaxX() - region.getMinX() + 1));
        placeholders.put("size_y", Integer.toString(region.getMaxY() - region.getMinY() + 1));
        placeholders.put("size_z", Integer.toString(region.getMaxZ() - region.getMinZ() + 1));
        placeholders.put("min_x", Integer.toString(region.getMinX()));
        placeholders.put("min_y", Integer.toString(region.getMinY()));
        placeholders.put("min_z", Integer.toString(region.getMinZ()));
        placeholders.put("max_x", Integer.toString(region.getMaxX()));
        placeholders.put("max_y", Integer.toString(region.getMaxY()));
        placeholders.put("max_z", Integer.toString(region.getMaxZ()));
        // Total owners counts the co-owners plus the main owner, so 2 co-owners give 3.
        placeholders.put("owners", Integer.toString(region.getCoOwners().size() + 1));
        placeholders.put("co_owners", Integer.toString(region.getCoOwners().size()));
        placeholders.put("members", Integer.toString(region.getMembers().size()));
        placeholders.put("guests", Integer.toString(region.getGuests().size()));
        placeholders.put("chunks", Integer.toString(region.getClaimedChunkCount()));
        placeholders.put("hidden", manager.messages().plain(player, region.isHidden() ? "common.enabled" : "common.disabled"));
        placeholders.put("flight", manager.messages().plain(player, region.isFlightEnabled() ? "common.enabled" : "common.disabled"));
        placeholders.put("hologram", manager.messages().plain(player, region.isHologramEnabled() ? "common.enabled" : "common.disabled"));
        // Holds the same value as hologram, under the key the hologram toggle's lore uses.
        placeholders.put("hologram_status", manager.messages().plain(player, region.isHologramEnabled() ? "common.enabled" : "common.disabled"));
        placeholders.put("enter_message", displayMessage(manager, player, region.getEnterMessage()));
        placeholders.put("leave_message", displayMessage(manager, player, region.getLeaveMessage()));
        // These two values are literal lists of the placeholder names usable in enter and leave
        // messages, shown as help text in the message buttons' lore.
        placeholders.put("message_placeholders_primary", "%prefix%, %player%, %region%, %owner%");
        placeholders.put("message_placeholders_size", "%radius%, %x_radius%, %y_radius%, %z_radius%");
        placeholders.put("enter_message_status", manager.messages().plain(player, region.isEnterMessageEnabled() ? "common.enabled" : "common.disabled"));
        placeholders.put("leave_message_status", manager.messages().plain(player, region.isLeaveMessageEnabled() ? "common.enabled" : "common.disabled"));
        placeholders.put("auto_merge", manager.messages().plain(player, region.isAutoMergeEnabled() ? "common.enabled" : "common.disabled"));
        placeholders.put("is_merged", manager.messages().plain(player, region.isMerged() ? "common.yes" : "common.no"));
        // Shows only the first 8 characters of the merge group UUID's string form, or the
        // localized none text when the region has no group.
        placeholders.put("merge_group", region.getMergeGroupId() == null
                ? manager.messages().plain(player, "common.none")
                : region.getMergeGroupId().toString().substring(0, 8));
        // A null or blank server id is shown as local.
        placeholders.put("server", region.getServerId() == null || region.getServerId().isBlank() ? "local" : region.getServerId());
        return placeholders;
    }

    /**
     * Turns a null or blank enter or leave message into the localized not-set text, so the lore
     * never shows an empty value.
     */
    private static String displayMessage(MenuManager manager, Player player, String message) {
        return message == null || message.isBlank() ? manager.messages().plain(player, "common.not-set") : message;
    }
}
