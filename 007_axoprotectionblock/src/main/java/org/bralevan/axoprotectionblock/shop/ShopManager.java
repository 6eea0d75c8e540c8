/*
 * Runs the protection-block shop: it loads the shop configuration, opens paged shop inventories,
 * handles clicks on protection and configured items, and runs a refund flow for owned regions and
 * carried protection items. Click results go through handleProtectionClick, handleCustomItemClick
 * and the refund menu actions, which charge or pay through VaultHook and then re-render or reopen
 * the current view. Each open main shop view is tracked per player in sessions. A periodic task
 * started from applyLoadedConfig re-renders those views, and close and quit events remove their
 * entries. The active ShopConfig is a volatile field replaced whole on load or reload, and readers
 * copy it to a local snapshot before using it.
 */
package org.bralevan.axoprotectionblock.shop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.menu.MenuHolder;
import org.bralevan.axoprotectionblock.menu.MenuItemBuilder;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registered as a Bukkit listener so that close and quit events can drop session entries.
 * handleProtectionClick and handleCustomItemClick are package-private, so they can be reached from
 * the shop package, including the renderer built with this instance.
 */
public final class ShopManager implements Listener {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final RegionManager regionManager;
    private final SchedulerAdapter schedulerAdapter;
    private final ShopConfigLoader configLoader;
    private final VaultHook vaultHook;
    private final ProtectionShopProvider protectionProvider;
    private final ShopMenuRenderer renderer;
    /**
     * Maps each player with an open main shop view to the page last rendered. Refund and confirm
     * menus never get an entry, so the periodic refresh never touches them.
     */
    private final ConcurrentMap<UUID, ShopSession> sessions = new ConcurrentHashMap<>();
    // Lock keys of refunds in progress, so the same entry cannot be refunded twice at once.
    private final ConcurrentMap<String, UUID> refundingEntries = new ConcurrentHashMap<>();

    /**
     * Replaced whole by applyLoadedConfig and read from async timer tasks and entity tasks, so
     * volatile makes a new reference visible without a lock. It starts at defaults so handlers
     * have a config before load() runs.
     */
    private volatile ShopConfig config = ShopConfig.defaults();
    /**
     * Handle of the fixed-rate refresh job. It is null whenever no job is scheduled.
     */
    private volatile SchedulerAdapter.ScheduledHandle refreshTask;

    /**
     * Only wires collaborators. The config stays at defaults and no refresh task runs until load,
     * reload or one of the async variants applies a config.
     */
    public ShopManager(
            JavaPlugin plugin,
            ConfigManager configManager,
            MessagesManager messagesManager,
            ProtectionBlockManager protectionBlockManager,
            RegionManager regionManager,
            SchedulerAdapter schedulerAdapter
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.protectionBlockManager = protectionBlockManager;
        this.regionManager = regionManager;
        this.schedulerAdapter = schedulerAdapter;
        this.configLoader = new ShopConfigLoader(plugin, configManager);
        this.vaultHook = new VaultHook(plugin);
        this.protectionProvider = new ProtectionShopProvider(protectionBlockManager);
        this.renderer = new ShopMenuRenderer(protectionBlockManager, protectionProvider, new ShopPagination(), vaultHook, this, messagesManager.languageManager());
    }

    /**
     * Applies the loaded config without closing open views, unlike reload.
     */
    public void load() {
        applyLoadedConfig(configLoader.load(), false);
    }

    /**
     * Loads on the calling thread, then closes every open shop so that no view keeps a layout
     * drawn from the old config.
     */
    public void reload() {
        applyLoadedConfig(configLoader.load(), true);
    }

    /**
     * The file is read on an async task so the I/O stays off the server thread. Swapping the
     * config, restarting the timer and closing views then run on the global scheduler, and the
     * sender is told only after the swap.
     */
    public void reloadAsync(CommandSender sender) {
        schedulerAdapter.runAsync(() -> {
            ShopConfig loaded = configLoader.load();
            schedulerAdapter.runGlobal(() -> {
                applyLoadedConfig(loaded, true);
                sendToSender(sender, "shop-reload", Map.of());
            });
        });
    }

    /**
     * Regenerates the default shop file through the loader, reloads it and applies the result on
     * the global scheduler. If writing fails, the previous config stays active and no views are
     * closed.
     */
    public void generateAsync(CommandSender sender) {
        schedulerAdapter.runAsync(() -> {
            try {
                configLoader.generateDefaultFile(true);
                ShopConfig loaded = configLoader.load();
                schedulerAdapter.runGlobal(() -> {
                    applyLoadedConfig(loaded, true);
                    sendToSender(sender, "shop-generate", Map.of());
                });
            } catch (IOException exception) {
                // Only IOException is caught here. The failure message still goes through
                // sendToSender so that it is delivered on the sender's own scheduler.
                plugin.getLogger().warning("No se pudo regenerar shop.yml: " + exception.getMessage());
                sendToSender(sender, "shop-generate-failed", Map.of());
            }
        });
    }

    /**
     * The refresh job is stopped first so it cannot queue new re-renders while the open views are
     * being closed.
     */
    public void shutdown() {
        stopRefreshTask();
        closeAllOpenShops();
        sessions.clear();
    }

    /**
     * Checks run in this order: is the sender a player, does it have shop.open or admin, is the
     * shop enabled. A console sender skips all of them and only gets only-player.
     */
    public void openForSelf(CommandSender sender) {
        if (sender instanceof Player player) {
            if (!sender.hasPermission("axoprotectionblock.shop.open") && !sender.hasPermission("axoprotectionblock.admin")) {
                messagesManager.send(sender, "shop-no-permission");
                return;
            }
            if (!configManager.shopEnabled()) {
                messagesManager.send(sender, "shop-disabled");
                return;
            }
            openShop(player, 0);
            return;
        }

        messagesManager.send(sender, "only-player");
    }

