/*
 * Builds paged inventory menus that list a player's tax records, tax debts, rentals and admin
 * entries, and turns clicks in them into actions. Each public open method checks a permission and
 * turns records into SystemEntry values by resolving their region ids. It then hands them to
 * openEntries, which lays out one page of entries and the configured buttons and binds a click
 * action to each slot on a MenuHolder. A click runs handleAction, which fills the item's
 * placeholders into its configured action string and dispatches on the first word. Successful tax
 * and rent operations usually reopen the same menu at the same page.
 */
package org.bralevan.axoprotectionblock.systems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.lang.LanguageManager;
import org.bralevan.axoprotectionblock.menu.ChatInputManager;
import org.bralevan.axoprotectionblock.menu.MenuHolder;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.rent.RentManager;
import org.bralevan.axoprotectionblock.rent.RentRecord;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.tax.TaxManager;
import org.bralevan.axoprotectionblock.tax.TaxRecord;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

public final class SystemMenuManager {

    private final JavaPlugin plugin;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final TaxManager taxManager;
    private final RentManager rentManager;
    private final SchedulerAdapter schedulerAdapter;
    private final ChatInputManager chatInputManager;
    /**
     * Supplies each menu's size, title, content slots, items, buttons and actions by menu id; load
     * and reload both just call its load, so they behave identically.
     */
    private final SystemMenuConfig config;

    public SystemMenuManager(JavaPlugin plugin, MessagesManager messagesManager, RegionManager regionManager, TaxManager taxManager, RentManager rentManager, SchedulerAdapter schedulerAdapter, ChatInputManager chatInputManager, LanguageManager languageManager) {
        this.plugin = plugin;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.taxManager = taxManager;
        this.rentManager = rentManager;
        this.schedulerAdapter = schedulerAdapter;
        this.chatInputManager = chatInputManager;
        // The language manager is passed only to the config and is not kept by this class.
        this.config = new SystemMenuConfig(plugin, languageManager);
    }

    public void load() {
        config.load();
    }

    public void reload() {
        config.load();
    }

    public boolean enabled() {
        return config.enabled();
    }

    /**
     * Without either menu permission the player is not refused outright; the "apb menu" command is
     * run as them instead.
     */
    public void openMainMenu(Player player) {
        if (!canUseMenu(player)) {
            plugin.getServer().dispatchCommand(player, "apb menu");
            return;
        }
        openEntries(player, "main-menu", List.of(), 0);
    }

    public void openTaxMenu(Player player, int page) {
        if (!has(player, "axoprotectionblock.tax.menu")) {
            sendNoPermission(player);
            return;
        }
        // A record whose region id no longer resolves maps to null and is filtered out, so only
        // records with an existing region are listed.
        List<SystemEntry> entries = taxManager.recordsForOwner(player.getUniqueId()).stream()
                .map(record -> regionManager.getRegionById(record.regionId()).map(region -> SystemEntry.tax(region, record)).orElse(null))
                .filter(entry -> entry != null)
                .toList();
        openEntries(player, "tax-menu", entries, page);
    }

    public void openDebtMenu(Player player, int page) {
        if (!has(player, "axoprotectionblock.tax.info")) {
            sendNoPermission(player);
            return;
        }
        List<SystemEntry> entries = taxManager.debtRecordsForOwner(player.getUniqueId()).stream()
                .map(record -> regionManager.getRegionById(record.regionId()).map(region -> SystemEntry.tax(region, record)).orElse(null))
                .filter(entry -> entry != null)
                .toList();
        openEntries(player, "tax-debt-menu", entries, page);
    }

    public void openRentMenu(Player player, int page) {
        if (!has(player, "axoprotectionblock.rent.menu")) {
            sendNoPermission(player);
            return;
        }
        // Existing rent records come first and unlisted rentable regions follow with a null
        // record, which falls back to the default placeholders; this order decides which entries
        // land on which page.
        List<SystemEntry> entries = new ArrayList<>();
        for (RentRecord record : rentManager.visibleRecords(player)) {
            regionManager.getRegionById(record.regionId()).ifPresent(region -> entries.add(SystemEntry.rent(region, record)));
        }
        for (ProtectionRegion region : rentManager.rentableRegions(player)) {
            entries.add(SystemEntry.rent(region, null));
        }
        openEntries(player, "rent-menu", entries, page);
    }

    public void openRentAvailableMenu(Player player, int page) {
        if (!has(player, "axoprotectionblock.rent.buy")) {
            sendNoPermission(player);
            return;
        }
        List<SystemEntry> entries = rentManager.availableRentals().stream()
                .map(record -> regionManager.getRegionById(record.regionId()).map(region -> SystemEntry.rent(region, record)).orElse(null))
                .filter(entry -> entry != null)
                .toList();
        openEntries(player, "rent-available-menu", entries, page);
    }

