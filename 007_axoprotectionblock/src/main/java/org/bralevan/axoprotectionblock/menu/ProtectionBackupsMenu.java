/*
 * Builds and opens the chest menu that lists a protection's saved backups, one page at a time, for
 * admin viewers with backup rights. `open` checks the region, the permission and whether backups
 * are enabled, then lays out a create button, the backup icons and a bottom navigation bar. Each
 * slot's click action is registered on the `MenuHolder`, and each one reopens another menu through
 * `MenuManager`. The page number, the parent page and the origin are passed along into those menus
 * so that back and page navigation return to the same place.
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

/**
 * Immutable view state for one rendering; paging reopens a new instance with a different
 * `backupPage` instead of changing this one.
 */
public final class ProtectionBackupsMenu {
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private final UUID regionId;
    private final boolean adminView;
    private final int parentPage;
    private final ProtectionMenuOrigin origin;
    private final int backupPage;

    public ProtectionBackupsMenu(UUID regionId, boolean adminView, int parentPage, ProtectionMenuOrigin origin, int backupPage) {
        this.regionId = regionId;
        this.adminView = adminView;
        // Negative page numbers are clamped to 0 so the slice arithmetic in `open` never starts
        // before index 0.
        this.parentPage = Math.max(0, parentPage);
        // A null origin is replaced with the default for the view type, so every lambda below can
        // pass `origin` on without checking it.
        this.origin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
        this.backupPage = Math.max(0, backupPage);
    }

    public void open(MenuManager manager, Player player) {
        ProtectionRegion region = manager.region(regionId).orElse(null);
        if (region == null) { manager.messages().send(player,"region-not-found"); return; }
        // Access needs both flags: a non-admin view is refused even if the player could manage
        // backups.
        if (!adminView || !manager.canManageBackups(player)) { manager.messages().send(player,"no-permission"); return; }
        if (!manager.backups().enabled()) {
            manager.messages().send(player,"backups-disabled");
            // After the message the player is sent back to the manage menu rather than being left
            // with no menu open.
            manager.openProtectionManageMenu(player, regionId, adminView, parentPage, origin);
            return;
        }

        List<ProtectionBackupMetadata> backups = manager.backups().listMetadata(regionId);
        Map<String, String> placeholders = placeholders(region, backups.size(), manager.backups().maxBackupsPerProtection());
        MenuHolder holder = new MenuHolder("backups");
        // The requested size is at least 18, and otherwise one slot per backup plus nine; for
        // example, 30 backups request 39 slots.
        Inventory inventory = manager.createInventory(holder, manager.menuConfig().title(player,"backups","lang:menu.backups.title", placeholders), Math.max(18, backups.size() + 9));
        manager.fillBottom(inventory);

        int createSlot = manager.menuConfig().slot("backups", "create", 4);
        inventory.setItem(createSlot, manager.menuConfig().item(player, "backups", "create", Material.WRITABLE_BOOK, "lang:menu.backups.items.create.name", List.of("lang:menu.backups.items.create.lore"), placeholders));
        // `backupPage` is forwarded so the create action can return the player to the page they
        // were viewing.
        holder.setAction(createSlot, (p, unused) -> manager.createBackupFromMenu(p, regionId, adminView, parentPage, origin, backupPage));

        // The first row is reserved for the create button; backups fill the rows above the bottom bar.
        int contentStart = 9;
        // Content spans from slot 9 up to the bottom row; for example, if `lastRowStart` is 45, a
        // page holds 36 backups. The floor of 1 keeps the page arithmetic from collapsing to zero.
        int contentSize = Math.max(1, manager.lastRowStart(inventory) - contentStart);
        int start = backupPage * contentSize;
        // Page 1 with 36 per page gives start 36 and end min(72, size); a page past the end gives
        // start >= end, so no icons are drawn.
        int end = Math.min(start + contentSize, backups.size());
        if (backups.isEmpty()) {
            int emptySlot = manager.menuConfig().slot("backups", "empty", 22);
            inventory.setItem(emptySlot, manager.menuConfig().item(player, "backups", "empty", Material.BARRIER, "lang:menu.backups.items.empty.name", List.of("lang:menu.backups.items.empty.lore"), placeholders));
        } else {
            for (int i = start; i < end; i++) {
                ProtectionBackupMetadata backup = backups.get(i);
                int slot = contentStart + (i - start);
                Map<String, String> backupPlaceholders = backupPlaceholders(backup, region, backups.size(), manager.backups().maxBackupsPerProtection());
                inventory.setItem(slot, manager.menuConfig().item(player, "backups", "backup", material(backup), "lang:menu.backups.items.backup.name", List.of("lang:menu.backups.items.backup.lore"), backupPlaceholders));
                // Each iteration captures its own `backup`, so every slot confirms the restore of
                // the backup shown in it.
                holder.setAction(slot, (p, unused) -> manager.openConfirmRestoreBackup(p, regionId, backup.id(), adminView, parentPage, origin, backupPage));
            }
        }

        if (backupPage > 0) {
            int previousSlot = manager.menuConfig().slot("backups", "previous", manager.lastRowStart(inventory));
            inventory.setItem(previousSlot, manager.menuConfig().item(player, "backups", "previous", Material.ARROW, "lang:menu.navigation.previous.name", List.of(), placeholders));
            holder.setAction(previousSlot, (p, unused) -> manager.openBackupsMenu(p, regionId, adminView, parentPage, origin, backupPage - 1));
        }
        int backSlot = manager.menuConfig().slot("backups", "back", manager.lastRowStart(inventory) + 4);
        inventory.setItem(backSlot, manager.menuConfig().item(player, "backups", "back", Material.BARRIER, "lang:menu.navigation.back.name", List.of(), placeholders));
        holder.setAction(backSlot, (p, unused) -> manager.openProtectionManageMenu(p, regionId, adminView, parentPage, origin));
        // The next arrow appears only while later entries remain; with 36 backups and 36 per page,
        // page 0 shows none.
        if ((backupPage + 1) * contentSize < backups.size()) {
            int nextSlot = manager.menuConfig().slot("backups", "next", manager.lastRowStart(inventory) + 8);
            inventory.setItem(nextSlot, manager.menuConfig().item(player, "backups", "next", Material.ARROW, "lang:menu.navigation.next.name", List.of(), placeholders));
            holder.setAction(nextSlot, (p, unused) -> manager.openBackupsMenu(p, regionId, adminView, parentPage, origin, backupPage + 1));
        }
        manager.open(player, inventory);
    }

