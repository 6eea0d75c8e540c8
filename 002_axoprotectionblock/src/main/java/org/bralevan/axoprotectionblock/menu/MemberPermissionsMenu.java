/*
 * Builds and opens a paged chest menu where a region manager switches each visible permission
 * flag, plus flight when offered, on or off for one member of a protection region. open checks
 * that the region and member exist and that the viewer may manage the region. It then lists the
 * flags, with flight placed first as item zero, and fills the current page with navigation and
 * removal buttons in the last row. Every button stores a click action on the MenuHolder that calls
 * back into MenuManager with this menu's region, member, pages, origin and return mode.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

/**
 * Menú paginado que muestra los permisos de un miembro de una región.
 */
public final class MemberPermissionsMenu {

    private final UUID regionId;
    private final UUID memberId;
    private final boolean adminView;
    /**
     * Page of the parent list menu, handed back when returning to it; clamped to zero or more by
     * the constructor.
     */
    private final int parentPage;
    /**
     * Requested page of this menu; open clamps it again against the real page count.
     */
    private final int memberPage;
    private final ProtectionMenuOrigin origin;
    /**
     * When true, back and the not-found path return to the member flags menu and the remove-member
     * button is not shown.
     */
    private final boolean returnToFlagPermissions;

    public MemberPermissionsMenu(UUID regionId, UUID memberId, boolean adminView, int parentPage, int memberPage, ProtectionMenuOrigin origin) {
        // Defaults to returning to the members list.
        this(regionId, memberId, adminView, parentPage, memberPage, origin, false);
    }

    public MemberPermissionsMenu(UUID regionId, UUID memberId, boolean adminView, int parentPage, int memberPage, ProtectionMenuOrigin origin, boolean returnToFlagPermissions) {
        this.regionId = regionId;
        this.memberId = memberId;
        this.adminView = adminView;
        this.parentPage = Math.max(0, parentPage);
        this.memberPage = Math.max(0, memberPage);
        // A null origin falls back to the default for the admin or owner view.
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
        this.returnToFlagPermissions = returnToFlagPermissions;
    }

    public void open(MenuManager manager, Player player) {
        Optional<ProtectionRegion> regionOptional = manager.region(regionId);
        if (regionOptional.isEmpty()) {
            manager.messages().send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = regionOptional.get();
        // Runs only after the region lookup succeeds, so a missing region reports region-not-found
        // rather than not-owner.
        if (!manager.canManage(player, region)) {
            manager.messages().send(player, "not-owner");
            return;
        }
        // The members map is keyed by UUID; a null name means the member is no longer in the
        // region, so the parent menu is reopened instead of leaving the player without a menu.
        String memberName = region.getMembers().get(memberId);
        if (memberName == null) {
            manager.messages().send(player, "member-not-found", manager.placeholders("player", memberId.toString()));
            openParentMenu(manager, player);
            return;
        }

        // Map.of throws on null values, so region and owner names must be non-null; the map is
        // immutable, which is why statusPlaceholders copies it.
        Map<String, String> basePlaceholders = Map.of(
            "region", region.getName(),
            "owner", region.getOwnerName(),
            "player", memberName
        );

        // Hidden flags are dropped before counting, so paging and slots cover only the flags
        // actually shown.
        List<ProtectionFlag> availableFlags = manager.secondaryPermissionFlags(region).stream()
            .filter(flag -> !manager.menuConfig().isFlagHidden(flag))
            .toList();

        boolean flightAvailable = manager.isFlightAvailable(region) && !manager.menuConfig().isFlightHidden();
        // Flight, when offered, takes one extra item at index zero ahead of the flags.
        int totalItems = availableFlags.size() + (flightAvailable ? 1 : 0);

        MenuHolder holder = new MenuHolder("member-permissions");
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(player, "member-permissions", "lang:menu.member-permissions.title", basePlaceholders), totalItems);
        manager.fillBottom(inventory);

        // Items fill every slot before the last row, so the page size equals that row's start
        // index; a 54-slot inventory gives 45 per page.
        int pageSize = manager.lastRowStart(inventory);
        // With 50 items and 45 per page this gives 2 pages; with no items it still gives 1, so an
        // empty menu opens on page zero.
        int totalPages = Math.max(1, (int) Math.ceil((double) totalItems / pageSize));
        // Clamps a stale page number, so a stored page 5 with 2 pages opens page 1.
        int currentPage = Math.max(0, Math.min(memberPage, totalPages - 1));
        int start = currentPage * pageSize;
        // Page 1 of 50 items gives start 45 and end 50, filling slots 0 to 4.
        int end = Math.min(totalItems, start + pageSize);

        for (int i = start; i < end; i++) {
            int slot = i - start;
            // Flight sits at global index 0, so it appears only on the first page.
            if (flightAvailable && i == 0) {
                addFlightToggle(manager, player, inventory, holder, region, slot, basePlaceholders, currentPage);
                continue;
            }
            // Shifts by one when flight occupies index 0, so the first flag is index 0 of
            // availableFlags.
            int flagIndex = flightAvailable ? i - 1 : i;
            ProtectionFlag flag = availableFlags.get(flagIndex);
            addFlagToggle(manager, player, inventory, holder, region, slot, flag, basePlaceholders, currentPage);
        }

        if (currentPage > 0) {
            // Config may move the button; the default is the first slot of the last row.
            int previousSlot = manager.menuConfig().slot("member-permissions", "previous", manager.lastRowStart(inventory));
            inventory.setItem(previousSlot, manager.menuConfig().item(player, "member-permissions", "previous", Material.ARROW, "lang:menu.navigation.previous.name", List.of(), basePlaceholders));
            holder.setAction(previousSlot, (clicker, event) -> manager.openMemberPermissionsMenu(clicker, regionId, memberId, adminView, parentPage, currentPage - 1, origin, returnToFlagPermissions));
        }
        int backSlot = manager.menuConfig().slot("member-permissions", "back", manager.lastRowStart(inventory));
        inventory.setItem(backSlot, manager.menuConfig().item(player, "member-permissions", "back", Material.BARRIER, "lang:menu.navigation.back.name", List.of(), basePlaceholders));
        holder.setAction(backSlot, (clicker, event) -> openParentMenu(manager, clicker));
        if (!returnToFlagPermissions) {
            // Default slot is the middle of the last row (start plus 4); next defaults to the last
            // slot (start plus 8).
            int removeSlot = manager.menuConfig().slot("member-permissions", "remove-member", manager.lastRowStart(inventory) + 4);
            inventory.setItem(removeSlot, manager.menuConfig().item(player, "member-permissions", "remove-member", Material.REDSTONE_BLOCK, "lang:menu.member-permissions.items.remove-member.name", List.of("lang:menu.member-permissions.items.remove-member.lore"), basePlaceholders));
            // The confirm flow gets no return mode, since this button exists only when returning
            // to the members list.
            holder.setAction(removeSlot, (clicker, event) -> manager.openConfirmRemoveMember(clicker, regionId, memberId, adminView, parentPage, currentPage, origin));
        }
        if (currentPage < totalPages - 1) {
            int nextSlot = manager.menuConfig().slot("member-permissions", "next", manager.lastRowStart(inventory) + 8);
            inventory.setItem(nextSlot, manager.menuConfig().item(player, "member-permissions", "next", Material.ARROW, "lang:menu.navigation.next.name", List.of(), basePlaceholders));
            holder.setAction(nextSlot, (clicker, event) -> manager.openMemberPermissionsMenu(clicker, regionId, memberId, adminView, parentPage, currentPage + 1, origin, returnToFlagPermissions));
        }
        // Opened only after every item and action is set, so no click lands on an unregistered
        // slot.
        manager.open(player, inventory);
    }

