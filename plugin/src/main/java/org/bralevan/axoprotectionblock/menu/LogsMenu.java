/*
 * Builds a paged inventory menu of protection log entries for one region. `open` checks that logs
 * are enabled, that the region exists and that the player may view its logs. It then derives the
 * page size from the configured menu size and asks the log service for one page plus one extra
 * entry. `openLoaded` receives those entries, repeats the checks, fills the content slots and lays
 * out the bottom-row buttons. Every button either reopens this menu through `MenuManager` with a
 * changed page or filter, goes back, closes, or starts a filter or rollback flow. The placeholder
 * helpers turn entries and the filter into display text.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.log.ProtectionLogFilter;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;

/**
 * Holds the state of one logs view; all fields are final, so paging and filter buttons reopen the
 * menu through `menus.openLogsMenu` with new arguments instead of changing this object.
 */
public final class LogsMenu {
    private final UUID regionId;
    private final boolean adminView;
    private final int parentPage;
    private final ProtectionMenuOrigin origin;
    private final int logPage;
    private final ProtectionLogFilter filter;

    public LogsMenu(UUID regionId, boolean adminView, int parentPage, ProtectionMenuOrigin origin, int logPage, ProtectionLogFilter filter) {
        this.regionId = regionId;
        this.adminView = adminView;
        // Negative pages are clamped to zero, so a `logPage` of -3 opens the first page.
        this.parentPage = Math.max(0, parentPage);
        // A null origin falls back to the default for the view kind, and a null filter becomes the
        // empty filter, so later code never null-checks either.
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
        this.logPage = Math.max(0, logPage);
        this.filter = filter == null ? ProtectionLogFilter.empty() : filter;
    }

    public void open(MenuManager menus, Player player) {
        // The checks run in a fixed order, so a player only sees the first failure message that
        // applies.
        if (!menus.config().logsEnabled()) {
            menus.messages().send(player, "logs-disabled");
            return;
        }
        ProtectionRegion region = menus.region(regionId).orElse(null);
        if (region == null) {
            menus.messages().send(player, "region-not-found");
            return;
        }
        if (!menus.canViewLogs(player, region)) {
            menus.messages().send(player, "no-permission");
            return;
        }
        int configuredSize = menus.menuConfig().size("logs");
        // The last row is reserved for navigation buttons.
        int pageSize = Math.max(1, configuredSize - 9);
        // With a configured size of 54, pageSize is 45; on log page 2 the offset is 90 and 46
        // entries are requested.
        int offset = logPage * pageSize;
        // One extra entry is requested to detect whether a next page exists.
        menus.logs().loadRecent(player, regionId, filter, pageSize + 1, offset,
                entries -> openLoaded(menus, player, region, entries, pageSize));
    }

