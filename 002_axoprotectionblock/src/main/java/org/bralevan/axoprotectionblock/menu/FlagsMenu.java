/*
 * Builds a paged chest menu of a region's regular protection flags plus an optional flight toggle,
 * and binds each slot to a MenuManager callback. The constructor only stores the region id, view
 * mode, requested page and origin. `open` does every lookup at call time, so an unknown region id
 * or a player who may not manage the region gets a message instead of a menu. Flags hidden in the
 * menu config are removed before paging, and flight is added as the last item. Each button calls
 * back into MenuManager with the displayed page and the origin, so the follow-up menu can reopen
 * in the same place.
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
    private final UUID regionId;
    private final boolean adminView;
    private final int page;
    private final ProtectionMenuOrigin origin;

    public FlagsMenu(UUID regionId, boolean adminView, int page) {
        this(regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    public FlagsMenu(UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        // Only the lower bound is enforced here; the upper bound is applied in open once the
        // number of items is known.
        this.page = Math.max(0, page);
        // A null origin becomes the default for the view mode, so the click callbacks below never
        // pass a null origin on.
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    public void open(MenuManager manager, Player player) {
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null) {
            manager.messages().send(player, "region-not-found");
            return;
        }
        // The permission check runs after the lookup; on either failure a message is sent and no
        // inventory is opened.
        if (!manager.canManage(player, region)) {
            manager.messages().send(player, "not-owner");
            return;
        }
        Map<String, String> basePlaceholders = Map.of("region", region.getName());
        List<ProtectionFlag> availableFlags = manager.availableFlags(region).stream()
                .filter(flag -> !manager.menuConfig().isFlagHidden(flag))
                .toList();
        boolean flightAvailable = manager.isFlightAvailable(region) && !manager.menuConfig().isFlightHidden();
        // Flight counts as one extra entry, so 10 visible flags with flight available give 11
        // items.
        int totalItems = availableFlags.size() + (flightAvailable ? 1 : 0);

        MenuHolder holder = new MenuHolder("flags");
        // The item count goes along with the title, and pageSize below is read back from the
        // inventory returned, so the content area depends on the size createInventory chooses.
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(
                player,
                "flags",
                "lang:menu.flags.title",
                basePlaceholders
        ), totalItems);
        // Navigation buttons placed later overwrite whatever fillBottom put in their slots.
        manager.fillBottom(inventory);
        // Every slot above the bottom row holds content, so if lastRowStart returns 45, a page
        // holds 45 items in slots 0 to 44.
        int pageSize = manager.lastRowStart(inventory);
        // With 0 items, Math.max still gives one page, so currentPage stays 0 and the loop below
        // does not run.
        int totalPages = Math.max(1, (int) Math.ceil((double) totalItems / pageSize));
        // The stored page can point past the end after flags become hidden; with page 3 and 2
        // total pages it clamps to 1.
        int currentPage = Math.max(0, Math.min(page, totalPages - 1));
        int start = currentPage * pageSize;
        // For example, page 1 with pageSize 45 and 50 items gives start 45 and end 50, which fills
        // slots 0 to 4.
        int end = Math.min(totalItems, start + pageSize);
        for (int i = start; i < end; i++) {
            int slot = i - start;
            // Indices below the flag count are flags; the only index past them is
            // availableFlags.size(), which can be reached only when flight was counted.
            if (i < availableFlags.size()) {
                ProtectionFlag flag = availableFlags.get(i);
                boolean locked = manager.isFlagLocked(region, flag);
                boolean enabled = region.isFlagAllowed(flag);
                String flagName = manager.messages().plain(player, "flag-label." + flag.name());
                // Locked takes priority over the enabled state for the fallback material, the item
                // key and the text. A material set in the config for the flag can replace the
                // fallback.
                Material fallbackMaterial = locked ? Material.GOLD_INGOT : enabled ? Material.LIME_DYE : Material.GRAY_DYE;
                Material material = manager.menuConfig().flagMaterial(flag, fallbackMaterial);
                String itemKey = locked ? "locked" : enabled ? "enabled" : "disabled";
                inventory.setItem(slot, manager.menuConfig().itemWithMaterial(
                        player,
                        "flags",
                        itemKey,
                        material,
                        locked ? "lang:menu.flags.items.locked.name" : enabled ? "lang:menu.flags.items.enabled.name" : "lang:menu.flags.items.disabled.name",
                        List.of(locked ? "lang:menu.flags.items.locked.lore" : enabled ? "lang:menu.flags.items.enabled.lore" : "lang:menu.flags.items.disabled.lore"),
                        Map.of(
                        "region", region.getName(),
                        "flag", flagName,
                        "value", locked ? manager.messages().plain(player, "common.locked") : enabled ? manager.messages().plain(player, "common.enabled") : manager.messages().plain(player, "common.disabled"),
                        "cost", manager.flagUpgradeCost(flag),
                        "balance", manager.playerBalance(player)
                        )
                ));
                // The lambda captures currentPage, not page, so after a toggle the manager can
                // reopen the page that was actually shown.
                holder.setAction(slot, (clicker, event) -> manager.toggleFlag(clicker, regionId, flag, adminView, currentPage, origin));
            } else if (flightAvailable) {
                // Flight is shown after all regular flags
                boolean enabled = region.isFlightEnabled();
                inventory.setItem(slot, manager.menuConfig().itemWithMaterial(
                        player,
                        "flags",
                        enabled ? "enabled" : "disabled",
                        Material.FEATHER,
                        enabled ? "lang:menu.flags.items.enabled.name" : "lang:menu.flags.items.disabled.name",
                        List.of(enabled ? "lang:menu.flags.items.enabled.lore" : "lang:menu.flags.items.disabled.lore"),
                        Map.of(
                        "region", region.getName(),
                        "flag", manager.messages().plain(player, "flag-label.FLIGHT"),
                        "value", enabled ? manager.messages().plain(player, "common.enabled") : manager.messages().plain(player, "common.disabled")
                        )
                ));
                holder.setAction(slot, (clicker, event) -> manager.toggleFlightFromFlags(clicker, regionId, adminView, currentPage, origin));
            }
        }

        if (currentPage > 0) {
            // Unless configured otherwise, previous sits in the first slot of the bottom row.
            int previousSlot = manager.menuConfig().slot("flags", "previous", manager.lastRowStart(inventory));
            inventory.setItem(previousSlot, manager.menuConfig().item(
                    player,
                    "flags",
                    "previous",
                    Material.ARROW,
                    "lang:menu.navigation.previous.name",
                    List.of(),
                    basePlaceholders
            ));
            holder.setAction(previousSlot, (clicker, event) -> manager.openFlagsMenu(clicker, regionId, adminView, currentPage - 1, origin));
        }
        // The default back slot, lastRowStart + 4, is the fifth slot of the nine-wide bottom row.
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
        // Back passes the stored page field, not currentPage, together with the origin to the
        // manage menu.
        holder.setAction(backSlot, (clicker, event) -> manager.openProtectionManageMenu(clicker, regionId, adminView, page, origin));
        // Next appears only when a later page exists; by default it sits in the ninth and last
        // slot of the bottom row.
        if (currentPage < totalPages - 1) {
            int nextSlot = manager.menuConfig().slot("flags", "next", manager.lastRowStart(inventory) + 8);
            inventory.setItem(nextSlot, manager.menuConfig().item(
                    player,
                    "flags",
                    "next",
                    Material.ARROW,
                    "lang:menu.navigation.next.name",
                    List.of(),
                    basePlaceholders
            ));
            holder.setAction(nextSlot, (clicker, event) -> manager.openFlagsMenu(clicker, regionId, adminView, currentPage + 1, origin));
        }
        // The inventory opens only after every item and action is in place.
        manager.open(player, inventory);
    }
}
