/*
 * Runs the protection shop: it loads the shop configuration, renders paged chest menus, sells
 * protection block types and configured custom items through the economy hook, and lets players
 * refund owned regions or carried protection items. Clicks from the renderer come back through
 * handleProtectionClick and handleCustomItemClick, which charge, grant, send messages and then
 * re-render the current view. The sessions map records the shop page each viewer sees. A periodic
 * task re-renders those views, and close, quit, reload and shutdown clear them. The config field
 * is replaced whole on each load, and each render reads it once into a snapshot. Refunds are
 * revalidated just before payout and reserved by key in refundingEntries, so the same entry cannot
 * be paid twice at once.
 */
package org.bralevan.axoprotectionblock.shop;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.menu.MenuConfigManager;
import org.bralevan.axoprotectionblock.menu.MenuHolder;
import org.bralevan.axoprotectionblock.platform.InventoryCompatibility;
import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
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
import org.bukkit.plugin.java.JavaPlugin;

public final class ShopManager implements Listener {

    /**
     * Per-viewer state kept between renders: the page the renderer actually showed, which the
     * periodic refresh reuses.
     */
    private record ShopSession(int page) {
    }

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
    private final MenuConfigManager menuConfig;
    /**
     * Keyed by player UUID. An entry is added when the shop menu opens or is re-rendered, and is
     * removed on shop close, on quit, on a reload that closes views, and on shutdown.
     */
    private final ConcurrentMap<UUID, ShopSession> sessions = new ConcurrentHashMap<>();
    /**
     * Maps a refund lock key (see RefundEntry.lockKey) to the player holding it. The putIfAbsent
     * in executeRefund makes a second concurrent refund of the same entry fail until the first one
     * finishes.
     */
    private final ConcurrentMap<String, UUID> refundingEntries = new ConcurrentHashMap<>();

    /**
     * Volatile and replaced as a whole object, so readers on other threads see either the old or
     * the new configuration, never a mix of the two.
     */
    private volatile ShopConfig config = ShopConfig.defaults();
    /**
     * Handle of the fixed-rate refresh task. It is null when the interval is zero or negative, or
     * after the task has been stopped.
     */
    private volatile SchedulerAdapter.ScheduledHandle refreshTask;

    /**
     * Only stores collaborators and builds the loader, economy hook, provider and renderer; no
     * configuration is read until load or reload runs. The renderer receives this manager so its
     * click handlers can call back into the package-private handle methods.
     */
    public ShopManager(
            JavaPlugin plugin,
            ConfigManager configManager,
            MessagesManager messagesManager,
            ProtectionBlockManager protectionBlockManager,
            RegionManager regionManager,
            SchedulerAdapter schedulerAdapter,
            MenuConfigManager menuConfig
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.protectionBlockManager = protectionBlockManager;
        this.regionManager = regionManager;
        this.schedulerAdapter = schedulerAdapter;
        this.menuConfig = menuConfig;
        this.configLoader = new ShopConfigLoader(plugin, configManager);
        this.vaultHook = new VaultHook(plugin);
        this.protectionProvider = new ProtectionShopProvider(protectionBlockManager);
        this.renderer = new ShopMenuRenderer(
                protectionBlockManager,
                protectionProvider,
                new ShopPagination(),
                vaultHook,
                this,
                messagesManager.languageManager()
        );
    }

    /**
     * Startup path: applies the file without closing views, since no shop menu can be open yet.
     */
    public void load() {
        applyLoadedConfig(configLoader.load(), false);
    }

    /**
     * Synchronous reload. Unlike load, it closes every open shop so nobody keeps a menu built from
     * the old layout.
     */
    public void reload() {
        applyLoadedConfig(configLoader.load(), true);
    }

    /**
     * Recarga la tienda fuera del hilo principal y envía el resultado al sender.
     */
    public void reloadAsync(CommandSender sender) {
        // The file is read on an async thread. Applying it is moved to the global scheduler
        // because that step cancels and restarts tasks and closes inventories.
        schedulerAdapter.runAsync(() -> {
            ShopConfig loaded = configLoader.load();
            schedulerAdapter.runGlobal(() -> {
                applyLoadedConfig(loaded, true);
                sendToSender(sender, "shop-reload", Map.of());
            });
        });
    }

    /**
     * Regenera el archivo por defecto fuera del hilo principal.
     */
    public void generateAsync(CommandSender sender) {
        // Overwrites the file with defaults before reading it back, so any custom shop layout is
        // lost. On an IOException nothing is applied and the old configuration stays active.
        schedulerAdapter.runAsync(() -> {
            try {
                configLoader.generateDefaultFile(true);
                ShopConfig loaded = configLoader.load();
                schedulerAdapter.runGlobal(() -> {
                    applyLoadedConfig(loaded, true);
                    sendToSender(sender, "shop-generate", Map.of());
                });
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo regenerar shop.yml: " + exception.getMessage());
                // Called from the async thread; sendToSender schedules the message onto the
                // sender's own thread.
                sendToSender(sender, "shop-generate-failed", Map.of());
            }
        });
    }

    /**
     * The refresh task is stopped first so it cannot re-render a view that is being closed.
     */
    public void shutdown() {
        stopRefreshTask();
        closeAllOpenShops();
        sessions.clear();
    }

