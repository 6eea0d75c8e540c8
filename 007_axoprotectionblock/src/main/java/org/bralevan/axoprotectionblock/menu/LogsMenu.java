/*
 * Shows one page of a region's protection log entries in an inventory menu, with buttons for
 * filters, rollback and navigation. open checks that logs are enabled, that the region exists and
 * that the player may view logs, then asks the log store for one page plus one extra entry at an
 * offset. openLoaded receives those entries in a callback that may run later, so it checks the
 * player, region and permission again. It then lays the entries out above the last row, puts the
 * buttons in the last row and opens the inventory. Every button reopens a new LogsMenu through
 * MenuManager with the same regionId, adminView, parentPage and origin, changing only the page or
 * the filter, so each instance is fixed state carried from one view to the next.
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
import org.bukkit.inventory.Inventory;

/**
 * Holds the state of one log view; a page change or filter change never mutates it, and
 * MenuManager builds a replacement instead.
 */
public final class LogsMenu {

    private final UUID regionId;
    private final boolean adminView;
    /**
     * The page of the view this menu was reached from, passed on unchanged so the back, rollback
     * and filter paths can return to it.
     */
    private final int parentPage;
    private final ProtectionMenuOrigin origin;
    /**
     * Zero-based page of log entries; the title shows it as logPage + 1.
     */
    private final int logPage;
    /**
     * Never null after construction, so later code reads filter fields without null checks.
     */
    private final ProtectionLogFilter filter;

