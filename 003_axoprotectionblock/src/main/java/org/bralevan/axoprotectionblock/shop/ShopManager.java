/*
 * Runs the protection-block shop menu. It loads shop settings off the main thread, opens and
 * redraws a menu inventory for each player, and turns clicks into purchases, console or player
 * commands, messages and sounds. Each open view is tracked in a concurrent map from player id to
 * the page shown; the map is filled when a menu is opened or redrawn and emptied on close, quit,
 * reload or shutdown. Applying new settings swaps a volatile config field, which clicks and
 * redraws read, and restarts a periodic task that redraws every tracked view on that player's
 * scheduler.
 */
package org.bralevan.axoprotectionblock.shop;

import java.io.IOException;
import java.util.HashMap;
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
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Orquestador principal de la tienda.
 *
 * Solo gestiona estado que realmente lo necesita: sesiones abiertas, configuración
 * activa y la tarea de refresco.
 */
public final class ShopManager implements Listener {

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final SchedulerAdapter schedulerAdapter;
    private final ShopConfigLoader configLoader;
    private final VaultHook vaultHook;
    private final ProtectionShopProvider protectionProvider;
    private final ShopMenuRenderer renderer;

    /**
     * Written from entity and global tasks and read by the async refresh task, hence a concurrent
     * map; the stored page lets a refresh redraw the same page the player was on.
     */
    private final ConcurrentMap<UUID, ShopSession> sessions = new ConcurrentHashMap<>();
    /**
     * Starts as defaults so a click or open before load() still finds sizes and sounds; volatile
     * so the async refresh and reload paths see the latest swap.
     */
    private volatile ShopConfig config = ShopConfig.defaults();
    /**
     * Null while no periodic refresh is running, either because it was stopped or because the
     * configured interval is zero or negative.
     */
    private volatile SchedulerAdapter.ScheduledHandle refreshTask;

