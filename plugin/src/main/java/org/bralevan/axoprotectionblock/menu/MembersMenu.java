/*
 * Builds and opens the chest menu that lists a protection region's co-owners and members as player
 * heads and pages through them. `open` reloads the region through `MenuManager`, checks that the
 * viewer may manage it, then draws the fixed buttons, the sorted page of heads and the navigation
 * arrows. Each button's click action is registered on the `MenuHolder` for the same slot. The
 * actions hand the stored `regionId`, `adminView`, `parentPage`, `memberPage` and `origin` back to
 * the manager, so later menus can return to this same page and parent context.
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
    /**
     * Page of the menu this one was opened from; it is only passed on to the selector, removal,
     * permissions and back actions so they can return there.
     */
    private final int parentPage;
    private final int memberPage;
    private final ProtectionMenuOrigin origin;

    /**
     * Without an explicit origin, the default for the admin or player view is used, just as a null
     * origin is replaced in the full constructor.
     */
    public MembersMenu(UUID regionId, boolean adminView, int parentPage, int memberPage) {
        this(regionId, adminView, parentPage, memberPage, ProtectionMenuOrigin.defaultFor(adminView));
    }

    public MembersMenu(UUID regionId, boolean adminView, int parentPage, int memberPage, ProtectionMenuOrigin origin) {
        this.regionId = regionId;
        this.adminView = adminView;
        // Negative pages are clamped to 0, so `memberPage * pageSize` below never starts before
        // the first entry.
        this.parentPage = Math.max(0, parentPage);
        this.memberPage = Math.max(0, memberPage);
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
    }

    public void open(MenuManager manager, Player player) {
        // The region is looked up by id on every open rather than kept, so a region removed since
        // the last open ends here with a message and no inventory.
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null) {
            manager.messages().send(player, "region-not-found");
            return;
        }

        if (!manager.canManage(player, region)) {
            manager.messages().send(player, "not-owner");
            return;
        }

        Map<String, String> regionPlaceholders = Map.of(
                "region", region.getName(),
                "owner", region.getOwnerName()
        );
        MenuHolder holder = new MenuHolder("members");
        // The context combines the region id and member page, e.g. "<uuid>:2", so the holder
        // records which region and page this inventory shows.
        holder.setNavigationContext(regionId + ":" + memberPage);
        Inventory inventory = manager.createInventory(
                holder,
                manager.menuConfig().title(player, "members", "&8Miembros de %region%", regionPlaceholders)
        );
        manager.fillBottom(inventory);

        if (manager.menuConfig().isItemEnabled("members", "owner")) {
            int ownerSlot = manager.menuConfig().slot("members", "owner", 0);
            // A negative configured slot hides the button even when it is enabled, and then no
            // click action is registered for it.
            if (ownerSlot >= 0) {
                inventory.setItem(ownerSlot, manager.menuConfig().item(player, "members", "owner", Material.GOLDEN_HELMET, "&6Dueño", List.of("&f%owner%"), regionPlaceholders));
            }
        }

        if (manager.menuConfig().isItemEnabled("members", "add-owner")) {
            int addOwnerSlot = manager.menuConfig().slot("members", "add-owner", 6);
            if (addOwnerSlot >= 0) {
                inventory.setItem(addOwnerSlot, manager.menuConfig().item(
                        player,
                        "members",
                        "add-owner",
                        Material.GOLD_BLOCK,
                        "&6Añadir co-dueño",
                        List.of("&7Abre el selector de jugadores conectados."),
                        regionPlaceholders
                ));

                // Adding a co-owner needs both a permission node (or the admin node) and
                // `canEditOwners` for this region; failing either sends the same "no-permission"
                // message.
                holder.setAction(addOwnerSlot, (clicker, event) -> {
                    if (!clicker.hasPermission("axoprotectionblock.owner.add") && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    if (!manager.canEditOwners(clicker, region)) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    // The selector always opens on its first page (0), and it receives this page's
                    // numbers so its back button returns here.
                    manager.openPlayerSelector(
                            clicker,
                            regionId,
                            PlayerSelectionRole.CO_OWNER,
                            adminView,
                            parentPage,
                            memberPage,
                            0,
                            origin
                    );
                });
            }
        }

        if (manager.menuConfig().isItemEnabled("members", "add")) {
            int addSlot = manager.menuConfig().slot("members", "add", 7);
            if (addSlot >= 0) {
                inventory.setItem(addSlot, manager.menuConfig().item(
                        player,
                        "members",
                        "add",
                        Material.LIME_CONCRETE,
                        "&aAñadir miembro",
                        List.of("&7Abre el selector de jugadores conectados."),
                        regionPlaceholders
                ));

                // Unlike the co-owner button, adding a member is gated only by the permission
                // nodes; the selector itself checks `canSelectPlayers` when it opens.
                holder.setAction(addSlot, (clicker, event) -> {
                    if (!clicker.hasPermission("axoprotectionblock.member.add") && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }

                    manager.openPlayerSelector(
                            clicker,
                            regionId,
                            PlayerSelectionRole.MEMBER,
                            adminView,
                            parentPage,
                            memberPage,
                            0,
                            origin
                    );
                });
            }
        }

        List<Entry> entries = new ArrayList<>();

        // Co-owners and members from both maps go into one list so they can share a single paged
        // sequence.
        region.getCoOwners().forEach((uuid, name) -> entries.add(new Entry(uuid, name, Role.CO_OWNER)));
        region.getMembers().forEach((uuid, name) -> entries.add(new Entry(uuid, name, Role.MEMBER)));

        // Co-owners sort before members through `sortOrder` (0 before 1), and each group is
        // ordered by name ignoring case, e.g. "alex", "Bob", "carl".
        entries.sort(Comparator
                .comparingInt((Entry entry) -> entry.role().sortOrder())
                .thenComparing(Entry::name, String.CASE_INSENSITIVE_ORDER));

        int maxSlot = manager.lastRowStart(inventory);
        // Heads fill the slots from 9 up to just before `lastRowStart`; if that returns 45, the
        // page holds 36 heads in slots 9 to 44. The floor of 1 keeps the paging arithmetic working
        // for very small inventories.
        int pageSize = Math.max(1, maxSlot - 9);
        int start = memberPage * pageSize;
        // A page past the end gives `start >= end`, so no heads are drawn, yet the previous arrow
        // still appears.
        int end = Math.min(start + pageSize, entries.size());

        // Heads start in the second row because the first row holds the owner and add buttons
        // (default slots 0, 6 and 7).
        int slot = 9;

        for (int index = start; index < end; index++) {
            Entry entry = entries.get(index);

            String itemKey = entry.role().itemKey();
            // Only the display-name default depends on the role: gold for co-owners, yellow for
            // members. The configured item under the role key can override it.
            String nameKey = itemKey.equals("co-owner") ? "&6%player%" : "&e%player%";
            List<String> loreKey = List.of();

            inventory.setItem(
                    slot,
                    manager.menuConfig().item(
                            player,
                            "members",
                            itemKey,
                            Material.PLAYER_HEAD,
                            nameKey,
                            loreKey,
                            Map.of(
                                    "player", entry.name(),
                                    "region", region.getName(),
                                    "owner", region.getOwnerName()
                            )
                    )
            );

            // The UUID is copied into its own variable so the click action below refers to the
            // listed player even after the loop moves on.
            final UUID playerId = entry.uuid();

            // Each action captures the `region` loaded when this menu was built, not a fresh
            // lookup at click time.
            holder.setAction(slot, (clicker, event) -> {
                if (entry.role() == Role.CO_OWNER) {
                    if (!clicker.hasPermission("axoprotectionblock.owner.remove") && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    // Clicking a co-owner head removes that co-owner straight away, with no
                    // confirmation step in this menu.
                    manager.removeCoOwner(
                            clicker,
                            regionId,
                            playerId,
                            adminView,
                            parentPage,
                            origin
                    );
                } else if (entry.role() == Role.MEMBER) {
                    // Any one of three grants is enough to open a member's permissions: managing
                    // the region, the member-permissions node, or the admin node.
                    if (!manager.canManage(clicker, region) && !clicker.hasPermission("axoprotectionblock.members.permissions") && !clicker.hasPermission("axoprotectionblock.admin")) {
                        manager.messages().send(clicker, "no-permission");
                        return;
                    }
                    manager.openMemberPermissionsMenu(
                            clicker,
                            regionId,
                            playerId,
                            adminView,
                            parentPage,
                            memberPage,
                            origin
                    );
                }
            });

            slot++;
        }

        // The previous arrow appears only from the second page on, and its default slot is the
        // start of the last row.
        if (memberPage > 0 && manager.menuConfig().isItemEnabled("members", "previous")) {
            int previousSlot = manager.menuConfig().slot("members", "previous", manager.lastRowStart(inventory));
            if (previousSlot >= 0) {
                inventory.setItem(previousSlot, manager.menuConfig().item(player, "members", "previous", Material.ARROW, "&eAnterior", List.of(), regionPlaceholders));
                holder.setAction(previousSlot, (clicker, event) -> manager.openMembersMenuPage(
                        clicker,
                        regionId,
                        adminView,
                        parentPage,
                        memberPage - 1,
                        origin
                ));
            }
        }

        if (manager.menuConfig().isItemEnabled("members", "back")) {
            // The back button's default is the centre of the last row (`lastRowStart + 4`), and it
            // returns to the region's manage menu with the saved parent page and origin.
            int backSlot = manager.menuConfig().slot("members", "back", manager.lastRowStart(inventory) + 4);
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, "members", "back", Material.BARRIER, "&cVolver", List.of(), regionPlaceholders));
                holder.setAction(backSlot, (clicker, event) -> manager.openProtectionManageMenu(
                        clicker,
                        regionId,
                        adminView,
                        parentPage,
                        origin
                ));
            }
        }

        if (manager.menuConfig().isItemEnabled("members", "close")) {
            int closeSlot = manager.menuConfig().slot("members", "close", 24);
            if (closeSlot >= 0) {
                inventory.setItem(closeSlot, manager.menuConfig().item(player, "members", "close", Material.OAK_DOOR, "&cCerrar", List.of(), regionPlaceholders));
                holder.setAction(closeSlot, (clicker, event) -> clicker.closeInventory());
            }
        }

        // A next arrow is shown only while entries remain past this page, e.g. with a page size of
        // 36 and 40 entries it appears on page 0 (36 < 40) but not on page 1 (72 < 40 is false).
        if ((memberPage + 1) * pageSize < entries.size() && manager.menuConfig().isItemEnabled("members", "next")) {
            int nextSlot = manager.menuConfig().slot("members", "next", manager.lastRowStart(inventory) + 8);
            if (nextSlot >= 0) {
                inventory.setItem(nextSlot, manager.menuConfig().item(player, "members", "next", Material.ARROW, "&aSiguiente", List.of(), regionPlaceholders));
                holder.setAction(nextSlot, (clicker, event) -> manager.openMembersMenuPage(
                        clicker,
                        regionId,
                        adminView,
                        parentPage,
                        memberPage + 1,
                        origin
                ));
            }
        }

        manager.open(player, inventory);
    }

    /**
     * Gives each role the menu item key used for its head and its place in the sort order.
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
     * One listed player: their UUID, the name stored in the region map, and whether they are a
     * co-owner or a member.
     */
    private record Entry(UUID uuid, String name, Role role) {
    }
}
