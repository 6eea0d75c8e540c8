/*
 * Builds the chest menus for the subzones of one protection region and wires their buttons to
 * SubzoneService actions. The screens are the list, edit, delete, flags, members and member views.
 * open runs render inside the service's safely wrapper. render resolves the parent region and
 * optional subzone, checks the player's permission for the screen, picks the menu id and fills a
 * 45-slot inventory through button. button reads the menu config for each item and registers a
 * click action that checks the region and permission again before it runs. Changes go through
 * SubzoneService.update with a function applied to the latest subzone, and chat-typed values go
 * through input, which reopens the edit screen afterwards.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.subzone.Subzone;
import org.bralevan.axoprotectionblock.subzone.SubzoneService;
import org.bralevan.axoprotectionblock.util.KnownPlayerResolver;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

final class SubzonesMenu {
    /**
     * Region whose subzones are shown; render and every click action look it up again by this id,
     * so a deleted region gives "region-not-found".
     */
    private final UUID parentId;
    /**
     * Null means no subzone is selected, as on the list screen; clicks then check the "list"
     * permission instead of "edit".
     */
    private final UUID zoneId;

    SubzonesMenu(UUID parentId, UUID zoneId) {
        this.parentId = parentId;
        this.zoneId = zoneId;
    }

    /**
     * Does nothing when the plugin is not an AxoProtectionBlock or has no subzone service;
     * otherwise the IllegalArgumentException keys thrown by render are raised inside s.safely for
     * this player.
     */
    void open(MenuManager m, Player p, int requestedPage, String screen, UUID member) {
        if (!(m.plugin() instanceof AxoProtectionBlock plugin) || plugin.subzoneService() == null) return;
        SubzoneService s = plugin.subzoneService();
        s.safely(p, () -> render(m, p, requestedPage, screen, member, s));
    }

    private void render(MenuManager m, Player p, int requestedPage, String screen,
            UUID member, SubzoneService s) {
        ProtectionRegion parent = m.region(parentId)
                .orElseThrow(() -> new IllegalArgumentException("region-not-found"));
        // Maps the screen to a permission: "list" to "list", "flags" to "flag", and every other
        // screen (edit, members, member, delete) to "edit"; the delete screen also checks "delete"
        // further down.
        s.require(p, parent, screen.equals("list") ? "list" : screen.equals("flags") ? "flag" : "edit");
        Subzone z = zoneId == null ? null : parent.getSubzones().get(zoneId);
        // A non-null id that the parent no longer contains, for example after a delete, is
        // reported as "subzone-not-found" before anything is drawn.
        if (zoneId != null && z == null) throw new IllegalArgumentException("subzone-not-found");
        Map<String, String> values = new HashMap<>();
        values.put("region", parent.getName());
        // Empty strings keep the placeholders defined when no subzone is selected.
        values.put("subzone_name", z == null ? "" : z.name());
        values.put("subzone_id", zoneId == null ? "" : zoneId.toString());

        // Turns the screen name into a menu config id; an unknown screen reuses the
        // "subzone-not-found" key.
        var menuId = switch (screen) {
            case "list" -> "subzones";
            case "edit" -> "subzone-manage";
            case "flags" -> "subzone-flags";
            case "members" -> "subzone-members";
            case "member" -> "subzone-member";
            case "delete" -> "subzone-delete";
            default -> throw new IllegalArgumentException("subzone-not-found");
        };
        MenuHolder holder = new MenuHolder(menuId);
        // String concatenation writes absent ids as "null", for example "<parent>:null:list:null"
        // on the list screen.
        holder.setNavigationContext(parentId + ":" + zoneId + ":" + screen + ":" + member);
        holder.setPlaceholders(values);
        var inv = m.createInventory(holder,
                m.menuConfig().title(p, menuId, "&8Subzonas: %region%", values), 45);
        m.fillBottom(inv);
        // Negative pages are clamped to 0; size stays 0 on screens without paging, so those
        // screens never get a next button.
        int page = Math.max(0, requestedPage);
        int size = 0;

        switch (screen) {
            case "list" -> {
                var zones = parent.getSubzones().zones();
                size = zones.size();
                // Shows one page of 45 zones; for example page 1 of 100 zones shows indexes 45..89
                // in slots 0..44 via i % 45.
                for (int i = page * 45; i < Math.min(zones.size(), (page + 1) * 45); i++) {
                    var entry = zones.get(i);
                    button(m, p, holder, inv, i % 45, "entry", Material.LODESTONE,
                            "&b" + entry.name(), List.of("&7" + entry.id(),
                                    "&7" + (entry.fullHeight() ? "2D" : "3D")),
                            Map.of("subzone_name", entry.name(),
                                    "subzone_id", entry.id().toString(),
                                    "mode", entry.fullHeight() ? "2D" : "3D"),
                            () -> m.openSubzoneMenu(p, parentId, entry.id()), s);
                }
                button(m, p, holder, inv, 46, "wand", Material.BLAZE_ROD, "&eWand", List.of(),
                        values, () -> { s.giveWand(p); p.closeInventory(); }, s);
                button(m, p, holder, inv, 47, "create", Material.LIME_DYE, "&aCrear con selección A/B",
                        List.of(), values, () -> { s.create(p, parentId, null); open(m, p, 0, "list", null); }, s);
                button(m, p, holder, inv, 48, "2d", Material.MAP, "&bSeleccionar modo 2D", List.of(),
                        values, () -> { s.mode(p, true); p.closeInventory(); }, s);
                button(m, p, holder, inv, 50, "3d", Material.GLASS, "&bSeleccionar modo 3D", List.of(),
                        values, () -> { s.mode(p, false); p.closeInventory(); }, s);
            }
            case "edit" -> {
                // These keys are added to the shared values map before any edit button is built,
                // so every edit item can use them as placeholders.
                values.put("mode", z.fullHeight() ? "2D" : "3D");
                values.put("description", z.description());
                values.put("enabled", Boolean.toString(z.enabled()));
                values.put("priority", "" + z.priority());
                values.put("bounds", z.bounds().toString());
                button(m, p, holder, inv, 4, "info", Material.PAPER, "&b" + z.name(),
                        List.of("&7" + z.description(), "&7" + z.bounds(), "&7UUID: " + z.id()),
                        values, () -> { }, s);
                // The new name is applied by update to the current subzone; input then reopens the
                // edit screen.
                button(m, p, holder, inv, 10, "rename", Material.NAME_TAG, "&aCambiar nombre", List.of(),
                        values, () -> input(m, p, "subzone-rename-prompt", text -> s.update(p,
                                parentId, zoneId, "rename", current -> current.rename(text))), s);
                button(m, p, holder, inv, 11, "flags", Material.REPEATER, "&6Flags", List.of(), values,
                        () -> open(m, p, 0, "flags", null), s);
                button(m, p, holder, inv, 12, "members", Material.PLAYER_HEAD, "&eMiembros y permisos",
                        List.of(), values, () -> open(m, p, 0, "members", null), s);
                button(m, p, holder, inv, 13, "view", Material.ENDER_EYE, "&bVisualizar límites", List.of(),
                        values, () -> { s.toggleView(p, parentId, zoneId); p.closeInventory(); }, s);
                button(m, p, holder, inv, 14, "redefine", Material.WOODEN_AXE, "&bAplicar selección A/B (2D/3D)",
                        List.of(), values, () -> { s.redefine(p, parentId, zoneId); open(m, p, 0, "edit", null); }, s);
                button(m, p, holder, inv, 15, "locate", Material.COMPASS, "&aLocalizar bloque", List.of(),
                        values, () -> { s.require(p, parent, "block");
                            if (z.marker() == null) throw new IllegalArgumentException("subzone-place-marker");
                            s.message(p, "subzone-marker-location", Map.of("subzone_name", z.name(),
                                    "world", parent.getWorldName(), "x", z.marker().x() + "",
                                    "y", z.marker().y() + "", "z", z.marker().z() + "")); }, s);
                button(m, p, holder, inv, 16, "delete", Material.TNT, "&cEliminar subzona", List.of(),
                        values, () -> open(m, p, 0, "delete", null), s);
                button(m, p, holder, inv, 19, "recover", Material.LODESTONE, "&aRecuperar bloque",
                        List.of(), values, () -> { s.recoverMarker(p, parentId, zoneId); p.closeInventory(); }, s);
                button(m, p, holder, inv, 20, "move-block", Material.PISTON, "&eColocar bloque manualmente",
                        List.of(), values, () -> { s.manualMarker(p, parentId, zoneId); p.closeInventory(); }, s);
                // edit takes all ten fields in a fixed order, so a toggle copies each field from
                // current and negates only enabled.
                button(m, p, holder, inv, 21, "enabled", Material.LEVER, "&eActivar / desactivar",
                        List.of("&7" + z.enabled()), values, () -> {
                            s.update(p, parentId, zoneId, "edit", current -> current.edit(current.name(),
                                    current.description(), current.bounds(), current.fullHeight(), !current.enabled(),
                                    current.priority(), current.flags(), current.members(), current.memberFlags(),
                                    current.marker()));
                            open(m, p, 0, "edit", null);
                        }, s);
                button(m, p, holder, inv, 22, "description", Material.WRITABLE_BOOK, "&eDescripción",
                        List.of(), values, () -> input(m, p, "subzone-description-prompt",
                                text -> s.update(p, parentId, zoneId, "edit", current -> {
                                    // A description longer than 160 characters, for example 161,
                                    // fails inside the update function with the
                                    // "subzone-name-invalid" key.
                                    if (text.length() > 160) throw new IllegalArgumentException("subzone-name-invalid");
                                    return current.edit(current.name(), text, current.bounds(), current.fullHeight(),
                                            current.enabled(), current.priority(), current.flags(), current.members(),
                                            current.memberFlags(), current.marker());
                                })), s);
                button(m, p, holder, inv, 23, "priority", Material.COMPARATOR, "&ePrioridad",
                        List.of("&7" + z.priority()), values, () -> input(m, p, "subzone-priority-prompt", text -> {
                            // Parsing happens before update, so text such as "abc" fails with
                            // "subzone-usage" and nothing changes.
                            int value; try { value = Integer.parseInt(text); }
                            catch (NumberFormatException e) { throw new IllegalArgumentException("subzone-usage"); }
                            s.update(p, parentId, zoneId, "priority", current -> current.edit(current.name(),
                                    current.description(), current.bounds(), current.fullHeight(), current.enabled(),
                                    value, current.flags(), current.members(), current.memberFlags(), current.marker()));
                        }), s);
            }
            case "delete" -> {
                // Deletion needs the "delete" permission on top of "edit"; confirming deletes the
                // subzone and returns to the list.
                s.require(p, parent, "delete");
                button(m, p, holder, inv, 11, "confirm-delete", Material.TNT,
                        "&cConfirmar eliminación: " + z.name(), List.of(), values,
                        () -> { s.delete(p, parentId, zoneId); m.openSubzonesMenu(p, parentId); }, s);
                button(m, p, holder, inv, 15, "cancel", Material.BARRIER, "&aCancelar", List.of(), values,
                        () -> open(m, p, 0, "edit", null), s);
            }
            case "flags" -> {
                var flags = ProtectionFlag.values();
                size = flags.length;
                // One screen serves two cases: the subzone's own flags when member is null, or
                // that member's overrides, and then the member must still be in the members map.
                if (member != null && !z.members().containsKey(member)) {
                    throw new IllegalArgumentException("player-not-found");
                }
                for (int i = page * 45; i < Math.min(flags.length, (page + 1) * 45); i++) {
                    var flag = flags[i];
                    Boolean currentValue = member == null
                            ? z.flags().get(flag)
                            : z.memberFlags().getOrDefault(member, Map.of()).get(flag);
                    // A missing entry means INHERIT; the dye colour follows the state: gray for
                    // inherit, lime for allow, red for deny.
                    String state = currentValue == null ? "INHERIT" : currentValue ? "ALLOW" : "DENY";
                    button(m, p, holder, inv, i % 45, "flag",
                            currentValue == null ? Material.GRAY_DYE : currentValue ? Material.LIME_DYE : Material.RED_DYE,
                            "&e" + flag.name() + ": " + state, List.of(), Map.of("flag", flag.name(), "state", state),
                            () -> { s.update(p, parentId, zoneId, "flag", latest -> {
                                // Starts from latest, the subzone that update passes in, rather
                                // than z from render time, so other fields changed since the menu
                                // was drawn are kept.
                                var valuesNow = new HashMap<>(member == null ? latest.flags()
                                        : latest.memberFlags().getOrDefault(member, Map.of()));
                                // Cycles INHERIT -> ALLOW -> DENY -> INHERIT
                                var old = valuesNow.get(flag);
                                if (old == null) valuesNow.put(flag, true);
                                else if (old) valuesNow.put(flag, false);
                                else valuesNow.remove(flag);
                                // The member-flag map is copied in both cases; only a member edit
                                // replaces that member's entry, and only a zone edit replaces the
                                // zone flags.
                                var memberFlags = new HashMap<>(latest.memberFlags());
                                if (member != null) {
                                    // A member removed between render and click makes the update
                                    // fail with "player-not-found".
                                    if (!latest.members().containsKey(member)) {
                                        throw new IllegalArgumentException("player-not-found");
                                    }
                                    memberFlags.put(member, valuesNow);
                                }
                                return latest.edit(latest.name(), latest.description(), latest.bounds(), latest.fullHeight(),
                                        latest.enabled(), latest.priority(),
                                        member == null ? valuesNow : latest.flags(),
                                        latest.members(), memberFlags, latest.marker()); });
                                // Reopens the same page and member so the player sees the new
                                // state in place.
                                open(m, p, page, "flags", member); }, s);
                }
            }
            case "members" -> {
                // Sorting by stored name, ignoring case, gives a fixed order, so page slices stay
                // consistent between renders.
                var members = z.members().entrySet().stream()
                        .sorted(Map.Entry.<UUID, String>comparingByValue(String.CASE_INSENSITIVE_ORDER)).toList();
                size = members.size();
                for (int i = page * 45; i < Math.min(members.size(), (page + 1) * 45); i++) {
                    var entry = members.get(i);
                    button(m, p, holder, inv, i % 45, "member", Material.PLAYER_HEAD,
                            "&e" + entry.getValue(), List.of(), Map.of("player", entry.getValue()),
                            () -> open(m, p, 0, "member", entry.getKey()), s);
                }
                button(m, p, holder, inv, 47, "trust", Material.LIME_DYE, "&aAñadir miembro", List.of(),
                        values, () -> input(m, p, "subzone-member-prompt", text -> {
                            var target = KnownPlayerResolver.resolve(text);
                            // An unknown name only sends "player-not-found" and returns without
                            // calling update.
                            if (target == null) { s.message(p, "player-not-found", Map.of("player", text)); return; }
                            s.update(p, parentId, zoneId, "trust", latest -> {
                                var newMembers = new HashMap<>(latest.members());
                                // put replaces the name of an existing member; when the resolved
                                // player has no name, the typed text is stored.
                                newMembers.put(target.getUniqueId(), target.getName() == null ? text : target.getName());
                                return latest.edit(latest.name(), latest.description(), latest.bounds(), latest.fullHeight(),
                                        latest.enabled(), latest.priority(), latest.flags(), newMembers, latest.memberFlags(),
                                        latest.marker());
                            }); }), s);
            }
            case "member" -> {
                // The member screen needs a member that is still trusted in this subzone.
                if (member == null || !z.members().containsKey(member)) {
                    throw new IllegalArgumentException("player-not-found");
                }
                button(m, p, holder, inv, 11, "member-flags", Material.REPEATER, "&ePermisos del miembro",
                        List.of(), values, () -> open(m, p, 0, "flags", member), s);
                button(m, p, holder, inv, 15, "untrust", Material.RED_DYE, "&cQuitar miembro",
                        List.of(), values, () -> { s.update(p, parentId, zoneId, "untrust", latest -> {
                            // The member and their flag overrides are removed together, so no
                            // overrides remain for a player who is no longer a member.
                            var newMembers = new HashMap<>(latest.members()); newMembers.remove(member);
                            var memberFlags = new HashMap<>(latest.memberFlags()); memberFlags.remove(member);
                            return latest.edit(latest.name(), latest.description(), latest.bounds(), latest.fullHeight(),
                                    latest.enabled(), latest.priority(), latest.flags(), newMembers, memberFlags, latest.marker());
                        }); open(m, p, 0, "members", null); }, s);
            }
            default -> throw new IllegalArgumentException("subzone-not-found");
        }
        if (page > 0) button(m, p, holder, inv, 45, "previous", Material.ARROW, "&eAnterior", List.of(), values, () -> open(m, p, page - 1, screen, member), s);
        // Next shows only when items remain after this page; for example size 90 shows it on page
        // 0 (45 < 90) but not on page 1 (90 < 90 is false).
        if ((page + 1) * 45 < size) button(m, p, holder, inv, 53, "next", Material.ARROW, "&eSiguiente", List.of(), values, () -> open(m, p, page + 1, screen, member), s);
        // Back goes up one level: list to the region's manage menu (admin view if the player has
        // the admin permission), edit to the subzone list, and every other screen to edit.
        button(m, p, holder, inv, 49, "back", Material.BARRIER, "&cVolver", List.of(), values, () -> {
            if (screen.equals("list")) m.openProtectionManageMenu(p, parentId,
                    p.hasPermission("axoprotectionblock.admin"), 0);
            else if (screen.equals("edit")) m.openSubzonesMenu(p, parentId);
            else open(m, p, 0, "edit", null);
        }, s);
        m.open(p, inv);
    }

    /**
     * Closes the menu, sends the prompt and waits for chat; the answer runs the callback inside
     * safely for the responding player and then reopens edit on page 0, even when members started
     * the request. If the callback throws, the reopen is skipped.
     */
    private void input(MenuManager m, Player p, String prompt, Consumer<String> callback) {
        p.closeInventory();
        m.messages().send(p, prompt);
        m.chatInputManager().request(p, (player, text) -> {
            // When the plugin is not an AxoProtectionBlock, the typed text is dropped.
            if (m.plugin() instanceof AxoProtectionBlock plugin) {
                plugin.subzoneService().safely(player, () -> {
                    callback.accept(text);
                    open(m, player, 0, "edit", null);
                });
            }
        });
    }

    /**
     * Places one item and registers its click action on the holder. Disabled config items are
     * skipped. Only the paged keys entry, flag and member keep their computed slot; every other
     * key can be moved by the menu config. A slot outside the inventory is dropped with no item or
     * action.
     */
    private void button(MenuManager m, Player p, MenuHolder holder, Inventory inv, int slot,
            String key, Material material, String title, List<String> lore,
            Map<String, String> placeholders, Runnable action, SubzoneService s) {
        String menuId = holder.getId();
        if (!m.menuConfig().isItemEnabled(menuId, key)) {
            return;
        }
        int target = Set.of("entry", "flag", "member").contains(key)
                ? slot
                : m.menuConfig().slot(menuId, key, slot);
        if (target < 0 || target >= inv.getSize()) {
            return;
        }
        inv.setItem(target, m.menuConfig().item(p, menuId, key, material, title, lore, placeholders));
        // The click looks up the region again and checks the clicker's permission before running
        // the action, so a region deleted or access revoked after rendering stops the click.
        holder.setAction(target, (clicker, event) -> s.safely(clicker, () -> {
            ProtectionRegion parent = m.region(parentId)
                    .orElseThrow(() -> new IllegalArgumentException("region-not-found"));
            s.require(clicker, parent, zoneId == null ? "list" : "edit");
            action.run();
        }));
    }
}
