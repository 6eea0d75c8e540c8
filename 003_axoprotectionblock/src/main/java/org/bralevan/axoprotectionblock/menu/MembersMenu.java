/*
 * Builds a paged chest menu for managing one region's co-owners and members, after checking that
 * the region exists and that the viewer may manage it. The top row holds the owner display and
 * buttons to add a co-owner or a member. The rows below list co-owners first, then members, each
 * alphabetical, and clicking an entry asks the manager to remove that person. Every follow-up call
 * carries regionId, adminView, parentPage and origin, so the manager can reopen this menu or the
 * manage menu in the same context. Navigation buttons page through the list, go back to the manage
 * menu or close the inventory.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class MembersMenu {
    /**
     * Represents one listed person; coOwner picks the item keys, the sort group and which removal
     * a click triggers.
     */
    private record Entry(UUID uuid, String name, boolean coOwner) {}

    private final UUID regionId;
    private final boolean adminView;
    /**
     * Page of the screen this menu was reached from, handed back when returning to the manage
     * menu; memberPage is this menu's own page.
     */
    private final int parentPage;
    private final int memberPage;
    /**
     * Records where the viewer came from and is forwarded unchanged to every follow-up menu call.
     */
    private final ProtectionMenuOrigin origin;

    public MembersMenu(UUID regionId, boolean adminView, int parentPage, int memberPage) {
        // Without an explicit origin, the default is derived from adminView.
        this(regionId, adminView, parentPage, memberPage, ProtectionMenuOrigin.defaultFor(adminView));
    }

    public MembersMenu(UUID regionId, boolean adminView, int parentPage, int memberPage, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.parentPage = Math.max(0, parentPage);
        this.memberPage = Math.max(0, memberPage);
        // Negative pages clamp to 0, and a null origin falls back to the same default the shorter
        // constructor uses.
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    public void open(MenuManager manager, Player player) {
        ProtectionRegion region = manager.region(regionId).orElse(null);
        // Both failures send a message and return before any inventory is created, so no menu
        // opens.
        if (region == null) { manager.messages().send(player, "region-not-found"); return; }
        if (!manager.canManage(player, region)) { manager.messages().send(player, "not-owner"); return; }

        // These placeholders are shared by the title, the top-row items and the navigation
        // buttons.
        Map<String, String> basePlaceholders = Map.of("region", region.getName(), "owner", region.getOwnerName());
        MenuHolder holder = new MenuHolder("members");
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(player, "members", "lang:menu.members.title", basePlaceholders));
        manager.fillBottom(inventory);

        // Slots 0 to 8 form the header row, so listed entries start at slot 9.
        int topBoundary = 9;
        int ownerSlot = manager.menuConfig().slot("members", "owner", 0);
        inventory.setItem(ownerSlot, manager.menuConfig().item(player, "members", "owner", Material.GOLDEN_HELMET,
                "lang:menu.members.items.owner.name",
                List.of("lang:menu.members.items.owner.lore"),
                basePlaceholders));

        int addMemberSlot = manager.menuConfig().slot("members", "add", 8);
        inventory.setItem(addMemberSlot, manager.menuConfig().item(player, "members", "add", Material.LIME_CONCRETE,
                "lang:menu.members.items.add.name",
                List.of("lang:menu.members.items.add.lore"),
                basePlaceholders));
        holder.setAction(addMemberSlot, (clicker, event) -> {
            // Adding a member needs its own permission or the admin one; the manager handles the
            // rest of the request.
            if (!clicker.hasPermission("axoprotectionblock.member.add") && !clicker.hasPermission("axoprotectionblock.admin")) {
                manager.messages().send(clicker, "no-permission"); return;
            }
            manager.requestAddMember(clicker, regionId, adminView, parentPage, origin);
        });

        int addCoOwnerSlot = manager.menuConfig().slot("members", "add-owner", 7);
        inventory.setItem(addCoOwnerSlot, manager.menuConfig().item(player, "members", "add-owner", Material.GOLD_BLOCK,
                "lang:menu.members.items.add-owner.name",
                List.of("lang:menu.members.items.add-owner.lore"),
                basePlaceholders));
        holder.setAction(addCoOwnerSlot, (clicker, event) -> {
            if (!clicker.hasPermission("axoprotectionblock.owner.add") && !clicker.hasPermission("axoprotectionblock.admin")) {
                manager.messages().send(clicker, "no-permission"); return;
            }
            // Adding a co-owner also requires canEditOwners on the region captured when the menu
            // was built, checked after the permission test.
            if (!manager.canEditOwners(clicker, region)) { manager.messages().send(clicker, "no-permission"); return; }
            manager.requestAddOwner(clicker, regionId, adminView, parentPage, origin);
        });

        List<Entry> entries = new ArrayList<>();
        region.getCoOwners().forEach((id, name) -> entries.add(new Entry(id, name, true)));
        region.getMembers().forEach((id, name) -> entries.add(new Entry(id, name, false)));
        // Boolean orders false before true, so reversing on coOwner puts co-owners first; ties are
        // broken by name ignoring case.
        entries.sort(Comparator.comparing(Entry::coOwner).reversed().thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));

        int topContentEnd = manager.lastRowStart(inventory);
        // Entries fill the slots between the header and the last row, with at least 1 per page.
        // With lastRowStart 45 that gives 36 per page, so memberPage 1 shows entries 36 to 71 at
        // slots 9 to 44.
        int pageSize = Math.max(1, topContentEnd - topBoundary);
        int start = memberPage * pageSize;
        int end = Math.min(start + pageSize, entries.size());
        int slot = topBoundary;
        for (int index = start; index < end; index++) {
            Entry entry = entries.get(index);
            String headKey = entry.coOwner() ? "co-owner" : "member";
            String nameKey = entry.coOwner() ? "lang:menu.members.items.co-owner.name" : "lang:menu.members.items.member.name";
            String loreKey = entry.coOwner() ? "lang:menu.members.items.co-owner.lore" : "lang:menu.members.items.member.lore";
            Map<String, String> ph = Map.of("player", entry.name(), "region", region.getName(), "owner", region.getOwnerName());
            inventory.setItem(slot, manager.menuConfig().item(player, "members", headKey, Material.PLAYER_HEAD, nameKey, List.of(loreKey), ph));
            UUID clickedId = entry.uuid();
            // The lambda captures this entry's id and role, so a click asks to remove the person
            // as listed when the menu was built. Each role needs its own remove permission or the
            // admin one.
            holder.setAction(slot, (clicker, event) -> {
                if (entry.coOwner()) {
                    if (!clicker.hasPermission("axoprotectionblock.owner.remove") && !clicker.hasPermission("axoprotectionblock.admin")) { manager.messages().send(clicker, "no-permission"); return; }
                    manager.removeCoOwner(clicker, regionId, clickedId, adminView, parentPage, origin);
                } else {
                    if (!clicker.hasPermission("axoprotectionblock.member.remove") && !clicker.hasPermission("axoprotectionblock.admin")) { manager.messages().send(clicker, "no-permission"); return; }
                    manager.removeMember(clicker, regionId, clickedId, adminView, parentPage, origin);
                }
            });
            slot++;
        }

        if (memberPage > 0) {
            int prevSlot = manager.menuConfig().slot("members", "previous", manager.lastRowStart(inventory));
            inventory.setItem(prevSlot, manager.menuConfig().item(player, "members", "previous", Material.ARROW, "lang:menu.navigation.previous.name", List.of(), basePlaceholders));
            holder.setAction(prevSlot, (clicker, event) -> manager.openMembersMenuPage(clicker, regionId, adminView, parentPage, memberPage - 1, origin));
        }

        int backSlot = manager.menuConfig().slot("members", "back", manager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, manager.menuConfig().item(player, "members", "back", Material.BARRIER, "lang:menu.navigation.back.name", List.of(), basePlaceholders));
        // Back reopens the manage menu with the saved parent page and origin, not with this menu's
        // page.
        holder.setAction(backSlot, (clicker, event) -> manager.openProtectionManageMenu(clicker, regionId, adminView, parentPage, origin));

        int closeSlot = manager.menuConfig().slot("members", "close", 24);
        inventory.setItem(closeSlot, manager.menuConfig().item(player, "members", "close", Material.OAK_DOOR, "lang:menu.navigation.close.name", List.of(), basePlaceholders));
        holder.setAction(closeSlot, (clicker, event) -> clicker.closeInventory());

        // Next appears only when entries remain past this page. With 36 per page and 40 entries,
        // page 0 shows it (36 < 40) and page 1 does not (72 < 40 is false).
        if ((memberPage + 1) * pageSize < entries.size()) {
            int nextSlot = manager.menuConfig().slot("members", "next", manager.lastRowStart(inventory) + 8);
            inventory.setItem(nextSlot, manager.menuConfig().item(player, "members", "next", Material.ARROW, "lang:menu.navigation.next.name", List.of(), basePlaceholders));
            holder.setAction(nextSlot, (clicker, event) -> manager.openMembersMenuPage(clicker, regionId, adminView, parentPage, memberPage + 1, origin));
        }
        manager.open(player, inventory);
    }
}
