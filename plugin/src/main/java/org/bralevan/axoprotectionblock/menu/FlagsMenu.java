/*
 * Renders one button per flag available for a protection region, plus an optional flight toggle,
 * in a menu sized to that item count. Each flag button's look depends on whether the flag is
 * locked (globally or for the region) or effectively allowed. Its click either toggles the flag
 * or, on shift-right-click, makes it inherit. Slots come from per-flag config with sequential
 * fallbacks, and a shared occupied-slot set keeps two items from landing on the same slot. All
 * actions pass on view mode, page and origin so the manager can reopen the menu in place.
 */
package org.bralevan.axoprotectionblock.menu;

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

public final class FlagsMenu {

    private final UUID regionId;
    private final boolean adminView;
    private final int page;
    private final ProtectionMenuOrigin origin;

    /**
     * Uses the default origin for the view mode, the same as passing a null origin to the other
     * constructor.
     */
    public FlagsMenu(UUID regionId, boolean adminView, int page) {
        this(regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    public FlagsMenu(UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.page = Math.max(0, page);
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

        Map<String, String> basePlaceholders = Map.of("region", region.getName());
        List<ProtectionFlag> availableFlags = manager.availableFlags(region, "flags");
        MenuHolder holder = new MenuHolder("flags");
        // The region id is stored as the holder's navigation context.
        holder.setNavigationContext(regionId.toString());
        // Flight appears only when the manager reports it available and the config does not hide
        // it.
        boolean flightAvailable = manager.isFlightAvailable(region)
                && !manager.menuConfig().isFlightHidden();
        // The content count is the number of flags plus one for flight when shown; for example, 10
        // flags with flight gives 11.
        Inventory inventory = manager.createInventory(holder,
                manager.menuConfig().title(player, "flags", "&8Reglas de %region%", basePlaceholders),
                availableFlags.size() + (flightAvailable ? 1 : 0));
        manager.fillBottom(inventory);
        Set<Integer> occupiedSlots = new HashSet<>();
        // Increases once per flag, even when the flag is skipped, so the flight item's fallback
        // follows the last flag: with 3 flags the fallbacks are 0, 1 and 2, and flight gets 3.
        int fallbackSlot = 0;

        for (ProtectionFlag flag : availableFlags) {
            int preferredSlot = manager.menuConfig().flagSlot("flags", flag.name(), fallbackSlot++);
            // The occupied set is shared across this loop and the flight item; a negative result
            // means no free slot, and the flag is left out.
            int slot = manager.reserveFlagContentSlot(inventory, occupiedSlots, preferredSlot);
            if (slot < 0) {
                continue;
            }
            boolean globallyLocked = manager.isFlagGloballyLocked(flag);
            // A global lock makes the flag locked whatever the region's own setting is.
            boolean locked = globallyLocked || manager.isFlagLocked(region, flag);
            FlagState state = region.flagState(flag);
            boolean enabled = manager.isFlagEffectivelyAllowed(region, flag);
            String flagName = manager.messages().plain(player, "flag-label." + flag.name());
            // Locked flags use gold ingot, allowed ones lime dye and others gray dye; flagMaterial
            // may override this per flag.
            Material fallbackMaterial = locked ? Material.GOLD_INGOT : (enabled ? Material.LIME_DYE : Material.GRAY_DYE);
            Material material = manager.menuConfig().flagMaterial(flag, fallbackMaterial);
            // The same three-way state picks the config item key and the colour of the fallback
            // name.
            String itemKey = locked ? "locked" : (enabled ? "enabled" : "disabled");
            inventory.setItem(slot, manager.menuConfig().itemWithMaterial(player, "flags", itemKey, material,
                    locked ? "&6%flag%" : (enabled ? "&a%flag%" : "&c%flag%"), List.of(),
                    Map.of(
                            "region", region.getName(),
                            "flag", flagName,
                            "behavior", manager.flagBehaviorLabel(player, flag),
                            "value", locked
                                    ? manager.messages().plain(player, "common.locked")
                                    : manager.flagStateLabel(player, state, enabled),
                            "effective_value", manager.messages().plain(player,
                                    locked ? "common.locked" : (enabled ? "common.enabled" : "common.disabled")),
                            "cost", globallyLocked ? "-" : manager.flagUpgradeCost(flag),
                            "balance", manager.playerBalance(player)
                    )));

            holder.setAction(slot, (clicker, event) -> {
                // Only a shift-right-click inherits; every other click, including plain right or
                // shift-left, toggles.
                if (event.isShiftClick() && event.isRightClick()) {
                    manager.inheritFlag(clicker, regionId, flag, adminView, page, origin);
                } else {
                    manager.toggleFlag(clicker, regionId, flag, adminView, page, origin);
                }
            }, new MenuHolder.BedrockAction[]{new MenuHolder.BedrockAction(ClickType.LEFT, "toggle"),
                    new MenuHolder.BedrockAction(ClickType.SHIFT_RIGHT, "inherit")});
        }

        if (flightAvailable) {
            // Reads fallbackSlot without increasing it, since flight is the last item placed.
            int preferredSlot = manager.menuConfig().flagSlot("flags", "FLIGHT", fallbackSlot);
            int slot = manager.reserveFlagContentSlot(inventory, occupiedSlots, preferredSlot);
            if (slot >= 0) {
                // Flight state is read straight from the region, so value and effective_value are
                // always the same label and flight is never shown as locked.
                boolean enabled = region.isFlightEnabled();
                inventory.setItem(slot, manager.menuConfig().itemWithMaterial(player, "flags",
                        enabled ? "enabled" : "disabled", Material.FEATHER,
                        enabled ? "&a%flag%" : "&c%flag%", List.of(), Map.of(
                                "region", region.getName(),
                                "flag", manager.messages().plain(player, "flag-label.FLIGHT"),
                                "behavior", manager.flagBehaviorLabel(player, null),
                                "value", enabled
                                        ? manager.messages().plain(player, "common.enabled")
                                        : manager.messages().plain(player, "common.disabled"),
                                "effective_value", enabled
                                        ? manager.messages().plain(player, "common.enabled")
                                        : manager.messages().plain(player, "common.disabled")
                        )));
                // Flight has a single action; shift-right-click does nothing different here.
                holder.setAction(slot, (clicker, event) -> manager.toggleFlightFromFlags(
                        clicker, regionId, adminView, page, origin));
            }
        }

        if (manager.menuConfig().isItemEnabled("flags", "back")) {
            // The back slot defaults to 4 past lastRowStart and is reserved separately from the
            // flag slots through the config.
            int backSlot = manager.menuConfig().slot("flags", "back", manager.lastRowStart(inventory) + 4);
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, "flags", "back",
                        Material.BARRIER, "&cVolver", List.of(), basePlaceholders));
                holder.setAction(backSlot, (clicker, event) ->
                        manager.openProtectionManageMenu(clicker, regionId, adminView, page, origin));
            }
        }
        manager.open(player, inventory);
    }
}