    public void openAdminMenu(Player player, int page) {
        if (!has(player, "axoprotectionblock.menu.admin")) {
            sendNoPermission(player);
            return;
        }
        // Debt tax entries are listed before all rent records, and they use the "tax-entry" and
        // "rent-entry" item ids so the admin layout can style and act on them differently.
        List<SystemEntry> entries = new ArrayList<>();
        for (TaxRecord record : taxManager.debtRecords()) {
            regionManager.getRegionById(record.regionId()).ifPresent(region -> entries.add(SystemEntry.adminTax(region, record)));
        }
        for (RentRecord record : rentManager.allRecords()) {
            regionManager.getRegionById(record.regionId()).ifPresent(region -> entries.add(SystemEntry.adminRent(region, record)));
        }
        openEntries(player, "admin-menu", entries, page);
    }

    private void openEntries(Player player, String menuId, List<SystemEntry> entries, int page) {
        // The same fallback to the "apb menu" command applies when the whole system menu feature
        // is switched off in config.
        if (!config.enabled()) {
            plugin.getServer().dispatchCommand(player, "apb menu");
            return;
        }
        List<Integer> contentSlots = config.contentSlots(menuId);
        // The page size is floored at 1 so the page count below never divides by zero.
        int pageSize = Math.max(1, contentSlots.size());
        // The highest zero-based page index: 10 entries over 4 content slots gives ceilDiv(10, 4)
        // = 3 pages, so maxPage is 2; an empty list keeps one page, index 0.
        int maxPage = entries.isEmpty() ? 0 : Math.max(0, Math.ceilDiv(entries.size(), pageSize) - 1);
        // Clamps the requested page, so "previous" from page 0 (asking for -1) stays at 0, and
        // asking for page 5 of the example above shows page 2; the title placeholders are
        // one-based.
        int currentPage = Math.max(0, Math.min(page, maxPage));
        Map<String, String> menuPlaceholders = Map.of("page", Integer.toString(currentPage + 1), "pages", Integer.toString(maxPage + 1));

        // The holder keeps the per-slot click actions bound below, and setInventory ties it back
        // to the inventory it owns.
        MenuHolder holder = new MenuHolder("systems:" + menuId);
        Inventory inventory = Bukkit.createInventory(holder, config.size(menuId), TextUtil.component(config.title(player, menuId, menuPlaceholders)));
        holder.setInventory(inventory);

        // Every slot gets the filler first, so entries and buttons simply overwrite it and unused
        // slots stay filled.
        ItemStack filler = config.filler(player);
        for (int i = 0; i < inventory.getSize(); i++) {
            inventory.setItem(i, filler);
        }

        // Index of the first entry on this page: page 2 with a page size of 4 starts at entry 8,
        // so entries 8 and 9 fill the first two content slots.
        int start = currentPage * pageSize;
        for (int i = 0; i < pageSize && (start + i) < entries.size(); i++) {
            SystemEntry entry = entries.get(start + i);
            int slot = contentSlots.get(i);
            String itemId = entry.itemId();
            Map<String, String> placeholders = placeholders(entry);
            inventory.setItem(slot, config.item(player, menuId, itemId, placeholders));
            String action = config.action(menuId, itemId);
            // The lambda captures this entry's placeholders and the page actually shown, so
            // "previous", "next" and any reopen after an action work relative to the clamped page.
            holder.setAction(slot, (clickedPlayer, event) -> handleAction(clickedPlayer, menuId, action, placeholders, currentPage));
        }

        // Buttons are placed after the entries, so a button slot that is also a content slot ends
        // up showing the button's item.
        for (Map.Entry<String, SystemMenuConfig.MenuButton> entry : config.buttons(menuId).entrySet()) {
            String itemId = entry.getKey();
            SystemMenuConfig.MenuButton button = entry.getValue();
            // Buttons only get the page and pages placeholders, so entry-specific tokens in a
            // button's action stay as literal text.
            Map<String, String> placeholders = new LinkedHashMap<>(menuPlaceholders);
            inventory.setItem(button.slot(), config.item(player, menuId, itemId, placeholders));
            holder.setAction(button.slot(), (clickedPlayer, event) -> {
                // A blank button permission means no check; otherwise has() also admits the admin
                // permission.
                if (!button.permission().isBlank() && !has(clickedPlayer, button.permission())) {
                    sendNoPermission(clickedPlayer);
                    return;
                }
                handleAction(clickedPlayer, menuId, button.action(), placeholders, currentPage);
            });
        }
        player.openInventory(inventory);
    }

