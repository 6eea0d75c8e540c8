/*
 * Shows an admin-only, paged chest menu of a region's stored backups, with a create button in the
 * top row and one item per backup below it. open checks the region, the admin view and the backup
 * permission. When backups are disabled it sends a message and reopens the manage menu instead.
 * Each backup item opens a restore confirmation. Every action carries the region, parent page,
 * origin and backup page so the menus along the way can be rebuilt.
 */
package org.bralevan.axoprotectionblock.menu;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.backup.ProtectionBackupMetadata;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;

public final class ProtectionBackupsMenu {

    /**
     * Minute-precision format, applied in the system default time zone when backup placeholders
     * are built.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final UUID regionId;
    private final boolean adminView;
    private final int parentPage;
    private final ProtectionMenuOrigin origin;
    private final int backupPage;

    /**
     * A null origin falls back to the view's default, and negative page numbers are clamped to
     * zero.
     */
    public ProtectionBackupsMenu(UUID regionId, boolean adminView, int parentPage, ProtectionMenuOrigin origin, int backupPage) {
        this.regionId = regionId;
        this.adminView = adminView;
        this.parentPage = Math.max(0, parentPage);
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
        this.backupPage = Math.max(0, backupPage);
    }

    public void open(MenuManager manager, Player player) {
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null) {
            manager.messages().send(player, "region-not-found");
            return;
        }
        // Both the admin view and the backup permission are required; failing either sends
        // no-permission and opens nothing.
        if (!adminView || !manager.canManageBackups(player)) {
            manager.messages().send(player, "no-permission");
            return;
        }
        if (!manager.backups().enabled()) {
            manager.messages().send(player, "backups-disabled");
            manager.openProtectionManageMenu(player, regionId, adminView, parentPage, origin);
            return;
        }

        List<ProtectionBackupMetadata> backups = manager.backups().listMetadata(regionId);
        Map<String, String> placeholders = placeholders(region, backups.size(), manager.backups().maxBackupsPerProtection());
        MenuHolder holder = new MenuHolder("backups");
        holder.setNavigationContext(regionId + ":" + backupPage);
        // The requested size is at least 18 and otherwise grows with the backup count plus one row
        // for the top, e.g. 30 backups request 39.
        Inventory inventory = manager.createInventory(
                holder,
                manager.menuConfig().title(player, "backups", "lang:menu.backups.title", placeholders),
                Math.max(18, backups.size() + 9));
        manager.fillBottom(inventory);

        // The create button defaults to slot 4, the centre of the top row.
        if (manager.menuConfig().isItemEnabled("backups", "create")) {
            int createSlot = manager.menuConfig().slot("backups", "create", 4);
            if (createSlot >= 0) {
                inventory.setItem(createSlot, manager.menuConfig().item(player, "backups", "create",
                        Material.WRITABLE_BOOK, "lang:menu.backups.items.create.name",
                        List.of("lang:menu.backups.items.create.lore"), placeholders));
                holder.setAction(createSlot, (clicker, event) -> manager.createBackupFromMenu(clicker, regionId, adminView,
                        parentPage, origin, backupPage));
            }
        }

        // Backups begin in the second row at slot 9 and run up to the last row. The minimum of 1
        // stops a zero-size page from always showing next. If the last row starts at 45, page 1
        // lists backups 36 to 71.
        int contentStart = 9;
        int contentSize = Math.max(1, manager.lastRowStart(inventory) - contentStart);
        int start = backupPage * contentSize;
        int end = Math.min(start + contentSize, backups.size());

        if (backups.isEmpty()) {
            if (manager.menuConfig().isItemEnabled("backups", "empty")) {
                // With no backups, the empty marker defaults to slot 22.
                int emptySlot = manager.menuConfig().slot("backups", "empty", 22);
                if (emptySlot >= 0) {
                    inventory.setItem(emptySlot, manager.menuConfig().item(player, "backups", "empty",
                            Material.BARRIER, "lang:menu.backups.items.empty.name",
                            List.of("lang:menu.backups.items.empty.lore"), placeholders));
                }
            }
        } else {
            for (int index = start; index < end; index++) {
                ProtectionBackupMetadata metadata = backups.get(index);
                // Each backup is placed at slot 9 plus its offset from the page start.
                int slot = contentStart + (index - start);
                Map<String, String> backupPlaceholders = backupPlaceholders(metadata, region,
                        backups.size(), manager.backups().maxBackupsPerProtection());
                inventory.setItem(slot, manager.menuConfig().item(player, "backups", "backup", material(metadata),
                        "lang:menu.backups.items.backup.name", List.of("lang:menu.backups.items.backup.lore"),
                        backupPlaceholders));
                // The lambda captures the backup id and this page so the confirmation can return
                // to the same view.
                holder.setAction(slot, (clicker, event) -> manager.openConfirmRestoreBackup(clicker, regionId,
                        metadata.id(), adminView, parentPage, origin, backupPage));
            }
        }