    /**
     * Crea el manager de tienda.
     *
     * @param plugin plugin propietario
     * @param configManager gestor de configuración principal
     * @param messagesManager gestor de mensajes
     * @param protectionBlockManager gestor de bloques protección
     * @param schedulerAdapter scheduler de tareas
     */
    public ShopManager(
            JavaPlugin plugin,
            ConfigManager configManager,
            MessagesManager messagesManager,
            ProtectionBlockManager protectionBlockManager,
            SchedulerAdapter schedulerAdapter
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.protectionBlockManager = protectionBlockManager;
        this.schedulerAdapter = schedulerAdapter;
        this.configLoader = new ShopConfigLoader(plugin, configManager);
        this.vaultHook = new VaultHook(plugin);
        this.protectionProvider = new ProtectionShopProvider(protectionBlockManager);
        // The renderer gets the same economy hook and protection provider used for purchases here,
        // plus this manager, so what it draws and what a click charges come from shared objects.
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
     * Carga la tienda sin cerrar vistas abiertas.
     */
    public void load() {
        // Applies the settings without closing open menus; the refresh task, if enabled, redraws
        // them with the new layout on its next run.
        applyLoadedConfig(configLoader.load(), false);
    }

    /**
     * Recarga shop.yml de forma síncrona.
     */
    public void reload() {
        // Reads the file on the caller's thread, then closes every open shop menu so no one keeps
        // a view built from the old layout.
        applyLoadedConfig(configLoader.load(), true);
    }

    /**
     * Recarga shop.yml sin mover archivo IO al hilo principal.
     *
     * @param sender emisor que solicitó la recarga
     */
    public void reloadAsync(CommandSender sender) {
        // File reading happens on an async task; applying is handed back to the global scheduler
        // because it restarts the refresh task and schedules inventory closes.
        schedulerAdapter.runAsync(() -> {
            ShopConfig loaded = configLoader.load();
            schedulerAdapter.runGlobal(() -> {
                applyLoadedConfig(loaded, true);
                sendToSender(sender, "shop-reload", Map.of());
            });
        });
    }

    /**
     * Fuerza la regeneración de shop.yml y lo recarga.
     *
     * @param sender emisor del comando
     */
    public void generateAsync(CommandSender sender) {
        schedulerAdapter.runAsync(() -> {
            try {
                // Passing true rewrites the file even if it exists; if writing or loading throws
                // IOException, the current settings stay active and only the failure message is
                // sent.
                configLoader.generateDefaultFile(true);
                ShopConfig loaded = configLoader.load();
                schedulerAdapter.runGlobal(() -> {
                    applyLoadedConfig(loaded, true);
                    sendToSender(sender, "shop-generate", Map.of());
                });
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo regenerar shop.yml: " + exception.getMessage());
                sendToSender(sender, "shop-generate-failed", Map.of());
            }
        });
    }

    /**
     * Libera recursos asociados a la tienda.
     */
    public void shutdown() {
        // The refresh task is cancelled before menus are closed so it stops scheduling redraws for
        // the sessions being cleared.
        stopRefreshTask();
        closeAllOpenShops();
        sessions.clear();
    }

    /**
     * Abre la tienda para el propio jugador.
     *
     * @param sender emisor de comando
     */
    public void openForSelf(CommandSender sender) {
        // A console or other non-player sender gets the only-player message and nothing opens.
        if (!(sender instanceof Player player)) {
            messagesManager.send(sender, "only-player");
            return;
        }
        // Either the shop-open permission or the admin permission is enough.
        if (!sender.hasPermission("axoprotectionblock.shop.open") && !sender.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(sender, "shop-no-permission");
            return;
        }
        if (!configManager.shopEnabled()) {
            messagesManager.send(sender, "shop-disabled");
            return;
        }
        // Page 0 is requested; the page actually stored in the session is whatever the renderer's
        // context reports.
        openShop(player, 0);
    }

    /**
     * Abre la tienda para otro jugador.
     *
     * @param sender emisor de comando
     * @param target jugador destino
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
        // The open runs on the target's own scheduler, while the confirmation below is sent at
        // once, before the open has run; openShop can still refuse if the shop gets disabled in
        // between.
        schedulerAdapter.runAtEntity(target, () -> openShop(target, 0));
        messagesManager.send(sender, "shop-opened-other", placeholders("player", target.getName()));
    }

    /**
     * Procesa la compra de una protección.
     *
     * @param player jugador que clicó
     * @param protectionId id de tipo de protección
     * @param page página actual para refrescar
     */
    void handleProtectionClick(Player player, String protectionId, int page) {
        // Every failure branch in this method follows the same pattern: error sound, a message,
        // then a redraw of the same page so the menu reflects current state.
        ProtectionBlockType type = protectionBlockManager.findTypeById(protectionId).orElse(null);
        if (type == null) {
            playSound(player, config.sounds().error());
            messagesManager.send(player, "shop-invalid-protection", placeholders("protection_id", protectionId));
            refreshCurrentView(player, page);
            return;
        }
        // A type whose shop entry is disabled is reported to the player as sold out.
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

        // A price of zero or less skips the economy checks entirely, so the block is given for
        // free.
        double price = type.shop().price();
        // Built before withdrawal, so the balance placeholder in the success message shows the
        // balance from before the charge.
        Map<String, String> placeholders = protectionPlaceholders(player, type);
        if (price > 0.0D) {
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
            // Having enough money but failing the withdrawal is reported with the same unavailable
            // message as a missing economy.
            if (!vaultHook.withdraw(player, price)) {
                playSound(player, config.sounds().error());
                messagesManager.send(player, "shop-vault-unavailable");
                refreshCurrentView(player, page);
                return;
            }
        }

        ItemStack purchasedItem = protectionBlockManager.createProtectionBlock(player.getName(), type);
        // addItem returns whatever did not fit; dropping those stacks at the player's location
        // keeps a paid purchase from being lost when the inventory is full.
        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(purchasedItem);
        leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        playSound(player, config.sounds().success());
        messagesManager.send(player, "shop-purchase-success", placeholders);
        refreshCurrentView(player, page);
    }

    /**
     * Ejecuta ítems decorativos, informativos, controles o botones personalizados.
     *
     * @param player jugador que clicó
     * @param item configuración de ítem
     * @param page página actual para refrescar
     */
    void handleCustomItemClick(Player player, ShopConfig.CustomItem item, int page) {
        // A blank permission leaves the item open to everyone; otherwise the item's permission or
        // admin is required.
        if (!item.permission().isBlank()
                && !player.hasPermission(item.permission())
                && !player.hasPermission("axoprotectionblock.admin")) {
            playSound(player, config.sounds().error());
            messagesManager.send(player, "shop-no-permission");
            refreshCurrentView(player, page);
            return;
        }
        // The item's own sound plays before its action, so a paid item that then fails can play
        // both this sound and the error sound.
        if (!item.sound().isBlank()) {
            playSound(player, item.sound());
        }

        switch (item.type()) {
            // The page is passed on unchecked, even -1 from the first page; openShop's render
            // context decides the page that is finally shown and stored.
            case PREVIOUS_PAGE -> openShop(player, page - 1);
            case NEXT_PAGE -> openShop(player, page + 1);
            case CLOSE -> player.closeInventory();
            // Reloading needs its own permission on top of any item permission; the menu is closed
            // first and reloadAsync then closes all other shop views too.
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
            // These three types share one executor; any other type, including decorative ones,
            // does nothing on click.
            case INFO, VIP, CUSTOM -> executeConfiguredItem(player, item, page);
            default -> {
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Only inventories whose holder id is shop end a session, so closing some other plugin
        // menu leaves the session alone.
        if (event.getPlayer() instanceof Player player && isShopInventory(event.getInventory())) {
            sessions.remove(player.getUniqueId());
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Removed on quit regardless of what was open, since a quitting player may not fire a shop
        // close first.
        sessions.remove(event.getPlayer().getUniqueId());
    }

    private void openShop(Player player, int requestedPage) {
        if (!configManager.shopEnabled()) {
            messagesManager.send(player, "shop-disabled");
            return;
        }

        // Read once so size, title and contents all come from the same settings even if a reload
        // swaps the field mid-call.
        ShopConfig snapshot = config;
        ShopMenuRenderer.RenderContext context = renderer.createContext(player, requestedPage, snapshot);
        MenuHolder holder = new MenuHolder("shop");
        // The holder id shop set here is what isShopInventory later checks to recognise this menu.
        Inventory inventory = Bukkit.createInventory(holder, snapshot.size(), TextUtil.component(renderer.resolveTitle(player, snapshot, context)));
        renderer.render(holder, inventory, player, snapshot, context);

        // Opening a new inventory fires a close event for a shop view already open, which removes
        // its session, so the session is stored only after this call to survive.
        player.openInventory(inventory);
        sessions.put(player.getUniqueId(), new ShopSession(context.page()));
        playSound(player, snapshot.sounds().open());
    }

    private void applyLoadedConfig(ShopConfig loaded, boolean closeOpenViews) {
        // A null load result falls back to defaults, so config is never null.
        config = loaded == null ? ShopConfig.defaults() : loaded;
        // The economy hook is refreshed on every apply so price checks use whatever economy is
        // currently available.
        vaultHook.reload();
        // Restarted on every apply so a changed update interval takes effect immediately.
        restartRefreshTask();
        if (closeOpenViews) {
            closeAllOpenShops();
        }
    }

    private void executeConfiguredItem(Player player, ShopConfig.CustomItem item, int page) {
        Map<String, String> placeholders = itemPlaceholders(player, item);
        // Both flags are needed to charge; an item with useVault but a zero price, or a price
        // without useVault, runs for free.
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

        // VIP items send the fixed VIP message before any of their own messages.
        if (item.type() == ShopConfig.ItemType.VIP) {
            messagesManager.send(player, "shop-vip", placeholders);
        }

        for (String message : item.messages()) {
            messagesManager.sendRaw(player, message, placeholders);
        }
        for (String command : item.commands()) {
            // Placeholders are replaced first, then one leading slash is stripped, e.g. "/give
            // %player% diamond" for player Steve becomes "give Steve diamond"; blank results are
            // skipped.
            String resolvedCommand = sanitizeCommand(replace(command, placeholders));
            if (!resolvedCommand.isBlank()) {
                // Configured commands run as the console sender on the global scheduler, not as
                // the clicking player.
                schedulerAdapter.runGlobal(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), resolvedCommand));
            }
        }
        // Actions run after messages and commands, in the order listed.
        for (String action : item.actions()) {
            executeAction(player, action, placeholders);
        }

        // Redraw comes last; if an action closed the menu, refreshCurrentView finds no shop open
        // and does nothing.
        refreshCurrentView(player, page);
    }

    private void executeAction(Player player, String action, Map<String, String> placeholders) {
        if (action == null || action.isBlank()) {
            return;
        }
        // Limit 2 keeps any further colons in the value, so "console_command:say a:b" gives type
        // console_command and value "say a:b".
        String[] parts = action.split(":", 2);
        // The type is trimmed and lowercased, so "Console_Command" matches the same case.
        String actionType = parts[0].trim().toLowerCase();
        String value = parts.length == 2 ? replace(parts[1].trim(), placeholders) : "";
        switch (actionType) {
            // The message branch passes the text before replacement together with the placeholder
            // map, leaving substitution to sendRaw.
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
                    // Runs as the player, with the player's own permissions, directly on the
                    // current thread.
                    player.performCommand(command);
                }
            }
            // Only a chat message carrying the url placeholder is sent; a blank value sends
            // nothing.
            case "open_url" -> sendUrlMessage(player, value);
            case "sound" -> playSound(player, value);
            case "close_menu" -> player.closeInventory();
            // Unknown action types are ignored silently.
            default -> {
            }
        }
    }

