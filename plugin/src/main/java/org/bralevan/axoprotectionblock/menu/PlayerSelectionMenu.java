/*
 * Builds a paged chest menu of online players who could be added to a region as co-owner or
 * member, according to `role`. `open` checks the region and the viewer's right to select, draws a
 * border, and places one head per candidate in the inner slots. Clicking a head hands the player
 * to `MenuManager.addSelectedPlayer`. The arrows reopen this selector on another page, and back
 * reopens the members menu with the stored page numbers and origin.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

final class PlayerSelectionMenu {

    private static final String MENU_ID = "player-selector";

    private final UUID regionId;
    private final PlayerSelectionRole role;
    private final boolean adminView;
    private final int parentPage;
    private final int memberPage;
    private final int selectorPage;
    private final ProtectionMenuOrigin origin;

    PlayerSelectionMenu(
            UUID regionId,
            PlayerSelectionRole role,
            boolean adminView,
            int parentPage,
            int memberPage,
            int selectorPage,
            ProtectionMenuOrigin origin
    ) {
        this.regionId = regionId;
        this.role = role;
        this.adminView = adminView;
        this.parentPage = Math.max(0, parentPage);
        this.memberPage = Math.max(0, memberPage);
        this.selectorPage = Math.max(0, selectorPage);
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    void open(MenuManager manager, Player player) {
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null) {
            manager.messages().send(player, "region-not-found");
            return;
        }

        if (!manager.canSelectPlayers(player, region, role)) {
            manager.messages().send(player, "no-permission");
            return;
        }

        // The role label comes from menu config under "roles.<key>", with a built-in Spanish
        // fallback chosen by whether the key is "co-owner".
        String roleName = manager.menuConfig().text(player, MENU_ID, "roles." + role.key(), role.key().equals("co-owner") ? "co-dueño" : "miembro", Map.of());
        Map<String, String> basePlaceholders = Map.of(
                "region", region.getName(),
                "owner", region.getOwnerName(),
                "role", roleName
        );

        MenuHolder holder = new MenuHolder(MENU_ID);
        // The context joins region id, role constant and requested page, e.g. "<uuid>:MEMBER:0".
        holder.setNavigationContext(regionId + ":" + role + ":" + selectorPage);

        Inventory inventory = manager.createInventory(
                holder,
                manager.menuConfig().title(player, MENU_ID, "&8Añadir %role%", basePlaceholders)
        );

        // The border is drawn before the heads and buttons so that the arrows and back button
        // placed later replace the border panes in their slots.
        decorateBorder(manager, player, inventory, basePlaceholders);

        // Only inner slots hold heads, e.g. a 54-slot inventory gives rows 1 to 4 by columns 1 to
        // 7, which is 28 heads per page.
        List<Integer> contentSlots = contentSlots(inventory.getSize());
        List<Player> candidates = candidates(player, region);

        int pageSize = Math.max(1, contentSlots.size());
        // With 30 candidates and 28 slots, `maxPage` is (30 - 1) / 28 = 1, and with no candidates
        // it is 0.
        int maxPage = candidates.isEmpty() ? 0 : (candidates.size() - 1) / pageSize;
        // A requested page beyond the last one is clamped to it; if players leave and page 5 is
        // requested with `maxPage` 1, page 1 shows candidates 28 and 29.
        int page = Math.min(selectorPage, maxPage);
        int start = page * pageSize;
        int end = Math.min(start + pageSize, candidates.size());

        for (int index = start; index < end; index++) {
            Player target = candidates.get(index);
            // `index - start` maps the candidate's place on this page onto the list of inner
            // slots.
            int slot = contentSlots.get(index - start);
            Map<String, String> placeholders = Map.of(
                    "player", target.getName(),
                    "player_uuid", target.getUniqueId().toString(),
                    "region", region.getName(),
                    "owner", region.getOwnerName(),
                    "role", roleName
            );

            inventory.setItem(slot, manager.menuConfig().item(
                    player,
                    MENU_ID,
                    "player",
                    Material.PLAYER_HEAD,
                    "&b%player%",
                    java.util.List.of("&7Añadir como &f%role%&7.", "&aHaz clic para seleccionar."),
                    placeholders
            ));

            // The click action holds the `Player` object captured when the menu was built and
            // passes it on with the stored role and pages.
            holder.setAction(slot, (clicker, event) -> manager.addSelectedPlayer(
                    clicker,
                    regionId,
                    target,
                    role,
                    adminView,
                    parentPage,
                    memberPage,
                    origin
            ));
        }

        // The empty notice appears only when nobody at all qualifies, not when a page happens to
        // be empty.
        if (candidates.isEmpty() && manager.menuConfig().isItemEnabled(MENU_ID, "empty")) {
            int emptySlot = manager.menuConfig().slot(MENU_ID, "empty", inventory.getSize() / 2);
            if (emptySlot >= 0) {
                inventory.setItem(emptySlot, manager.menuConfig().item(
                        player,
                        MENU_ID,
                        "empty",
                        Material.BARRIER,
                        "&cNo hay jugadores disponibles",
                        java.util.List.of(
                                "&7Solo aparecen jugadores conectados",
                                "&7que todavía se pueden añadir."
                        ),
                        basePlaceholders
                ));
            }
        }

        if (page > 0 && manager.menuConfig().isItemEnabled(MENU_ID, "previous")) {
            int slot = manager.menuConfig().slot(MENU_ID, "previous", inventory.getSize() - 9);
            if (slot >= 0) {
                inventory.setItem(slot, manager.menuConfig().item(player, MENU_ID, "previous", Material.ARROW, "&eAnterior", java.util.List.of(), basePlaceholders));
                // The arrows step from the clamped `page`, not from `selectorPage`, so a stale
                // page number cannot push navigation further out of range.
                holder.setAction(slot, (clicker, event) -> manager.openPlayerSelector(clicker, regionId, role, adminView, parentPage, memberPage, page - 1, origin));
            }
        }

        if ((page + 1) * pageSize < candidates.size() && manager.menuConfig().isItemEnabled(MENU_ID, "next")) {
            int slot = manager.menuConfig().slot(MENU_ID, "next", inventory.getSize() - 1);
            if (slot >= 0) {
                inventory.setItem(slot, manager.menuConfig().item(player, MENU_ID, "next", Material.ARROW, "&aSiguiente", java.util.List.of(), basePlaceholders));
                holder.setAction(slot, (clicker, event) -> manager.openPlayerSelector(clicker, regionId, role, adminView, parentPage, memberPage, page + 1, origin));
            }
        }

        if (manager.menuConfig().isItemEnabled(MENU_ID, "back")) {
            int slot = manager.menuConfig().slot(MENU_ID, "back", inventory.getSize() - 5);
            if (slot >= 0) {
                inventory.setItem(slot, manager.menuConfig().item(player, MENU_ID, "back", Material.BARRIER, "&cVolver", java.util.List.of(), basePlaceholders));
                holder.setAction(slot, (clicker, event) -> manager.openMembersMenuPage(clicker, regionId, adminView, parentPage, memberPage, origin));
            }
        }

        manager.open(player, inventory);
    }

    /**
     * Scans every online player, skips the viewer, keeps those `canAdd` accepts, and sorts them by
     * name ignoring case.
     */
    private List<Player> candidates(Player viewer, ProtectionRegion region) {
        List<Player> candidates = new java.util.ArrayList<>();
        for (Player candidate : Bukkit.getOnlinePlayers()) {
            if (candidate.getUniqueId().equals(viewer.getUniqueId())) {
                continue;
            }

            if (canAdd(region, candidate.getUniqueId())) {
                candidates.add(candidate);
            }
        }

        candidates.sort(Comparator.comparing(Player::getName, String.CASE_INSENSITIVE_ORDER));
        return candidates;
    }

    /**
     * The region owner is never offered for either role.
     */
    private boolean canAdd(ProtectionRegion region, UUID candidateId) {
        if (region.isOwner(candidateId)) {
            return false;
        }

        // The switch has no default branch, so it compiles only because `CO_OWNER` and `MEMBER`
        // are the only role constants. A co-owner candidate may still be a current member or a
        // banned player, while a member candidate must be none of co-owner, member or banned.
        return switch (role) {
            case CO_OWNER -> !region.isCoOwner(candidateId);
            case MEMBER -> !region.isCoOwner(candidateId) && !region.isMember(candidateId) && !region.isBanned(candidateId);
        };
    }

    private void decorateBorder(MenuManager manager, Player viewer, Inventory inventory, Map<String, String> placeholders) {
        if (!manager.menuConfig().isItemEnabled(MENU_ID, "border")) {
            return;
        }

        ItemStack border = manager.menuConfig().item(
                viewer,
                MENU_ID,
                "border",
                Material.LIGHT_BLUE_STAINED_GLASS_PANE,
                "&r",
                java.util.List.of(),
                placeholders
        );

        // Slots in the first or last row or in column 0 or 8 get the border; for 54 slots that is
        // 9 + 9 + 4 + 4 = 26 panes.
        int rows = inventory.getSize() / 9;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) {
                boolean edge = row == 0 || row == rows - 1 || column == 0 || column == 8;
                if (edge) {
                    inventory.setItem(row * 9 + column, border);
                }
            }
        }
    }

    /**
     * Returns the slots left inside the border, row by row from left to right, which is the order
     * heads are placed in.
     */
    private List<Integer> contentSlots(int inventorySize) {
        int rows = inventorySize / 9;
        List<Integer> slots = new ArrayList<>();
        for (int row = 1; row < rows - 1; row++) {
            for (int column = 1; column < 8; column++) {
                slots.add(row * 9 + column);
            }
        }
        return slots;
    }
}