    private void openParentMenu(MenuManager manager, Player player) {
        if (returnToFlagPermissions) {
            // Both pages are passed so the parent can restore its own list position.
            manager.openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
        } else {
            manager.openMembersMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
        }
    }

    private void addFlightToggle(MenuManager manager, Player player, Inventory inventory, MenuHolder holder, ProtectionRegion region, int slot, Map<String, String> basePlaceholders, int currentMemberPage) {
        // A member with no stored flight value is shown as enabled.
        boolean enabled = region.memberFlightValue(memberId).orElse(true);
        Map<String, String> placeholders = statusPlaceholders(manager, player, basePlaceholders, enabled);
        placeholders.put("flag", manager.messages().plain(player, "flag-label.FLIGHT"));
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(
            player,
            "member-permissions",
            enabled ? "enabled" : "disabled",
            Material.FEATHER,
            enabled ? "lang:menu.member-permissions.items.enabled.name" : "lang:menu.member-permissions.items.disabled.name",
            List.of(enabled ? "lang:menu.member-permissions.items.enabled.lore" : "lang:menu.member-permissions.items.disabled.lore"),
            placeholders
        ));
        // The action carries the page shown and the return mode so the manager can reopen this
        // same view after toggling.
        holder.setAction(slot, (clicker, event) -> manager.toggleMemberFlight(clicker, regionId, memberId, adminView, parentPage, currentMemberPage, origin, returnToFlagPermissions));
    }

    private void addFlagToggle(MenuManager manager, Player player, Inventory inventory, MenuHolder holder, ProtectionRegion region, int slot, ProtectionFlag flag, Map<String, String> basePlaceholders, int currentMemberPage) {
        // As with flight, a flag with no stored value for the member counts as enabled.
        boolean enabled = region.memberFlagValue(memberId, flag).orElse(true);
        Map<String, String> placeholders = statusPlaceholders(manager, player, basePlaceholders, enabled);
        placeholders.put("flag", manager.messages().plain(player, "flag-label." + flag.name()));
        // Configured flag material wins; otherwise lime dye marks enabled and gray dye disabled.
        Material material = manager.menuConfig().flagMaterial(flag, enabled ? Material.LIME_DYE : Material.GRAY_DYE);
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(
            player,
            "member-permissions",
            enabled ? "enabled" : "disabled",
            material,
            enabled ? "lang:menu.member-permissions.items.enabled.name" : "lang:menu.member-permissions.items.disabled.name",
            List.of(enabled ? "lang:menu.member-permissions.items.enabled.lore" : "lang:menu.member-permissions.items.disabled.lore"),
            placeholders
        ));
        holder.setAction(slot, (clicker, event) -> manager.toggleMemberFlag(clicker, regionId, memberId, flag, adminView, parentPage, currentMemberPage, origin, returnToFlagPermissions));
    }

    private Map<String, String> statusPlaceholders(MenuManager manager, Player player, Map<String, String> basePlaceholders, boolean enabled) {
        // Each item needs its own value and flag keys, so the shared immutable base map is copied
        // before adding them.
        Map<String, String> placeholders = new HashMap<>(basePlaceholders);
        placeholders.put("value", manager.messages().plain(player, enabled ? "common.enabled" : "common.disabled"));
        return placeholders;
    }
}