    private void handleAction(Player player, String menuId, String rawAction, Map<String, String> placeholders, int page) {
        // Placeholders are substituted before splitting, so an action like "tax_pay
        // %protection_uuid%" becomes the command word plus a concrete region id; a null action
        // does nothing.
        String action = applyPlaceholders(rawAction == null ? "" : rawAction, placeholders).trim();
        if (action.isBlank()) {
            return;
        }
        String[] split = action.split("\\s+");
        // Only the first two words matter; a one-word action gets an empty argument.
        String command = split[0].toLowerCase();
        String arg = split.length >= 2 ? split[1] : "";

        switch (command) {
            case "close" -> player.closeInventory();
            case "main_menu", "back" -> openMainMenu(player);
            case "tax_menu" -> openTaxMenu(player, 0);
            case "tax_debt_menu" -> openDebtMenu(player, 0);
            case "rent_menu" -> openRentMenu(player, 0);
            case "rent_available_menu" -> openRentAvailableMenu(player, 0);
            case "admin_menu" -> openAdminMenu(player, 0);
            // The page may go out of range here; openEntries clamps it when the menu is rebuilt.
            case "previous" -> reopen(player, menuId, page - 1);
            case "next" -> reopen(player, menuId, page + 1);
            case "tax_pay" -> {
                // The menu is reopened only when the operation reports success; on failure the
                // current inventory stays as it is.
                if (taxManager.pay(player, arg)) {
                    openTaxMenu(player, page);
                }
            }
            case "rent_buy" -> {
                if (rentManager.buy(player, arg)) {
                    openRentAvailableMenu(player, page);
                }
            }
            case "rent_renew" -> {
                if (rentManager.renew(player, arg)) {
                    openRentMenu(player, page);
                }
            }
            case "rent_cancel" -> {
                if (rentManager.cancel(player, arg)) {
                    openRentMenu(player, page);
                }
            }
            case "rent_autorenew_toggle" -> toggleAutoRenew(player, arg, page);
            case "rent_set" -> requestSetRent(player, arg, page);
            case "rent_remove" -> {
                if (rentManager.removeListing(player, arg)) {
                    openRentMenu(player, page);
                }
            }
            case "rent_context" -> handleRentContext(player, arg, page);
            default -> {
                // An unrecognised command word runs the whole substituted action as a server
                // command for the player, unless "menu-system.use-commands-as-actions" is false
                // (the default is true).
                if (plugin.getConfig().getBoolean("menu-system.use-commands-as-actions", true)) {
                    plugin.getServer().dispatchCommand(player, action);
                } else {
                    sendMenuError(player);
                }
            }
        }
    }

    /**
     * Maps a menu id back to its open method; "main-menu" and any unknown id fall through to the
     * main menu, which always opens at page 0.
     */
    private void reopen(Player player, String menuId, int page) {
        switch (menuId) {
            case "tax-menu" -> openTaxMenu(player, page);
            case "tax-debt-menu" -> openDebtMenu(player, page);
            case "rent-menu" -> openRentMenu(player, page);
            case "rent-available-menu" -> openRentAvailableMenu(player, page);
            case "admin-menu" -> openAdminMenu(player, page);
            default -> openMainMenu(player);
        }
    }