    /**
     * Receives the page from `loadRecent` together with the pageSize that `open` computed, which
     * may include the one look-ahead entry.
     */
    private void openLoaded(MenuManager menus, Player player, ProtectionRegion region, List<org.bralevan.axoprotectionblock.log.ProtectionLogEntry> loadedEntries, int pageSize) {
        // The player, region and permission are checked again because the region is looked up
        // afresh here rather than reusing the object captured in `open`.
        if (!player.isOnline()) {
            return;
        }
        ProtectionRegion currentRegion = menus.region(regionId).orElse(null);
        if (currentRegion == null) {
            menus.messages().send(player, "region-not-found");
            return;
        }
        if (!menus.canViewLogs(player, currentRegion)) {
            menus.messages().send(player, "no-permission");
            return;
        }
        // Trims the look-ahead entry: if 46 entries arrive with a pageSize of 45, only the first
        // 45 are shown and `hasNext` is true.
        List<org.bralevan.axoprotectionblock.log.ProtectionLogEntry> entries = loadedEntries.size() > pageSize ? loadedEntries.subList(0, pageSize) : loadedEntries;
        boolean hasNext = loadedEntries.size() > pageSize;
        Map<String, String> titlePlaceholders = filterPlaceholders(menus, player, region);
        MenuHolder holder = new MenuHolder("logs");
        // The context is the region id, log page and the filter's string form, joined by colons.
        holder.setNavigationContext(regionId + ":" + logPage + ":" + filter);
        var inventory = menus.createInventory(holder, menus.menuConfig().title(player, "logs", "&8Logs de %region% - Pág. %page%", titlePlaceholders));
        menus.fillBottom(inventory);

        // An empty page still opens the menu, so the navigation and filter buttons stay usable.
        if (entries.isEmpty()) {
            menus.messages().send(player, "logs-empty");
        }
        // Caps content at the real inventory size minus the bottom row; a 27-slot inventory allows
        // 18 entries even if pageSize is larger.
        int contentSlots = Math.min(pageSize, inventory.getSize() - 9);
        for (int index = 0; index < entries.size() && index < contentSlots; index++) {
            var entry = entries.get(index);
            inventory.setItem(index, menus.menuConfig().item(player, "logs", "entry", Material.PAPER, "&e%action%", java.util.List.of(
                    "&7Jugador: &f%player%",
                    "&7Acción: &f%action%",
                    "&7Fecha: &f%date%",
                    "&7Ubicación: &f%world%, X: %x%, Y: %y%, Z: %z%",
                    "&7Material: &f%material%",
                    "&7Cantidad: &f%amount%",
                    "&7Detalles: &f%details%",
                    "%rollback_hint%"
            ), entryPlaceholders(menus, player, entry)));
            // Only the right click is handled, so left-clicking an entry does nothing; the same
            // condition controls the rollback hint line in the entry's lore.
            if (menus.canRollbackLogs(player) && menus.isRollbackSupported(entry)) {
                int slot = index;
                holder.setAction(slot, (clickPlayer, event) -> {
                    if (event.isRightClick()) {
                        menus.openConfirmRollback(clickPlayer, regionId, adminView, parentPage, origin, filter, entry);
                    }
                }, new MenuHolder.BedrockAction(ClickType.RIGHT, "rollback"));
            }
        }

        // The previous button appears only after the first page.
        if (logPage > 0 && menus.menuConfig().isItemEnabled("logs", "previous")) {
            // Default layout of the last row, as offsets from its first slot: previous 0, player
            // filter 1, type filter 2, date filter 3, back 4, close 5, clear filters 6, next 8. A
            // negative configured slot hides a button.
            int previousSlot = menus.menuConfig().slot("logs", "previous", menus.lastRowStart(inventory));
            if (previousSlot >= 0) {
                inventory.setItem(previousSlot, menus.menuConfig().item(player, "logs", "previous", Material.ARROW, "&eAnterior", java.util.List.of(), titlePlaceholders));
                holder.setAction(previousSlot, (clickPlayer, event) -> menus.openLogsMenu(clickPlayer, regionId, adminView, parentPage, origin, logPage - 1, filter));
            }
        }
        // The filter permission is checked against the freshly loaded region.
        if (menus.canFilterLogs(player, currentRegion)) {
            addFilterButtons(menus, player, holder, inventory, titlePlaceholders);
        }
        if (menus.menuConfig().isItemEnabled("logs", "back")) {
            int backSlot = menus.menuConfig().slot("logs", "back", menus.lastRowStart(inventory) + 4);
            if (backSlot >= 0) {
                inventory.setItem(backSlot, menus.menuConfig().item(player, "logs", "back", Material.BARRIER, "&cVolver", java.util.List.of(), titlePlaceholders));
                holder.setAction(backSlot, (clickPlayer, event) -> menus.openProtectionManageMenu(clickPlayer, regionId, adminView, parentPage, origin));
            }
        }
        if (menus.menuConfig().isItemEnabled("logs", "close")) {
            int closeSlot = menus.menuConfig().slot("logs", "close", menus.lastRowStart(inventory) + 5);
            if (closeSlot >= 0) {
                inventory.setItem(closeSlot, menus.menuConfig().item(player, "logs", "close", Material.OAK_DOOR, "&cCerrar", java.util.List.of(), titlePlaceholders));
                holder.setAction(closeSlot, (clickPlayer, event) -> clickPlayer.closeInventory());
            }
        }
        // The next button depends only on whether the look-ahead entry was returned, so no total
        // count is needed.
        if (hasNext && menus.menuConfig().isItemEnabled("logs", "next")) {
            int nextSlot = menus.menuConfig().slot("logs", "next", menus.lastRowStart(inventory) + 8);
            if (nextSlot >= 0) {
                inventory.setItem(nextSlot, menus.menuConfig().item(player, "logs", "next", Material.ARROW, "&aSiguiente", java.util.List.of(), titlePlaceholders));
                holder.setAction(nextSlot, (clickPlayer, event) -> menus.openLogsMenu(clickPlayer, regionId, adminView, parentPage, origin, logPage + 1, filter));
            }
        }

        // The inventory is opened only after every slot action has been registered on the holder.
        menus.open(player, inventory);
        menus.messages().send(player, "logs-menu-opened");
    }

