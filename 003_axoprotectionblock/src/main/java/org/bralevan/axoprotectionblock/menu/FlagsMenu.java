/*
 * Shows a toggle menu for one region's flags, with a lime dye for each allowed flag and a gray dye
 * for each other one. Clicking a flag asks MenuManager to toggle it. The region is looked up again
 * by id on every open and access is checked each time. The page and origin are carried only so
 * that toggles and the back button can return the player to the same place in the manage menu.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class FlagsMenu {

    /**
     * Only the id is kept, so each open reads the region's current flags and notices if it was
     * removed.
     */
    private final UUID regionId;
    private final boolean adminView;
    private final int page;
    private final ProtectionMenuOrigin origin;

    /**
     * Without an explicit origin, one is derived from adminView.
     */
    public FlagsMenu(UUID regionId, boolean adminView, int page) {
        this(regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    public FlagsMenu(UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.page = Math.max(0, page);
        // A null origin falls back to the same default as the three-argument constructor.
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
        List<ProtectionFlag> availableFlags = manager.availableFlags(region);
        MenuHolder holder = new MenuHolder("flags");
        // The flag count is passed so the manager can size the inventory to fit every flag.
        Inventory inventory = manager.createInventory(
                holder,
                manager.menuConfig().title(player, "flags", "lang:menu.flags.title", basePlaceholders),
                availableFlags.size()
        );
        manager.fillBottom(inventory);

        // Flags fill slots from 0 in list order with no paging; the page field does not affect
        // this layout and is only passed on.
        int slot = 0;
        for (ProtectionFlag flag : availableFlags) {
            boolean enabled = region.isFlagAllowed(flag);
            // Labels come from the message key "flag-label." plus the enum constant name.
            String flagName = manager.messages().plain(player, "flag-label." + flag.name());
            inventory.setItem(slot, manager.menuConfig().item(
                    player,
                    "flags",
                    enabled ? "enabled" : "disabled",
                    enabled ? Material.LIME_DYE : Material.GRAY_DYE,
                    enabled ? "lang:menu.flags.items.enabled.name" : "lang:menu.flags.items.disabled.name",
                    List.of(enabled ? "lang:menu.flags.items.enabled.lore" : "lang:menu.flags.items.disabled.lore"),
                    Map.of(
                            "region", region.getName(),
                            "flag", flagName,
                            "value", enabled ? manager.messages().plain(player, "common.enabled") : manager.messages().plain(player, "common.disabled")
                    )
            ));
            // The full context is passed so the manager can reopen the right menu after toggling.
            holder.setAction(slot, (clicker, event) -> manager.toggleFlag(clicker, regionId, flag, adminView, page, origin));
            slot++;
        }

        int backSlot = manager.menuConfig().slot("flags", "back", manager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, manager.menuConfig().item(
                player,
                "flags",
                "back",
                Material.BARRIER,
                "lang:menu.navigation.back.name",
                List.of(),
                basePlaceholders
        ));
        // Back returns to the manage menu with the same admin flag, page and origin it came from.
        holder.setAction(backSlot, (clicker, event) -> manager.openProtectionManageMenu(clicker, regionId, adminView, page, origin));
        manager.open(player, inventory);
    }
}
