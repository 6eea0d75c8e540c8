/*
 * Shows one region's protection log as a paged, filterable menu, with one entry per slot above a
 * bottom row of buttons. open checks that logs are enabled, that the region exists and that the
 * player may view it, then asks manager.logs() for one page plus one extra entry. The entries
 * arrive in a callback, which runs openLoaded: it repeats the checks, fills the slots and binds
 * the buttons. Each instance holds a fixed region, page, filter, origin and parent page, and every
 * button opens a new view with changed values rather than changing this one.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.log.ProtectionLogEntry;
import org.bralevan.axoprotectionblock.log.ProtectionLogFilter;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;

public final class LogsMenu {
    private final UUID regionId;
    private final boolean adminView;
    /**
     * Not used for layout; passed unchanged to every menu opened from here so that the region,
     * origin and parent page are kept as the player navigates.
     */
    private final int parentPage;
    private final ProtectionMenuOrigin origin;
    private final int logPage;
    private final ProtectionLogFilter filter;

    /**
     * Fixes the inputs once so later code needs no null checks: a negative page becomes 0 (logPage
     * -3 gives page 0), a null origin becomes ProtectionMenuOrigin.defaultFor(adminView), and a
     * null filter becomes the empty filter.
     */
    public LogsMenu(UUID regionId, boolean adminView, int parentPage, ProtectionMenuOrigin origin, int logPage, ProtectionLogFilter filter) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.parentPage = Math.max(0, parentPage);
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
        this.logPage = Math.max(0, logPage);
        this.filter = filter == null ? ProtectionLogFilter.empty() : filter;
    }

    public void open(MenuManager manager, Player player) {
        if (!manager.config().logsEnabled()) {
            manager.messages().send(player, "logs-disabled");
            return;
        }
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null) {
            manager.messages().send(player, "region-not-found");
            return;
        }
        if (!manager.canViewLogs(player, region)) {
            manager.messages().send(player, "no-permission");
            return;
        }

        // One row of 9 slots is kept for controls, and the page size is never below 1. A size of
        // 54 gives 45 entries per page, so page 2 starts at offset 90, while a size of 9 or less
        // still gives 1.
        int configuredSize = manager.menuConfig().size("logs");
        int pageSize = Math.max(1, configuredSize - 9);
        int offset = logPage * pageSize;

        // Asks for pageSize + 1 entries. If the extra one arrives, a next page exists, and no
        // separate count query is needed.
        manager.logs().loadRecent(player, regionId, filter, pageSize + 1, offset, entries -> openLoaded(manager, player, region, entries, pageSize));
    }

    // Сборка и показ окна логов после загрузки записей.
    private void openLoaded(MenuManager manager, Player player, ProtectionRegion region, List<ProtectionLogEntry> loadedEntries, int pageSize) {
        // The checks are repeated when the entries are delivered, because the player may have
        // left, the region may be gone or permissions may have changed since open made its
        // request. If the player is offline, nothing is sent.
        if (!player.isOnline()) {
            return;
        }
        ProtectionRegion currentRegion = manager.region(regionId).orElse(null);
        if (currentRegion == null) {
            manager.messages().send(player, "region-not-found");
            return;
        }
        if (!manager.canViewLogs(player, currentRegion)) {
            manager.messages().send(player, "no-permission");
            return;
        }

        // With pageSize 45 and 46 loaded entries, only the first 45 are shown and hasNext is true.
        // The 46th entry serves only as the marker for a next page.
        List<ProtectionLogEntry> entries = loadedEntries.size() > pageSize ? loadedEntries.subList(0, pageSize) : loadedEntries;
        boolean hasNext = loadedEntries.size() > pageSize;
        // Built once and reused for the title and for every navigation and filter button. The
        // region name comes from the region found in open.
        Map<String, String> titlePlaceholders = filterPlaceholders(manager, player, region);
        MenuHolder holder = new MenuHolder("logs");
        // Tags the holder with the region id, the page and the filter's string form, joined by
        // colons.
        holder.setNavigationContext(regionId + ":" + logPage + ":" + filter);
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(
                player,
                "logs",
                "lang:menu.logs.title",
                titlePlaceholders
        ));
        // Runs before any button is placed, so items set later in the same slots replace what it
        // put there.
        manager.fillBottom(inventory);

        // An empty page still opens the menu; the player only gets an extra message.
        if (entries.isEmpty()) {
            manager.messages().send(player, "logs-empty");
        }
        // Limits entries to the inventory that was actually created, minus its last row. If
        // pageSize is 45 but the inventory has 27 slots, only 18 entries are placed.
        int contentSlots = Math.min(pageSize, inventory.getSize() - 9);
        for (int index = 0; index < entries.size() && index < contentSlots; index++) {
            ProtectionLogEntry entry = entries.get(index);
            inventory.setItem(index, manager.menuConfig().item(
                    player,
                    "logs",
                    "entry",
                    Material.PAPER,
                    "lang:menu.logs.items.entry.name",
                    List.of("lang:menu.logs.items.entry.lore"),
                    entryPlaceholders(manager, player, entry)
            ));
            // A rollback is bound only when the player has rollback rights and the entry supports
            // it, the same test that sets the rollback_hint text. Only a right-click opens the
            // confirmation, so left clicks on an entry do nothing.
            if (manager.canRollbackLogs(player) && manager.isRollbackSupported(entry)) {
                int slot = index;
                holder.setAction(slot, (clicker, event) -> {
                    if (event.isRightClick()) {
                        manager.openConfirmRollback(clicker, regionId, adminView, parentPage, origin, filter, entry);
                    }
                }, new MenuHolder.BedrockAction(ClickType.RIGHT, "rollback"));
            }
        }

        // Shown only after the first page. The start of the last row is the default slot, and a
        // negative configured slot leaves the button out; the other buttons follow the same rule.
        if (logPage > 0 && manager.menuConfig().isItemEnabled("logs", "previous")) {
            int previousSlot = manager.menuConfig().slot("logs", "previous", manager.lastRowStart(inventory));
            if (previousSlot >= 0) {
                inventory.setItem(previousSlot, manager.menuConfig().item(player, "logs", "previous", Material.ARROW, "lang:menu.navigation.previous.name", List.of(), titlePlaceholders));
                // Goes back one page and keeps the same filter.
                holder.setAction(previousSlot, (clicker, event) -> manager.openLogsMenu(clicker, regionId, adminView, parentPage, origin, logPage - 1, filter));
            }
        }
        // Permission is checked against the region reloaded in this callback.
        if (manager.canFilterLogs(player, currentRegion)) {
            addFilterButtons(manager, player, holder, inventory, titlePlaceholders);
        }
        if (manager.menuConfig().isItemEnabled("logs", "back")) {
            int backSlot = manager.menuConfig().slot("logs", "back", manager.lastRowStart(inventory) + 4);
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, "logs", "back", Material.BARRIER, "lang:menu.navigation.back.name", List.of(), titlePlaceholders));
                // Returns to the region's manage menu with the origin and parent page this view
                // was given.
                holder.setAction(backSlot, (clicker, event) -> manager.openProtectionManageMenu(clicker, regionId, adminView, parentPage, origin));
            }
        }
        if (manager.menuConfig().isItemEnabled("logs", "close")) {
            int closeSlot = manager.menuConfig().slot("logs", "close", manager.lastRowStart(inventory) + 5);
            if (closeSlot >= 0) {
                inventory.setItem(closeSlot, manager.menuConfig().item(player, "logs", "close", Material.OAK_DOOR, "lang:menu.navigation.close.name", List.of(), titlePlaceholders));
                holder.setAction(closeSlot, (clicker, event) -> clicker.closeInventory());
            }
        }
        // Appears only when the extra entry was loaded, in the last slot of the last row by
        // default.
        if (hasNext && manager.menuConfig().isItemEnabled("logs", "next")) {
            int nextSlot = manager.menuConfig().slot("logs", "next", manager.lastRowStart(inventory) + 8);
            if (nextSlot >= 0) {
                inventory.setItem(nextSlot, manager.menuConfig().item(player, "logs", "next", Material.ARROW, "lang:menu.navigation.next.name", List.of(), titlePlaceholders));
                holder.setAction(nextSlot, (clicker, event) -> manager.openLogsMenu(clicker, regionId, adminView, parentPage, origin, logPage + 1, filter));
            }
        }

        // Opens only after every action is bound, then confirms with a message.
        manager.open(player, inventory);
        manager.messages().send(player, "logs-menu-opened");
    }

    // Кнопки фильтров логов.
    private void addFilterButtons(MenuManager manager, Player player, MenuHolder holder, Inventory inventory, Map<String, String> placeholders) {
        // The default slots are the last row's start plus 1, 2 and 3, and plus 6 for
        // clear-filters. The back and close buttons take plus 4 and plus 5.
        if (manager.menuConfig().isItemEnabled("logs", "filter-player")) {
            int playerSlot = manager.menuConfig().slot("logs", "filter-player", manager.lastRowStart(inventory) + 1);
            if (playerSlot >= 0) {
                inventory.setItem(playerSlot, manager.menuConfig().item(
                        player,
                        "logs",
                        "filter-player",
                        Material.PLAYER_HEAD,
                        "lang:menu.logs.items.filter-player.name",
                        List.of("lang:menu.logs.items.filter-player.lore"),
                        placeholders
                ));
                // The player filter is entered outside this menu, so the manager gets the current
                // filter and navigation state to rebuild the view afterward.
                holder.setAction(playerSlot, (clicker, event) -> manager.requestLogPlayerFilter(clicker, regionId, adminView, parentPage, origin, filter));
            }
        }
        if (manager.menuConfig().isItemEnabled("logs", "filter-type")) {
            int typeSlot = manager.menuConfig().slot("logs", "filter-type", manager.lastRowStart(inventory) + 2);
            if (typeSlot >= 0) {
                inventory.setItem(typeSlot, manager.menuConfig().item(
                        player,
                        "logs",
                        "filter-type",
                        Material.HOPPER,
                        "lang:menu.logs.items.filter-type.name",
                        List.of("lang:menu.logs.items.filter-type.lore"),
                        placeholders
                ));
                // Each click moves the type to filter.type().next() and resets to page 0, because
                // the old offset may point past the end of the new result set.
                holder.setAction(typeSlot, (clicker, event) -> manager.openLogsMenu(clicker, regionId, adminView, parentPage, origin, 0, filter.withType(filter.type().next())));
            }
        }
        if (manager.menuConfig().isItemEnabled("logs", "filter-date")) {
            int dateSlot = manager.menuConfig().slot("logs", "filter-date", manager.lastRowStart(inventory) + 3);
            if (dateSlot >= 0) {
                inventory.setItem(dateSlot, manager.menuConfig().item(
                        player,
                        "logs",
                        "filter-date",
                        Material.CLOCK,
                        "lang:menu.logs.items.filter-date.name",
                        List.of("lang:menu.logs.items.filter-date.lore"),
                        placeholders
                ));
                holder.setAction(dateSlot, (clicker, event) -> manager.requestLogDateFilter(clicker, regionId, adminView, parentPage, origin, filter));
            }
        }
        // Clearing is offered only while some filter is set. It opens page 0 with an empty filter.
        if (filter.hasFilters() && manager.menuConfig().isItemEnabled("logs", "clear-filters")) {
            int clearSlot = manager.menuConfig().slot("logs", "clear-filters", manager.lastRowStart(inventory) + 6);
            if (clearSlot >= 0) {
                inventory.setItem(clearSlot, manager.menuConfig().item(
                        player,
                        "logs",
                        "clear-filters",
                        Material.MILK_BUCKET,
                        "lang:menu.logs.items.clear-filters.name",
                        List.of("lang:menu.logs.items.clear-filters.lore"),
                        placeholders
                ));
                holder.setAction(clearSlot, (clicker, event) -> manager.openLogsMenu(clicker, regionId, adminView, parentPage, origin, 0, ProtectionLogFilter.empty()));
            }
        }
    }

    /**
     * Builds the text values for one entry's item. A null player UUID becomes an empty string, the
     * action is localized through the key log.action.<name>, and a blank material or details value
     * is shown as the not-set text.
     */
    private Map<String, String> entryPlaceholders(MenuManager manager, Player player, ProtectionLogEntry entry) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("id", entry.id().toString());
        placeholders.put("region", entry.regionName());
        placeholders.put("player", entry.playerName());
        placeholders.put("player_uuid", entry.playerUuid() == null ? "" : entry.playerUuid().toString());
        placeholders.put("action", manager.messages().plain(player, "log.action." + entry.action().name()));
        placeholders.put("date", manager.logs().formatTime(entry.createdAt()));
        placeholders.put("world", entry.world());
        placeholders.put("x", Integer.toString(entry.x()));
        placeholders.put("y", Integer.toString(entry.y()));
        placeholders.put("z", Integer.toString(entry.z()));
        placeholders.put("material", emptyAsUnset(manager, player, entry.material()));
        placeholders.put("amount", Integer.toString(entry.amount()));
        placeholders.put("details", emptyAsUnset(manager, player, entry.details()));
        placeholders.put("rollback_hint", manager.canRollbackLogs(player) && manager.isRollbackSupported(entry)
                ? manager.messages().plain(player, "menu.logs.rollback-hint")
                : "");
        return placeholders;
    }

    /**
     * The page is shown 1-based, so logPage 0 appears as "1". An unset player or start date is
     * shown as the localized not-set text.
     */
    private Map<String, String> filterPlaceholders(MenuManager manager, Player player, ProtectionRegion region) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("region", region.getName());
        placeholders.put("page", Integer.toString(logPage + 1));
        placeholders.put("filter_player", filter.playerName().isBlank() ? manager.messages().plain(player, "common.not-set") : filter.playerName());
        placeholders.put("filter_type", manager.messages().plain(player, "log.filter." + filter.type().name()));
        placeholders.put("filter_date", filter.fromEpochMillis() == null
                ? manager.messages().plain(player, "common.not-set")
                : manager.logs().formatTime(filter.fromEpochMillis()));
        placeholders.put("filter_summary", filterSummary(manager, player));
        return placeholders;
    }

    /**
     * Without filters, this returns the plain no-filter text. Otherwise it fills the summary
     * template's %player%, %type% and %date% with the same values filterPlaceholders uses.
     */
    private String filterSummary(MenuManager manager, Player player) {
        if (!filter.hasFilters()) {
            return manager.messages().plain(player, "log.filter.none");
        }
        return manager.messages().plain(player, "log.filter.summary")
                .replace("%player%", filter.playerName().isBlank() ? manager.messages().plain(player, "common.not-set") : filter.playerName())
                .replace("%type%", manager.messages().plain(player, "log.filter." + filter.type().name()))
                .replace("%date%", filter.fromEpochMillis() == null
                        ? manager.messages().plain(player, "common.not-set")
                        : manager.logs().formatTime(filter.fromEpochMillis()));
    }

    /**
     * Treats both null and whitespace-only values as unset.
     */
    private String emptyAsUnset(MenuManager manager, Player player, String value) {
        return value == null || value.isBlank() ? manager.messages().plain(player, "common.not-set") : value;
    }
}