    private void addFilterButtons(MenuManager menus, Player player, MenuHolder holder, org.bukkit.inventory.Inventory inventory, Map<String, String> placeholders) {
        if (menus.menuConfig().isItemEnabled("logs", "filter-player")) {
            int playerSlot = menus.menuConfig().slot("logs", "filter-player", menus.lastRowStart(inventory) + 1);
            if (playerSlot >= 0) {
                inventory.setItem(playerSlot, menus.menuConfig().item(player, "logs", "filter-player", Material.PLAYER_HEAD, "&eFiltro: jugador", java.util.List.of(
                        "&7Actual: &f%filter_player%",
                        "&aClick para cambiar"
                ), placeholders));
                // Player and date filters are chosen through separate request flows, which receive
                // the current filter so the other settings are kept.
                holder.setAction(playerSlot, (clickPlayer, event) -> menus.requestLogPlayerFilter(clickPlayer, regionId, adminView, parentPage, origin, filter));
            }
        }
        if (menus.menuConfig().isItemEnabled("logs", "filter-type")) {
            int typeSlot = menus.menuConfig().slot("logs", "filter-type", menus.lastRowStart(inventory) + 2);
            if (typeSlot >= 0) {
                inventory.setItem(typeSlot, menus.menuConfig().item(player, "logs", "filter-type", Material.HOPPER, "&eFiltro: tipo", java.util.List.of(
                        "&7Actual: &f%filter_type%",
                        "&aClick para cambiar"
                ), placeholders));
                // Each click moves the type filter to the following type and returns to page 0,
                // since the old page number may not exist under the new filter.
                holder.setAction(typeSlot, (clickPlayer, event) -> menus.openLogsMenu(clickPlayer, regionId, adminView, parentPage, origin, 0, filter.withType(filter.type().next())));
            }
        }
        if (menus.menuConfig().isItemEnabled("logs", "filter-date")) {
            int dateSlot = menus.menuConfig().slot("logs", "filter-date", menus.lastRowStart(inventory) + 3);
            if (dateSlot >= 0) {
                inventory.setItem(dateSlot, menus.menuConfig().item(player, "logs", "filter-date", Material.CLOCK, "&eFiltro: fecha", java.util.List.of(
                        "&7Actual: &f%filter_date%",
                        "&aClick para cambiar"
                ), placeholders));
                holder.setAction(dateSlot, (clickPlayer, event) -> menus.requestLogDateFilter(clickPlayer, regionId, adminView, parentPage, origin, filter));
            }
        }
        // The clear button is shown only while at least one filter is active.
        if (filter.hasFilters() && menus.menuConfig().isItemEnabled("logs", "clear-filters")) {
            int clearSlot = menus.menuConfig().slot("logs", "clear-filters", menus.lastRowStart(inventory) + 6);
            if (clearSlot >= 0) {
                inventory.setItem(clearSlot, menus.menuConfig().item(player, "logs", "clear-filters", Material.MILK_BUCKET, "&fLimpiar filtros", java.util.List.of(
                        "&7Actual: &f%filter_summary%",
                        "&aClick para limpiar"
                ), placeholders));
                // Clearing also resets to page 0.
                holder.setAction(clearSlot, (clickPlayer, event) -> menus.openLogsMenu(clickPlayer, regionId, adminView, parentPage, origin, 0, ProtectionLogFilter.empty()));
            }
        }
    }

