/*
 * Builds a paged members menu for a region that lists co-owners and members as player-head items.
 * After the existence and manage checks it places owner, add-owner and add-member buttons. It then
 * merges both maps into one list, co-owners first and then by name ignoring case, and fills one
 * page of it from slot 9. Clicking a co-owner asks MenuManager to remove them, while clicking a
 * member opens that member's permissions menu. Previous and next appear only when a neighbouring
 * page exists, and back goes to the protection manage menu.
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

    private final UUID regionId;
    private final boolean adminView;
    private final int parentPage;
    private final int memberPage;
    private final ProtectionMenuOrigin origin;

    public MembersMenu(UUID regionId, boolean adminView, int parentPage, int memberPage) {
        // Uses the default origin for the view type.
        this(regionId, adminView, parentPage, memberPage, ProtectionMenuOrigin.defaultFor(adminView));
    }

    public MembersMenu(UUID regionId, boolean adminView, int parentPage, int memberPage, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.parentPage = Math.max(0, parentPage);
        this.memberPage = Math.max(0, memberPage);
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    public void open(MenuManager men, Player p) {
        ProtectionRegion r = men.region(regionId).orElse(null);
        if (r == null) {
            men.messages().send(p, "region-not-found");
            return;
        }
        if (!men.canManage(p, r)) {
            men.messages().send(p, "not-owner");
            return;
        }
        Map<String, String> base = Map.of("region", r.getName(), "owner", r.getOwnerName());
        MenuHolder h = new MenuHolder("members");
        Inventory inv = men.createInventory(h, men.menuConfig().title(p, "members", "lang:menu.members.title", base));
        men.fillBottom(inv);

        int ownerSlot = men.menuConfig().slot("members", "owner", 0);
        // The owner item is display only; no action is registered for its slot.
        inv.setItem(ownerSlot, men.menuConfig().item(p, "members", "owner", Material.GOLDEN_HELMET, "lang:menu.members.items.owner.name", List.of("lang:menu.members.items.owner.lore"), base));

        int addOwnerSlot = men.menuConfig().slot("members", "add-owner", 6);
        inv.setItem(addOwnerSlot, men.menuConfig().item(p, "members", "add-owner", Material.GOLD_BLOCK, "lang:menu.members.items.add-owner.name", List.of("lang:menu.members.items.add-owner.lore"), base));
        // Adding an owner needs owner.add or admin permission and also canEditOwners to pass;
        // either failure sends no-permission.
        h.setAction(addOwnerSlot, (player, event) -> {
            if (!player.hasPermission("axoprotectionblock.owner.add") && !player.hasPermission("axoprotectionblock.admin")) {
                men.messages().send(player, "no-permission");
                return;
            }
            // r is the region object fetched when the menu opened, not a fresh lookup at click
            // time.
            if (!men.canEditOwners(player, r)) {
                men.messages().send(player, "no-permission");
                return;
            }
            men.requestAddOwner(player, regionId, adminView, parentPage, origin);
        });

        int addSlot = men.menuConfig().slot("members", "add", 7);
        inv.setItem(addSlot, men.menuConfig().item(p, "members", "add", Material.LIME_CONCRETE, "lang:menu.members.items.add.name", List.of("lang:menu.members.items.add.lore"), base));
        h.setAction(addSlot, (player, event) -> {
            // Adding a member checks only the permission nodes; unlike add-owner, there is no
            // canEditOwners step.
            if (!player.hasPermission("axoprotectionblock.member.add") && !player.hasPermission("axoprotectionblock.admin")) {
                men.messages().send(player, "no-permission");
                return;
            }
            men.requestAddMember(player, regionId, adminView, parentPage, origin);
        });

        List<Entry> entries = new ArrayList<>();
        r.getCoOwners().forEach((uuid, name) -> entries.add(new Entry(uuid, name, Role.CO_OWNER)));
        r.getMembers().forEach((uuid, name) -> entries.add(new Entry(uuid, name, Role.MEMBER)));
        // Sort example: co-owner "bob" with members "carl" and "Alice" gives bob, Alice, carl,
        // since role order comes first and name order ignores case.
        entries.sort(Comparator.comparingInt((Entry entry) -> entry.role().sortOrder()).thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));

        // Row 0 holds the buttons, so content runs from slot 9 up to the last row; with a last row
        // start of 45 that gives 36 entries per page.
        int maxSlot = men.lastRowStart(inv);
        int contentSlots = Math.max(1, maxSlot - 9);
        // Page 1 at 36 per page shows entries 36 to 71, and last is clamped to the list size, so a
        // short final page simply stops early.
        int first = memberPage * contentSlots;
        int last = Math.min(first + contentSlots, entries.size());
        int slot = 9;
        for (int index = first; index < last; index++) {
            Entry entry = entries.get(index);
            String key = entry.role().itemKey();
            String nameKey = "lang:menu.members.items." + key + ".name";
            String loreKey = "lang:menu.members.items." + key + ".lore";
            inv.setItem(slot, men.menuConfig().item(p, "members", key, Material.PLAYER_HEAD, nameKey, List.of(loreKey), Map.of(
                    "player", entry.name(),
                    "region", r.getName(),
                    "owner", r.getOwnerName()
            )));
            // The UUID and entry are captured per iteration, so each slot's handler acts on its
            // own player.
            UUID playerId = entry.uuid();
            h.setAction(slot, (player, event) -> {
                // The role comes from the captured entry, so a player whose role changed after the
                // menu opened is still handled under the old role.
                if (entry.role() == Role.CO_OWNER) {
                    if (!player.hasPermission("axoprotectionblock.owner.remove") && !player.hasPermission("axoprotectionblock.admin")) {
                        men.messages().send(player, "no-permission");
                        return;
                    }
                    men.removeCoOwner(player, regionId, playerId, adminView, parentPage, origin);
                } else if (entry.role() == Role.MEMBER) {
                    if (!player.hasPermission("axoprotectionblock.members.permissions") && !player.hasPermission("axoprotectionblock.admin")) {
                        men.messages().send(player, "no-permission");
                        return;
                    }
                    men.openMemberPermissionsMenu(player, regionId, playerId, adminView, parentPage, memberPage, origin);
                }
            });
            slot++;
        }

        if (memberPage > 0) {
            // Previous defaults to the first slot of the last row and goes back one page.
            int previous = men.menuConfig().slot("members", "previous", men.lastRowStart(inv));
            inv.setItem(previous, men.menuConfig().item(p, "members", "previous", Material.ARROW, "lang:menu.navigation.previous.name", List.of(), base));
            h.setAction(previous, (player, event) -> men.openMembersMenuPage(player, regionId, adminView, parentPage, memberPage - 1, origin));
        }

        int back = men.menuConfig().slot("members", "back", men.lastRowStart(inv) + 4);
        inv.setItem(back, men.menuConfig().item(p, "members", "back", Material.BARRIER, "lang:menu.navigation.back.name", List.of(), base));
        h.setAction(back, (player, event) -> men.openProtectionManageMenu(player, regionId, adminView, parentPage, origin));

        // The default close slot is the fixed slot 24, unlike the other navigation defaults, which
        // are offsets from the last row start.
        int close = men.menuConfig().slot("members", "close", 24);
        inv.setItem(close, men.menuConfig().item(p, "members", "close", Material.OAK_DOOR, "lang:menu.navigation.close.name", List.of(), base));
        h.setAction(close, (player, event) -> player.closeInventory());

        // Next appears only when entries remain past this page; with 36 per page and 40 entries,
        // page 0 gives 36 < 40 and shows it, while page 1 gives 72 < 40 and does not.
        if ((memberPage + 1) * contentSlots < entries.size()) {
            int next = men.menuConfig().slot("members", "next", men.lastRowStart(inv) + 8);
            inv.setItem(next, men.menuConfig().item(p, "members", "next", Material.ARROW, "lang:menu.navigation.next.name", List.of(), base));
            h.setAction(next, (player, event) -> men.openMembersMenuPage(player, regionId, adminView, parentPage, memberPage + 1, origin));
        }
        men.open(p, inv);
    }

    /**
     * sortOrder puts co-owners (0) before members (1), and itemKey picks both the config item and
     * the language keys for the head.
     */
    private enum Role {
        CO_OWNER("co-owner", 0),
        MEMBER("member", 1);

        private final String itemKey;
        private final int sortOrder;

        Role(String itemKey, int sortOrder) {
            this.itemKey = itemKey;
            this.sortOrder = sortOrder;
        }

        private String itemKey() {
            return itemKey;
        }

        private int sortOrder() {
            return sortOrder;
        }
    }

    /**
     * A snapshot of one listed player taken when the menu opened.
     */
    private record Entry(UUID uuid, String name, Role role) {
    }
}