    private void sendUrlMessage(Player player, String url) {
        if (url == null || url.isBlank()) {
            return;
        }
        messagesManager.send(player, "shop-open-url", placeholders("url", url));
    }

    private void refreshCurrentView(Player player, int page) {
        // Only redraws if the player's top inventory is still a shop menu, so stale sessions and
        // closed views are skipped.
        if (!isViewingShop(player)) {
            return;
        }
        Inventory inventory = player.getOpenInventory().getTopInventory();
        if (!(inventory.getHolder() instanceof MenuHolder holder)) {
            return;
        }
        ShopConfig snapshot = config;
        // Inventory size is fixed at creation, so if the configured size changed since opening, a
        // fresh inventory is opened instead of redrawing in place.
        if (inventory.getSize() != snapshot.size()) {
            openShop(player, page);
            return;
        }
        ShopMenuRenderer.RenderContext context = renderer.createContext(player, page, snapshot);
        renderer.render(holder, inventory, player, snapshot, context);
        // The session is overwritten with the page the context actually settled on.
        sessions.put(player.getUniqueId(), new ShopSession(context.page()));
    }

    private void restartRefreshTask() {
        stopRefreshTask();
        // An interval of zero or less disables periodic refresh; any previous task was already
        // stopped above.
        if (config.updateIntervalMillis() <= 0L) {
            return;
        }
        // The first run waits one full interval, the same as the gap between runs.
        refreshTask = schedulerAdapter.runAsyncAtFixedRate(
                this::refreshAllSessions,
                config.updateIntervalMillis(),
                config.updateIntervalMillis(),
                TimeUnit.MILLISECONDS
        );
    }