    private Map<String, String> placeholders(ProtectionRegion region, int count, int maxBackups) {
        // `Map.of` rejects null values, so a region with a null name, short id or owner name
        // throws here.
        return Map.of("region", region.getName(), "id", region.getShortId(), "owner", region.getOwnerName(), "count", Integer.toString(count), "max", Integer.toString(maxBackups));
    }

    private Map<String, String> backupPlaceholders(ProtectionBackupMetadata backup, ProtectionRegion region, int count, int maxBackups) {
        // The owner is taken from the backup rather than the region. The date is formatted in the
        // server's default time zone as yyyy-MM-dd HH:mm.
        return Map.ofEntries(Map.entry("region", region.getName()), Map.entry("id", region.getShortId()), Map.entry("owner", backup.ownerName()), Map.entry("count", Integer.toString(count)), Map.entry("max", Integer.toString(maxBackups)), Map.entry("backup", backup.id()), Map.entry("backup_short", shortId(backup.id())), Map.entry("date", DATE_FORMAT.format(Instant.ofEpochMilli(backup.createdAt()).atZone(ZoneId.systemDefault()))), Map.entry("source", backup.source()), Map.entry("blocks", Integer.toString(backup.blockCount())), Map.entry("volume", Long.toString(backup.volume())), Map.entry("world", backup.worldName()));
    }

    private String shortId(String value) {
        // Ids longer than 17 characters are cut to their first 17, and null becomes an empty
        // string.
        return value == null ? ""
                : value.length() > 17
                ? value.substring(0, 17)
                : value;
    }
    private Material material(ProtectionBackupMetadata backup) {
        // The match is case-insensitive under `Locale.ROOT`, so "AUTO" and "auto" both show a
        // clock. Any source other than auto or claim shows a book.
        return switch (backup.source().toLowerCase(Locale.ROOT)) {
            case "auto" -> Material.CLOCK;
            case "claim" -> Material.BEACON;
            default -> Material.BOOK;
        };
    }
}