        // Previous, back and next default to the first, centre and last slots of the last row; a
        // negative configured slot skips that button.
        if (backupPage > 0 && manager.menuConfig().isItemEnabled("backups", "previous")) {
            int previousSlot = manager.menuConfig().slot("backups", "previous", manager.lastRowStart(inventory));
            if (previousSlot >= 0) {
                inventory.setItem(previousSlot, manager.menuConfig().item(player, "backups", "previous", Material.ARROW,
                        "lang:menu.navigation.previous.name", List.of(), placeholders));
                holder.setAction(previousSlot, (clicker, event) -> manager.openBackupsMenu(clicker, regionId, adminView,
                        parentPage, origin, backupPage - 1));
            }
        }
        if (manager.menuConfig().isItemEnabled("backups", "back")) {
            int backSlot = manager.menuConfig().slot("backups", "back", manager.lastRowStart(inventory) + 4);
            if (backSlot >= 0) {
                inventory.setItem(backSlot, manager.menuConfig().item(player, "backups", "back", Material.BARRIER,
                        "lang:menu.navigation.back.name", List.of(), placeholders));
                holder.setAction(backSlot, (clicker, event) -> manager.openProtectionManageMenu(clicker, regionId,
                        adminView, parentPage, origin));
            }
        }
        // Next appears only when backups remain past this page.
        if ((backupPage + 1) * contentSize < backups.size()
                && manager.menuConfig().isItemEnabled("backups", "next")) {
            int nextSlot = manager.menuConfig().slot("backups", "next", manager.lastRowStart(inventory) + 8);
            if (nextSlot >= 0) {
                inventory.setItem(nextSlot, manager.menuConfig().item(player, "backups", "next", Material.ARROW,
                        "lang:menu.navigation.next.name", List.of(), placeholders));
                holder.setAction(nextSlot, (clicker, event) -> manager.openBackupsMenu(clicker, regionId, adminView,
                        parentPage, origin, backupPage + 1));
            }
        }

        manager.open(player, inventory);
    }

    /**
     * Shared replacements for the title, create, empty and navigation items, including the backup
     * count and the configured maximum.
     */
    private Map<String, String> placeholders(ProtectionRegion region, int count, int maxBackups) {
        return Map.of(
                "region", region.getName(),
                "id", region.getShortId(),
                "owner", region.getOwnerName(),
                "count", Integer.toString(count),
                "max", Integer.toString(maxBackups));
    }

    /**
     * Per-backup replacements. The owner comes from the backup metadata, not the region, and the
     * date is converted from epoch milliseconds.
     */
    private Map<String, String> backupPlaceholders(ProtectionBackupMetadata metadata, ProtectionRegion region,
            int count, int maxBackups) {
        return Map.ofEntries(
                Map.entry("region", region.getName()),
                Map.entry("id", region.getShortId()),
                Map.entry("owner", metadata.ownerName()),
                Map.entry("count", Integer.toString(count)),
                Map.entry("max", Integer.toString(maxBackups)),
                Map.entry("backup", metadata.id()),
                Map.entry("backup_short", shortId(metadata.id())),
                Map.entry("date", DATE_FORMAT.format(Instant.ofEpochMilli(metadata.createdAt()).atZone(ZoneId.systemDefault()))),
                Map.entry("source", metadata.source()),
                Map.entry("blocks", Integer.toString(metadata.blockCount())),
                Map.entry("volume", Long.toString(metadata.volume())),
                Map.entry("world", metadata.worldName()));
    }

    /**
     * Returns "" for null and keeps ids of up to 17 characters unchanged; longer ids are cut to
     * their first 17 characters.
     */
    private String shortId(String backupId) {
        if (backupId == null || backupId.length() <= 17) {
            return backupId == null ? "" : backupId;
        }
        return backupId.substring(0, 17);
    }

    /**
     * The source is matched case-insensitively: "auto" shows a clock, "claim" a beacon, and any
     * other source a book.
     */
    private Material material(ProtectionBackupMetadata metadata) {
        return switch (metadata.source().toLowerCase(Locale.ROOT)) {
        case "auto" -> Material.CLOCK;
        case "claim" -> Material.BEACON;
        default -> Material.BOOK;
        };
    }
}