    public void openForSelf(CommandSender sender) {
        // Non-player senders are rejected because the shop is an inventory menu.
        if (!(sender instanceof Player player)) {
            messagesManager.send(sender, "only-player");
            return;
        }
        // Either the shop permission or the general admin permission is enough.
        if (!sender.hasPermission("axoprotectionblock.shop.open") && !sender.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(sender, "shop-no-permission");
            return;
        }
        if (!configManager.shopEnabled()) {
            messagesManager.send(sender, "shop-disabled");
            return;
        }
        openShop(player, 0);
    }

    public void openForOther(CommandSender sender, Player target) {
        if (!sender.hasPermission("axoprotectionblock.admin.shop.open") && !sender.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(sender, "shop-no-permission");
            return;
        }
        if (!configManager.shopEnabled()) {
            messagesManager.send(sender, "shop-disabled");
            return;
        }
        // The open is queued on the target's entity scheduler, so the confirmation to the sender
        // is sent before the menu actually appears.
        schedulerAdapter.runAtEntity(target, () -> openShop(target, 0));
        messagesManager.send(sender, "shop-opened-other", placeholders("player", target.getName()));
    }

    /**
     * Command path for buying a type by id. It applies the same checks and charge order as
     * handleProtectionClick but plays no sounds and refreshes no menu.
     */
    public void purchaseProtectionBlock(Player player, String protectionId) {
        if (!configManager.shopEnabled()) {
            messagesManager.send(player, "shop-disabled");
            return;
        }

        Optional<ProtectionBlockType> typeOptional = protectionBlockManager.findTypeById(protectionId);
        if (typeOptional.isEmpty()) {
            messagesManager.send(player, "shop-invalid-protection", Map.of("protection_id", protectionId));
            return;
        }

        ProtectionBlockType type = typeOptional.get();
        // A type whose shop section is disabled is reported as sold out rather than as invalid.
        if (!type.shop().enabled()) {
            messagesManager.send(player, "shop-protection-sold-out", Map.of("protection_id", type.id()));
            return;
        }
        if (!protectionBlockManager.canPlaceType(player, type)) {
            messagesManager.send(player, "shop-no-permission");
            return;
        }

        double price = type.shop().price();
        Map<String, String> placeholders = protectionPlaceholders(player, type);
        // A price of zero or less is free and needs no economy provider. Otherwise availability,
        // balance and withdrawal are checked in that order, and the item is created only after the
        // money has been taken.
        if (price > 0) {
            if (!vaultHook.isAvailable()) {
                messagesManager.send(player, "shop-vault-unavailable");
                return;
            }
            if (!vaultHook.has(player, price)) {
                messagesManager.send(player, "shop-insufficient-money", placeholders);
                return;
            }
            if (!vaultHook.withdraw(player, price)) {
                messagesManager.send(player, "shop-vault-unavailable");
                return;
            }
        }

        ItemStack purchased = protectionBlockManager.createProtectionBlock(player.getName(), type);
        // addItem returns the stacks that did not fit. They are dropped at the player's feet, so a
        // full inventory does not lose a paid item.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(purchased);
        leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        messagesManager.send(player, "shop-purchase-success", placeholders);
    }

