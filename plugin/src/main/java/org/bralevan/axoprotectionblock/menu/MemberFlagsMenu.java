/*
 * Builds and opens the menu for the default permissions that region members get. Flags the code
 * classes as secondary permissions show and change the default member state. Any other available
 * flag shows the region-wide flag state under "general-" item keys, and its clicks go to
 * region-flag methods that return to this menu. open() checks the region and manage permission,
 * reserves one slot per flag and an optional flight slot, and adds a back button to the
 * flag-permissions menu. addFlagToggle and addFlightToggle each build one item and register its
 * click action, starting from the shared text that statusPlaceholders builds.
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

public final class MemberFlagsMenu {
    private final UUID regionId;
    private final boolean adminView;
    /**
     * Page of the parent menu; the back button reopens the flag-permissions menu at this page.
     */
    private final int parentPage;
    /**
     * Page of the member listing. It is clamped, stored in the navigation context and passed to
     * every toggle and inherit call.
     */
    private final int memberPage;
    private final ProtectionMenuOrigin origin;

    public MemberFlagsMenu(
            UUID regionId,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin
    ) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.parentPage = Math.max(0, parentPage);
        this.memberPage = Math.max(0, memberPage);
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    public void open(MenuManager manager, Player player) {
        // The region is fetched on each open, so a region deleted in the meantime ends with a
        // message instead of a menu.
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null) {
            manager.messages().send(player, "region-not-found");
            return;
        }
        if (!manager.canManage(player, region)) {
            manager.messages().send(player, "not-owner");
            return;
        }

        // An immutable base shared by every item; statusPlaceholders copies it before any
        // item-specific key is added.
        Map<String, String> basePlaceholders = Map.of(
                "region", region.getName(),
                "owner", region.getOwnerName()
        );

        List<ProtectionFlag> availableFlags = manager.availableFlags(region, "member-flags");
        // Flight counts toward the inventory size only when the manager offers it and the
        // member-flags configuration does not hide it.
        boolean flightAvailable = manager.isFlightAvailable(region)
                && !manager.menuConfig().isFlightHidden("member-flags");
        MenuHolder holder = new MenuHolder("member-flags");
        // The context joins region id and member page with a colon, e.g. "<uuid>:0".
        holder.setNavigationContext(regionId + ":" + memberPage);
        Inventory inventory = manager.createInventory(
                holder,
                manager.menuConfig().title(player, "member-flags", "&8Flags de miembros", basePlaceholders),
                availableFlags.size() + (flightAvailable ? 1 : 0)
        );
        manager.fillBottom(inventory);

        Set<Integer> occupiedSlots = new HashSet<>();
        int fallbackSlot = 0;
        for (ProtectionFlag flag : availableFlags) {
            // A slot configured for the flag name takes priority. Otherwise the flag's list
            // position is the default, e.g. the third flag defaults to 2.
            int preferredSlot = manager.menuConfig().flagSlot("member-flags", flag.name(), fallbackSlot++);
            // Reservation records used slots in occupiedSlots, so a later item cannot take a slot
            // already filled. A negative result leaves the flag out of the menu.
            int slot = manager.reserveFlagContentSlot(inventory, occupiedSlots, preferredSlot);
            if (slot >= 0) {
                addFlagToggle(manager, player, inventory, holder, region, slot, flag, basePlaceholders);
            }
        }
        if (flightAvailable) {
            // fallbackSlot now equals the number of flags, so flight defaults to the position
            // after the last flag.
            int preferredSlot = manager.menuConfig().flagSlot("member-flags", "FLIGHT", fallbackSlot);
            int slot = manager.reserveFlagContentSlot(inventory, occupiedSlots, preferredSlot);
            if (slot >= 0) {
                addFlightToggle(manager, player, inventory, holder, region, slot, basePlaceholders);
            }
        }

        if (manager.menuConfig().isItemEnabled("member-flags", "back")) {
            // The default back slot is the fifth slot of the last row, e.g. 49 when that row
            // starts at 45.
            int backSlot = manager.menuConfig().slot("member-flags", "back", manager.lastRowStart(inventory) + 4);
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, "member-flags", "back", Material.BARRIER,
                        "&cVolver", List.of(), basePlaceholders));
                holder.setAction(backSlot, (clicker, event) ->
                        manager.openFlagPermissionsMenu(clicker, regionId, adminView, parentPage, origin));
            }
        }
        manager.open(player, inventory);
    }

    private void addFlightToggle(
            MenuManager manager,
            Player player,
            Inventory inventory,
            MenuHolder holder,
            ProtectionRegion region,
            int slot,
            Map<String, String> basePlaceholders
    ) {
        // Shows the default flight permission for members, which every click toggles; there is no
        // inherit action for flight.
        boolean enabled = region.isDefaultMemberFlightAllowed();
        Map<String, String> placeholders = statusPlaceholders(manager, player, basePlaceholders, enabled);
        placeholders.put("flag", manager.messages().plain(player, "flag-label.FLIGHT"));
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(player, "member-flags",
                enabled ? "enabled" : "disabled",
                Material.FEATHER,
                enabled ? "&a%flag%" : "&c%flag%",
                List.of(),
                placeholders
        ));
        holder.setAction(slot, (clicker, event) ->
                manager.toggleDefaultMemberFlight(clicker, regionId, adminView, parentPage, memberPage, origin));
    }

    private void addFlagToggle(
            MenuManager manager,
            Player player,
            Inventory inventory,
            MenuHolder holder,
            ProtectionRegion region,
            int slot,
            ProtectionFlag flag,
            Map<String, String> basePlaceholders
    ) {
        // Decides the scope: default member permissions when true, region-wide flags otherwise.
        boolean memberScoped = ProtectionFlag.isSecondaryPermissionFlag(flag);
        boolean globallyLocked = manager.isFlagGloballyLocked(flag);
        // Per-region locks apply only to region-wide flags; a member-scoped flag is locked only by
        // a global lock.
        boolean locked = globallyLocked
                || (!memberScoped && manager.isFlagLocked(region, flag));
        // Member-scoped flags read the stored default member permission; others use the manager's
        // effective region-wide result.
        boolean enabled = memberScoped
                ? region.isDefaultMemberFlagAllowed(flag)
                : manager.isFlagEffectivelyAllowed(region, flag);

        // The state used for the label comes from the same scope as enabled, so both describe the
        // value a click changes.
        FlagState state = memberScoped ? region.defaultMemberFlagState(flag) : region.flagState(flag);
        // The "general-" prefix marks region-wide flags shown in this menu. In both scopes, locked
        // takes precedence over enabled.
        String itemKey = memberScoped
                ? (locked ? "locked" : (enabled ? "enabled" : "disabled"))
                : (locked ? "general-locked" : (enabled ? "general-enabled" : "general-disabled"));
        Material fallbackMaterial = locked
                ? Material.GOLD_INGOT
                : (enabled ? Material.LIME_DYE : Material.GRAY_DYE);

        Map<String, String> placeholders = statusPlaceholders(manager, player, basePlaceholders, enabled);
        placeholders.put("flag", manager.messages().plain(player, "flag-label." + flag.name()));
        // Overwrites the plain value from statusPlaceholders with the locked text or the manager's
        // label for the stored state.
        placeholders.put("value", locked
                ? manager.messages().plain(player, "common.locked")
                : manager.flagStateLabel(player, state, enabled));
        // Only a locked flag replaces the effective value; otherwise it stays the enabled/disabled
        // text set by statusPlaceholders.
        if (locked) {
            placeholders.put("effective_value", manager.messages().plain(player, "common.locked"));
        }
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(player, "member-flags",
                itemKey,
                manager.menuConfig().flagMaterial(flag, fallbackMaterial),
                "&e%flag%",
                List.of(),
                placeholders
        ));
        // Region-wide flags are handled first and return, so they never reach the default-member
        // toggle or inherit calls. In both scopes, shift plus right click inherits and any other
        // click toggles.
        holder.setAction(slot, (clicker, event) -> {
            if (!memberScoped) {
                if (event.isShiftClick() && event.isRightClick()) {
                    manager.inheritRegionFlagFromDefaultMemberMenu(clicker, regionId, flag,
                            adminView, parentPage, memberPage, origin);
                } else {
                    manager.toggleRegionFlagFromDefaultMemberMenu(clicker, regionId, flag,
                            adminView, parentPage, memberPage, origin);
                }
                return;
            }
            if (event.isShiftClick() && event.isRightClick()) {
                manager.inheritDefaultMemberFlag(clicker, regionId, flag,
                        adminView, parentPage, memberPage, origin);
            } else {
                manager.toggleDefaultMemberFlag(clicker, regionId, flag,
                        adminView, parentPage, memberPage, origin);
            }
        }, new MenuHolder.BedrockAction(ClickType.LEFT, "toggle"),
                new MenuHolder.BedrockAction(ClickType.SHIFT_RIGHT, "inherit"));
    }

    private Map<String, String> statusPlaceholders(
            MenuManager manager,
            Player player,
            Map<String, String> basePlaceholders,
            boolean enabled
    ) {
        // The copy is needed because basePlaceholders comes from Map.of and cannot be changed, and
        // because each item needs its own map.
        Map<String, String> placeholders = new HashMap<>(basePlaceholders);
        // Both keys start from the same enabled flag; addFlagToggle may later overwrite them for a
        // stored state or a lock.
        placeholders.put("value", manager.messages().plain(player, enabled ? "common.enabled" : "common.disabled"));
        placeholders.put("effective_value", manager.messages().plain(player, enabled ? "common.enabled" : "common.disabled"));
        return placeholders;
    }
}