    /**
     * Chooses the rent action from the record's state: with no record it prompts for a new
     * listing; with a listed record the owner removes the listing and anyone else buys it; on an
     * unlisted record the renter renews and the owner cancels; anyone else gets an error.
     */
    private void handleRentContext(Player player, String identifier, int page) {
        Optional<ProtectionRegion> optionalRegion = regionManager.findRegion(identifier);
        if (optionalRegion.isEmpty()) {
            sendMenuError(player);
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        RentRecord record = rentManager.record(region.getId());
        if (record == null) {
            requestSetRent(player, region.getId().toString(), page);
            return;
        }
        if (record.listed()) {
            if (region.getOwnerUuid().equals(player.getUniqueId())) {
                // Unlike the direct action cases, these branches reopen the menu whatever the
                // manager call returns.
                rentManager.removeListing(player, region.getId().toString());
                openRentMenu(player, page);
            } else {
                rentManager.buy(player, region.getId().toString());
                openRentAvailableMenu(player, page);
            }
            return;
        }
        if (player.getUniqueId().equals(record.renterId())) {
            rentManager.renew(player, region.getId().toString());
            openRentMenu(player, page);
            return;
        }
        if (region.getOwnerUuid().equals(player.getUniqueId())) {
            rentManager.cancel(player, region.getId().toString());
            openRentMenu(player, page);
            return;
        }
        sendMenuError(player);
    }

    private void requestSetRent(Player player, String identifier, int page) {
        // Only a region the player owns, as decided by findOwnedRegion, can be listed; otherwise
        // an error is sent and no chat prompt starts.
        Optional<ProtectionRegion> optionalRegion = regionManager.findOwnedRegion(player, identifier);
        if (optionalRegion.isEmpty()) {
            sendMenuError(player);
            return;
        }
        // The inventory is closed so the player can type the listing into chat.
        player.closeInventory();
        rentManager.promptSetListing(player);
        chatInputManager.request(player, (inputPlayer, input) -> {
            // Expects at least two words, a price followed by a duration: the first goes through
            // Double.parseDouble and the second through RentManager.parseDuration, and extra words
            // are ignored.
            String[] values = input.split("\\s+");
            if (values.length < 2) {
                sendMenuError(inputPlayer);
                return;
            }
            try {
                double price = Double.parseDouble(values[0]);
                Optional<Long> duration = RentManager.parseDuration(values[1]);
                if (duration.isEmpty()) {
                    sendMenuError(inputPlayer);
                    return;
                }
                rentManager.setListing(inputPlayer, optionalRegion.get().getId().toString(), price, duration.get());
                // The menu is reopened through schedulerAdapter.runAtEntity for the player instead
                // of directly inside the chat callback; it reopens whatever setListing returns.
                schedulerAdapter.runAtEntity(inputPlayer, () -> openRentMenu(inputPlayer, page));
            } catch (NumberFormatException exception) {
                sendMenuError(inputPlayer);
            }
        });
    }

    /**
     * Flips the record's current auto-renew flag; a region without a rent record cannot be
     * toggled, and the menu is reopened only when setAutoRenew succeeds.
     */
    private void toggleAutoRenew(Player player, String identifier, int page) {
        Optional<ProtectionRegion> optionalRegion = regionManager.findRegion(identifier);
        if (optionalRegion.isEmpty()) {
            sendMenuError(player);
            return;
        }
        RentRecord record = rentManager.record(optionalRegion.get().getId());
        if (record == null) {
            sendMenuError(player);
            return;
        }
        if (rentManager.setAutoRenew(player, optionalRegion.get().getId().toString(), !record.autoRenew())) {
            openRentMenu(player, page);
        }
    }

    private boolean canUseMenu(Player player) {
        // Either permission is enough to open the main menu.
        return has(player, "axoprotectionblock.menu.use") || has(player, "axoprotectionblock.menu");
    }

    private boolean has(Player player, String permission) {
        // A null or blank permission always passes, and the admin permission passes every check.
        return permission == null || permission.isBlank() || player.hasPermission(permission) || player.hasPermission("axoprotectionblock.admin");
    }

    private void sendNoPermission(Player player) {
        messagesManager.send(player, "no-permission");
    }

    private void sendMenuError(Player player) {
        messagesManager.send(player, "system-menu-action-error");
    }

    /**
     * Replaces each "%key%" token in map order: with region "Spawn", "warp %region%" becomes "warp
     * Spawn"; tokens with no matching key remain unchanged.
     */
    private String applyPlaceholders(String text, Map<String, String> placeholders) {
        String value = text;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            value = value.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return value;
    }

    private Map<String, String> placeholders(SystemEntry entry) {
        // Tax takes precedence over rent; the factory methods set at most one of them, and only a
        // rent entry built with a null record reaches the defaults below.
        if (entry.tax() != null) {
            return taxManager.taxPlaceholders(entry.region(), entry.tax());
        }
        if (entry.rent() != null) {
            return rentManager.rentPlaceholders(entry.region(), entry.rent());
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("protection_id", entry.region().getShortId());
        values.put("protection_uuid", entry.region().getId().toString());
        values.put("region", entry.region().getName());
        values.put("owner", entry.region().getOwnerName());
        values.put("renter", "-");
        values.put("tax_amount", "0");
        values.put("debt_amount", "0");
        values.put("rent_price", "0");
        values.put("rent_time_left", "-");
        values.put("auto_renew", "-");
        values.put("status", "NOT_LISTED");
        values.put("duration", "-");
        return values;
    }

    /**
     * The item id picks which configured item and action an entry uses: "entry" for the player
     * menus, "tax-entry" and "rent-entry" for the admin menu.
     */
    private record SystemEntry(String itemId, ProtectionRegion region, TaxRecord tax, RentRecord rent) {
        static SystemEntry tax(ProtectionRegion region, TaxRecord record) {
            return new SystemEntry("entry", region, record, null);
        }

        static SystemEntry rent(ProtectionRegion region, RentRecord record) {
            return new SystemEntry("entry", region, null, record);
        }

        static SystemEntry adminTax(ProtectionRegion region, TaxRecord record) {
            return new SystemEntry("tax-entry", region, record, null);
        }

        static SystemEntry adminRent(ProtectionRegion region, RentRecord record) {
            return new SystemEntry("rent-entry", region, null, record);
        }
    }
}