    /**
     * Needs the admin shop.open permission or admin, and does not check whether the target has
     * shop access.
     */
    public void openForOther(CommandSender sender, Player target) {
        if (!sender.hasPermission("axoprotectionblock.admin.shop.open") && !sender.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(sender, "shop-no-permission");
            return;
        }
        if (!configManager.shopEnabled()) {
            messagesManager.send(sender, "shop-disabled");
            return;
        }
        // The open runs on the target's own entity scheduler, and openShop re-checks shopEnabled
        // when the task runs. The confirmation below is sent right away, before that task has run.
        schedulerAdapter.runAtEntity(target, () -> openShop(target, 0));
        messagesManager.send(sender, "shop-opened-other", placeholders("player", target.getName()));
    }

    /**
     * Validates the type, its shop flag and placement permission before any money moves. Each
     * failure plays the error sound, sends its own message and re-renders the same page, so the
     * view shows the current state.
     */
    void handleProtectionClick(Player player, String protectionId, int page) {
        ProtectionBlockType type = protectionBlockManager.findTypeById(protectionId).orElse(null);
        // The id comes from the rendered menu and can name a type that has disappeared since, for
        // example after a reload.
        if (type == null) {
            playSound(player, config.sounds().error());
            messagesManager.send(player, "shop-invalid-protection", placeholders("protection_id", protectionId));
            refreshCurrentView(player, page);
            return;
        }
        // A type whose shop section is disabled is reported to the player as sold out.
        if (!type.shop().enabled()) {
            playSound(player, config.sounds().error());
            messagesManager.send(player, "shop-protection-sold-out", placeholders("protection_id", type.id()));
            refreshCurrentView(player, page);
            return;
        }
        if (!protectionBlockManager.canPlaceType(player, type)) {
            playSound(player, config.sounds().error());
            messagesManager.send(player, "shop-no-permission");
            refreshCurrentView(player, page);
            return;
        }

        double price = type.shop().price();
        Map<String, String> placeholders = protectionPlaceholders(player, type);
        // Only a positive price touches Vault. A price of 0 or below gives the item for free, even
        // when no economy is hooked.
        if (price > 0.0D) {
            if (!vaultHook.isAvailable()) {
                playSound(player, config.sounds().error());
                messagesManager.send(player, "shop-vault-unavailable");
                refreshCurrentView(player, page);
                return;
            }
            // has() is checked before withdraw so that a lack of funds gets its own message with
            // the protection placeholders. A withdraw that still fails is reported as Vault being
            // unavailable.
            if (!vaultHook.has(player, price)) {
                playSound(player, config.sounds().error());
                messagesManager.send(player, "shop-insufficient-money", placeholders);
                refreshCurrentView(player, page);
                return;
            }
            if (!vaultHook.withdraw(player, price)) {
                playSound(player, config.sounds().error());
                messagesManager.send(player, "shop-vault-unavailable");
                refreshCurrentView(player, page);
                return;
            }
        }

        // The item is created only after payment succeeded. Anything that does not fit into the
        // inventory is dropped at the player's location instead of being lost.
        ItemStack purchasedItem = protectionBlockManager.createProtectionBlock(player.getName(), type);
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(purchasedItem);
        leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));

        playSound(player, config.sounds().success());
        messagesManager.send(player, "shop-purchase-success", placeholders);
        refreshCurrentView(player, page);
    }

    /**
     * A blank item permission means there is no check. Otherwise the player needs that permission
     * or admin. The item's own sound plays before its action, for every type including navigation.
     */
    void handleCustomItemClick(Player player, ShopConfig.CustomItem item, int page) {
        if (!item.permission().isBlank() && !player.hasPermission(item.permission()) && !player.hasPermission("axoprotectionblock.admin")) {
            playSound(player, config.sounds().error());
            messagesManager.send(player, "shop-no-permission");
            refreshCurrentView(player, page);
            return;
        }

        if (!item.sound().isBlank()) {
            playSound(player, item.sound());
        }

        switch (item.type()) {
            // The requested page is not clamped here. openShop hands it to the renderer's
            // createContext, and the page that context returns is the one stored in the session.
            case PREVIOUS_PAGE -> openShop(player, page - 1);
            case NEXT_PAGE -> openShop(player, page + 1);
            case CLOSE -> player.closeInventory();
            // The refund menu opens at its first page and keeps the current shop page, so its Back
            // button returns there.
            case REFUND -> openRefundMenu(player, 0, page);
            // Needs the reload permission or admin. The view is closed before reloadAsync starts,
            // and reloadAsync closes all shop views again once the new config is applied.
            case RELOAD -> {
                if (!player.hasPermission("axoprotectionblock.admin.shop.reload") && !player.hasPermission("axoprotectionblock.admin")) {
                    playSound(player, config.sounds().error());
                    messagesManager.send(player, "shop-no-permission");
                    refreshCurrentView(player, page);
                    return;
                }
                player.closeInventory();
                reloadAsync(player);
            }
            // These three types share one path: optional payment, then messages, console commands
            // and actions, then a re-render.
            case VIP, INFO, CUSTOM -> executeConfiguredItem(player, item, page);
            default -> {
            }
        }
    }

    /**
     * Only closing a main shop view removes the session. Refund menus use other holder ids, so
     * closing them changes nothing here.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }
        if (isShopInventory(event.getInventory())) {
            sessions.remove(player.getUniqueId());
        }
    }

    /**
     * The session is removed no matter what inventory the player had open.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        sessions.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Builds a fresh inventory on each call. The config is read once into snapshot, so size,
     * title, layout and sound all come from the same config even if a reload swaps the field
     * during the call.
     */
    private void openShop(Player player, int requestedPage) {
        if (!configManager.shopEnabled()) {
            messagesManager.send(player, "shop-disabled");
            return;
        }

        ShopConfig snapshot = config;
        ShopMenuRenderer.RenderContext context = renderer.createContext(player, requestedPage, snapshot);
        MenuHolder holder = new MenuHolder("shop");
        Inventory inventory = Bukkit.createInventory(holder, snapshot.size(), TextUtil.component(renderer.resolveTitle(player, snapshot, context)));
        renderer.render(holder, inventory, player, snapshot, context);
        player.openInventory(inventory);
        // Stored after openInventory on purpose. Opening a new inventory fires a close event for a
        // shop view that is already open, and that event removes the session; putting the entry
        // first would let that removal delete the new entry.
        sessions.put(player.getUniqueId(), new ShopSession(context.page()));
        playSound(player, snapshot.sounds().open());
    }

    /**
     * A null result from the loader falls back to defaults, so config is never null. Every apply
     * re-hooks Vault and restarts the refresh task with the new interval.
     */
    private void applyLoadedConfig(ShopConfig loaded, boolean closeOpenViews) {
        this.config = loaded == null ? ShopConfig.defaults() : loaded;
        vaultHook.reload();
        restartRefreshTask();
        if (closeOpenViews) {
            closeAllOpenShops();
        }
    }

    /**
     * Payment applies only when the item has useVault set and a positive price. A failed check
     * stops before any message, command or action runs. After payment the order is: VIP message,
     * the item's messages, console commands, actions, then a re-render.
     */
    private void executeConfiguredItem(Player player, ShopConfig.CustomItem item, int page) {
        Map<String, String> placeholders = itemPlaceholders(player, item);
        if (item.useVault() && item.price() > 0.0D) {
            if (!vaultHook.isAvailable()) {
                playSound(player, config.sounds().error());
                messagesManager.send(player, "shop-vault-unavailable");
                refreshCurrentView(player, page);
                return;
            }
            if (!vaultHook.has(player, item.price())) {
                playSound(player, config.sounds().error());
                messagesManager.send(player, "shop-insufficient-money", placeholders);
                refreshCurrentView(player, page);
                return;
            }
            if (!vaultHook.withdraw(player, item.price())) {
                playSound(player, config.sounds().error());
                messagesManager.send(player, "shop-vault-unavailable");
                refreshCurrentView(player, page);
                return;
            }
        }

        if (item.type() == ShopConfig.ItemType.VIP) {
            messagesManager.send(player, "shop-vip", placeholders);
        }

        // sendRaw receives the raw configured text together with the placeholder map, and applies
        // the placeholders itself.
        for (String message : item.messages()) {
            messagesManager.sendRaw(player, message, placeholders);
        }
        for (String command : item.commands()) {
            // Placeholders are replaced before the leading slash is stripped. For example, "/give
            // %player% dirt" clicked by a player named p1 becomes "give p1 dirt".
            String resolvedCommand = sanitizeCommand(replace(command, placeholders));
            if (!resolvedCommand.isBlank()) {
                // The lambda captures the resolved string, so the command runs with the values
                // present at click time even though it runs later on the global scheduler.
                schedulerAdapter.runGlobal(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolvedCommand));
            }
        }
        for (String action : item.actions()) {
            executeAction(player, action, placeholders);
        }
        refreshCurrentView(player, page);
    }

    /**
     * Requires the refund permission or admin, and an available economy, before anything is
     * listed. The menu always has 54 slots: slots 0 to 44 hold entries and the bottom row holds
     * filler plus the previous, back and next buttons. The entry list is rebuilt on every open, so
     * each page reflects the player's current regions and inventory.
     */
    private void openRefundMenu(Player player, int refundPage, int shopPage) {
        if (!player.hasPermission("axoprotectionblock.refund") && !player.hasPermission("axoprotectionblock.admin")) {
            playSound(player, config.sounds().error());
            messagesManager.send(player, "shop-no-permission");
            refreshCurrentView(player, shopPage);
            return;
        }
        if (!vaultHook.isAvailable()) {
            playSound(player, config.sounds().error());
            messagesManager.send(player, "shop-vault-unavailable");
            refreshCurrentView(player, shopPage);
            return;
        }

        List<RefundEntry> entries = refundEntries(player);
        MenuHolder holder = new MenuHolder("shop-refund");
        Inventory inventory = Bukkit.createInventory(
                holder,
                54,
                TextUtil.component(translate(player, "lang:shop.refund.title", Map.of("player", player.getName())))
        );

        fillRefundBottom(inventory);
        int pageSize = 45;
        // Clamps the requested page into the range 0 to last page. For example, 46 entries give
        // ceilDiv(46, 45) = 2 pages, so a request for page 5 becomes 1 and page -1 becomes 0. With
        // no entries the last page is max(0, -1) = 0.
        int page = Math.max(0, Math.min(refundPage, Math.max(0, Math.ceilDiv(entries.size(), pageSize) - 1)));
        int start = page * pageSize;
        int end = Math.min(entries.size(), start + pageSize);

        // Entry index maps to slot index minus start. For example, page 1 shows entries 45 to 89
        // in slots 0 to 44.
        for (int index = start; index < end; index++) {
            RefundEntry entry = entries.get(index);
            Map<String, String> placeholders = refundPlaceholders(player, entry);
            int slot = index - start;
            inventory.setItem(slot, refundProtectionItem(
                    player,
                    entry,
                    "lang:shop.refund.items.region.name",
                    List.of("lang:shop.refund.items.region.lore"),
                    placeholders
            ));
            // The action captures the entry as listed here. Both confirm and execute fetch it
            // again before acting, so a region that was removed or already refunded after the menu
            // opened is rejected.
            holder.setAction(slot, (clicker, event) -> {
                ProtectionBlockType.RefundSettings refund = entry.type().shop().refund();
                // Holders of refund.bypass skip the confirmation screen even when the type
                // requires one.
                if (refund.requireConfirmation() && !clicker.hasPermission("axoprotectionblock.refund.bypass")) {
                    openRefundConfirm(clicker, entry, page, shopPage);
                } else {
                    executeRefund(clicker, entry, page, shopPage);
                }
            });
        }

        // Previous appears only after the first page. Next appears only when entries remain beyond
        // this page: page 0 with 46 entries shows Next because 45 < 46.
        if (page > 0) {
            inventory.setItem(45, shopItem(player, Material.ARROW, "lang:shop.refund.items.previous.name", List.of(), Map.of()));
            holder.setAction(45, (clicker, event) -> openRefundMenu(clicker, page - 1, shopPage));
        }
        inventory.setItem(49, shopItem(player, Material.BARRIER, "lang:shop.refund.items.back.name", List.of(), Map.of()));
        holder.setAction(49, (clicker, event) -> openShop(clicker, shopPage));
        if ((page + 1) * pageSize < entries.size()) {
            inventory.setItem(53, shopItem(player, Material.ARROW, "lang:shop.refund.items.next.name", List.of(), Map.of()));
            holder.setAction(53, (clicker, event) -> openRefundMenu(clicker, page + 1, shopPage));
        }
        // With no entries, slot 22, near the middle of the top five rows, shows the empty notice
        // instead of a blank grid.
        if (entries.isEmpty()) {
            inventory.setItem(22, shopItem(player, Material.PAPER, "lang:shop.refund.items.empty.name", List.of("lang:shop.refund.items.empty.lore"), Map.of()));
        }

        player.openInventory(inventory);
        playSound(player, config.sounds().open());
    }

    /**
     * Fetches the entry again and checks that refund is still enabled before drawing a 27-slot
     * screen with confirm at slot 11, summary at 13 and cancel at 15. Confirm captures the
     * refreshed entry, and executeRefund refreshes it once more when clicked.
     */
    private void openRefundConfirm(Player player, RefundEntry entry, int refundPage, int shopPage) {
        RefundEntry currentEntry = refreshRefundEntry(entry);
        if (currentEntry == null) {
            messagesManager.send(player, "refund-invalid-protection");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        ProtectionBlockType type = currentEntry.type();
        if (!type.shop().refund().enabled()) {
            messagesManager.send(player, "refund-disabled");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        Map<String, String> placeholders = refundPlaceholders(player, currentEntry);
        MenuHolder holder = new MenuHolder("shop-refund-confirm");
        Inventory inventory = Bukkit.createInventory(holder, 27, TextUtil.component(translate(player, "lang:shop.refund.confirm-title", placeholders)));
        fillRefundBottom(inventory);

        inventory.setItem(11, shopItem(
                player,
                Material.LIME_CONCRETE,
                "lang:shop.refund.items.confirm.name",
                List.of("lang:shop.refund.items.confirm.lore"),
                placeholders
        ));
        holder.setAction(11, (clicker, event) -> executeRefund(clicker, currentEntry, refundPage, shopPage));

        inventory.setItem(13, refundProtectionItem(
                player,
                currentEntry,
                "lang:shop.refund.items.summary.name",
                List.of("lang:shop.refund.items.summary.lore"),
                placeholders
        ));
        inventory.setItem(15, shopItem(
                player,
                Material.RED_CONCRETE,
                "lang:shop.refund.items.cancel.name",
                List.of("lang:shop.refund.items.cancel.lore"),
                placeholders
        ));
        holder.setAction(15, (clicker, event) -> openRefundMenu(clicker, refundPage, shopPage));

        player.openInventory(inventory);
    }

    /**
     * Fetches the entry again, then claims its lock key with putIfAbsent. A click on the same key
     * while a refund is in progress gets the invalid-protection message. The key is released in
     * finally, so an exception in either refund path does not leave the entry locked.
     */
    private void executeRefund(Player player, RefundEntry entry, int refundPage, int shopPage) {
        RefundEntry currentEntry = refreshRefundEntry(entry);
        if (currentEntry == null) {
            messagesManager.send(player, "refund-invalid-protection");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        String refundKey = currentEntry.lockKey(player);
        UUID previous = refundingEntries.putIfAbsent(refundKey, player.getUniqueId());
        if (previous != null) {
            messagesManager.send(player, "refund-invalid-protection");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }
        try {
            if (currentEntry.inventory()) {
                executeInventoryRefund(player, currentEntry, refundPage, shopPage);
            } else {
                executeRegionRefund(player, currentEntry, refundPage, shopPage);
            }
        } finally {
            refundingEntries.remove(refundKey);
        }
    }

    /**
     * Checks, in order, that the region exists, is not refunded, is owned by the player (admins
     * may refund other players' regions), that refund is enabled and that the economy is
     * available, all before paying. When the type removes the protection, the region is removed
     * before the deposit and added back if the deposit fails. Otherwise the region stays and is
     * only marked refunded, which keeps it out of later listings.
     */
    private void executeRegionRefund(Player player, RefundEntry entry, int refundPage, int shopPage) {
        ProtectionRegion region = entry.region();
        if (region == null) {
            messagesManager.send(player, "refund-invalid-protection");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }
        if (region.isRefunded()) {
            messagesManager.send(player, "refund-already-processed");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }
        if (!region.getOwnerUuid().equals(player.getUniqueId()) && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "refund-not-owner");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        ProtectionBlockType type = entry.type();
        ProtectionBlockType.RefundSettings refund = type.shop().refund();
        if (!refund.enabled()) {
            messagesManager.send(player, "refund-disabled");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }
        if (!vaultHook.isAvailable()) {
            messagesManager.send(player, "shop-vault-unavailable");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        double amount = refundAmount(type);
        boolean removed = false;
        // Removal comes before payment, so a region that cannot be removed is never paid out.
        if (refund.removeProtectionAfterRefund()) {
            removed = regionManager.removeRegion(region);
            if (!removed) {
                messagesManager.send(player, "refund-invalid-protection");
                openRefundMenu(player, refundPage, shopPage);
                return;
            }
        }

        // When the deposit fails after a removal, the region is added back and saved. If adding it
        // back fails, a warning is logged and the save still runs.
        if (!vaultHook.deposit(player, amount)) {
            if (removed && !regionManager.addRegion(region)) {
                plugin.getLogger().warning("No se pudo restaurar la region " + region.getId() + " tras fallar un reembolso.");
            }
            if (removed) {
                regionManager.saveAsync();
            }
            messagesManager.send(player, "shop-vault-unavailable");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        // After a payout with removal, destroy events run and the protector block is cleared on
        // the block's scheduler. Without removal, the refunded flag is set and saved instead.
        if (removed) {
            regionManager.saveAsync();
            protectionBlockManager.executeRegionDestroyEvents(player, region);
            removeRefundedProtectorBlock(region);
        } else {
            region.setRefunded(true);
            regionManager.saveAsync();
        }

        // The block is handed back only when the region was actually removed, so the player never
        // ends up with both the region and a new block.
        if (removed && refund.giveBlockBack()) {
            giveRefundBlock(player, region);
        }

        playSound(player, config.sounds().success());
        messagesManager.send(player, "refund-success", refundPlaceholders(player, RefundEntry.region(region, type)));
        openRefundMenu(player, refundPage, shopPage);
    }

    /**
     * Takes one item before paying, not the whole stack, preferring the slot recorded when the
     * menu was built. If the deposit fails, that item goes back into the inventory or is dropped.
     * The amount is paid per item, so a stack of 5 takes five separate refunds.
     */
    private void executeInventoryRefund(Player player, RefundEntry entry, int refundPage, int shopPage) {
        ProtectionBlockType type = entry.type();
        ProtectionBlockType.RefundSettings refund = type.shop().refund();
        if (!refund.enabled()) {
            messagesManager.send(player, "refund-disabled");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }
        if (!vaultHook.isAvailable()) {
            messagesManager.send(player, "shop-vault-unavailable");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        ItemStack removedItem = removeOneProtectionItem(player, type, entry.inventorySlot());
        if (removedItem == null) {
            messagesManager.send(player, "refund-invalid-protection");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        double amount = refundAmount(type);
        if (!vaultHook.deposit(player, amount)) {
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(removedItem);
            leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
            messagesManager.send(player, "shop-vault-unavailable");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        playSound(player, config.sounds().success());
        messagesManager.send(player, "refund-success", refundPlaceholders(player, entry));
        openRefundMenu(player, refundPage, shopPage);
    }

    /**
     * Rebuilds an entry from current state; a null result tells the caller to reject the refund.
     * Inventory entries keep their slot and amount but take the type as it now exists, looked up
     * by id. Region entries look the region up again by id and return null if it is gone or
     * already refunded.
     */
    private RefundEntry refreshRefundEntry(RefundEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.inventory()) {
            ProtectionBlockType type = protectionBlockManager.findTypeById(entry.type().id()).orElse(null);
            if (type == null || !type.shop().refund().enabled()) {
                return null;
            }
            return RefundEntry.inventory(entry.inventorySlot(), entry.amount(), type);
        }

        ProtectionRegion region = regionManager.getRegionById(entry.region().getId()).orElse(null);
        if (region == null || region.isRefunded()) {
            return null;
        }
        ProtectionBlockType type = protectionBlockManager.findType(region).orElse(null);
        if (type == null || !type.shop().refund().enabled()) {
            return null;
        }
        return RefundEntry.region(region, type);
    }

    /**
     * Lists the refundable regions the player owns, then each storage slot holding a protection
     * item whose type allows refunds. There is one entry per slot, with the stack size as its
     * amount.
     */
    private List<RefundEntry> refundEntries(Player player) {
        List<RefundEntry> entries = new ArrayList<>();
        for (ProtectionRegion region : regionManager.getRegionsByOwner(player.getUniqueId())) {
            ProtectionBlockType type = protectionBlockManager.findType(region).orElse(null);
            if (type != null && type.shop().refund().enabled() && !region.isRefunded()) {
                entries.add(RefundEntry.region(region, type));
            }
        }

        // Storage contents cover the main inventory and hotbar, not the armor or off-hand slots,
        // so items worn or held in the off hand are not listed.
        ItemStack[] storageContents = player.getInventory().getStorageContents();
        for (int slot = 0; slot < storageContents.length; slot++) {
            ItemStack itemStack = storageContents[slot];
            if (itemStack == null || itemStack.getType().isAir()) {
                continue;
            }
            ProtectionBlockType type = protectionBlockManager.getProtectionBlockData(itemStack)
                    .map(data -> data.type())
                    .orElse(null);
            if (type != null && type.shop().refund().enabled()) {
                entries.add(RefundEntry.inventory(slot, itemStack.getAmount(), type));
            }
        }

        // Regions sort before inventory items, then case-insensitively by name, then by slot. All
        // region entries have slot -1, so regions with equal names keep their relative order.
        entries.sort(
                Comparator
                        .comparingInt((RefundEntry entry) -> entry.inventory() ? 1 : 0)
                        .thenComparing(RefundEntry::sortName, String.CASE_INSENSITIVE_ORDER)
                        .thenComparingInt(RefundEntry::inventorySlot)
        );
        return entries;
    }

    /**
     * Region and inventory entries fill the same keys. For inventory entries, world, y and z use
     * fixed text, and x shows the slot counted from 1, so slot index 3 gives "slot 4". Price and
     * refund amount are each given under two key names.
     */
    private Map<String, String> refundPlaceholders(Player player, RefundEntry entry) {
        ProtectionBlockType type = entry.type();
        ProtectionBlockType.RefundSettings refund = type.shop().refund();
        double amount = refundAmount(type);
        ProtectionRegion region = entry.region();
        return placeholders(
                "player", player.getName(),
                "region", entry.displayName(),
                "world", region == null ? "Inventario" : region.getWorldName(),
                "x", region == null ? "slot " + (entry.inventorySlot() + 1) : Integer.toString(region.getProtectorX()),
                "y", region == null ? "-" : Integer.toString(region.getProtectorY()),
                "z", region == null ? "-" : Integer.toString(region.getProtectorZ()),
                "protection_id", type.id(),
                "protection_name", type.alias(),
                "price", vaultHook.plain(type.shop().price()),
                "protection_price", vaultHook.plain(type.shop().price()),
                "percentage", vaultHook.plain(refund.percentage()),
                "amount", vaultHook.plain(amount),
                "refund_amount", vaultHook.plain(amount),
                "source", region == null ? "inventory" : "region",
                "inventory_slot", Integer.toString(entry.inventorySlot() + 1),
                "inventory_amount", Integer.toString(entry.amount())
        );
    }

    /**
     * Computes price × percentage / 100, floored at zero. For example, price 200 and percentage 75
     * give 150, and a negative percentage gives 0.
     */
    private double refundAmount(ProtectionBlockType type) {
        ProtectionBlockType.RefundSettings refund = type.shop().refund();
        return Math.max(0.0D, type.shop().price() * refund.percentage() / 100.0D);
    }

    /**
     * Runs on the scheduler for the protector's world and x/z coordinates. If Bukkit has no loaded
     * world with that name, getWorld returns null and nothing is cleared.
     */
    private void removeRefundedProtectorBlock(ProtectionRegion region) {
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            protectionBlockManager.clearProtectionBlock(block, region.getProtectionBlockMaterial());
        });
    }

    /**
     * The item is built from the region and named after the region's owner, not the clicking
     * player, which differs when an admin refunds someone else's region. Anything that does not
     * fit is dropped at the player.
     */
    private void giveRefundBlock(Player player, ProtectionRegion region) {
        ItemStack itemStack = protectionBlockManager.createProtectionBlock(region.getOwnerName(), region);
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(itemStack);
        leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
    }

    /**
     * Tries the recorded slot first, then every other storage slot in order. This way the refund
     * still finds the item if the player moved it after the menu opened. Returns null when no
     * matching item remains.
     */
    private ItemStack removeOneProtectionItem(Player player, ProtectionBlockType type, int preferredSlot) {
        ItemStack removed = takeOneProtectionItem(player, type, preferredSlot);
        if (removed != null) {
            return removed;
        }

        ItemStack[] storageContents = player.getInventory().getStorageContents();
        for (int slot = 0; slot < storageContents.length; slot++) {
            if (slot == preferredSlot) {
                continue;
            }
            removed = takeOneProtectionItem(player, type, slot);
            if (removed != null) {
                return removed;
            }
        }
        return null;
    }

    /**
     * The bounds check uses the storage length, so slot -1 and indexes past the storage area
     * return null. Returns a one-item clone and shrinks the stack in place: a stack of 3 leaves 2,
     * and a stack of 1 empties the slot.
     */
    private ItemStack takeOneProtectionItem(Player player, ProtectionBlockType type, int slot) {
        ItemStack[] storageContents = player.getInventory().getStorageContents();
        if (slot < 0 || slot >= storageContents.length) {
            return null;
        }
        ItemStack itemStack = player.getInventory().getItem(slot);
        if (!isProtectionItemOfType(itemStack, type)) {
            return null;
        }

        ItemStack removed = itemStack.clone();
        removed.setAmount(1);
        int remaining = itemStack.getAmount() - 1;
        if (remaining <= 0) {
            player.getInventory().setItem(slot, null);
        } else {
            itemStack.setAmount(remaining);
            player.getInventory().setItem(slot, itemStack);
        }
        return removed;
    }

    /**
     * Matches by the type id in the item's protection data, ignoring case. Null and plain items
     * without that data give false.
     */
    private boolean isProtectionItemOfType(ItemStack itemStack, ProtectionBlockType type) {
        if (itemStack == null || type == null) {
            return false;
        }
        return protectionBlockManager.getProtectionBlockData(itemStack)
                .map(data -> data.type().id().equalsIgnoreCase(type.id()))
                .orElse(false);
    }

    /**
     * Actions are "type:value" strings split at the first colon only, so values may contain
     * colons: "console_command:say a:b" has type console_command and value "say a:b". The type is
     * trimmed and lower-cased, and unknown types do nothing. The message action passes the raw
     * value to sendRaw, while the other types use the value with placeholders already replaced
     * here.
     */
    private void executeAction(Player player, String action, Map<String, String> placeholders) {
        if (action == null || action.isBlank()) {
            return;
        }

        String[] parts = action.split(":", 2);
        String actionType = parts[0].trim().toLowerCase();
        String value = parts.length == 2 ? replace(parts[1].trim(), placeholders) : "";

        switch (actionType) {
            case "message" -> messagesManager.sendRaw(player, parts.length == 2 ? parts[1].trim() : "", placeholders);
            case "player_command" -> {
                String command = sanitizeCommand(value);
                if (!command.isBlank()) {
                    // Player commands run directly as the player on the current thread, while
                    // console commands are queued on the global scheduler.
                    player.performCommand(command);
                }
            }
            case "console_command" -> {
                String command = sanitizeCommand(value);
                if (!command.isBlank()) {
                    schedulerAdapter.runGlobal(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
                }
            }
            case "open_url" -> sendUrlMessage(player, value);
            case "sound" -> playSound(player, value);
            case "close_menu" -> player.closeInventory();
            default -> {
            }
        }
    }

    /**
     * Only sends the URL inside the shop-open-url message. A blank or null value sends nothing.
     */
    private void sendUrlMessage(Player player, String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        messagesManager.send(player, "shop-open-url", placeholders("url", url));
    }

    /**
     * Fills the last row with unnamed panes: slots 45 to 53 for 54 slots, 18 to 26 for 27.
     * Navigation buttons set afterwards overwrite filler in that row.
     */
    private void fillRefundBottom(Inventory inventory) {
        ItemStack filler = MenuItemBuilder.item(Material.GRAY_STAINED_GLASS_PANE)
                .name("&r")
                .build();
        int start = Math.max(0, inventory.getSize() - 9);
        for (int slot = start; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * A null or air material falls back to STONE, because an air stack cannot carry a display name
     * or lore.
     */
    private ItemStack shopItem(Player player, Material material, String name, List<String> lore, Map<String, String> placeholders) {
        Material resolvedMaterial = material == null || material.isAir() ? Material.STONE : material;
        return org.bralevan.axoprotectionblock.menu.MenuItemBuilder.item(resolvedMaterial)
                .name(translate(player, name, placeholders))
                .lore(messagesManager.languageManager().translateConfigLines(player, lore, placeholders))
                .build();
    }

    /**
     * When the configured shop icon material matches the type's block material, a real protection
     * block item is used as the icon; otherwise a plain stack of the icon material. The shown
     * stack size follows the entry amount clamped to 1 to 64, so 100 shows 64 and region entries
     * always show 1.
     */
    private ItemStack refundProtectionItem(
            Player player,
            RefundEntry entry,
            String name,
            List<String> lore,
            Map<String, String> placeholders
    ) {
        ProtectionBlockType type = entry.type();
        Material iconMaterial = type.shop().material();
        ItemStack itemStack = iconMaterial == type.type()
                ? protectionBlockManager.createProtectionBlock(player.getName(), type)
                : new ItemStack(iconMaterial == null || iconMaterial.isAir() ? Material.STONE : iconMaterial);
        itemStack.setAmount(Math.max(1, Math.min(64, entry.amount())));

        ItemMeta meta = itemStack.getItemMeta();
        // An item without meta skips the name and lore and only goes through the tooltip cleanup.
        if (meta == null) {
            return org.bralevan.axoprotectionblock.menu.MenuItemBuilder.cleanTooltip(itemStack);
        }

        meta.displayName(TextUtil.component(translate(player, name, placeholders)));
        meta.lore(messagesManager.languageManager().translateConfigLines(player, lore, placeholders).stream()
                .map(TextUtil::component)
                .toList());
        itemStack.setItemMeta(meta);
        return org.bralevan.axoprotectionblock.menu.MenuItemBuilder.cleanTooltip(itemStack);
    }

    /**
     * Text may be a "lang:" key or plain config text; both are resolved by the language manager
     * for this player.
     */
    private String translate(Player player, String text, Map<String, String> placeholders) {
        return messagesManager.languageManager().translateConfigString(player, text, placeholders);
    }

    /**
     * Re-renders in place only while the player still views a main shop. This runs after every
     * click result and from the periodic refresh, and it stores the page the renderer settled on.
     */
    private void refreshCurrentView(Player player, int page) {
        if (!isViewingShop(player)) {
            return;
        }
        Inventory inventory = player.getOpenInventory().getTopInventory();
        if (!(inventory.getHolder() instanceof MenuHolder holder)) {
            return;
        }
        ShopConfig snapshot = config;
        // An open inventory cannot be resized, so when a reload changed the size, for example from
        // 27 to 54, the shop is reopened instead.
        if (inventory.getSize() != snapshot.size()) {
            openShop(player, page);
            return;
        }
        ShopMenuRenderer.RenderContext context = renderer.createContext(player, page, snapshot);
        renderer.render(holder, inventory, player, snapshot, context);
        sessions.put(player.getUniqueId(), new ShopSession(context.page()));
    }

    /**
     * An interval of zero or below disables periodic refresh. Otherwise the job runs
     * asynchronously, with the first run one interval after start.
     */
    private void restartRefreshTask() {
        stopRefreshTask();
        if (config.updateIntervalMillis() <= 0L) {
            return;
        }
        refreshTask = schedulerAdapter.runAsyncAtFixedRate(
                this::refreshAllSessions,
                config.updateIntervalMillis(),
                config.updateIntervalMillis(),
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * The handle is copied and the field cleared before cancelling, so the field never holds a
     * cancelled handle.
     */
    private void stopRefreshTask() {
        SchedulerAdapter.ScheduledHandle handle = refreshTask;
        refreshTask = null;
        if (handle != null) {
            handle.cancel();
        }
    }

    /**
     * Runs on the async timer, so it only reads sessions and hands each re-render to the player's
     * entity scheduler. Players who are no longer online are removed. ConcurrentHashMap iteration
     * allows these removals during the loop.
     */
    private void refreshAllSessions() {
        for (Map.Entry<UUID, ShopSession> entry : sessions.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) {
                sessions.remove(entry.getKey());
                continue;
            }
            int page = entry.getValue().page();
            // The page is read when the task is queued, not when it runs.
            schedulerAdapter.runAtEntity(player, () -> refreshCurrentView(player, page));
        }
    }

    /**
     * Closes the view, on each player's own scheduler, only for players still viewing a main shop.
     * sessions is cleared at once without waiting for the queued closes.
     */
    private void closeAllOpenShops() {
        for (UUID playerId : sessions.keySet()) {
            Player player = Bukkit.getPlayer(playerId);
            if (player == null) {
                continue;
            }
            schedulerAdapter.runAtEntity(player, () -> {
                if (isViewingShop(player)) {
                    player.closeInventory();
                }
            });
        }
        sessions.clear();
    }

    private boolean isViewingShop(Player player) {
        return player != null && isShopInventory(player.getOpenInventory().getTopInventory());
    }

    /**
     * Only a MenuHolder with the id "shop" counts. The refund holders use "shop-refund" and
     * "shop-refund-confirm", so they are excluded.
     */
    private boolean isShopInventory(Inventory inventory) {
        return inventory != null
                && inventory.getHolder() instanceof MenuHolder holder
                && "shop".equalsIgnoreCase(holder.getId());
    }

    /**
     * Each value is given under both a prefixed and a short key, such as protection_price and
     * price. Area is the x/z footprint from rectangleArea.
     */
    private Map<String, String> protectionPlaceholders(Player player, ProtectionBlockType type) {
        long area = rectangleArea(type.xRadius(), type.zRadius());
        String price = vaultHook.plain(type.shop().price());
        return placeholders(
                "player", player.getName(),
                "protection_id", type.id(),
                "protection_name", type.alias(),
                "protection_radius", Integer.toString(type.radius()),
                "protection_x_radius", Integer.toString(type.xRadius()),
                "protection_y_radius", Integer.toString(type.yRadius()),
                "protection_z_radius", Integer.toString(type.zRadius()),
                "protection_area", Long.toString(area),
                "protection_price", price,
                "vault_eco_balance", vaultHook.plain(vaultHook.balance(player)),
                "id", type.id(),
                "name", type.alias(),
                "radius", Integer.toString(type.radius()),
                "x_radius", Integer.toString(type.xRadius()),
                "y_radius", Integer.toString(type.yRadius()),
                "z_radius", Integer.toString(type.zRadius()),
                "area", Long.toString(area),
                "price", price
        );
    }

    /**
     * Item-defined placeholders are added last, so they overwrite built-in keys with the same
     * name.
     */
    private Map<String, String> itemPlaceholders(Player player, ShopConfig.CustomItem item) {
        String price = vaultHook.plain(item.price());
        Map<String, String> placeholders = placeholders(
                "player", player.getName(),
                "item_id", item.id(),
                "price", price,
                "protection_price", price,
                "vault_eco_balance", vaultHook.plain(vaultHook.balance(player))
        );
        placeholders.putAll(item.placeholders());
        return placeholders;
    }

    /**
     * Each radius spans both sides plus the center block: radii 5 and 3 give 11 × 7 = 77. Negative
     * radii count as 0, so they give 1. The long arithmetic keeps large radii from overflowing an
     * int.
     */
    private long rectangleArea(int xRadius, int zRadius) {
        long width = Math.max(0L, xRadius) * 2L + 1L;
        long depth = Math.max(0L, zRadius) * 2L + 1L;
        return width * depth;
    }

    /**
     * The name is trimmed, upper-cased and looked up as a Sound constant. An unknown name throws
     * IllegalArgumentException, which is swallowed, so a bad config entry just plays nothing.
     */
    private void playSound(Player player, String soundName) {
        if (player == null || soundName == null || soundName.isBlank()) {
            return;
        }
        try {
            Sound sound = Sound.valueOf(soundName.trim().toUpperCase());
            player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
        } catch (IllegalArgumentException ignored) {
        }
    }

    /**
     * Delivers the message through the sender's scheduler, because the reload and generate
     * callbacks finish on async or global threads.
     */
    private void sendToSender(CommandSender sender, String key, Map<String, String> placeholders) {
        schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, key, placeholders));
    }

    /**
     * Trims the command and removes one leading slash, since dispatchCommand and performCommand
     * take commands without it. Null becomes an empty string, which callers skip.
     */
    private String sanitizeCommand(String command) {
        String sanitized = command == null ? "" : command.trim();
        if (sanitized.startsWith("/")) {
            return sanitized.substring(1);
        }
        return sanitized;
    }

    /**
     * Replaces each %key% token with its value, and null values become empty text.
     */
    private String replace(String input, Map<String, String> placeholders) {
        String text = input == null ? "" : input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue());
        }
        return text;
    }

    /**
     * Takes alternating key and value arguments; a trailing key without a value is ignored.
     * Returns a mutable HashMap, which itemPlaceholders relies on for putAll.
     */
    private Map<String, String> placeholders(String... values) {
        Map<String, String> placeholders = new HashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            placeholders.put(values[index], values[index + 1]);
        }
        return placeholders;
    }

    /**
     * Holds only the page the view was last rendered at, which the periodic refresh passes back to
     * refreshCurrentView.
     */
    private record ShopSession(int page) {
    }

    private enum RefundSource {
        REGION,
        INVENTORY
    }

    /**
     * Region entries carry slot -1 and amount 1. Inventory entries carry no region and an amount
     * of at least 1.
     */
    private record RefundEntry(RefundSource source, ProtectionRegion region, ProtectionBlockType type, int inventorySlot, int amount) {
        static RefundEntry region(ProtectionRegion region, ProtectionBlockType type) {
            return new RefundEntry(RefundSource.REGION, region, type, -1, 1);
        }

        static RefundEntry inventory(int inventorySlot, int amount, ProtectionBlockType type) {
            return new RefundEntry(RefundSource.INVENTORY, null, type, inventorySlot, Math.max(1, amount));
        }

        boolean inventory() {
            return source == RefundSource.INVENTORY;
        }

        /**
         * Inventory entries show the type alias with a fixed suffix; region entries show the
         * region name.
         */
        String displayName() {
            return inventory() ? type.alias() + " (Inventario)" : region.getName();
        }

        String sortName() {
            return inventory() ? type.alias() : region.getName();
        }

        /**
         * Region keys use only the region id, so the owner and an admin refunding the same region
         * share one lock. Inventory keys include the player, type id and slot, so each player's
         * slots lock separately.
         */
        String lockKey(Player player) {
            if (inventory()) {
                return "inventory:" + player.getUniqueId() + ":" + type.id() + ":" + inventorySlot;
            }
            return "region:" + region.getId();
        }
    }
}
