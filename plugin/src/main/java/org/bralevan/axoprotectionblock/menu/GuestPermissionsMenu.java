/*
 * Builds and opens the menu for what visitors without membership may do in a region, labelled
 * "Invitados" by default. Flags the code classes as public-guest permissions show and change the
 * region's public-guest state. Any other available flag shows the region-wide flag state under
 * "general-" item keys, and its clicks go to region-flag methods that return to this menu. open()
 * checks the region and permission, reserves a slot per flag and an optional flight slot, and adds
 * a back button to the flag-permissions menu. The two private add methods build each item and
 * register its action, using statusPlaceholders for the shared text.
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

public final class GuestPermissionsMenu {
    private final UUID regionId;
    private final boolean adminView;
    /**
     * Page of the menu this one was opened from; the back button returns to it.
     */
    private final int parentPage;
    /**
     * Page of the member listing, kept in the navigation context and handed to every toggle so the
     * manager can reopen with it.
     */
    private final int memberPage;
    private final ProtectionMenuOrigin origin;

    public GuestPermissionsMenu(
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
        // A null origin is replaced with the default for the view mode, so handlers never pass
        // null on.
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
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

        // The "player" placeholder holds the configured name for the public group, "Invitados" by
        // default, not an actual player's name.
        Map<String, String> basePlaceholders = Map.of(
                "region", region.getName(),
                "owner", region.getOwnerName(),
                "player", manager.menuConfig().text(player, "guest-permissions", "public-name", "Invitados", Map.of())
        );
        List<ProtectionFlag> availableFlags = manager.availableFlags(region, "guest-permissions");
        boolean flightAvailable = manager.isFlightAvailable(region)
                && !manager.menuConfig().isFlightHidden("guest-permissions");
        MenuHolder holder = new MenuHolder("guest-permissions");
        // The context joins region id and member page with a colon, e.g. "<uuid>:2".
        holder.setNavigationContext(regionId + ":" + memberPage);
        Inventory inventory = manager.createInventory(
                holder,
                manager.menuConfig().title(player, "guest-permissions", "&8Permisos públicos", basePlaceholders),
                availableFlags.size() + (flightAvailable ? 1 : 0)
        );
        manager.fillBottom(inventory);

        Set<Integer> occupiedSlots = new HashSet<>();
        int fallbackSlot = 0;
        for (ProtectionFlag flag : availableFlags) {
            // The configuration may give each flag its own slot. Otherwise the flag's position in
            // the list is used: 0, 1, 2 and so on.
            int preferredSlot = manager.menuConfig().flagSlot("guest-permissions", flag.name(), fallbackSlot++);
            // The preferred slot goes through reservation, so two flags set to the same slot do
            // not overwrite each other's items. A negative result skips the flag.
            int slot = manager.reserveFlagContentSlot(inventory, occupiedSlots, preferredSlot);
            if (slot >= 0) {
                addFlagToggle(manager, player, inventory, holder, region, slot, flag, basePlaceholders);
            }
        }
        if (flightAvailable) {
            // fallbackSlot is not incremented here; after the loop it equals the flag count, so
            // flight's default position comes right after the last flag.
            int preferredSlot = manager.menuConfig().flagSlot("guest-permissions", "FLIGHT", fallbackSlot);
            int slot = manager.reserveFlagContentSlot(inventory, occupiedSlots, preferredSlot);
            if (slot >= 0) {
                addFlightToggle(manager, player, inventory, holder, region, slot, basePlaceholders);
            }
        }

        if (manager.menuConfig().isItemEnabled("guest-permissions", "back")) {
            // The default back slot is the first slot of the last row.
            int backSlot = manager.menuConfig().slot("guest-permissions", "back", manager.lastRowStart(inventory));
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, "guest-permissions", "back", Material.BARRIER,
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
        // Shows whether public guests may fly in the region. Every click toggles it, with no
        // inherit branch.
        boolean enabled = region.isPublicGuestFlightAllowed();
        // statusPlaceholders returns a fresh mutable map, so the flag name can be added without
        // touching basePlaceholders.
        Map<String, String> placeholders = statusPlaceholders(manager, player, basePlaceholders, enabled);
        placeholders.put("flag", manager.messages().plain(player, "flag-label.FLIGHT"));
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(player, "guest-permissions",
                enabled ? "enabled" : "disabled",
                Material.FEATHER,
                enabled ? "&a%flag%" : "&c%flag%",
                List.of(),
                placeholders
        ));
        holder.setAction(slot, (clicker, event) ->
                manager.togglePublicGuestFlight(clicker, regionId, adminView, parentPage, memberPage, origin));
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
        // Decides which state the item shows and changes: the public-guest state when true, the
        // region-wide state otherwise.
        boolean publicScoped = ProtectionFlag.isPublicGuestPermissionFlag(flag);
        // Only a global lock applies to public-scoped flags. Region-wide flags may also be locked
        // per region. For example, a region-locked flag that is not public-scoped shows as locked,
        // while a public-scoped one in the same region does not.
        boolean locked = manager.isFlagGloballyLocked(flag)
                || (!publicScoped && manager.isFlagLocked(region, flag));
        boolean enabled = publicScoped
                ? region.isPublicGuestFlagAllowed(flag)
                : manager.isFlagEffectivelyAllowed(region, flag);

        Map<String, String> placeholders = statusPlaceholders(manager, player, basePlaceholders, enabled);
        // The state read must match the scope, so the label reflects the value a click would
        // change.
        FlagState state = publicScoped ? region.publicGuestFlagState(flag) : region.flagState(flag);
        // Replaces the plain enabled/disabled text from statusPlaceholders with either the locked
        // text or the label built from the stored state and its effective result.
        placeholders.put("value", locked
                ? manager.messages().plain(player, "common.locked")
                : manager.flagStateLabel(player, state, enabled));
        // Only when locked is the effective value overwritten; otherwise it keeps the
        // enabled/disabled text from statusPlaceholders.
        if (locked) {
            placeholders.put("effective_value", manager.messages().plain(player, "common.locked"));
        }
        placeholders.put("flag", manager.messages().plain(player, "flag-label." + flag.name()));
        // The "general-" keys let the configuration style region-wide flags shown here apart from
        // public-guest ones, with locked taking precedence over enabled in both.
        String itemKey = publicScoped
                ? (locked ? "locked" : (enabled ? "enabled" : "disabled"))
                : (locked ? "general-locked" : (enabled ? "general-enabled" : "general-disabled"));
        Material material = manager.menuConfig().flagMaterial(flag, locked
                ? Material.GOLD_INGOT
                : (enabled ? Material.LIME_DYE : Material.GRAY_DYE));

        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(player, "guest-permissions",
                itemKey,
                material,
                "&e%flag%",
                List.of(),
                placeholders
        ));
        // Region-wide flags are routed to methods that change the region's own flag but return to
        // this menu. The return after that branch keeps them from also reaching the public-guest
        // calls below.
        holder.setAction(slot, (clicker, event) -> {
            if (!publicScoped) {
                if (event.isShiftClick() && event.isRightClick()) {
                    manager.inheritRegionFlagFromPublicGuestMenu(clicker, regionId, flag,
                            adminView, parentPage, memberPage, origin);
                } else {
                    manager.toggleRegionFlagFromPublicGuestMenu(clicker, regionId, flag,
                            adminView, parentPage, memberPage, origin);
                }
                return;
            }
            if (event.isShiftClick() && event.isRightClick()) {
                manager.inheritPublicGuestFlag(clicker, regionId, flag,
                        adminView, parentPage, memberPage, origin);
            } else {
                manager.togglePublicGuestFlag(clicker, regionId, flag,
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
        // basePlaceholders is an immutable Map.of, so it is copied before the status keys are
        // added.
        Map<String, String> placeholders = new HashMap<>(basePlaceholders);
        // "value" and "effective_value" start equal; callers overwrite them when a flag has a
        // stored state or a lock.
        placeholders.put("value", manager.messages().plain(player, enabled ? "common.enabled" : "common.disabled"));
        placeholders.put("effective_value", manager.messages().plain(player, enabled ? "common.enabled" : "common.disabled"));
        return placeholders;
    }
}