    private void stopRefreshTask() {
        // Copying the volatile field to a local keeps the null check and the cancel on the same
        // handle.
        SchedulerAdapter.ScheduledHandle handle = refreshTask;
        refreshTask = null;
        if (handle != null) {
            handle.cancel();
        }
    }

    private void refreshAllSessions() {
        // Runs on an async task; the concurrent map's iteration tolerates removals made inside
        // this loop.
        for (Map.Entry<UUID, ShopSession> entry : sessions.entrySet()) {
            Player player = Bukkit.getPlayer(entry.getKey());
            // Players no longer online are pruned here.
            if (player == null) {
                sessions.remove(entry.getKey());
                continue;
            }
            int page = entry.getValue().page();
            // The page is captured now, and the redraw itself is scheduled on the player's own
            // scheduler.
            schedulerAdapter.runAtEntity(player, () -> refreshCurrentView(player, page));
        }
    }

    private void closeAllOpenShops() {
        // Players no longer online are skipped; each close runs later on the player's scheduler
        // and checks again that a shop view is still open.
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
        // Cleared at once, before the scheduled closes run, so the close events they fire find
        // nothing left to remove.
        sessions.clear();
    }

    private boolean isViewingShop(Player player) {
        return player != null && isShopInventory(player.getOpenInventory().getTopInventory());
    }