    /**
     * The keys match the `%...%` tokens in the default entry lore.
     */
    private Map<String, String> entryPlaceholders(MenuManager menus, Player player, org.bralevan.axoprotectionblock.log.ProtectionLogEntry entry) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("id", entry.id().toString());
        placeholders.put("region", entry.regionName());
        placeholders.put("player", entry.playerName());
        // A null player UUID becomes an empty string.
        placeholders.put("player_uuid", entry.playerUuid() == null ? "" : entry.playerUuid().toString());
        // The action's enum name selects a localized message key, for example `log.action.`
        // followed by the name.
        placeholders.put("action", menus.messages().plain(player, "log.action." + entry.action().name()));
        placeholders.put("date", menus.logs().formatTime(entry.createdAt()));
        placeholders.put("world", entry.world());
        placeholders.put("x", Integer.toString(entry.x()));
        placeholders.put("y", Integer.toString(entry.y()));
        placeholders.put("z", Integer.toString(entry.z()));
        placeholders.put("material", emptyAsUnset(menus, player, entry.material()));
        placeholders.put("amount", Integer.toString(entry.amount()));
        placeholders.put("details", emptyAsUnset(menus, player, entry.details()));
        // This uses the same rollback condition as the click handler, so the hint appears exactly
        // when right-click rollback is registered.
        placeholders.put("rollback_hint", menus.canRollbackLogs(player) && menus.isRollbackSupported(entry)
                ? menus.menuConfig().text(player, "logs", "rollback-hint", "&cClic derecho para rollback", Map.of())
                : "");
        return placeholders;
    }

    private Map<String, String> filterPlaceholders(MenuManager menus, Player player, ProtectionRegion region) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("region", region.getName());
        // Pages are shown starting from one, so `logPage` 0 displays as "1".
        placeholders.put("page", Integer.toString(logPage + 1));
        placeholders.put("filter_player", filter.playerName().isBlank() ? menus.messages().plain(player, "common.not-set") : filter.playerName());
        placeholders.put("filter_type", menus.messages().plain(player, "log.filter." + filter.type().name()));
        // A null start time means no date filter is set, and the not-set text is shown.
        placeholders.put("filter_date", filter.fromEpochMillis() == null ? menus.messages().plain(player, "common.not-set") : menus.logs().formatTime(filter.fromEpochMillis()));
        placeholders.put("filter_summary", filterSummary(menus, player));
        return placeholders;
    }

    /**
     * Fills the player, type and date tokens of the localized summary template with
     * `String.replace`; when no filter is active, it returns the "none" message instead.
     */
    private String filterSummary(MenuManager menus, Player player) {
        if (!filter.hasFilters()) {
            return menus.messages().plain(player, "log.filter.none");
        }
        return menus.messages().plain(player, "log.filter.summary")
                .replace("%player%", filter.playerName().isBlank() ? menus.messages().plain(player, "common.not-set") : filter.playerName())
                .replace("%type%", menus.messages().plain(player, "log.filter." + filter.type().name()))
                .replace("%date%", filter.fromEpochMillis() == null ? menus.messages().plain(player, "common.not-set") : menus.logs().formatTime(filter.fromEpochMillis()));
    }

    private String emptyAsUnset(MenuManager menus, Player player, String value) {
        // Null and whitespace-only values both show the localized not-set text.
        return value == null || value.isBlank() ? menus.messages().plain(player, "common.not-set") : value;
    }
}
