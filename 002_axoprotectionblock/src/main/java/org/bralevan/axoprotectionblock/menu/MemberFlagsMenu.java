/*
 * Edits the default permissions given to region members: the secondary-permission flags plus
 * optional flight, with flight placed first. Every entry uses the same flag-preview item key and
 * text, so the state appears only through the value placeholder and the material. When nothing is
 * available, one empty-notice item replaces the list and no paging buttons appear, but the back
 * button is always added. Clicks go to MenuManager with parentPage, so back can return the player
 * to the flag-permissions menu they came from.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class MemberFlagsMenu {
    private final UUID regionId;
    private final boolean adminView;
    private final int parentPage;
    private final int memberPage;
    private final ProtectionMenuOrigin origin;

    public MemberFlagsMenu(UUID regionId, boolean adminView, int parentPage, int memberPage, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.parentPage = Math.max(0, parentPage);
        this.memberPage = Math.max(0, memberPage);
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

        // The owner placeholder is included alongside the region name for the title and every
        // item.
        Map<String, String> regionPlaceholders = Map.of("region", region.getName(), "owner", region.getOwnerName());
        List<ProtectionFlag> availableFlags = manager.secondaryPermissionFlags(region).stream()
                .filter(flag -> !manager.menuConfig().isFlagHidden(flag))
                .toList();
        boolean flightAvailable = manager.isFlightAvailable(region) && !manager.menuConfig().isFlightHidden();
        int totalItems = availableFlags.size() + (flightAvailable ? 1 : 0);

        MenuHolder holder = new MenuHolder("member-flags");
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(
                player,
                "member-flags",
                "lang:menu.member-flags.title",
                regionPlaceholders
        ), totalItems);
        manager.fillBottom(inventory);

        // If no flags remain and flight is unavailable, a single notice is shown, at slot 22
        // unless the config gives another slot.
        if (totalItems == 0) {
            int emptySlot = manager.menuConfig().slot("member-flags", "empty", 22);
            inventory.setItem(emptySlot, manager.menuConfig().item(
                    player,
                    "member-flags",
                    "empty",
                    Material.BARRIER,
                    "lang:menu.member-flags.items.empty.name",
                    List.of("lang:menu.member-flags.items.empty.lore"),
                    regionPlaceholders
            ));
        } else {
            // Paging runs only in this branch, so an empty list never reaches the page maths.
            int pageSize = manager.lastRowStart(inventory);
            int totalPages = Math.max(1, (int) Math.ceil((double) totalItems / pageSize));
            int currentPage = Math.max(0, Math.min(memberPage, totalPages - 1));
            int start = currentPage * pageSize;
            int end = Math.min(totalItems, start + pageSize);
            for (int i = start; i < end; i++) {
                int slot = i - start;
                // Flight, when available, takes the first position before the flags
                if (flightAvailable && i == 0) {
                    // The flight entry shows the region's default flight permission for members.
                    addFlagPreview(manager, player, inventory, holder, slot, Material.FEATHER,
                            manager.messages().plain(player, "flag-label.FLIGHT"),
                            region.isDefaultMemberFlightAllowed(),
                            regionPlaceholders);
                    // addFlagPreview only places the item; the caller binds the click action here,
                    // with currentPage so the toggle can reopen this page.
                    holder.setAction(slot, (clicker, event) -> manager.toggleDefaultMemberFlight(
                            clicker, regionId, adminView, parentPage, currentPage, origin
                    ));
                    continue;
                }
                // Index 0 is flight when available, so flags shift down by one; i = 2 with flight
                // reads flag 1.
                int flagIndex = flightAvailable ? i - 1 : i;
                ProtectionFlag flag = availableFlags.get(flagIndex);
                boolean enabled = region.isDefaultMemberFlagAllowed(flag);
                // A material set in the config for the flag replaces the dye, and the dye's colour
                // reflects the current default.
                Material material = manager.menuConfig().flagMaterial(flag, enabled ? Material.LIME_DYE : Material.GRAY_DYE);
                addFlagPreview(manager, player, inventory, holder, slot, material,
                        manager.messages().plain(player, "flag-label." + flag.name()),
                        enabled,
                        regionPlaceholders);
                holder.setAction(slot, (clicker, event) -> manager.toggleDefaultMemberFlag(
                        clicker, regionId, flag, adminView, parentPage, currentPage, origin
                ));
            }

            // Previous and next keep parentPage fixed and move only this menu's page by one.
            if (currentPage > 0) {
                int previousSlot = manager.menuConfig().slot("member-flags", "previous", manager.lastRowStart(inventory));
                inventory.setItem(previousSlot, manager.menuConfig().item(
                        player,
                        "member-flags",
                        "previous",
                        Material.ARROW,
                        "lang:menu.navigation.previous.name",
                        List.of(),
                        regionPlaceholders
                ));
                holder.setAction(previousSlot, (clicker, event) -> manager.openMemberFlagsMenuPage(
                        clicker, regionId, adminView, parentPage, currentPage - 1, origin
                ));
            }
            // Next appears only while a later page exists.
            if (currentPage < totalPages - 1) {
                int nextSlot = manager.menuConfig().slot("member-flags", "next", manager.lastRowStart(inventory) + 8);
                inventory.setItem(nextSlot, manager.menuConfig().item(
                        player,
                        "member-flags",
                        "next",
                        Material.ARROW,
                        "lang:menu.navigation.next.name",
                        List.of(),
                        regionPlaceholders
                ));
                holder.setAction(nextSlot, (clicker, event) -> manager.openMemberFlagsMenuPage(
                        clicker, regionId, adminView, parentPage, currentPage + 1, origin
                ));
            }
        }

        // Back is added outside the empty check, so even the empty notice screen has a way out to
        // the flag-permissions menu.
        int backSlot = manager.menuConfig().slot("member-flags", "back", manager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, manager.menuConfig().item(
                player,
                "member-flags",
                "back",
                Material.BARRIER,
                "lang:menu.navigation.back.name",
                List.of(),
                regionPlaceholders
        ));
        holder.setAction(backSlot, (clicker, event) -> manager.openFlagPermissionsMenu(
                clicker, regionId, adminView, parentPage, origin
        ));

        manager.open(player, inventory);
    }

    /**
     * Places a preview item for flight or a flag with its localized name and state. The material
     * and the state are chosen by the caller.
     */
    private void addFlagPreview(
            MenuManager manager,
            Player player,
            Inventory inventory,
            MenuHolder holder,
            int slot,
            Material material,
            String flagName,
            boolean enabled,
            Map<String, String> regionPlaceholders
    ) {
        // The region map comes from Map.of and cannot be changed, so a copy receives the per-item
        // flag and value keys.
        Map<String, String> placeholders = new HashMap<>(regionPlaceholders);
        placeholders.put("flag", flagName);
        placeholders.put("value", manager.messages().plain(player, enabled ? "common.enabled" : "common.disabled"));
        // Both states use the single flag-preview item key and text, so only the value placeholder
        // and the material tell them apart.
        inventory.setItem(slot, manager.menuConfig().itemWithMaterial(
                player,
                "member-flags",
                "flag-preview",
                material,
                "lang:menu.member-flags.items.flag-preview.name",
                List.of("lang:menu.member-flags.items.flag-preview.lore"),
                placeholders
        ));
    }
}
