/*
 * Builds and opens an inventory menu that shows one region member's permissions as clickable
 * toggles: one per available flag, an optional flight toggle, and back and remove-member buttons.
 * open first checks that the region exists, that the viewer may manage it and that the member is
 * still listed. It then places the items and binds each slot's click action on the MenuHolder.
 * Click handlers hand off to MenuManager methods and pass along the pages, origin and return flag,
 * so the manager can reopen the right menu afterwards. The return flag picks the parent menu that
 * back leads to, and when it is set the remove-member button is hidden.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

public final class MemberPermissionsMenu {
    /**
     * Key used for config lookups, the holder id and filtering the available flags for this menu.
     */
    private static final String MENU_ID = "member-permissions";

    private final UUID regionId;
    private final UUID memberId;
    private final boolean adminView;
    /**
     * Both page indices are clamped to zero or more in the constructor and are only carried
     * through to whichever menu gets reopened.
     */
    private final int parentPage;
    private final int memberPage;
    private final ProtectionMenuOrigin origin;
    /**
     * When true, back leads to the member-flags menu and the remove-member button is left out.
     */
    private final boolean returnToFlagPermissions;

    public MemberPermissionsMenu(UUID regionId, UUID memberId, boolean adminView, int parentPage, int memberPage,
                                 ProtectionMenuOrigin origin) {
        // Delegates with returnToFlagPermissions set to false, so back leads to the members list.
        this(regionId, memberId, adminView, parentPage, memberPage, origin, false);
    }

    public MemberPermissionsMenu(UUID regionId, UUID memberId, boolean adminView, int parentPage, int memberPage,
                                 ProtectionMenuOrigin origin, boolean returnToFlagPermissions) {
        this.regionId = regionId;
        this.memberId = memberId;
        this.adminView = adminView;
        this.parentPage = Math.max(0, parentPage);
        this.memberPage = Math.max(0, memberPage);
        // A null origin falls back to ProtectionMenuOrigin.defaultFor(adminView), so origin is
        // never null after construction.
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
        this.returnToFlagPermissions = returnToFlagPermissions;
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
        // A null name means this UUID has no entry in the region's member map, so there is nothing
        // to show.
        String memberName = region.getMembers().get(memberId);
        if (memberName == null) {
            manager.messages().send(player, "member-not-found", manager.placeholders("player", memberId.toString()));
            // After the message the viewer is sent back to the parent menu instead of being left
            // with no menu.
            openParentMenu(manager, player);
            return;
        }

        Map<String, String> basePlaceholders = Map.of("region", region.getName(), "owner", region.getOwnerName(),
                "player", memberName);
        List<ProtectionFlag> availableFlags = manager.availableFlags(region, MENU_ID);
        // Flight is shown only when the manager reports it available for this region and the
        // config does not hide it for this menu.
        boolean flightAvailable = manager.isFlightAvailable(region)
                && !manager.menuConfig().isFlightHidden(MENU_ID);

        MenuHolder holder = new MenuHolder(MENU_ID);
        // Context string has the form "regionId:memberId:memberPage".
        holder.setNavigationContext(regionId + ":" + memberId + ":" + memberPage);
        // The requested content count is the number of flags, plus one when the flight toggle will
        // be added.
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(player, MENU_ID,
                "&8Permisos de %player%", basePlaceholders), availableFlags.size() + (flightAvailable ? 1 : 0));

        manager.fillBottom(inventory);
        Set<Integer> occupiedSlots = new HashSet<>();
        // fallbackSlot rises by one per flag, so the nth flag defaults to slot n when the config
        // gives none; with three flags the defaults are 0, 1 and 2, and flight reads 3 without
        // incrementing.
        int fallbackSlot = 0;

        for (ProtectionFlag flag : availableFlags) {
            int preferredSlot = manager.menuConfig().flagSlot(MENU_ID, flag.name(), fallbackSlot++);
            // The same occupiedSlots set is passed to every reservation, including flight; a
            // negative result means no usable slot, and the flag is skipped.
            int slot = manager.reserveFlagContentSlot(inventory, occupiedSlots, preferredSlot);
            if (slot < 0) {
                continue;
            }
            addFlagToggle(manager, player, inventory, holder, region, slot, flag, basePlaceholders);
        }

        if (flightAvailable) {
            int preferredSlot = manager.menuConfig().flagSlot(MENU_ID, "FLIGHT", fallbackSlot);
            int slot = manager.reserveFlagContentSlot(inventory, occupiedSlots, preferredSlot);
            if (slot >= 0) {
                addFlightToggle(manager, player, inventory, holder, region, slot, basePlaceholders);
            }
        }

        if (manager.menuConfig().isItemEnabled(MENU_ID, "back")) {
            // Back defaults to the first slot of the last row; a negative configured slot leaves
            // it out.
            int backSlot = manager.menuConfig().slot(MENU_ID, "back", manager.lastRowStart(inventory));
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, MENU_ID, "back", Material.BARRIER, "&cVolver", List.of(), basePlaceholders));
                holder.setAction(backSlot, (clicker, event) -> openParentMenu(manager, clicker));
            }
        }

        if (!returnToFlagPermissions && manager.menuConfig().isItemEnabled(MENU_ID, "remove-member")) {
            // Remove-member defaults to four slots past the start of the last row.
            int removeSlot = manager.menuConfig().slot(MENU_ID, "remove-member", manager.lastRowStart(inventory) + 4);
            if (removeSlot >= 0) {
                inventory.setItem(removeSlot, manager.menuConfig().item(player, MENU_ID, "remove-member",
                        Material.REDSTONE_BLOCK, "&cQuitar miembro", List.of("&7Haz clic para eliminar a &f%player%", "&7de esta protección."),
                        basePlaceholders));
                // Clicking opens a confirmation menu rather than removing the member directly; the
                // return flag is not passed because this button only exists when it is false.
                holder.setAction(removeSlot, (clicker, event) -> manager.openConfirmRemoveMember(clicker, regionId,
                        memberId, adminView, parentPage, memberPage, origin));
            }
        }

        manager.open(player, inventory);
    }

    /**
     * Chooses the menu that back and the missing-member case return to, keeping the same pages and
     * origin.
     */
    private void openParentMenu(MenuManager manager, Player player) {
        if (returnToFlagPermissions) {
            manager.openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
            return;
        }
        manager.openMembersMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
    }

    private void addFlightToggle(MenuManager manager, Player player, Inventory inventory, MenuHolder holder,
                                 ProtectionRegion region, int slot, Map<String, String> basePlaceholders) {
        // A member with no stored flight value is treated as allowed.
        boolean enabled = region.memberFlightValue(memberId).orElse(true);
        Map<String, String> placeholders = statusPlaceholders(manager, player, basePlaceholders, enabled);
        placeholders.put("flag", manager.messages().plain(player, "flag-label.FLIGHT"));
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(player, MENU_ID, enabled ? "enabled" : "disabled",
                Material.FEATHER, enabled ? "&a%flag%" : "&c%flag%", List.of(), placeholders));
        // The manager performs the toggle and receives every navigation value, so it can reopen
        // this menu or its parent.
        holder.setAction(slot, (clicker, event) -> manager.toggleMemberFlight(clicker, regionId, memberId, adminView,
                parentPage, memberPage, origin, returnToFlagPermissions));
    }

    private void addFlagToggle(MenuManager manager, Player player, Inventory inventory, MenuHolder holder,
                               ProtectionRegion region, int slot, ProtectionFlag flag, Map<String, String> basePlaceholders) {
        // Member-scoped flags are stored per member; the rest reflect the region-wide setting.
        boolean memberScoped = ProtectionFlag.isSecondaryPermissionFlag(flag);
        // A global lock applies to every flag, while a region-level lock only counts for
        // region-wide flags.
        boolean locked = manager.isFlagGloballyLocked(flag)
                || (!memberScoped && manager.isFlagLocked(region, flag));
        // Unset member-scoped flags count as enabled; region-wide flags use the region's effective
        // setting.
        boolean enabled = memberScoped
                ? region.memberFlagValue(memberId, flag).orElse(true)
                : manager.isFlagEffectivelyAllowed(region, flag);

        Map<String, String> placeholders = statusPlaceholders(manager, player, basePlaceholders, enabled);
        FlagState state = memberScoped ? region.memberFlagState(memberId, flag) : region.flagState(flag);
        // The generic enabled/disabled value is replaced by the state label or the locked label;
        // effective_value keeps enabled/disabled unless the flag is locked.
        placeholders.put("value", locked ? manager.messages().plain(player, "common.locked")
                : manager.flagStateLabel(player, state, enabled));
        if (locked) {
            placeholders.put("effective_value", manager.messages().plain(player, "common.locked"));
        }
        placeholders.put("flag", manager.messages().plain(player, "flag-label." + flag.name()));

        // Example: a region-wide flag that is unlocked but not allowed picks "general-disabled",
        // while a locked member-scoped flag picks "locked".
        String itemKey = memberScoped
                ? (locked ? "locked" : enabled ? "enabled" : "disabled")
                : (locked ? "general-locked" : enabled ? "general-enabled" : "general-disabled");
        Material material = manager.menuConfig().flagMaterial(flag,
                locked ? Material.GOLD_INGOT : enabled ? Material.LIME_DYE : Material.GRAY_DYE);
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(player, MENU_ID, itemKey, material, "&e%flag%",
                List.of(), placeholders));
        // Shift plus right click resets the flag to inherit its value and any other click toggles
        // it; region-wide and member-scoped flags use separate manager calls.
        holder.setAction(slot, (clicker, event) -> {
            if (!memberScoped) {
                if (event.isShiftClick() && event.isRightClick()) {
                    manager.inheritRegionFlagFromMemberMenu(clicker, regionId, memberId, flag, adminView, parentPage,
                            memberPage, origin, returnToFlagPermissions);
                    return;
                }
                manager.toggleRegionFlagFromMemberMenu(clicker, regionId, memberId, flag, adminView, parentPage, memberPage,
                        origin, returnToFlagPermissions);
                return;
            }
            if (event.isShiftClick() && event.isRightClick()) {
                manager.inheritMemberFlag(clicker, regionId, memberId, flag, adminView, parentPage, memberPage, origin,
                        returnToFlagPermissions);
                return;
            }
            manager.toggleMemberFlag(clicker, regionId, memberId, flag, adminView, parentPage, memberPage, origin,
                    returnToFlagPermissions);
        }, new MenuHolder.BedrockAction(ClickType.LEFT, "toggle"),
                new MenuHolder.BedrockAction(ClickType.SHIFT_RIGHT, "inherit"));
    }

    private Map<String, String> statusPlaceholders(MenuManager manager, Player player, Map<String, String> basePlaceholders,
                                                   boolean enabled) {
        // The base map comes from Map.of and is immutable, so it is copied into a HashMap because
        // callers add or overwrite keys.
        Map<String, String> placeholders = new HashMap<>(basePlaceholders);
        placeholders.put("value", manager.messages().plain(player, enabled ? "common.enabled" : "common.disabled"));
        placeholders.put("effective_value", manager.messages().plain(player, enabled ? "common.enabled" : "common.disabled"));
        return placeholders;
    }
}
