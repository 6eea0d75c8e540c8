/*
 * Builds and opens a chest menu of one region member's per-flag permissions as toggle items, with
 * a flight toggle first when flight is available and not hidden. open checks that the region
 * exists and that the viewer may manage it, then sizes the inventory from the count of visible
 * toggles and fills them from slot 0. It then adds back and remove-member buttons. Every click
 * handler passes the same region, member, page and origin values to MenuManager, and
 * returnToFlagPermissions decides which parent menu back opens and whether the remove button
 * appears.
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

public final class MemberPermissionsMenu {

    private final UUID regionId;
    private final UUID memberId;
    private final boolean adminView;
    private final int parentPage;
    private final int memberPage;
    private final ProtectionMenuOrigin origin;
    private final boolean returnToFlagPermissions;

    /**
     * Uses returnToFlagPermissions false, so back leads to the members list and the remove-member
     * button is shown.
     */
    public MemberPermissionsMenu(UUID regionId, UUID memberId, boolean adminView, int parentPage, int memberPage, ProtectionMenuOrigin origin) {
        this(regionId, memberId, adminView, parentPage, memberPage, origin, false);
    }

    public MemberPermissionsMenu(UUID regionId, UUID memberId, boolean adminView, int parentPage, int memberPage, ProtectionMenuOrigin origin, boolean returnToFlagPermissions) {
        this.regionId = regionId;
        this.memberId = memberId;
        this.adminView = adminView;
        // Negative page indexes are clamped, so -2 is stored as 0; the same holds for memberPage.
        this.parentPage = Math.max(0, parentPage);
        this.memberPage = Math.max(0, memberPage);
        // A null origin falls back to ProtectionMenuOrigin.defaultFor(adminView), so origin is
        // never null after construction.
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
        this.returnToFlagPermissions = returnToFlagPermissions;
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
        // The name is looked up only in getMembers; an unknown id sends member-not-found with the
        // raw UUID as the player placeholder and reopens the parent menu instead of an empty view.
        String memberName = r.getMembers().get(memberId);
        if (memberName == null) {
            men.messages().send(p, "member-not-found", men.placeholders("player", memberId.toString()));
            openParentMenu(men, p);
            return;
        }
        Map<String, String> base = Map.of(
                "region", r.getName(),
                "owner", r.getOwnerName(),
                "player", memberName
        );
        // Hidden flags are dropped before the size is computed, so the size passed on counts only
        // toggles that are actually placed.
        List<ProtectionFlag> available = men.secondaryPermissionFlags(r).stream()
                .filter(flag -> !men.menuConfig().isFlagHidden(flag))
                .toList();
        boolean showFlight = men.isFlightAvailable(r) && !men.menuConfig().isFlightHidden();
        MenuHolder h = new MenuHolder("member-permissions");
        // The last argument is the toggle count; for example 5 visible flags plus flight passes 6.
        Inventory inv = men.createInventory(h, men.menuConfig().title(p, "member-permissions", "lang:menu.member-permissions.title", base), available.size() + (showFlight ? 1 : 0));
        men.fillBottom(inv);
        // Flight, when shown, takes slot 0 and the flags follow in the order
        // secondaryPermissionFlags returned them.
        int slot = 0;
        if (showFlight) {
            addFlightToggle(men, p, inv, h, r, slot++, base);
        }
        for (ProtectionFlag flag : available) {
            addFlagToggle(men, p, inv, h, r, slot++, flag, base);
        }
        // Back defaults to the first slot of the last row unless the menu config gives another
        // slot.
        int back = men.menuConfig().slot("member-permissions", "back", men.lastRowStart(inv));
        inv.setItem(back, men.menuConfig().item(p, "member-permissions", "back", Material.BARRIER, "lang:menu.navigation.back.name", List.of(), base));
        h.setAction(back, (player, event) -> openParentMenu(men, player));
        // Remove-member is offered only when this menu was reached from the members list; its
        // default slot is the last row start plus 4.
        if (!returnToFlagPermissions) {
            int remove = men.menuConfig().slot("member-permissions", "remove-member", men.lastRowStart(inv) + 4);
            inv.setItem(remove, men.menuConfig().item(p, "member-permissions", "remove-member", Material.REDSTONE_BLOCK, "lang:menu.member-permissions.items.remove-member.name", List.of("lang:menu.member-permissions.items.remove-member.lore"), base));
            h.setAction(remove, (player, event) -> men.openConfirmRemoveMember(player, regionId, memberId, adminView, parentPage, memberPage, origin));
        }
        men.open(p, inv);
    }

    private void openParentMenu(MenuManager men, Player p) {
        if (returnToFlagPermissions) {
            men.openMemberFlagsMenuPage(p, regionId, adminView, parentPage, memberPage, origin);
            return;
        }
        men.openMembersMenuPage(p, regionId, adminView, parentPage, memberPage, origin);
    }

    private void addFlightToggle(MenuManager men, Player p, Inventory inv, MenuHolder h, ProtectionRegion r, int slot, Map<String, String> base) {
        // A member with no stored flight value is shown as enabled, because the empty Optional
        // falls back to true.
        boolean enabled = r.memberFlightValue(memberId).orElse(true);
        Map<String, String> placeholders = statusPlaceholders(men, p, base, enabled);
        placeholders.put("flag", men.messages().plain(p, "flag-label.FLIGHT"));
        inv.setItem(slot, men.menuConfig().itemWithMaterial(p, "member-permissions", enabled ? "enabled" : "disabled", Material.FEATHER,
                enabled ? "lang:menu.member-permissions.items.enabled.name" : "lang:menu.member-permissions.items.disabled.name",
                List.of(enabled ? "lang:menu.member-permissions.items.enabled.lore" : "lang:menu.member-permissions.items.disabled.lore"), placeholders));
        // The handler forwards returnToFlagPermissions along with the pages and origin, so
        // MenuManager has what it needs to return to the same parent.
        h.setAction(slot, (player, event) -> men.toggleMemberFlight(player, regionId, memberId, adminView, parentPage, memberPage, origin, returnToFlagPermissions));
    }

    private void addFlagToggle(MenuManager men, Player p, Inventory inv, MenuHolder h, ProtectionRegion r, int slot, ProtectionFlag flag, Map<String, String> base) {
        // As with flight, a flag with no stored value for this member counts as enabled.
        boolean enabled = r.memberFlagValue(memberId, flag).orElse(true);
        Map<String, String> placeholders = statusPlaceholders(men, p, base, enabled);
        placeholders.put("flag", men.messages().plain(p, "flag-label." + flag.name()));
        // flagMaterial gets lime dye for enabled and gray dye for disabled as its fallback
        // material.
        inv.setItem(slot, men.menuConfig().itemWithMaterial(p, "member-permissions", enabled ? "enabled" : "disabled", men.menuConfig().flagMaterial(flag, enabled ? Material.LIME_DYE : Material.GRAY_DYE),
                enabled ? "lang:menu.member-permissions.items.enabled.name" : "lang:menu.member-permissions.items.disabled.name",
                List.of(enabled ? "lang:menu.member-permissions.items.enabled.lore" : "lang:menu.member-permissions.items.disabled.lore"), placeholders));
        h.setAction(slot, (player, event) -> men.toggleMemberFlag(player, regionId, memberId, flag, adminView, parentPage, memberPage, origin, returnToFlagPermissions));
    }

    private Map<String, String> statusPlaceholders(MenuManager men, Player p, Map<String, String> base, boolean enabled) {
        // base comes from Map.of, which is immutable, so it is copied before put; each toggle gets
        // its own map.
        Map<String, String> placeholders = new HashMap<>(base);
        placeholders.put("value", men.messages().plain(p, enabled ? "common.enabled" : "common.disabled"));
        return placeholders;
    }
}
