/*
 * Shows a region's members in pages, sorted by name without regard to case, where clicking a
 * member opens that member's permission menu. If the region has no members, the page shows the
 * region's default member flags and flight setting as toggle buttons instead. open checks that the
 * region exists and that the player may manage it, fills slots from 0 upward with member heads or
 * flag previews, adds navigation in the last row and opens the inventory. The preview helpers pass
 * the next free slot along by return value. Every button forwards regionId, adminView, parentPage,
 * memberPage and origin, so the target view can come back to this page.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.ArrayList;
import java.util.Comparator;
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
    /**
     * Zero-based page of the sorted member list, clamped to at least 0.
     */
    private final int memberPage;
    private final ProtectionMenuOrigin origin;

    /**
     * Clamps negative pages to 0 and replaces a null origin with the default for adminView.
     */
    public MemberFlagsMenu(UUID regionId, boolean adminView, int parentPage, int memberPage, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.parentPage = Math.max(0, parentPage);
        this.memberPage = Math.max(0, memberPage);
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    public void open(MenuManager menuManager, Player player) {
        ProtectionRegion region = menuManager.region(regionId).orElse(null);
        if (region == null) {
            menuManager.messages().send(player, "region-not-found");
            return;
        }
        // Viewing requires manage rights on the region; without them the player gets the not-owner
        // message and no menu opens.
        if (!menuManager.canManage(player, region)) {
            menuManager.messages().send(player, "not-owner");
            return;
        }

        // Map.of rejects null values, so the region name and owner name must be non-null here.
        Map<String, String> regionPlaceholders = Map.of(
            "region", region.getName(),
            "owner", region.getOwnerName()
        );
        MenuHolder holder = new MenuHolder("member-flags");
        Inventory inventory = menuManager.createInventory(holder, menuManager.menuConfig().title(
            player,
            "member-flags",
            "lang:menu.member-flags.title",
            regionPlaceholders
        ));
        menuManager.fillBottom(inventory);

        List<Entry> entries = new ArrayList<>();
        region.getMembers().forEach((uuid, name) -> entries.add(new Entry(uuid, name)));
        entries.sort(Comparator.comparing(Entry::name, String.CASE_INSENSITIVE_ORDER));
        // Only secondary permission flags that the menu config does not hide become toggle
        // previews.
        List<ProtectionFlag> availableFlags = menuManager.secondaryPermissionFlags(region).stream()
            .filter(flag -> !menuManager.menuConfig().isFlagHidden(flag))
            .toList();
        boolean flightAvailable = menuManager.isFlightAvailable(region) && !menuManager.menuConfig().isFlightHidden();

        // Every slot above the last row holds a member. E.g. if lastRowStart is 45, memberPage 1
        // covers indexes 45 up to 89. If start is past the list size, end falls below start and no
        // head is drawn.
        int maxSlot = menuManager.lastRowStart(inventory);
        int pageSize = Math.max(1, maxSlot);
        int start = memberPage * pageSize;
        int end = Math.min(start + pageSize, entries.size());
        int slot = 0;
        // With no members, the page shows default-flag previews from slot 0; the member loop below
        // then has nothing to add.
        if (entries.isEmpty()) {
            slot = addEmptyFlagPreviews(menuManager, player, inventory, holder, region, availableFlags, flightAvailable, regionPlaceholders);
            // A slot still at 0 means no flight or flag preview was placed, so the empty item
            // appears, at slot 13 by default.
            if (slot == 0) {
                int emptySlot = menuManager.menuConfig().slot("member-flags", "empty", 13);
                inventory.setItem(emptySlot, menuManager.menuConfig().item(
                    player,
                    "member-flags",
                    "empty",
                    Material.BARRIER,
                    "lang:menu.member-flags.items.empty.name",
                    List.of("lang:menu.member-flags.items.empty.lore"),
                    regionPlaceholders
                ));
            }
        }

        for (int i = start; i < end; i++) {
            Entry entry = entries.get(i);
            Map<String, String> placeholders = Map.of(
                "player", entry.name(),
                "region", region.getName(),
                "owner", region.getOwnerName()
            );
            inventory.setItem(slot, menuManager.menuConfig().item(
                player,
                "member-flags",
                "member",
                Material.PLAYER_HEAD,
                "lang:menu.member-flags.items.member.name",
                List.of("lang:menu.member-flags.items.member.lore"),
                placeholders
            ));
            UUID memberId = entry.uuid();
            // Permission is checked at click time, and either the members-permissions node or the
            // admin node is enough.
            holder.setAction(slot, (clicker, event) -> {
                if (!clicker.hasPermission("axoprotectionblock.members.permissions")
                    && !clicker.hasPermission("axoprotectionblock.admin")) {
                    menuManager.messages().send(clicker, "no-permission");
                    return;
                }
                menuManager.openMemberPermissionsMenu(clicker, regionId, memberId, adminView, parentPage, memberPage, origin, true);
            });
            slot++;
        }

        if (memberPage > 0) {
            int prevSlot = menuManager.menuConfig().slot("member-flags", "previous", menuManager.lastRowStart(inventory));
            inventory.setItem(prevSlot, menuManager.menuConfig().item(
                player,
                "member-flags",
                "previous",
                Material.ARROW,
                "lang:menu.navigation.previous.name",
                List.of(),
                regionPlaceholders
            ));
            holder.setAction(prevSlot, (clicker, event) -> menuManager.openMemberFlagsMenuPage(clicker, regionId, adminView, parentPage, memberPage - 1, origin));
        }

        // Back leads to the flag permissions menu, not to the member list's parent page.
        int backSlot = menuManager.menuConfig().slot("member-flags", "back", menuManager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, menuManager.menuConfig().item(
            player,
            "member-flags",
            "back",
            Material.BARRIER,
            "lang:menu.navigation.back.name",
            List.of(),
            regionPlaceholders
        ));
        holder.setAction(backSlot, (clicker, event) -> menuManager.openFlagPermissionsMenu(clicker, regionId, adminView, parentPage, origin));

        // Next appears only when members remain after this page; e.g. with pageSize 45 and 50
        // members, page 0 gets a next button and page 1 does not.
        if ((memberPage + 1) * pageSize < entries.size()) {
            int nextSlot = menuManager.menuConfig().slot("member-flags", "next", menuManager.lastRowStart(inventory) + 8);
            inventory.setItem(nextSlot, menuManager.menuConfig().item(
                player,
                "member-flags",
                "next",
                Material.ARROW,
                "lang:menu.navigation.next.name",
                List.of(),
                regionPlaceholders
            ));
            holder.setAction(nextSlot, (clicker, event) -> menuManager.openMemberFlagsMenuPage(clicker, regionId, adminView, parentPage, memberPage + 1, origin));
        }

        menuManager.open(player, inventory);
    }

    /**
     * Places the flight preview first when available, then one preview per flag, each toggling the
     * region's default for members. Returns the next free slot, which is 0 when nothing was
     * placed.
     */
    private int addEmptyFlagPreviews(
        MenuManager menuManager,
        Player player,
        Inventory inventory,
        MenuHolder holder,
        ProtectionRegion region,
        List<ProtectionFlag> availableFlags,
        boolean flightAvailable,
        Map<String, String> regionPlaceholders
    ) {
        int slot = 0;
        if (flightAvailable) {
            slot = addFlagPreview(menuManager, player, inventory, holder, slot, Material.FEATHER,
                menuManager.messages().plain(player, "flag-label.FLIGHT"), region.isDefaultMemberFlightAllowed(), regionPlaceholders);
            int flightSlot = slot - 1;
            holder.setAction(flightSlot, (clicker, event) -> menuManager.toggleDefaultMemberFlight(
                clicker,
                regionId,
                adminView,
                parentPage,
                memberPage,
                origin
            ));
        }

        for (ProtectionFlag flag : availableFlags) {
            boolean enabled = region.isDefaultMemberFlagAllowed(flag);
            // The config may give each flag its own material; otherwise lime dye marks an allowed
            // flag and gray dye a denied one.
            Material material = menuManager.menuConfig().flagMaterial(flag, enabled ? Material.LIME_DYE : Material.GRAY_DYE);
            slot = addFlagPreview(menuManager, player, inventory, holder, slot, material, menuManager.messages().plain(player, "flag-label." + flag.name()), enabled, regionPlaceholders);
            int flagSlot = slot - 1;
            // The toggle gets memberPage and origin along with the flag, so the menu can be
            // rebuilt on the same page afterwards.
            holder.setAction(flagSlot, (clicker, event) -> menuManager.toggleDefaultMemberFlag(
                clicker,
                regionId,
                flag,
                adminView,
                parentPage,
                memberPage,
                origin
            ));
        }
        return slot;
    }

    /**
     * Returns the slot unchanged once it reaches the last row, so previews never cover the
     * navigation row. Otherwise it fills the slot and returns the next one. Placeholders are a
     * copy of the region map plus the flag label and the enabled or disabled text.
     */
    private int addFlagPreview(MenuManager menuManager, Player player, Inventory inventory, MenuHolder holder, int slot, Material material, String name, boolean enabled, Map<String, String> regionPlaceholders) {
        if (slot >= menuManager.lastRowStart(inventory)) {
            return slot;
        }
        Map<String, String> placeholders = new HashMap<>(regionPlaceholders);
        placeholders.put("flag", name);
        placeholders.put("value", menuManager.messages().plain(player, enabled ? "common.enabled" : "common.disabled"));
        inventory.setItem(slot, menuManager.menuConfig().itemWithMaterial(
            player,
            "member-flags",
            "flag-preview",
            material,
            "lang:menu.member-flags.items.flag-preview.name",
            List.of("lang:menu.member-flags.items.flag-preview.lore"),
            placeholders
        ));
        return slot + 1;
    }

    /**
     * Pairs a member's UUID with their stored name so the list can be sorted by name and still
     * open the right member.
     */
    private record Entry(UUID uuid, String name) {
    }
}