    /**
     * Called by the renderer when a protection slot is clicked; page is the page that was shown.
     * Each failure plays the error sound, sends a message and re-renders the same page, so the
     * displayed prices, balance and availability stay current.
     */
    void handleProtectionClick(Player player, String protectionId, int page) {
        Optional<ProtectionBlockType> typeOptional = protectionBlockManager.findTypeById(protectionId);
        if (typeOptional.isEmpty()) {
            playSound(player, config.sounds().error());
            messagesManager.send(player, "shop-invalid-protection", placeholders("protection_id", protectionId));
            refreshCurrentView(player, page);
            return;
        }

        ProtectionBlockType type = typeOptional.get();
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
        if (price > 0) {
            if (!vaultHook.isAvailable()) {
                playSound(player, config.sounds().error());
                messagesManager.send(player, "shop-vault-unavailable");
                refreshCurrentView(player, page);
                return;
            }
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

        // Reached only after any positive price has been withdrawn. The success sound and message
        // follow the item grant.
        ItemStack purchased = protectionBlockManager.createProtectionBlock(player.getName(), type);
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(purchased);
        leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        playSound(player, config.sounds().success());
        messagesManager.send(player, "shop-purchase-success", placeholders);
        refreshCurrentView(player, page);
    }

    /**
     * Handles a configured button. A blank permission means anyone may use it; otherwise the item
     * permission or admin is required. The item's own sound plays before its action runs, even
     * when the action later fails.
     */
    void handleCustomItemClick(Player player, ShopConfig.CustomItem item, int page) {
        if (!item.permission().isBlank()
                && !player.hasPermission(item.permission())
                && !player.hasPermission("axoprotectionblock.admin")) {
            playSound(player, config.sounds().error());
            messagesManager.send(player, "shop-no-permission");
            refreshCurrentView(player, page);
            return;
        }
        if (!item.sound().isBlank()) {
            playSound(player, item.sound());
        }

        switch (item.type()) {
            // The page is passed on unchecked, so page 0 minus one gives -1. The render context
            // decides which page is really shown and recorded.
            case PREVIOUS_PAGE -> openShop(player, page - 1);
            case NEXT_PAGE -> openShop(player, page + 1);
            case CLOSE -> player.closeInventory();
            case REFUND -> openRefundMenu(player, 0, page);
            // Reload needs its own permission on top of the button permission. The menu is closed
            // first; the async reload would close it anyway after applying.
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
            // These three types share one path: an optional charge, then messages, console
            // commands and actions.
            case INFO, VIP, CUSTOM -> executeConfiguredItem(player, item, page);
            default -> {
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Only inventories whose holder id is shop, in any case, end a session. Closing a refund
        // menu leaves sessions untouched.
        if (!(event.getPlayer() instanceof Player player) || !isShopInventory(event.getInventory())) {
            return;
        }
        sessions.remove(player.getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removes the session even if no shop was open; removing a missing key does nothing.
        sessions.remove(event.getPlayer().getUniqueId());
    }

    /**
     * Builds a fresh inventory for the player. Reading config once into snapshot keeps the title,
     * size and contents from one configuration, even if a reload swaps the field meanwhile.
     */
    private void openShop(Player player, int requestedPage) {
        if (!configManager.shopEnabled()) {
            messagesManager.send(player, "shop-disabled");
            return;
        }

        ShopConfig snapshot = config;
        ShopMenuRenderer.RenderContext context = renderer.createContext(player, requestedPage, snapshot);
        MenuHolder holder = new MenuHolder("shop");
        // The holder stores, as text, the page taken from the render context rather than the
        // requested page.
        holder.setNavigationContext(Integer.toString(context.page()));
        Inventory inventory = Bukkit.createInventory(
                holder,
                snapshot.size(),
                TextUtil.legacy(TextUtil.component(renderer.resolveTitle(player, snapshot, context)))
        );
        renderer.render(holder, inventory, player, snapshot, context);
        InventoryCompatibility.open(player, inventory);
        // The recorded page is the one the context produced, so the periodic refresh redraws
        // exactly what was opened.
        sessions.put(player.getUniqueId(), new ShopSession(context.page()));
        playSound(player, snapshot.sounds().open());
    }

    /**
     * A null result from the loader falls back to defaults. The economy hook is reloaded and the
     * refresh task restarted on every apply, so a changed update interval takes effect at once.
     */
    private void applyLoadedConfig(ShopConfig loaded, boolean closeOpenViews) {
        config = loaded == null ? ShopConfig.defaults() : loaded;
        vaultHook.reload();
        restartRefreshTask();
        if (closeOpenViews) {
            closeAllOpenShops();
        }
    }

    /**
     * Charges only when the item uses the economy and costs more than zero, checking availability,
     * balance and withdrawal in that order. Messages, commands and actions run only after payment.
     */
    private void executeConfiguredItem(Player player, ShopConfig.CustomItem item, int page) {
        Map<String, String> placeholders = itemPlaceholders(player, item);
        if (item.useVault() && item.price() > 0) {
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
        for (String message : item.messages()) {
            messagesManager.sendRaw(player, message, placeholders);
        }
        // Placeholders are substituted before the leading slash is stripped. For example, /give
        // %player% diamond becomes give followed by the player name and diamond. Each command runs
        // as console on the global scheduler, and blank results are skipped.
        for (String command : item.commands()) {
            String resolved = sanitizeCommand(replace(command, placeholders));
            if (!resolved.isBlank()) {
                schedulerAdapter.runGlobal(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolved));
            }
        }

        // Any action whose type is close_menu, in any case, suppresses the final refresh, because
        // re-rendering would act on an inventory the action just closed. The action type is parsed
        // here the same way executeAction parses it.
        boolean closesMenu = false;
        for (String action : item.actions()) {
            executeAction(player, action, placeholders);
            String actionType = action == null ? "" : action.split(":", 2)[0].trim();
            if (actionType.equalsIgnoreCase("close_menu")) {
                closesMenu = true;
            }
        }

        if (!closesMenu) {
            refreshCurrentView(player, page);
        }
    }

    /**
     * Builds one page of the refund menu. The menu must be enabled, the player needs the refund or
     * admin permission, and the economy must be available even before any payout is tried.
     * refundPage is clamped. shopPage is passed along only so Back, and every later refund screen,
     * can return to the same shop page.
     */
    private void openRefundMenu(Player player, int refundPage, int shopPage) {
        String menu = "shop-refund";
        if (!menuConfig.isMenuEnabled(menu)) {
            messagesManager.send(player, "menu-disabled");
            return;
        }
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

        List<RefundEntry> refundable = refundEntries(player);
        MenuHolder holder = new MenuHolder(menu);
        List<Integer> contentSlots = refundContentSlots();
        // Example: 100 entries and 45 content slots give a ceilDiv of 3, so maxPage is 2 and a
        // request for page 5 shows page 2. With no entries the ceilDiv is 0, maxPage stays 0 and
        // pages reads 1. contentSlots must not be empty, because Math.ceilDiv throws
        // ArithmeticException on a zero divisor.
        int maxPage = Math.max(0, Math.ceilDiv(refundable.size(), contentSlots.size()) - 1);
        int page = Math.max(0, Math.min(refundPage, maxPage));
        Map<String, String> menuPlaceholders = placeholders(
                "player",
                player.getName(),
                "page",
                Integer.toString(page + 1),
                "pages",
                Integer.toString(Math.max(1, Math.ceilDiv(refundable.size(), contentSlots.size()))),
                "total",
                Integer.toString(refundable.size())
        );
        holder.setPlaceholders(menuPlaceholders);
        Inventory inventory = Bukkit.createInventory(
                holder,
                menuConfig.size(menu),
                TextUtil.legacy(TextUtil.component(menuConfig.title(player, menu, "&8Reembolsar protecciones", menuPlaceholders)))
        );
        holder.setInventory(inventory);

        // On page 2 with 45 slots this covers indices 90 to 99 of the sorted list, and index minus
        // start picks the matching content slot. If the protection item is disabled in the menu
        // config, no entries are placed but the navigation buttons still are.
        int start = page * contentSlots.size();
        int end = Math.min(refundable.size(), start + contentSlots.size());
        for (int index = start; index < end && menuConfig.isItemEnabled(menu, "protection"); index++) {
            RefundEntry entry = refundable.get(index);
            Map<String, String> itemPlaceholders = refundPlaceholders(player, entry);
            int slot = contentSlots.get(index - start);
            inventory.setItem(slot, refundProtectionItem(player, entry, menu, itemPlaceholders));
            // The entry captured here is the one that was rendered, and both paths revalidate it
            // before acting. Players with the bypass permission skip the confirmation screen even
            // when the type requires it.
            holder.setAction(slot, (clicker, event) -> {
                ProtectionBlockType.RefundSettings refund = entry.type().shop().refund();
                if (refund.requireConfirmation() && !clicker.hasPermission("axoprotectionblock.refund.bypass")) {
                    openRefundConfirm(clicker, entry, page, shopPage);
                } else {
                    executeRefund(clicker, entry, page, shopPage);
                }
            });
        }

        // Previous appears only after the first page. Next appears only while entries remain
        // beyond this page: on page 1 with 45 slots, Next shows only if 90 is below the entry
        // count.
        if (page > 0) {
            addRefundItem(player, holder, inventory, "previous", Material.ARROW, menuPlaceholders, target -> openRefundMenu(target, page - 1, shopPage));
        }
        addRefundItem(player, holder, inventory, "back", Material.BARRIER, menuPlaceholders, target -> openShop(target, shopPage));
        if ((page + 1) * contentSlots.size() < refundable.size()) {
            addRefundItem(player, holder, inventory, "next", Material.ARROW, menuPlaceholders, target -> openRefundMenu(target, page + 1, shopPage));
        }
        // The empty item has no action and only informs.
        if (refundable.isEmpty()) {
            addRefundItem(player, holder, inventory, "empty", Material.PAPER, menuPlaceholders, null);
        }
        InventoryCompatibility.open(player, inventory);
        playSound(player, config.sounds().open());
    }

    /**
     * Shows a confirm screen for one entry. The entry is revalidated first; if it vanished, was
     * refunded or its type no longer allows refunds, the player goes back to the refund list.
     */
    private void openRefundConfirm(Player player, RefundEntry entry, int refundPage, int shopPage) {
        String menu = "shop-refund-confirm";
        if (!menuConfig.isMenuEnabled(menu)) {
            messagesManager.send(player, "menu-disabled");
            return;
        }
        RefundEntry current = refreshRefundEntry(entry);
        if (current == null) {
            messagesManager.send(player, "refund-invalid-protection");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }
        ProtectionBlockType type = current.type();
        if (!type.shop().refund().enabled()) {
            messagesManager.send(player, "refund-disabled");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }
        Map<String, String> placeholders = refundPlaceholders(player, current);
        MenuHolder holder = new MenuHolder(menu);
        holder.setPlaceholders(placeholders);
        Inventory inventory = Bukkit.createInventory(
                holder,
                menuConfig.size(menu),
                TextUtil.legacy(TextUtil.component(menuConfig.title(player, menu, "&8Confirmar reembolso", placeholders)))
        );
        holder.setInventory(inventory);
        // Confirm passes the revalidated entry, which executeRefund validates again at click time.
        addRefundItem(player, holder, inventory, "confirm", Material.LIME_CONCRETE, placeholders,
                target -> executeRefund(target, current, refundPage, shopPage));
        if (menuConfig.isItemEnabled(menu, "protection")) {
            inventory.setItem(menuConfig.slot(menu, "protection", -1),
                    refundProtectionItem(player, current, menu, placeholders));
        }
        addRefundItem(player, holder, inventory, "cancel", Material.RED_CONCRETE, placeholders,
                target -> openRefundMenu(target, refundPage, shopPage));
        InventoryCompatibility.open(player, inventory);
    }

    /**
     * Common refund entry point: revalidate, reserve the lock key, then pay out by source. A
     * reservation already held by anyone, including the same player clicking twice, is reported as
     * an invalid entry.
     */
    private void executeRefund(Player player, RefundEntry entry, int refundPage, int shopPage) {
        RefundEntry current = refreshRefundEntry(entry);
        if (current == null) {
            messagesManager.send(player, "refund-invalid-protection");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        String reservationKey = current.lockKey(player);
        UUID previous = refundingEntries.putIfAbsent(reservationKey, player.getUniqueId());
        if (previous != null) {
            messagesManager.send(player, "refund-invalid-protection");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        try {
            if (current.inventory()) {
                executeInventoryRefund(player, current, refundPage, shopPage);
            } else {
                executeRegionRefund(player, current, refundPage, shopPage);
            }
        } finally {
            // Released in finally so an exception during payout cannot leave the entry locked.
            refundingEntries.remove(reservationKey);
        }
    }

    /**
     * Refunds a placed protection. Only the owner or an admin may refund it. The refund flag is
     * checked again because it may have changed after the menu was built.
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
        boolean removedRegion = false;
        // When the type removes the protection, the region is removed before paying so it cannot
        // still be used after the money is given. If removal fails, the refund stops and nothing
        // is paid.
        if (refund.removeProtectionAfterRefund()) {
            removedRegion = regionManager.removeRegion(region);
            if (!removedRegion) {
                messagesManager.send(player, "refund-invalid-protection");
                openRefundMenu(player, refundPage, shopPage);
                return;
            }
        }

        // A failed deposit tries to put the removed region back and then saves. A failed restore
        // is only logged.
        if (!vaultHook.deposit(player, amount)) {
            if (removedRegion && !regionManager.addRegion(region)) {
                plugin.getLogger().warning("No se pudo restaurar la region " + region.getId()
                        + " tras fallar un reembolso.");
            }
            if (removedRegion) {
                regionManager.saveAsync();
            }
            messagesManager.send(player, "shop-vault-unavailable");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        // Removed regions are saved, their destroy events are fired and the physical block is
        // cleared. Kept regions are instead flagged as refunded, so refundEntries and
        // refreshRefundEntry skip them from then on.
        if (removedRegion) {
            regionManager.saveAsync();
            protectionBlockManager.executeRegionDestroyEvents(player, region);
            removeRefundedProtectorBlock(region);
        } else {
            region.setRefunded(true);
            regionManager.saveAsync();
        }

        // The block is returned only when the region was actually removed, so a kept protection
        // does not also come back as an item.
        if (removedRegion && refund.giveBlockBack()) {
            giveRefundBlock(player, region);
        }

        playSound(player, config.sounds().success());
        messagesManager.send(player, "refund-success",
                refundPlaceholders(player, RefundEntry.region(region, type)));
        openRefundMenu(player, refundPage, shopPage);
    }

    /**
     * Refunds one carried protection item. One item is taken out before depositing. If the deposit
     * fails it is given back, and any part that no longer fits is dropped.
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

        ItemStack removed = removeOneProtectionItem(player, type, entry.inventorySlot());
        if (removed == null) {
            messagesManager.send(player, "refund-invalid-protection");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        // Each refund pays for a single item, so a stack of five needs five refunds.
        double amount = refundAmount(type);
        if (!vaultHook.deposit(player, amount)) {
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(removed);
            leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
            messagesManager.send(player, "shop-vault-unavailable");
            openRefundMenu(player, refundPage, shopPage);
            return;
        }

        playSound(player, config.sounds().success());
        messagesManager.send(player, "refund-success", refundPlaceholders(player, entry));
        openRefundMenu(player, refundPage, shopPage);
    }

    /**
     * Rebuilds an entry from current data so stale menu state is not relied on. Inventory entries
     * keep their slot and amount but take the current type definition; region entries are looked
     * up again by id. Null means the entry is no longer refundable: the type is unknown, refunds
     * are disabled, or the region is gone or already refunded.
     */
    private RefundEntry refreshRefundEntry(RefundEntry entry) {
        if (entry == null) {
            return null;
        }
        if (entry.inventory()) {
            Optional<ProtectionBlockType> type = protectionBlockManager.findTypeById(entry.type().id());
            if (type.isEmpty() || !type.get().shop().refund().enabled()) {
                return null;
            }
            return RefundEntry.inventory(entry.inventorySlot(), entry.amount(), type.get());
        }

        Optional<ProtectionRegion> region = regionManager.getRegionById(entry.region().getId());
        if (region.isEmpty() || region.get().isRefunded()) {
            return null;
        }
        Optional<ProtectionBlockType> type = protectionBlockManager.findType(region.get());
        if (type.isEmpty() || !type.get().shop().refund().enabled()) {
            return null;
        }
        return RefundEntry.region(region.get(), type.get());
    }

    /**
     * Collects every refundable entry for the player. These are unrefunded owned regions whose
     * type allows refunds, plus each storage slot holding a protection item of such a type, one
     * entry per stack. getStorageContents covers the main inventory and hotbar, not armor or the
     * off-hand.
     */
    private List<RefundEntry> refundEntries(Player player) {
        List<RefundEntry> entries = new ArrayList<>();
        for (ProtectionRegion region : regionManager.getRegionsByOwner(player.getUniqueId())) {
            Optional<ProtectionBlockType> type = protectionBlockManager.findType(region);
            if (type.isPresent() && type.get().shop().refund().enabled() && !region.isRefunded()) {
                entries.add(RefundEntry.region(region, type.get()));
            }
        }

        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack item = contents[slot];
            if (item == null || MaterialCompatibility.isAir(item.getType())) {
                continue;
            }
            Optional<ProtectionBlockType> type = protectionBlockManager.getProtectionBlockData(item)
                    .map(data -> data.type());
            if (type.isPresent() && type.get().shop().refund().enabled()) {
                entries.add(RefundEntry.inventory(slot, item.getAmount(), type.get()));
            }
        }
        // Regions sort before inventory items (0 before 1), then by region name or type alias
        // ignoring case, then by slot. Region entries all have slot -1.
        entries.sort(Comparator
                .comparingInt((RefundEntry entry) -> entry.inventory() ? 1 : 0)
                .thenComparing(RefundEntry::sortName, String.CASE_INSENSITIVE_ORDER)
                .thenComparingInt(RefundEntry::inventorySlot));
        return entries;
    }

    /**
     * Inventory entries have no region, so region, world and x come from configurable menu texts,
     * and y and z show a dash. Slot numbers are shown one-based, so storage slot 0 reads as 1;
     * region entries therefore show slot 0 and amount 1.
     */
    private Map<String, String> refundPlaceholders(Player player, RefundEntry entry) {
        ProtectionBlockType type = entry.type();
        ProtectionBlockType.RefundSettings refund = type.shop().refund();
        double amount = refundAmount(type);
        ProtectionRegion region = entry.region();
        return placeholders(
                "player", player.getName(),
                "region", region == null
                        ? menuConfig.text(player, "shop-refund", "inventory-name",
                        "%protection_name% (Inventario)", Map.of("protection_name", type.alias()))
                        : region.getName(),
                "world", region == null
                        ? menuConfig.text(player, "shop-refund", "inventory-world", "Inventario", Map.of())
                        : region.getWorldName(),
                "x", region == null
                        ? menuConfig.text(player, "shop-refund", "inventory-location",
                        "slot %inventory_slot%", Map.of("inventory_slot", Integer.toString(entry.inventorySlot() + 1)))
                        : Integer.toString(region.getProtectorX()),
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
     * A percentage of the shop price, floored at zero. A price of 1000 at 75 percent pays 750, and
     * a negative percentage pays 0.
     */
    private double refundAmount(ProtectionBlockType type) {
        ProtectionBlockType.RefundSettings refund = type.shop().refund();
        return Math.max(0.0D, type.shop().price() * refund.percentage() / 100.0D);
    }

    /**
     * Runs on the scheduler that owns the block's location, since the block is edited there. A
     * missing world skips the removal.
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
     * The item is built from the region, carrying the stored owner name rather than the refunding
     * player's name.
     */
    private void giveRefundBlock(Player player, ProtectionRegion region) {
        ItemStack refundedBlock = protectionBlockManager.createProtectionBlock(region.getOwnerName(), region);
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(refundedBlock);
        leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
    }

    /**
     * Tries the slot recorded when the menu was built, then scans the rest, so a refund still
     * works if the item moved after the menu opened. Returns null only when no matching item is
     * left anywhere in storage.
     */
    private ItemStack removeOneProtectionItem(Player player, ProtectionBlockType type, int preferredSlot) {
        ItemStack reserved = takeOneProtectionItem(player, type, preferredSlot);
        if (reserved != null) {
            return reserved;
        }

        ItemStack[] contents = player.getInventory().getStorageContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (slot == preferredSlot) {
                continue;
            }
            reserved = takeOneProtectionItem(player, type, slot);
            if (reserved != null) {
                return reserved;
            }
        }
        return null;
    }

    /**
     * Out-of-range slots, including the -1 of region entries, return null. Otherwise one item is
     * split off: a stack of 3 leaves 2 in the slot and returns a copy with amount 1, while a stack
     * of 1 empties the slot.
     */
    private ItemStack takeOneProtectionItem(Player player, ProtectionBlockType type, int slot) {
        ItemStack[] contents = player.getInventory().getStorageContents();
        if (slot < 0 || slot >= contents.length) {
            return null;
        }
        ItemStack item = player.getInventory().getItem(slot);
        if (!isProtectionItemOfType(item, type)) {
            return null;
        }

        ItemStack reserved = item.clone();
        reserved.setAmount(1);
        int remaining = item.getAmount() - 1;
        if (remaining <= 0) {
            player.getInventory().setItem(slot, null);
        } else {
            item.setAmount(remaining);
            player.getInventory().setItem(slot, item);
        }
        return reserved;
    }

    /**
     * Matches by protection type id, ignoring case, not by material, so plain blocks of the same
     * material are not taken.
     */
    private boolean isProtectionItemOfType(ItemStack item, ProtectionBlockType expected) {
        if (item == null || expected == null) {
            return false;
        }
        return protectionBlockManager.getProtectionBlockData(item)
                .map(data -> data.type().id().equalsIgnoreCase(expected.id()))
                .orElse(false);
    }

    /**
     * Actions have the form type:value and are split at the first colon only, so values may
     * contain colons. The type is trimmed and lower-cased. The value has placeholders substituted,
     * except for message, which passes the raw text and the map to sendRaw.
     */
    private void executeAction(Player player, String rawAction, Map<String, String> placeholders) {
        if (rawAction == null || rawAction.isBlank()) {
            return;
        }
        String[] parts = rawAction.split(":", 2);
        String type = parts[0].trim().toLowerCase();
        String value = parts.length == 2 ? replace(parts[1].trim(), placeholders) : "";
        switch (type) {
            case "message" -> messagesManager.sendRaw(player, parts.length == 2 ? parts[1].trim() : "", placeholders);
            case "console_command" -> {
                String command = sanitizeCommand(value);
                if (!command.isBlank()) {
                    schedulerAdapter.runGlobal(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
                }
            }
            case "player_command" -> {
                String command = sanitizeCommand(value);
                if (!command.isBlank()) {
                    // Runs as the player, so the player's own permissions apply, unlike
                    // console_command.
                    player.performCommand(command);
                }
            }
            case "open_url" -> sendUrlMessage(player, value);
            case "sound" -> playSound(player, value);
            case "close_menu" -> player.closeInventory();
            default -> {
                // Las acciones desconocidas se ignoran.
            }
        }
    }

    /**
     * Sends the URL as a placeholder of the shop-open-url message. A blank URL sends nothing.
     */
    private void sendUrlMessage(Player player, String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        messagesManager.send(player, "shop-open-url", placeholders("url", url));
    }

    /**
     * A size over 9 keeps the last row for controls. A 54-slot menu offers slots 0 to 44, minus
     * any of previous, back or next that is enabled and configured inside that range. A 9-slot
     * menu uses every slot not taken by those buttons. An unset slot (-1) reserves nothing.
     */
    List<Integer> refundContentSlots() {
        String menu = "shop-refund";
        int size = menuConfig.size(menu);
        int contentSize = size > 9 ? size - 9 : size;
        List<Integer> slots = new ArrayList<>();
        for (int slot = 0; slot < contentSize; slot++) {
            int candidate = slot;
            boolean reserved = List.of("previous", "back", "next").stream()
                    .anyMatch(item -> menuConfig.isItemEnabled(menu, item)
                            && menuConfig.slot(menu, item, -1) == candidate);
            if (!reserved) {
                slots.add(slot);
            }
        }
        return slots;
    }

    /**
     * Skips the button when it is disabled or its slot is outside the inventory. A null action
     * makes the item display-only.
     */
    private void addRefundItem(Player player, MenuHolder holder, Inventory inventory, String path,
                               Material fallback, Map<String, String> placeholders, Consumer<Player> action) {
        String menu = holder.getId();
        if (!menuConfig.isItemEnabled(menu, path)) {
            return;
        }
        int slot = menuConfig.slot(menu, path, -1);
        if (slot < 0 || slot >= inventory.getSize()) {
            return;
        }
        inventory.setItem(slot, menuConfig.item(player, menu, path, fallback, "", List.of(), placeholders));
        if (action != null) {
            holder.setAction(slot, (target, event) -> action.accept(target));
        }
    }

    /**
     * When the display material equals the protection's block material, a real protection block is
     * built so it looks like the carried item. Otherwise a plain item is used, with stone in place
     * of null or air. The stack size is clamped to 1..64, so larger counts still show at most 64.
     */
    private ItemStack refundProtectionItem(Player player, RefundEntry entry, String menu,
                                           Map<String, String> placeholders) {
        ProtectionBlockType type = entry.type();
        Material displayMaterial = type.shop().material();
        ItemStack item = displayMaterial == type.type()
                ? protectionBlockManager.createProtectionBlock(player.getName(), type)
                : new ItemStack(displayMaterial == null || MaterialCompatibility.isAir(displayMaterial)
                ? Material.STONE : displayMaterial);
        item.setAmount(Math.max(1, Math.min(64, entry.amount())));
        return menuConfig.itemWithConfiguredBase(player, menu, "protection", item,
                "&e%region%", List.of(), placeholders);
    }

    /**
     * Re-renders the player's open shop in place. A menu manager that handles Bedrock players may
     * take over the refresh; when it does, nothing else happens here. Otherwise nothing is done
     * unless the open top inventory is the shop.
     */
    private void refreshCurrentView(Player player, int page) {
        if (plugin instanceof AxoProtectionBlock axo
                && axo.menuManager() != null
                && axo.menuManager().refreshBedrockAfterAction(player, "shop", () -> openShop(player, page))) {
            return;
        }
        if (!isViewingShop(player)) {
            return;
        }
        Inventory top = player.getOpenInventory().getTopInventory();
        if (!(top.getHolder() instanceof MenuHolder)) {
            return;
        }
        ShopConfig snapshot = config;
        // A reload that changed the menu size cannot be rendered into the old inventory, so a new
        // one is opened instead.
        if (top.getSize() != snapshot.size()) {
            openShop(player, page);
            return;
        }
        ShopMenuRenderer.RenderContext context = renderer.createContext(player, page, snapshot);
        renderer.render((MenuHolder) top.getHolder(), top, player, snapshot, context);
        // The session page is updated to the page the render context actually produced.
        sessions.put(player.getUniqueId(), new ShopSession(context.page()));
    }

    /**
     * Zero or a negative interval turns the periodic refresh off. The task runs off the main
     * thread and only schedules per-player work, so it touches no inventory itself.
     */
    private void restartRefreshTask() {
        stopRefreshTask();
        if (config.updateIntervalMillis() <= 0) {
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
     * The handle is read and the field cleared before cancelling. When no task exists, only the
     * field is cleared.
     */
    private void stopRefreshTask() {
        SchedulerAdapter.ScheduledHandle handle = refreshTask;
        refreshTask = null;
        if (handle != null) {
            handle.cancel();
        }
    }

    /**
     * Players who are no longer online are pruned; removing from a ConcurrentHashMap while
     * iterating it is allowed. Each refresh is scheduled on the player's entity thread with the
     * page recorded at this moment.
     */
    private void refreshAllSessions() {
        for (Map.Entry<UUID, ShopSession> entry : sessions.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            if (player == null) {
                sessions.remove(entry.getKey());
                continue;
            }
            int page = entry.getValue().page();
            schedulerAdapter.runAtEntity(player, () -> refreshCurrentView(player, page));
        }
    }

    /**
     * Closing runs later on each player's thread, and only if the shop is still the open view. The
     * sessions map is cleared at once.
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
     * Refund screens use other holder ids and do not count as the shop.
     */
    private boolean isShopInventory(Inventory inventory) {
        return inventory != null
                && inventory.getHolder() instanceof MenuHolder holder
                && "shop".equalsIgnoreCase(holder.getId());
    }

    /**
     * Provides each value under two key names, one prefixed with protection_ and a short one, so
     * templates can use either. Area example: radii 5 and 3 give 11 × 7 = 77.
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
     * Keys from the item's own placeholder map are added last and override built-in keys of the
     * same name.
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
     * Counts blocks on a grid around the center: a radius r spans 2r + 1 blocks, and a negative
     * radius counts as 0, which gives 1.
     */
    private long rectangleArea(int xRadius, int zRadius) {
        long width = Math.max(0, xRadius) * 2L + 1L;
        long depth = Math.max(0, zRadius) * 2L + 1L;
        return width * depth;
    }

    /**
     * The name is trimmed and upper-cased to match a Sound constant, so entity_player_levelup
     * works. An unknown name plays nothing. Volume and pitch are fixed at 1.
     */
    private void playSound(Player player, String rawSound) {
        if (player == null || rawSound == null || rawSound.isBlank()) {
            return;
        }
        try {
            Sound sound = Sound.valueOf(rawSound.trim().toUpperCase());
            player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
        } catch (IllegalArgumentException ignored) {
            // Los nombres de sonido no válidos se ignoran.
        }
    }

    /**
     * Posts the message to the sender's scheduler, so this can be called from async tasks.
     */
    private void sendToSender(CommandSender sender, String key, Map<String, String> placeholders) {
        schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, key, placeholders));
    }

    private String sanitizeCommand(String command) {
        String cleaned = command == null ? "" : command.trim();
        if (cleaned.startsWith("/")) {
            return cleaned.substring(1);
        }
        return cleaned;
    }

    /**
     * Replaces each %key% token with its value, with null becoming empty text. Entries are applied
     * in map iteration order, so a value that itself contains another %key% may or may not be
     * expanded.
     */
    private String replace(String input, Map<String, String> placeholders) {
        String output = input == null ? "" : input;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            output = output.replace("%" + entry.getKey() + "%",
                    entry.getValue() == null ? "" : entry.getValue());
        }
        return output;
    }


    private enum RefundSource {
        REGION,
        INVENTORY
    }

    /**
     * One refundable item: either a placed region (slot -1, amount 1) or a stack in a storage slot
     * (region null, amount at least 1).
     */
    private record RefundEntry(
            RefundSource source,
            ProtectionRegion region,
            ProtectionBlockType type,
            int inventorySlot,
            int amount
    ) {
        static RefundEntry region(ProtectionRegion region, ProtectionBlockType type) {
            return new RefundEntry(RefundSource.REGION, region, type, -1, 1);
        }

        static RefundEntry inventory(int slot, int amount, ProtectionBlockType type) {
            return new RefundEntry(RefundSource.INVENTORY, null, type, slot, Math.max(1, amount));
        }

        boolean inventory() {
            return source == RefundSource.INVENTORY;
        }

        /**
         * Sorting key: the region name for placed protections, the type alias for carried items.
         */
        String sortName() {
            return inventory() ? type.alias() : region.getName();
        }

        /**
         * Inventory keys combine the player, type id and slot, so different slots lock separately.
         * Region keys use only the region id, which is shared across players.
         */
        String lockKey(Player player) {
            return inventory()
                    ? "inventory:" + player.getUniqueId() + ":" + type.id() + ":" + inventorySlot
                    : "region:" + region.getId();
        }
    }

    /**
     * Takes alternating key and value arguments. A trailing key without a value is dropped, and a
     * repeated key keeps its last value. The returned HashMap is mutable, which itemPlaceholders
     * relies on.
     */
    private Map<String, String> placeholders(String... pairs) {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }
}