    private boolean isShopInventory(Inventory inventory) {
        // The holder id is compared ignoring case.
        return inventory != null
                && inventory.getHolder() instanceof MenuHolder holder
                && "shop".equalsIgnoreCase(holder.getId());
    }

    private Map<String, String> protectionPlaceholders(Player player, ProtectionBlockType type) {
        // Area of the horizontal x-z footprint, ignoring the y radius.
        long area = rectangleArea(type.xRadius(), type.zRadius());
        String price = vaultHook.plain(type.shop().price());
        // Each value is published under both a prefixed and a short key so messages can use either
        // spelling.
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

    private Map<String, String> itemPlaceholders(Player player, ShopConfig.CustomItem item) {
        String price = vaultHook.plain(item.price());
        Map<String, String> placeholders = placeholders(
                "player", player.getName(),
                "item_id", item.id(),
                "price", price,
                "protection_price", price,
                "vault_eco_balance", vaultHook.plain(vaultHook.balance(player))
        );
        // The item's own placeholders are added last, so they override built-in keys of the same
        // name.
        placeholders.putAll(item.placeholders());
        return placeholders;
    }

    /**
     * Each side is 2 times the radius plus 1; xRadius 2 and zRadius 3 give 5 times 7 equals 35, a
     * negative radius counts as 0 (side 1), and long math avoids int overflow.
     */
    private long rectangleArea(int xRadius, int zRadius) {
        long width = (Math.max(0, xRadius) * 2L) + 1L;
        long depth = (Math.max(0, zRadius) * 2L) + 1L;
        return width * depth;
    }

    private void playSound(Player player, String soundName) {
        if (player == null || soundName == null || soundName.isBlank()) {
            return;
        }
        try {
            // The name is trimmed and uppercased, so " entity_player_levelup " resolves to
            // ENTITY_PLAYER_LEVELUP; pitch and volume are both 1.
            Sound sound = Sound.valueOf(soundName.trim().toUpperCase());
            player.playSound(player.getLocation(), sound, 1.0F, 1.0F);
        } catch (IllegalArgumentException ignored) {
            // Nombre de sonido desconocido: se omite en silencio.
        }
    }

    private void sendToSender(CommandSender sender, String key, Map<String, String> placeholders) {
        // Sending through the sender's scheduler lets async reload and generate tasks reply
        // safely.
        schedulerAdapter.runAtSender(sender, () -> messagesManager.send(sender, key, placeholders));
    }

    private String sanitizeCommand(String command) {
        String sanitized = command == null ? "" : command.trim();
        // Only one leading slash is removed, so "//x" becomes "/x".
        if (sanitized.startsWith("/")) {
            sanitized = sanitized.substring(1);
        }
        return sanitized;
    }

    private String replace(String input, Map<String, String> placeholders) {
        String text = input == null ? "" : input;
        // HashMap order is unspecified; each %key% is replaced and a null value becomes empty,
        // e.g. "%player% paid %price%" with Steve and 10 gives "Steve paid 10".
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue());
        }
        return text;
    }

    private Map<String, String> placeholders(String... values) {
        Map<String, String> placeholders = new HashMap<>();
        // Values are read as key-value pairs; an odd trailing key is dropped and a repeated key
        // keeps its last value. The map is mutable so callers can add to it.
        for (int index = 0; index + 1 < values.length; index += 2) {
            placeholders.put(values[index], values[index + 1]);
        }
        return placeholders;
    }

    /**
     * Estado mínimo asociado a una vista abierta de la tienda.
     *
     * @param page página actual mostrada
     */
    private record ShopSession(int page) {
    }
}