    /**
     * Clamps negative pages to 0 and replaces a null origin or filter with its default, so every
     * later use can rely on non-null values and non-negative offsets.
     */
    public LogsMenu(UUID regionId, boolean adminView, int parentPage, ProtectionMenuOrigin origin, int logPage, ProtectionLogFilter filter) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.parentPage = Math.max(0, parentPage);
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
        this.logPage = Math.max(0, logPage);
        this.filter = filter == null ? ProtectionLogFilter.empty() : filter;
    }

    public void open(MenuManager menuManager, Player player) {
        if (!menuManager.config().logsEnabled()) {
            menuManager.messages().send(player, "logs-disabled");
            return;
        }
        ProtectionRegion region = menuManager.region(regionId).orElse(null);
        if (region == null) {
            menuManager.messages().send(player, "region-not-found");
            return;
        }
        if (!menuManager.canViewLogs(player, region)) {
            menuManager.messages().send(player, "no-permission");
            return;
        }

        // Page size is the configured logs menu size minus one row of nine button slots, and never
        // below 1; e.g. a size of 54 gives 45 entries per page, and logPage 2 starts at offset 90.
        int pageSize = Math.max(1, menuManager.menuConfig().size("logs") - 9);
        int offset = logPage * pageSize;
        // one extra entry reveals whether a next page exists
        menuManager.logs().loadRecent(player, regionId, filter, pageSize + 1, offset, entries -> openLoaded(menuManager, player, region, entries, pageSize));
    }

    /**
     * reg is the region found in open and is used only for the placeholders; region is looked up
     * again here for the permission and filter checks.
     */
    private void openLoaded(MenuManager menuManager, Player player, ProtectionRegion reg, List<ProtectionLogEntry> loaded, int pageSize) {
        // If the player left while entries were loading, nothing is built or sent.
        if (!player.isOnline()) {
            return;
        }
        ProtectionRegion region = menuManager.region(regionId).orElse(null);
        if (region == null) {
            menuManager.messages().send(player, "region-not-found");
            return;
        }
        if (!menuManager.canViewLogs(player, region)) {
            menuManager.messages().send(player, "no-permission");
            return;
        }

        // With pageSize 45, a load of 46 entries shows the first 45 and sets hasNext. A load of 45
        // or fewer shows them all, and no next button appears.
        List<ProtectionLogEntry> entries = loaded.size() > pageSize ? loaded.subList(0, pageSize) : loaded;
        boolean hasNext = loaded.size() > pageSize;
        // Computed once and shared by the title and every button, so they all show the same page
        // and filter text.
        Map<String, String> filterPlaceholders = filterPlaceholders(menuManager, player, reg);

        MenuHolder holder = new MenuHolder("logs");
        Inventory inventory = menuManager.createInventory(holder, menuManager.menuConfig().title(
            player,
            "logs",
            "lang:menu.logs.title",
            filterPlaceholders
        ));
        menuManager.fillBottom(inventory);

        // An empty page still opens the menu, with its navigation and filter buttons, and also
        // sends a message.
        if (entries.isEmpty()) {
            menuManager.messages().send(player, "logs-empty");
        }

        // Caps the entries at the slots above the last row of the inventory actually created, in
        // case it is smaller than the configured size.
        int contentLimit = Math.min(pageSize, inventory.getSize() - 9);
        for (int slot = 0; slot < entries.size() && slot < contentLimit; slot++) {
            ProtectionLogEntry entry = entries.get(slot);
            inventory.setItem(slot, menuManager.menuConfig().item(
                player,
                "logs",
                "entry",
                Material.PAPER,
                "lang:menu.logs.items.entry.name",
                List.of("lang:menu.logs.items.entry.lore"),
                entryPlaceholders(menuManager, player, entry)
            ));
            // The rollback action is attached only when the player may roll back and the entry
            // supports it. The same test decides the rollback_hint placeholder, so the hint and
            // the action appear together.
            if (menuManager.canRollbackLogs(player) && menuManager.isRollbackSupported(entry)) {
                int contentSlot = slot;
                // Only a right click acts; the confirm screen gets the current filter and the
                // return-view data, but not logPage.
                holder.setAction(slot, (clicker, event) -> {
                    if (event.isRightClick()) {
                        menuManager.openConfirmRollback(clicker, regionId, adminView, parentPage, origin, filter, entry);
                    }
                });
            }
        }

        // The previous button appears only from the second page on; by default it sits at the
        // first slot of the last row.
        if (logPage > 0) {
            int previousSlot = menuManager.menuConfig().slot("logs", "previous", menuManager.lastRowStart(inventory));
            inventory.setItem(previousSlot, menuManager.menuConfig().item(
                player,
                "logs",
                "previous",
                Material.ARROW,
                "lang:menu.navigation.previous.name",
                List.of(),
                filterPlaceholders
            ));
            holder.setAction(previousSlot, (clicker, event) -> menuManager.openLogsMenu(clicker, regionId, adminView, parentPage, origin, logPage - 1, filter));
        }

        // Uses the freshly looked-up region, so filter buttons follow the current permission.
        if (menuManager.canFilterLogs(player, region)) {
            addFilterButtons(menuManager, player, holder, inventory, filterPlaceholders);
        }

        // Back returns to the region's manage menu at parentPage with the same origin; by default
        // it sits at offset 4 of the last row.
        int backSlot = menuManager.menuConfig().slot("logs", "back", menuManager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, menuManager.menuConfig().item(
            player,
            "logs",
            "back",
            Material.BARRIER,
            "lang:menu.navigation.back.name",
            List.of(),
            filterPlaceholders
        ));
        holder.setAction(backSlot, (clicker, event) -> menuManager.openProtectionManageMenu(clicker, regionId, adminView, parentPage, origin));

        int closeSlot = menuManager.menuConfig().slot("logs", "close", menuManager.lastRowStart(inventory) + 5);
        inventory.setItem(closeSlot, menuManager.menuConfig().item(
            player,
            "logs",
            "close",
            Material.OAK_DOOR,
            "lang:menu.navigation.close.name",
            List.of(),
            filterPlaceholders
        ));
        holder.setAction(closeSlot, (clicker, event) -> clicker.closeInventory());

        // Shown only when the extra entry loaded, so the next page is known to hold at least one
        // entry.
        if (hasNext) {
            int nextSlot = menuManager.menuConfig().slot("logs", "next", menuManager.lastRowStart(inventory) + 8);
            inventory.setItem(nextSlot, menuManager.menuConfig().item(
                player,
                "logs",
                "next",
                Material.ARROW,
                "lang:menu.navigation.next.name",
                List.of(),
                filterPlaceholders
            ));
            holder.setAction(nextSlot, (clicker, event) -> menuManager.openLogsMenu(clicker, regionId, adminView, parentPage, origin, logPage + 1, filter));
        }

        // The open message is sent after the inventory is shown.
        menuManager.open(player, inventory);
        menuManager.messages().send(player, "logs-menu-opened");
    }

    /**
     * Adds player, type and date filter buttons at last-row offsets 1, 2 and 3 by default, plus a
     * clear button at offset 6 when a filter is set. The player and date buttons hand off to
     * MenuManager request methods that receive the current filter. The type and clear buttons
     * reopen the menu directly at page 0, because the old page number may lie past the end of the
     * filtered results.
     */
    private void addFilterButtons(MenuManager menuManager, Player player, MenuHolder holder, Inventory inventory, Map<String, String> placeholders) {
        int playerSlot = menuManager.menuConfig().slot("logs", "filter-player", menuManager.lastRowStart(inventory) + 1);
        inventory.setItem(playerSlot, menuManager.menuConfig().item(
            player,
            "logs",
            "filter-player",
            Material.PLAYER_HEAD,
            "lang:menu.logs.items.filter-player.name",
            List.of("lang:menu.logs.items.filter-player.lore"),
            placeholders
        ));
        holder.setAction(playerSlot, (clicker, event) ->
            menuManager.requestLogPlayerFilter(clicker, regionId, adminView, parentPage, origin, filter)
        );

        int typeSlot = menuManager.menuConfig().slot("logs", "filter-type", menuManager.lastRowStart(inventory) + 2);
        inventory.setItem(typeSlot, menuManager.menuConfig().item(
            player,
            "logs",
            "filter-type",
            Material.HOPPER,
            "lang:menu.logs.items.filter-type.name",
            List.of("lang:menu.logs.items.filter-type.lore"),
            placeholders
        ));
        // Each click advances the type filter to the next value of its type and keeps the player
        // and date parts of the filter.
        holder.setAction(typeSlot, (clicker, event) ->
            menuManager.openLogsMenu(clicker, regionId, adminView, parentPage, origin, 0, filter.withType(filter.type().next()))
        );

        int dateSlot = menuManager.menuConfig().slot("logs", "filter-date", menuManager.lastRowStart(inventory) + 3);
        inventory.setItem(dateSlot, menuManager.menuConfig().item(
            player,
            "logs",
            "filter-date",
            Material.CLOCK,
            "lang:menu.logs.items.filter-date.name",
            List.of("lang:menu.logs.items.filter-date.lore"),
            placeholders
        ));
        holder.setAction(dateSlot, (clicker, event) ->
            menuManager.requestLogDateFilter(clicker, regionId, adminView, parentPage, origin, filter)
        );

        // The clear button exists only while some filter is active; it reopens at page 0 with an
        // empty filter.
        if (filter.hasFilters()) {
            int clearSlot = menuManager.menuConfig().slot("logs", "clear-filters", menuManager.lastRowStart(inventory) + 6);
            inventory.setItem(clearSlot, menuManager.menuConfig().item(
                player,
                "logs",
                "clear-filters",
                Material.MILK_BUCKET,
                "lang:menu.logs.items.clear-filters.name",
                List.of("lang:menu.logs.items.clear-filters.lore"),
                placeholders
            ));
            holder.setAction(clearSlot, (clicker, event) ->
                menuManager.openLogsMenu(clicker, regionId, adminView, parentPage, origin, 0, ProtectionLogFilter.empty())
            );
        }
    }

    /**
     * Builds the lore values for one entry. The action is shown through the message key
     * "log.action." plus the action's enum name, and a null player UUID becomes an empty string.
     */
    private Map<String, String> entryPlaceholders(MenuManager menuManager, Player player, ProtectionLogEntry entry) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("id", entry.id().toString());
        placeholders.put("region", entry.regionName());
        placeholders.put("player", entry.playerName());
        placeholders.put("player_uuid", entry.playerUuid() == null ? "" : entry.playerUuid().toString());
        placeholders.put("action", menuManager.messages().plain(player, "log.action." + entry.action().name()));
        placeholders.put("date", menuManager.logs().formatTime(entry.createdAt()));
        placeholders.put("world", entry.world());
        placeholders.put("x", Integer.toString(entry.x()));
        placeholders.put("y", Integer.toString(entry.y()));
        placeholders.put("z", Integer.toString(entry.z()));
        placeholders.put("material", emptyAsUnset(menuManager, player, entry.material()));
        placeholders.put("amount", Integer.toString(entry.amount()));
        placeholders.put("details", emptyAsUnset(menuManager, player, entry.details()));
        // Empty unless the same rollback condition used for the click action holds.
        placeholders.put("rollback_hint", menuManager.canRollbackLogs(player) && menuManager.isRollbackSupported(entry) ? menuManager.messages().plain(player, "menu.logs.rollback-hint") : "");
        return placeholders;
    }

    /**
     * Values shared by the title and all buttons; page is one-based, and unset player or date
     * filters show the common "not set" label.
     */
    private Map<String, String> filterPlaceholders(MenuManager menuManager, Player player, ProtectionRegion region) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("region", region.getName());
        placeholders.put("page", Integer.toString(logPage + 1));
        placeholders.put("filter_player", filter.playerName().isBlank() ? menuManager.messages().plain(player, "common.not-set") : filter.playerName());
        placeholders.put("filter_type", menuManager.messages().plain(player, "log.filter." + filter.type().name()));
        // A null fromEpochMillis means no date filter is set.
        placeholders.put("filter_date", filter.fromEpochMillis() == null ? menuManager.messages().plain(player, "common.not-set") : menuManager.logs().formatTime(filter.fromEpochMillis()));
        placeholders.put("filter_summary", filterSummary(menuManager, player));
        return placeholders;
    }

    /**
     * When no filter is set, returns the "none" message. Otherwise it fills the %player%, %type%
     * and %date% tokens of the summary message, using the same not-set rules as
     * filterPlaceholders.
     */
    private String filterSummary(MenuManager menuManager, Player player) {
        if (!filter.hasFilters()) {
            return menuManager.messages().plain(player, "log.filter.none");
        }
        return menuManager.messages().plain(player, "log.filter.summary")
            .replace("%player%", filter.playerName().isBlank() ? menuManager.messages().plain(player, "common.not-set") : filter.playerName())
            .replace("%type%", menuManager.messages().plain(player, "log.filter." + filter.type().name()))
            .replace("%date%", filter.fromEpochMillis() == null ? menuManager.messages().plain(player, "common.not-set") : menuManager.logs().formatTime(filter.fromEpochMillis()));
    }

    /**
     * Null and blank strings both show as the localized "not set" label.
     */
    private String emptyAsUnset(MenuManager menuManager, Player player, String value) {
        return value == null || value.isBlank() ? menuManager.messages().plain(player, "common.not-set") : value;
    }
}
