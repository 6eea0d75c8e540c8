/*
 * Runs the chest-style menus for protection regions and carries out the edits those menus trigger.
 * Each open method builds a menu object whose open call comes back here for createInventory and
 * open, and onInventoryClick hands clicks in the top inventory to that menu's MenuHolder. Every
 * edit, whether from a click or from a chat-input callback, looks the region up again by id,
 * checks the player's rights, changes the region, calls saveAsync, writes a log entry, sends a
 * message and reopens the right menu. Teleports and log rollbacks are split across the scheduler's
 * location, block and entity contexts. pendingTeleports keeps one token per player so that only
 * that player's newest teleport can finish.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.backup.ProtectionBackupManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.chunk.ChunkClaimManager;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.flight.FlightManager;
import org.bralevan.axoprotectionblock.hook.DiscordHook;
import org.bralevan.axoprotectionblock.log.ProtectionLogAction;
import org.bralevan.axoprotectionblock.log.ProtectionLogDateParser;
import org.bralevan.axoprotectionblock.log.ProtectionLogDateRange;
import org.bralevan.axoprotectionblock.log.ProtectionLogEntry;
import org.bralevan.axoprotectionblock.log.ProtectionLogFilter;
import org.bralevan.axoprotectionblock.log.ProtectionLogManager;
import org.bralevan.axoprotectionblock.recipe.ProtectionRecipeManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionLocation;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.upgrade.UpgradeManager;
import org.bralevan.axoprotectionblock.util.CommandHelpUtil;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registered as a Bukkit Listener so its click, drag and close handlers see every inventory event.
 * The handlers act only when the top inventory's holder is a MenuHolder.
 */
public final class MenuManager implements Listener {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final ProtectionRecipeManager recipeManager;
    private final SchedulerAdapter schedulerAdapter;
    private final DiscordHook discordHook;
    private final FlightManager flightManager;
    private final ProtectionLogManager logManager;
    private final UpgradeManager upgradeManager;
    private final ProtectionBackupManager backupManager;
    private final ChunkClaimManager chunkClaimManager;
    private final ChatInputManager chatInputManager;
    private final MenuConfigManager menuConfigManager;
    /**
     * Holds, per player, the token of that player's latest teleport request. A newer request
     * overwrites the value, so the runnable of an older request fails its remove(uuid, token)
     * check and quietly stops. Entries are removed only when a teleport runnable claims its own
     * token.
     */
    private final ConcurrentMap<UUID, Long> pendingTeleports = new ConcurrentHashMap<>();

    public MenuManager(
            JavaPlugin plugin,
            ConfigManager configManager,
            MessagesManager messagesManager,
            RegionManager regionManager,
            ProtectionBlockManager protectionBlockManager,
            ProtectionRecipeManager recipeManager,
            SchedulerAdapter schedulerAdapter,
            DiscordHook discordHook,
            FlightManager flightManager,
            ProtectionLogManager logManager,
            UpgradeManager upgradeManager,
            ProtectionBackupManager backupManager,
            ChunkClaimManager chunkClaimManager
    ) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.recipeManager = recipeManager;
        this.schedulerAdapter = schedulerAdapter;
        this.discordHook = discordHook;
        this.flightManager = flightManager;
        this.logManager = logManager;
        this.upgradeManager = upgradeManager;
        this.backupManager = backupManager;
        this.chunkClaimManager = chunkClaimManager;
        // Both helpers are built here rather than injected. The menu config is loaded straight
        // away, so createInventory and fillBottom can read sizes and filler items as soon as the
        // first menu opens.
        this.chatInputManager = new ChatInputManager(messagesManager, schedulerAdapter);
        this.menuConfigManager = new MenuConfigManager(plugin, configManager, messagesManager.languageManager());
        this.menuConfigManager.load();
    }

    public ChatInputManager chatInputManager() {
        return chatInputManager;
    }

    /**
     * Reloads only the menu layout config. The other managers passed to the constructor are not
     * touched.
     */
    public void reload() {
        menuConfigManager.reload();
    }

    MenuConfigManager menuConfig() {
        return menuConfigManager;
    }

    public void openMainMenu(Player player) {
        new MainMenu().open(this, player);
    }

    public void openProtectionListMenu(Player player, int page) {
        new ProtectionListMenu(page).open(this, player);
    }

    /**
     * The public open methods without an origin use ProtectionMenuOrigin.defaultFor(adminView), so
     * "back" from an admin view returns to the admin list. The package-private overloads take the
     * origin explicitly so it stays the same as the player moves from menu to menu.
     */
    public void openProtectionManageMenu(Player player, UUID regionId, boolean adminView, int page) {
        openProtectionManageMenu(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void openProtectionManageMenu(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        new ProtectionManageMenu(regionId, adminView, page, origin).open(this, player);
    }

    public void openMembersMenu(Player player, UUID regionId, boolean adminView, int page) {
        openMembersMenu(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void openMembersMenu(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        new MembersMenu(regionId, adminView, page, 0, origin).open(this, player);
    }

    /**
     * parentPage is the page of the region list the player came from. memberPage is the page
     * inside the members list, and both are kept so the player can return to the same spot.
     */
    void openMembersMenuPage(Player player, UUID regionId, boolean adminView, int parentPage, int memberPage) {
        openMembersMenuPage(player, regionId, adminView, parentPage, memberPage, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void openMembersMenuPage(
            Player player,
            UUID regionId,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin
    ) {
        new MembersMenu(regionId, adminView, parentPage, memberPage, origin).open(this, player);
    }

    void openFlagPermissionsMenu(
            Player player,
            UUID regionId,
            boolean adminView,
            int page,
            ProtectionMenuOrigin origin
    ) {
        new FlagPermissionsMenu(regionId, adminView, page, origin).open(this, player);
    }

    void openMemberFlagsMenu(
            Player player,
            UUID regionId,
            boolean adminView,
            int page,
            ProtectionMenuOrigin origin
    ) {
        openMemberFlagsMenuPage(player, regionId, adminView, page, 0, origin);
    }

    void openMemberFlagsMenuPage(
            Player player,
            UUID regionId,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin
    ) {
        new MemberFlagsMenu(regionId, adminView, parentPage, memberPage, origin).open(this, player);
    }

    void openPublicGuestPermissionsMenu(
            Player player,
            UUID regionId,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin
    ) {
        new GuestPermissionsMenu(regionId, adminView, parentPage, memberPage, origin).open(this, player);
    }

    void openMemberPermissionsMenu(
            Player player,
            UUID regionId,
            UUID memberId,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin
    ) {
        // Passing false means that leaving the member permissions menu goes back to the members
        // list. Passing true sends it to the member flags menu instead.
        openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage, origin, false);
    }

    void openMemberPermissionsMenu(
            Player player,
            UUID regionId,
            UUID memberId,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin,
            boolean returnToFlagPermissions
    ) {
        new MemberPermissionsMenu(regionId, memberId, adminView, parentPage, memberPage, origin, returnToFlagPermissions).open(this, player);
    }

    public void openFlagsMenu(Player player, UUID regionId, boolean adminView, int page) {
        openFlagsMenu(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void openFlagsMenu(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        new FlagsMenu(regionId, adminView, page, origin).open(this, player);
    }

    public void openLogsMenu(Player player, UUID regionId, boolean adminView, int page) {
        openLogsMenu(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView), 0);
    }

    public void openLogsMenu(Player player, UUID regionId, boolean adminView, int page, ProtectionLogFilter filter) {
        openLogsMenu(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView), 0, filter);
    }

    void openLogsMenu(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin, int logPage) {
        openLogsMenu(player, regionId, adminView, page, origin, logPage, ProtectionLogFilter.empty());
    }

    void openLogsMenu(
            Player player,
            UUID regionId,
            boolean adminView,
            int page,
            ProtectionMenuOrigin origin,
            int logPage,
            ProtectionLogFilter filter
    ) {
        new LogsMenu(regionId, adminView, page, origin, logPage, filter).open(this, player);
    }

    void openBackupsMenu(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        openBackupsMenu(player, regionId, adminView, page, origin, 0);
    }

    void openBackupsMenu(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin, int backupPage) {
        new ProtectionBackupsMenu(regionId, adminView, page, origin, backupPage).open(this, player);
    }

    void openChunkClaimsMenu(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        new ChunkClaimsMenu(regionId, adminView, page, origin).open(this, player);
    }

    public void openAdminMenu(Player player, int page, String ownerFilter) {
        new AdminProtectionsMenu(page, ownerFilter).open(this, player);
    }

    public void openRecipeBrowser(Player player, int page) {
        recipeManager.openBrowser(player, page);
    }

    public void openHomesMenu(Player player, int page) {
        new HomesMenu(page).open(this, player);
    }

    public void openConfirmDelete(Player player, UUID regionId, boolean adminView, int page) {
        openConfirmDelete(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void openConfirmDelete(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        // The confirm action deletes the region and then returns to the parent list, because
        // deleteRegion reopens the parent. Cancel goes back to the manage menu of the same region
        // with the same page and origin.
        new ConfirmMenu("&8Confirmar eliminación", () -> deleteRegion(player, regionId, adminView, page, origin), () -> openProtectionManageMenu(player, regionId, adminView, page, origin)).open(this, player);
    }

    void openProtectionParent(Player player, boolean adminView, int page, ProtectionMenuOrigin origin) {
        // A null origin falls back to the default for the view. Page is passed on to the admin and
        // protection lists, and the admin list opens with no owner filter.
        ProtectionMenuOrigin resolvedOrigin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
        switch (resolvedOrigin) {
            case MAIN -> openMainMenu(player);
            case ADMIN -> openAdminMenu(player, page, null);
            case PROTECTIONS -> openProtectionListMenu(player, page);
        }
    }

    Inventory createInventory(MenuHolder holder, String rawTitle) {
        return createInventory(holder, rawTitle, 0);
    }

    /**
     * The row count comes from the menu's configured size and is raised if needed to hold
     * minimumContentSlots. The holder is then linked to the new inventory so its click handling
     * and the holder check in onInventoryClick both refer to the same object.
     */
    Inventory createInventory(MenuHolder holder, String rawTitle, int minimumContentSlots) {
        int size = inventorySizeForContent(menuConfigManager.size(holder.getId()), minimumContentSlots);
        Inventory inventory = Bukkit.createInventory(holder, size, TextUtil.component(rawTitle));
        holder.setInventory(inventory);
        return inventory;
    }

    /**
     * Each key is wrapped as %key% and replaced everywhere it appears. For example, {region=Base}
     * turns "Edit %region%" into "Edit Base". Tokens with no matching entry stay as they are.
     * HashMap iteration order is not fixed, so a value that itself contains another token may or
     * may not be replaced.
     */
    String title(String rawTitle, Map<String, String> placeholders) {
        String title = rawTitle;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            title = title.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return title;
    }

    /**
     * Returns the first slot of the bottom row, which menus use for navigation. For a 27-slot
     * inventory this is 18. The result never goes below 0.
     */
    int lastRowStart(Inventory inventory) {
        return Math.max(0, inventory.getSize() - 9);
    }

    void fillBottom(Inventory inventory) {
        // A single filler stack is placed into every slot of the last row, from lastRowStart up to
        // the inventory size.
        ItemStack filler = menuConfigManager.filler(null);
        int start = lastRowStart(inventory);
        for (int slot = start; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }
    }

    void open(Player player, Inventory inventory) {
        player.openInventory(inventory);
    }

    Optional<ProtectionRegion> region(UUID regionId) {
        return regionManager.getRegionById(regionId);
    }

    /**
     * Returns every region the player may access, not only the regions the player owns. The exact
     * rule is up to RegionManager.
     */
    List<ProtectionRegion> playerRegions(Player player) {
        return regionManager.getRegionsAccessibleBy(player.getUniqueId());
    }

    List<ProtectionRegion> allRegions() {
        return regionManager.getAllRegions();
    }

    /**
     * Passes for region managers and for holders of either admin node. Most edit actions below
     * check this first and then check a more specific node.
     */
    boolean canManage(Player player, ProtectionRegion region) {
        return region.isManager(player.getUniqueId())
                || player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.menu.admin");
    }

    /**
     * Adding or removing co-owners needs actual ownership or the full admin node. Being a manager
     * or holding menu.admin is not enough here.
     */
    boolean canEditOwners(Player player, ProtectionRegion region) {
        return region.isOwner(player.getUniqueId())
                || player.hasPermission("axoprotectionblock.admin");
    }

    /**
     * The first two clauses match canManage's manager and admin checks. The third clause therefore
     * only lets in players who hold the edit node together with menu.admin.
     */
    boolean canEditMessages(Player player, ProtectionRegion region) {
        return region.isManager(player.getUniqueId())
                || player.hasPermission("axoprotectionblock.admin")
                || (player.hasPermission("axoprotectionblock.edit") && canManage(player, region));
    }

    /**
     * Deleting needs ownership or the full admin node, which is a stricter rule than canManage.
     */
    boolean canDelete(Player player, ProtectionRegion region) {
        return region.isOwner(player.getUniqueId()) || player.hasPermission("axoprotectionblock.admin");
    }

    /**
     * Any one of the three admin-style nodes opens the admin menu, including the backup-only node.
     */
    boolean canOpenAdmin(Player player) {
        return player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.menu.admin")
                || player.hasPermission("axoprotectionblock.admin.backup");
    }

    boolean canManageBackups(Player player) {
        return player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.admin.backup");
    }

    /**
     * Admin nodes see all logs. Otherwise the plain logs node works only for players who are a
     * manager or a member of this region.
     */
    boolean canViewLogs(Player player, ProtectionRegion region) {
        return player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.admin.logs")
                || (player.hasPermission("axoprotectionblock.logs")
                && (region.isManager(player.getUniqueId()) || region.isMember(player.getUniqueId())));
    }

    /**
     * Filtering depends on canViewLogs for the non-admin path, so the plain filter node alone does
     * not allow filtering logs of a region the player cannot view.
     */
    boolean canFilterLogs(Player player, ProtectionRegion region) {
        return player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.admin.logs.filter")
                || (player.hasPermission("axoprotectionblock.logs.filter") && canViewLogs(player, region));
    }

    boolean canRollbackLogs(Player player) {
        return player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.admin.rollback");
    }

    ProtectionBackupManager backups() {
        return backupManager;
    }

    ChunkClaimManager chunkClaims() {
        return chunkClaimManager;
    }

    boolean canOpenRecipes(Player player) {
        return recipeManager.canAccessRecipes(player);
    }

    void requestAddMember(Player player, UUID regionId, boolean adminView, int page) {
        requestAddMember(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    /**
     * The inventory is closed so the player's next chat line is taken as the answer. The callback
     * may run much later, so it looks the region up again and checks rights against the player who
     * answered. The region may have been deleted, or the player's rights may have changed, while
     * they were typing.
     */
    void requestAddMember(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        player.closeInventory();
        messagesManager.send(player, "chat-input-member-add");
        chatInputManager.request(player, (inputPlayer, input) -> {
            Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
            if (optionalRegion.isEmpty()) {
                messagesManager.send(inputPlayer, "region-not-found");
                return;
            }
            ProtectionRegion region = optionalRegion.get();
            if (!canManage(inputPlayer, region)) {
                messagesManager.send(inputPlayer, "not-owner");
                return;
            }
            // Unknown names send an error and reopen the members menu, so the player is not left
            // with no menu open.
            OfflinePlayer target = resolveOfflinePlayer(input);
            if (target == null) {
                messagesManager.send(inputPlayer, "player-not-found", placeholders("player", input));
                openMembersMenu(inputPlayer, regionId, adminView, page, origin);
                return;
            }
            // If the profile has no stored name, the name as typed is recorded instead.
            String targetName = target.getName() == null ? input : target.getName();
            // addMember returns false when the player is already a member. In that case nothing is
            // saved or logged, but the members menu is still reopened below.
            if (!region.addMember(target.getUniqueId(), targetName)) {
                messagesManager.send(inputPlayer, "member-already-added", placeholders("player", targetName));
            } else {
                regionManager.saveAsync();
                logManager.log(inputPlayer, region, ProtectionLogAction.MEMBER_ADD, inputPlayer.getLocation(), null, 0, "Miembro agregado: " + targetName);
                messagesManager.send(inputPlayer, "member-added", placeholders("player", targetName));
            }
            openMembersMenu(inputPlayer, regionId, adminView, page, origin);
        });
    }

    void requestAddGuest(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        requestAddGuest(player, regionId, adminView, page, 0, origin);
    }

    /**
     * Adding guests is not supported here. The player gets a notice and is returned to the guest
     * permissions menu with the same pages and origin.
     */
    void requestAddGuest(Player player, UUID regionId, boolean adminView, int page, int memberPage, ProtectionMenuOrigin origin) {
        messagesManager.send(player, "guests-role-disabled");
        openPublicGuestPermissionsMenu(player, regionId, adminView, page, memberPage, origin);
    }

    /**
     * Works like requestAddMember, but the callback requires canEditOwners and calls addCoOwner. A
     * duplicate co-owner produces its own message and no save.
     */
    void requestAddOwner(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        player.closeInventory();
        messagesManager.send(player, "chat-input-owner-add");
        chatInputManager.request(player, (inputPlayer, input) -> {
            Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
            if (optionalRegion.isEmpty()) {
                messagesManager.send(inputPlayer, "region-not-found");
                return;
            }
            ProtectionRegion region = optionalRegion.get();
            if (!canEditOwners(inputPlayer, region)) {
                messagesManager.send(inputPlayer, "no-permission");
                return;
            }
            OfflinePlayer target = resolveOfflinePlayer(input);
            if (target == null) {
                messagesManager.send(inputPlayer, "player-not-found", placeholders("player", input));
                openMembersMenu(inputPlayer, regionId, adminView, page, origin);
                return;
            }
            String targetName = target.getName() == null ? input : target.getName();
            if (!region.addCoOwner(target.getUniqueId(), targetName)) {
                messagesManager.send(inputPlayer, "owner-already-added", placeholders("player", targetName));
            } else {
                regionManager.saveAsync();
                logManager.log(inputPlayer, region, ProtectionLogAction.OWNER_ADD, inputPlayer.getLocation(), null, 0, "Co-dueño agregado: " + targetName);
                messagesManager.send(inputPlayer, "owner-added", placeholders("player", targetName));
            }
            openMembersMenu(inputPlayer, regionId, adminView, page, origin);
        });
    }

    void requestRename(Player player, UUID regionId, boolean adminView, int page) {
        requestRename(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    /**
     * The typed line is stored as the new name exactly as received. The confirmation message and
     * the log entry read the name back from the region after setName.
     */
    void requestRename(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        player.closeInventory();
        messagesManager.send(player, "chat-input-rename");
        chatInputManager.request(player, (inputPlayer, input) -> {
            Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
            if (optionalRegion.isEmpty()) {
                messagesManager.send(inputPlayer, "region-not-found");
                return;
            }
            ProtectionRegion region = optionalRegion.get();
            // The player must pass canManage and must also hold either the rename node or the
            // admin node.
            if (!canManage(inputPlayer, region) || (!inputPlayer.hasPermission("axoprotectionblock.rename") && !inputPlayer.hasPermission("axoprotectionblock.admin"))) {
                messagesManager.send(inputPlayer, "no-permission");
                return;
            }
            region.setName(input);
            regionManager.saveAsync();
            logManager.log(inputPlayer, region, ProtectionLogAction.ADMIN_ACTION, inputPlayer.getLocation(), null, 0, "Protección renombrada: " + region.getName());
            messagesManager.send(inputPlayer, "region-renamed", placeholders("region", region.getName()));
            openProtectionManageMenu(inputPlayer, regionId, adminView, page, origin);
        });
    }

    /**
     * One input flow serves both region messages. enterMessage chooses the prompt, the setter, the
     * log text and, through canEditMessages, shares a single permission check.
     */
    void requestEditMessage(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin, boolean enterMessage) {
        player.closeInventory();
        messagesManager.send(player, enterMessage ? "chat-input-enter-message" : "chat-input-leave-message");
        chatInputManager.request(player, (inputPlayer, input) -> {
            Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
            if (optionalRegion.isEmpty()) {
                messagesManager.send(inputPlayer, "region-not-found");
                return;
            }
            ProtectionRegion region = optionalRegion.get();
            if (!canEditMessages(inputPlayer, region)) {
                messagesManager.send(inputPlayer, "no-permission");
                return;
            }
            if (enterMessage) {
                region.setEnterMessage(input);
            } else {
                region.setLeaveMessage(input);
            }
            regionManager.saveAsync();
            logManager.log(inputPlayer, region, ProtectionLogAction.ADMIN_ACTION, inputPlayer.getLocation(), null, 0, enterMessage ? "Mensaje de entrada actualizado" : "Mensaje de salida actualizado");
            messagesManager.send(inputPlayer, "region-message-updated");
            openProtectionManageMenu(inputPlayer, regionId, adminView, page, origin);
        });
    }

    /**
     * Flips the enabled state of either the enter or the leave message without asking for new
     * text. The message sent back uses localized labels for the message type and the new state.
     */
    void toggleMessageEnabled(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin, boolean enterMessage) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!canEditMessages(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        // The new state is worked out once and used for the setter, the log line and the message.
        // For example, if enter messages are currently on, enabled becomes false, the log records
        // the disabled state and the message shows the localized common.disabled text.
        boolean enabled;
        if (enterMessage) {
            enabled = !region.isEnterMessageEnabled();
            region.setEnterMessageEnabled(enabled);
        } else {
            enabled = !region.isLeaveMessageEnabled();
            region.setLeaveMessageEnabled(enabled);
        }
        regionManager.saveAsync();
        logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION, player.getLocation(), null, 0, (enterMessage ? "Mensaje de entrada " : "Mensaje de salida ") + (enabled ? "activado" : "desactivado"));
        messagesManager.send(player, "region-message-toggle-updated",
                placeholders("type", messagesManager.plain(player, enterMessage ? "message-type.enter" : "message-type.leave"),
                        "value", messagesManager.plain(player, enabled ? "common.enabled" : "common.disabled")));
        openProtectionManageMenu(player, regionId, adminView, page, origin);
    }

    /**
     * Whatever the player types is passed unchanged as the owner filter for page 0 of the admin
     * menu. No lookup or permission check happens in between.
     */
    void requestAdminSearch(Player player) {
        player.closeInventory();
        messagesManager.send(player, "chat-input-search-owner");
        chatInputManager.request(player, (inputPlayer, input) -> openAdminMenu(inputPlayer, 0, input));
    }

    void removeMember(Player player, UUID regionId, UUID memberId, boolean adminView, int page) {
        removeMember(player, regionId, memberId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void removeMember(Player player, UUID regionId, UUID memberId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        removeMember(player, regionId, memberId, adminView, page, 0, origin);
    }

    /**
     * If the member id is still present, its name is read before removal, because afterwards
     * getOrDefault would only give the UUID string. Save, log and message happen only when
     * removeMember reports a change, but the members page is reopened in every case.
     */
    void removeMember(Player player, UUID regionId, UUID memberId, boolean adminView, int page, int memberPage, ProtectionMenuOrigin origin) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
            messagesManager.send(player, "not-owner");
            return;
        }
        String memberName = region.getMembers().getOrDefault(memberId, memberId.toString());
        if (region.removeMember(memberId)) {
            regionManager.saveAsync();
            logManager.log(player, region, ProtectionLogAction.MEMBER_REMOVE, player.getLocation(), null, 0, "Miembro eliminado: " + memberName);
            messagesManager.send(player, "member-removed", placeholders("player", memberName));
        }
        openMembersMenuPage(player, regionId, adminView, page, memberPage, origin);
    }

    void openConfirmRemoveMember(
            Player player,
            UUID regionId,
            UUID memberId,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin
    ) {
        ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        if (!canManage(player, region)) {
            messagesManager.send(player, "not-owner");
            return;
        }
        // The confirm screen needs the member.remove node or admin as well as canManage. These
        // checks run when the screen opens, before any confirm action.
        if (!player.hasPermission("axoprotectionblock.member.remove") && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "no-permission");
            return;
        }
        // Confirming removes the member and returns to the same members page. Cancelling goes back
        // to that member's permissions screen.
        new ConfirmMenu(
                "lang:menu.member-permissions.remove-title",
                () -> removeMember(player, regionId, memberId, adminView, parentPage, memberPage, origin),
                () -> openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage, origin)
        ).open(this, player);
    }

    void removeGuest(Player player, UUID regionId, UUID guestId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        removeGuest(player, regionId, guestId, adminView, page, 0, origin);
    }

    /**
     * Like removeMember but for guests. Removing a guest also triggers flightManager.refreshAll so
     * flight state is recalculated straight away.
     */
    void removeGuest(Player player, UUID regionId, UUID guestId, boolean adminView, int page, int memberPage, ProtectionMenuOrigin origin) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
            messagesManager.send(player, "not-owner");
            return;
        }
        String guestName = region.getGuests().getOrDefault(guestId, guestId.toString());
        if (region.removeGuest(guestId)) {
            regionManager.saveAsync();
            flightManager.refreshAll();
            logManager.log(player, region, ProtectionLogAction.GUEST_REMOVE, player.getLocation(), null, 0, "Invitado eliminado: " + guestName);
            messagesManager.send(player, "guest-removed", placeholders("player", guestName));
        }
        openMembersMenuPage(player, regionId, adminView, page, memberPage, origin);
    }

    void removeCoOwner(Player player, UUID regionId, UUID ownerId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!canEditOwners(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        // The name is captured before removal for the same reason as in removeMember. Afterwards
        // the members view is reopened on its first member page.
        String ownerName = region.getCoOwners().getOrDefault(ownerId, ownerId.toString());
        if (region.removeCoOwner(ownerId)) {
            regionManager.saveAsync();
            logManager.log(player, region, ProtectionLogAction.OWNER_REMOVE, player.getLocation(), null, 0, "Co-dueño eliminado: " + ownerName);
            messagesManager.send(player, "owner-removed", placeholders("player", ownerName));
        }
        openMembersMenu(player, regionId, adminView, page, origin);
    }

    void toggleFlag(Player player, UUID regionId, ProtectionFlag flag, boolean adminView, int page) {
        toggleFlag(player, regionId, flag, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    /**
     * Checks run in a fixed order: the region exists, no purge is active, the player passes
     * canManage and holds the flag or admin node, the flag has no global override, and the flag is
     * available for this block type. Only after all of them does the flag change or a paid unlock
     * take place.
     */
    void toggleFlag(Player player, UUID regionId, ProtectionFlag flag, boolean adminView, int page, ProtectionMenuOrigin origin) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        // While a purge is active on the main plugin, flag edits are refused before any permission
        // check.
        if (plugin instanceof AxoProtectionBlock axo
                && axo.purgeManager() != null
                && axo.purgeManager().isPurgeActive()) {
            messagesManager.send(player, "purge-active-locked");
            return;
        }
        if (!canManage(player, region) || (!player.hasPermission("axoprotectionblock.flag") && !player.hasPermission("axoprotectionblock.admin"))) {
            messagesManager.send(player, "no-permission");
            return;
        }
        // isFlagGlobalLocked sends its own message, so the caller only needs to return.
        if (isFlagGlobalLocked(player, flag)) {
            return;
        }
        if (!protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        boolean newValue;
        // A flag locked behind an upgrade is not flipped. The click tries to buy the unlock
        // instead, and if that succeeds the flag is written as false rather than set to the
        // inverse of its current value.
        if (upgradeManager != null && upgradeManager.isFlagLocked(region, flag)) {
            UpgradeManager.UnlockResult unlockResult = upgradeManager.unlockFlag(player, region, flag);
            if (!handleUnlockResult(player, region, flag, unlockResult)) {
                return;
            }
            newValue = false;
        } else {
            newValue = !region.isFlagAllowed(flag);
        }
        region.setFlag(flag, newValue);
        regionManager.saveAsync();
        logManager.log(player, region, ProtectionLogAction.FLAG_CHANGE, player.getLocation(), null, 0, flag.name() + " = " + newValue);
        messagesManager.send(player, "flag-updated",
                placeholders("flag", messagesManager.plain(player, "flag-label." + flag.name()), "value", messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openFlagsMenu(player, regionId, adminView, page, origin);
    }

    /**
     * Maps each unlock outcome to whether toggleFlag should go on. NOT_REQUIRED continues
     * silently, UNLOCKED continues after a message, and INSUFFICIENT_FUNDS stops. Any other result
     * stops with the payment-unavailable message.
     */
    private boolean handleUnlockResult(Player player, ProtectionRegion region, ProtectionFlag flag, UpgradeManager.UnlockResult result) {
        if (result == UpgradeManager.UnlockResult.NOT_REQUIRED) {
            return true;
        }
        Map<String, String> placeholders = upgradePlaceholders(player, region, flag);
        if (result == UpgradeManager.UnlockResult.UNLOCKED) {
            messagesManager.send(player, "mejora-unlocked", placeholders);
            return true;
        }
        if (result == UpgradeManager.UnlockResult.INSUFFICIENT_FUNDS) {
            messagesManager.send(player, "mejora-insufficient-money", placeholders);
            return false;
        }
        messagesManager.send(player, "mejora-vault-unavailable", placeholders);
        return false;
    }

    /**
     * Changes a flag for all guests of the region. The flag must be one of ProtectionFlag's
     * public-guest permission flags and must be available for the region's block type, otherwise
     * invalid-flag is sent.
     */
    void togglePublicGuestFlag(
            Player player,
            UUID regionId,
            ProtectionFlag flag,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin
    ) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (plugin instanceof AxoProtectionBlock axo
                && axo.purgeManager() != null
                && axo.purgeManager().isPurgeActive()) {
            messagesManager.send(player, "purge-active-locked");
            return;
        }
        if (!canManage(player, region)
                || (!player.hasPermission("axoprotectionblock.guest.flag") && !player.hasPermission("axoprotectionblock.admin"))) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (isFlagGlobalLocked(player, flag)) {
            return;
        }
        if (!ProtectionFlag.isPublicGuestPermissionFlag(flag) || !protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        // The same label fills both the permission and the flag placeholders, so message templates
        // can use either name.
        boolean newValue = !region.isPublicGuestFlagAllowed(flag);
        region.setPublicGuestFlag(flag, newValue);
        regionManager.saveAsync();
        String label = messagesManager.plain(player, "flag-label." + flag.name());
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE, player.getLocation(), null, 0, "Permiso público de invitados: " + flag.name() + " = " + newValue);
        messagesManager.send(player, newValue ? "guests-permission-enabled" : "guests-permission-disabled",
                placeholders("permission", label, "flag", label, "value", messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openPublicGuestPermissionsMenu(player, regionId, adminView, parentPage, memberPage, origin);
    }

    /**
     * The guest flight switch is not a ProtectionFlag, so it skips the purge and global-lock
     * checks. It only requires that the region's block type allows flight. After the change,
     * flight is refreshed for everyone.
     */
    void togglePublicGuestFlight(
            Player player,
            UUID regionId,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin
    ) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)
                || (!player.hasPermission("axoprotectionblock.guest.flag") && !player.hasPermission("axoprotectionblock.admin"))) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!protectionBlockManager.isFlightAllowed(region)) {
            messagesManager.send(player, "flight-not-allowed");
            return;
        }
        boolean newValue = !region.isPublicGuestFlightAllowed();
        region.setPublicGuestFlightAllowed(newValue);
        regionManager.saveAsync();
        flightManager.refreshAll();
        String label = messagesManager.plain(player, "flag-label.FLIGHT");
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE, player.getLocation(), null, 0, "Vuelo público de invitados = " + newValue);
        messagesManager.send(player, newValue ? "guests-permission-enabled" : "guests-permission-disabled",
                placeholders("permission", label, "flag", label, "value", messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openPublicGuestPermissionsMenu(player, regionId, adminView, parentPage, memberPage, origin);
    }

    void toggleMemberFlag(
            Player player,
            UUID regionId,
            UUID memberId,
            ProtectionFlag flag,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin
    ) {
        toggleMemberFlag(player, regionId, memberId, flag, adminView, parentPage, memberPage, origin, false);
    }

    /**
     * Changes one flag for a single member. If the member is gone, the player is sent back to
     * whichever list they came from, based on returnToFlagPermissions. The flag must be a
     * secondary permission flag that this region makes available.
     */
    void toggleMemberFlag(
            Player player,
            UUID regionId,
            UUID memberId,
            ProtectionFlag flag,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin,
            boolean returnToFlagPermissions
    ) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)
                || (!player.hasPermission("axoprotectionblock.members.permissions") && !player.hasPermission("axoprotectionblock.admin"))) {
            messagesManager.send(player, "no-permission");
            return;
        }
        // The member may have been removed while this menu was open. The error shows the raw UUID
        // because the name is no longer reliable.
        if (!region.isMember(memberId)) {
            messagesManager.send(player, "member-not-found", placeholders("player", memberId.toString()));
            if (returnToFlagPermissions) {
                openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
            } else {
                openMembersMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
            }
            return;
        }
        if (isFlagGlobalLocked(player, flag)) {
            return;
        }
        if (!ProtectionFlag.isSecondaryPermissionFlag(flag) || !protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        // A flag with no per-member value counts as allowed. The first toggle of an unset flag
        // therefore stores false.
        boolean currentValue = region.memberFlagValue(memberId, flag).orElse(true);
        boolean newValue = !currentValue;
        region.setMemberFlag(memberId, flag, newValue);
        regionManager.saveAsync();
        String memberName = region.getMembers().getOrDefault(memberId, memberId.toString());
        String label = messagesManager.plain(player, "flag-label." + flag.name());
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE, player.getLocation(), null, 0, "Permiso de miembro " + memberName + ": " + flag.name() + " = " + newValue);
        messagesManager.send(player, newValue ? "member-permission-enabled" : "member-permission-disabled",
                placeholders("player", memberName, "permission", label, "flag", label, "value", messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage, origin, returnToFlagPermissions);
    }

    void toggleMemberFlight(
            Player player,
            UUID regionId,
            UUID memberId,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin
    ) {
        toggleMemberFlight(player, regionId, memberId, adminView, parentPage, memberPage, origin, false);
    }

    /**
     * Changes one member's flight permission. It has the same member and return-path handling as
     * toggleMemberFlag, and it requires the region to allow flight.
     */
    void toggleMemberFlight(
            Player player,
            UUID regionId,
            UUID memberId,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin,
            boolean returnToFlagPermissions
    ) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)
                || (!player.hasPermission("axoprotectionblock.members.permissions") && !player.hasPermission("axoprotectionblock.admin"))) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!region.isMember(memberId)) {
            messagesManager.send(player, "member-not-found", placeholders("player", memberId.toString()));
            if (returnToFlagPermissions) {
                openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
            } else {
                openMembersMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
            }
            return;
        }
        if (!protectionBlockManager.isFlightAllowed(region)) {
            messagesManager.send(player, "flight-not-allowed");
            return;
        }
        // As with member flags, an unset flight value counts as allowed, so the first toggle
        // stores false. flightManager.refreshAll is then called so the change takes effect.
        boolean currentValue = region.memberFlightValue(memberId).orElse(true);
        boolean newValue = !currentValue;
        region.setMemberFlightAllowed(memberId, newValue);
        regionManager.saveAsync();
        flightManager.refreshAll();
        String memberName = region.getMembers().getOrDefault(memberId, memberId.toString());
        String label = messagesManager.plain(player, "flag-label.FLIGHT");
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE, player.getLocation(), null, 0, "Vuelo de miembro " + memberName + " = " + newValue);
        messagesManager.send(player, newValue ? "member-permission-enabled" : "member-permission-disabled",
                placeholders("player", memberName, "permission", label, "flag", label, "value", messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage, origin, returnToFlagPermissions);
    }

    /**
     * Sets the default value of a secondary flag for members who have no value of their own. The
     * player returns to the member flags menu on the same pages.
     */
    void toggleDefaultMemberFlag(
            Player player,
            UUID regionId,
            ProtectionFlag flag,
            boolean adminView,
            int parentPage,
            int memberPage,
            ProtectionMenuOrigin origin
    ) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)
                || (!player.hasPermission("axoprotectionblock.members.permissions") && !player.hasPermission("axoprotectionblock.admin"))) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (isFlagGlobalLocked(player, flag)) {
            return;
        }
        if (!ProtectionFlag.isSecondaryPermissionFlag(flag) || !protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        boolean newValue = !region.isDefaultMemberFlagAllowed(flag);
        region.setDefaultMemberFlag(flag, newValue);
        regionManager.saveAsync();
        String label = messagesManager.plain(player, "flag-label." + flag.name());
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE, player.getLocation(), null, 0, "Permiso por defecto de miembros: " + flag.name() + " = " + newValue);
        messagesManager.send(player, newValue ? "member-default-permission-enabled" : "member-default-permission-disabled",
                placeholders("permission", label, "flag", label, "value", messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
    }

    /**
     * A flag counts as locked when the main plugin's global flag manager holds an override for it.
     * The player is told here, so callers only return. A null flag is never treated as locked.
     */
    private boolean isFlagGlobalLocked(Player player, ProtectionFlag flag) {
        if (flag != null
                && plugin instanceof AxoProtectionBlock main
                && main.globalFlagManager().hasOverride(flag)) {
            messagesManager.send(player, "flag-locked-global",
                    placeholders("flag", messagesManager.plain(player, "flag-label." + flag.name())));
            return true;
        }
        return false;
    }

    /**
     * Sets the default flight permission for members who have no value of their own. Flight is
     * refreshed afterwards, and like the other flight switches it skips the purge and global-lock
     * checks.
     */
    void toggleDefaultMemberFlight(Player player, UUID regionId, boolean adminView, int parentPage, int memberPage, ProtectionMenuOrigin origin) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)
                || (!player.hasPermission("axoprotectionblock.members.permissions") && !player.hasPermission("axoprotectionblock.admin"))) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!protectionBlockManager.isFlightAllowed(region)) {
            messagesManager.send(player, "flight-not-allowed");
            return;
        }
        boolean newValue = !region.isDefaultMemberFlightAllowed();
        region.setDefaultMemberFlightAllowed(newValue);
        regionManager.saveAsync();
        flightManager.refreshAll();
        String label = messagesManager.plain(player, "flag-label.FLIGHT");
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE, player.getLocation(), null, 0, "Vuelo por defecto de miembros = " + newValue);
        messagesManager.send(player, newValue ? "member-default-permission-enabled" : "member-default-permission-disabled",
                placeholders("permission", label, "flag", label, "value", messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
    }

    /**
     * Sets the home of whichever region the player is standing in, from the player's current
     * position. Homes must be enabled, the player needs the sethome or admin node, and the player
     * must be a manager of the region or hold admin.
     */
    public void setHomeAtPlayerLocation(Player player) {
        if (!configManager.homesEnabled()) {
            messagesManager.send(player, "home-disabled");
            return;
        }
        if (!player.hasPermission("axoprotectionblock.sethome") && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "no-permission");
            return;
        }
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionAt(player.getLocation());
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!region.isManager(player.getUniqueId()) && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "not-owner");
            return;
        }
        // The player's full location is stored, including the direction they face, so a later
        // teleport faces the same way.
        region.setHomeLocation(RegionLocation.fromLocation(player.getLocation()));
        regionManager.saveAsync();
        logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION, player.getLocation(), null, 0, "Home actualizado");
        messagesManager.send(player, "home-set");
    }

    void setHomeAtPlayerLocation(Player player, UUID regionId, boolean adminView, int page) {
        setHomeAtPlayerLocation(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    /**
     * When started from a region's menu, the player must be standing inside that very region. If
     * they stand elsewhere or in another region, region-not-found is sent and nothing changes. The
     * public overload then repeats its own checks using the player's position.
     */
    void setHomeAtPlayerLocation(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion currentRegion = regionManager.getRegionAt(player.getLocation()).orElse(null);
        if (currentRegion == null || !currentRegion.getId().equals(regionId)) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        setHomeAtPlayerLocation(player);
        openProtectionManageMenu(player, regionId, adminView, page, origin);
    }

    /**
     * Checks run in this order: homes enabled, home or admin node, canUseHome, a home is set, and
     * its world can be resolved. The actual move goes through startTeleport so the delay and
     * safety rules apply.
     */
    public void teleportHome(Player player, ProtectionRegion region) {
        if (!configManager.homesEnabled()) {
            messagesManager.send(player, "home-disabled");
            return;
        }
        if (!player.hasPermission("axoprotectionblock.home") && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!regionManager.canUseHome(player, region, configManager.allowMembersTeleport())) {
            messagesManager.send(player, "home-no-access");
            return;
        }
        RegionLocation homeLocation = region.getHomeLocation();
        if (homeLocation == null) {
            messagesManager.send(player, "home-not-set");
            return;
        }
        // toBukkitLocation may return null or a location with no world, for example when the
        // stored world is not loaded. Both cases send the missing-world message.
        Location location = homeLocation.toBukkitLocation();
        if (location == null || location.getWorld() == null) {
            messagesManager.send(player, "home-world-missing");
            return;
        }
        startTeleport(player, region, location, "home-teleport");
    }

    /**
     * The identifier is first matched against regions the player owns. Only players with
     * home.others or admin fall back to a search across all regions, so other players cannot reach
     * homes outside their own regions by name.
     */
    public void teleportHome(Player player, String identifier) {
        Optional<ProtectionRegion> optionalRegion = regionManager.findOwnedRegion(player, identifier);
        if (optionalRegion.isEmpty() && (player.hasPermission("axoprotectionblock.home.others") || player.hasPermission("axoprotectionblock.admin"))) {
            optionalRegion = regionManager.findRegion(identifier);
        }
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        teleportHome(player, optionalRegion.get());
    }

    /**
     * Uses the region at the player's current position and sends the player to that region's home.
     */
    public void teleportHomeAtCurrentRegion(Player player) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionAt(player.getLocation());
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        teleportHome(player, optionalRegion.get());
    }

    /**
     * Uses the home node as well, and does not check homesEnabled.
     */
    public void teleportProtector(Player player, ProtectionRegion region) {
        if (!player.hasPermission("axoprotectionblock.home") && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "no-permission");
            return;
        }
        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) {
            messagesManager.send(player, "home-world-missing");
            return;
        }
        // The target is centred on the protector block (+0.5 on X and Z) and one block higher, so
        // the player stands on top of it. The player's current yaw and pitch are kept. For a
        // protector at 10, 64, -5 the target is 10.5, 65.0, -4.5.
        Location location = new Location(
                world,
                region.getProtectorX() + 0.5D,
                region.getProtectorY() + 1.0D,
                region.getProtectorZ() + 0.5D,
                player.getLocation().getYaw(),
                player.getLocation().getPitch()
        );
        startTeleport(player, region, location, "protector-teleport");
    }

    void deleteRegion(Player player, UUID regionId, boolean adminView, int page) {
        deleteRegion(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    /**
     * Only the owner or a full admin may delete. The region is logged, announced and passed to the
     * destroy events while it still exists, and only then removed and saved. At the end the player
     * returns to the list they came from.
     */
    void deleteRegion(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!canDelete(player, region)) {
            messagesManager.send(player, "not-owner");
            return;
        }
        // Clearing the protector block is handed to the scheduler on the block's region. The
        // closure keeps the region object, so its coordinates can still be read after removeRegion
        // below.
        removeProtectorBlock(player, region, true);
        protectionBlockManager.executeRegionDestroyEvents(player, region);
        discordHook.regionRemoved(player.getName(), region);
        logManager.log(player, region, ProtectionLogAction.REGION_REMOVE, player.getLocation(), region.getProtectionBlockMaterial(), 1, "Protección eliminada desde menú");
        regionManager.removeRegion(region);
        regionManager.saveAsync();
        messagesManager.send(player, "region-removed");
        openProtectionParent(player, adminView, page, origin);
    }

    /**
     * Flips whether the protector block is shown. RegionManager carries out the change in the
     * world, and a false result from it is reported as region-not-found without saving.
     */
    void toggleHidden(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
            messagesManager.send(player, "not-owner");
            return;
        }
        boolean hidden = !region.isHidden();
        if (!regionManager.setProtectionBlockHidden(region, hidden, protectionBlockManager)) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        regionManager.saveAsync();
        logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION, player.getLocation(), null, 0, "Bloque protector " + (hidden ? "oculto" : "visible"));
        messagesManager.send(player, hidden ? "protection-hidden" : "protection-shown");
        openProtectionManageMenu(player, regionId, adminView, page, origin);
    }

    void toggleFlight(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        toggleFlight(player, regionId, adminView, page, origin, false);
    }

    void toggleFlightFromFlags(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        toggleFlight(player, regionId, adminView, page, origin, true);
    }

    /**
     * Shared by the manage menu and the flags menu. reopenFlagsMenu only decides which one is
     * reopened afterwards. The node check comes before the manager check, so players get a
     * different message depending on which check fails.
     */
    private void toggleFlight(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin, boolean reopenFlagsMenu) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        if (!player.hasPermission("axoprotectionblock.flight") && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!canManage(player, region)) {
            messagesManager.send(player, "not-owner");
            return;
        }
        if (!protectionBlockManager.isFlightAllowed(region)) {
            messagesManager.send(player, "flight-not-allowed");
            return;
        }
        // The message and the log line read isFlightEnabled back after the flip.
        // flightManager.refreshAll then recalculates flight straight away.
        region.setFlightEnabled(!region.isFlightEnabled());
        regionManager.saveAsync();
        flightManager.refreshAll();
        logManager.log(player, region, ProtectionLogAction.FLAG_CHANGE, player.getLocation(), null, 0, "Vuelo = " + region.isFlightEnabled());
        messagesManager.send(player, region.isFlightEnabled() ? "flight-enabled" : "flight-disabled");
        if (reopenFlagsMenu) {
            openFlagsMenu(player, regionId, adminView, page, origin);
        } else {
            openProtectionManageMenu(player, regionId, adminView, page, origin);
        }
    }

    void openHelp(Player player) {
        player.closeInventory();
        CommandHelpUtil.sendHelp(player, configManager, messagesManager);
    }

    /**
     * Rights are checked before the inventory closes, so a refused player keeps the menu open.
     * Choosing a player always returns to log page 0, because the filtered list can be shorter
     * than the old page count.
     */
    void requestLogPlayerFilter(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin, ProtectionLogFilter filter) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        if (!canFilterLogs(player, optionalRegion.get())) {
            messagesManager.send(player, "no-permission");
            return;
        }

        player.closeInventory();
        messagesManager.send(player, "chat-input-log-player");
        chatInputManager.request(player, (inputPlayer, input) -> {
            // A null filter is treated as an empty filter, so clearPlayer and withPlayer always
            // have an object to work on.
            ProtectionLogFilter resolvedFilter = filter == null ? ProtectionLogFilter.empty() : filter;
            // Clear words, trimmed and case-insensitive, remove only the player part of the
            // filter. Any date range already set is kept.
            if (isClearInput(input)) {
                openLogsMenu(inputPlayer, regionId, adminView, page, origin, 0, resolvedFilter.clearPlayer());
                return;
            }

            // An unknown name keeps the previous filter as it was, rather than clearing it.
            OfflinePlayer target = resolveOfflinePlayer(input);
            if (target == null) {
                messagesManager.send(inputPlayer, "player-not-found", placeholders("player", input));
                openLogsMenu(inputPlayer, regionId, adminView, page, origin, 0, resolvedFilter);
                return;
            }
            String targetName = target.getName() == null ? input : target.getName();
            openLogsMenu(inputPlayer, regionId, adminView, page, origin, 0, resolvedFilter.withPlayer(target.getUniqueId(), targetName));
        });
    }

    /**
     * Like requestLogPlayerFilter, but the typed text is parsed as a date range using the
     * configured log date format. A clear word removes only the date part of the filter.
     */
    void requestLogDateFilter(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin, ProtectionLogFilter filter) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        if (!canFilterLogs(player, optionalRegion.get())) {
            messagesManager.send(player, "no-permission");
            return;
        }

        player.closeInventory();
        messagesManager.send(player, "chat-input-log-date");
        chatInputManager.request(player, (inputPlayer, input) -> {
            ProtectionLogFilter resolvedFilter = filter == null ? ProtectionLogFilter.empty() : filter;
            if (isClearInput(input)) {
                openLogsMenu(inputPlayer, regionId, adminView, page, origin, 0, resolvedFilter.clearDate());
                return;
            }

            // An empty parse result means the text did not match. The player sees an error and the
            // logs reopen with the old filter.
            Optional<ProtectionLogDateRange> dateRange = ProtectionLogDateParser.parse(input, configManager.logsDateFormat());
            if (dateRange.isEmpty()) {
                messagesManager.send(inputPlayer, "logs-filter-date-invalid");
                openLogsMenu(inputPlayer, regionId, adminView, page, origin, 0, resolvedFilter);
                return;
            }
            ProtectionLogDateRange range = dateRange.get();
            openLogsMenu(inputPlayer, regionId, adminView, page, origin, 0, resolvedFilter.withDateRange(range.fromEpochMillis(), range.toEpochMillis()));
        });
    }

    /**
     * The checks here only decide whether the confirm screen is shown. rollbackLogEntry repeats
     * the region and permission checks at confirm time, because either may have changed in
     * between.
     */
    void openConfirmRollback(
            Player player,
            UUID regionId,
            boolean adminView,
            int page,
            ProtectionMenuOrigin origin,
            ProtectionLogFilter filter,
            ProtectionLogEntry entry
    ) {
        ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        if (!canRollbackLogs(player)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!isRollbackSupported(entry)) {
            messagesManager.send(player, "logs-rollback-unsupported");
            return;
        }
        new ConfirmMenu(
                "lang:menu.logs.rollback-title",
                () -> rollbackLogEntry(player, regionId, adminView, page, origin, filter, entry),
                () -> openLogsMenu(player, regionId, adminView, page, origin, 0, filter)
        ).open(this, player);
    }

    /**
     * Rights are checked before the region lookup. The backup manager is given a callback that
     * reopens the same backups page through runAtEntity, so the reopen happens in the player's own
     * scheduler context.
     */
    void createBackupFromMenu(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin, int backupPage) {
        if (!canManageBackups(player)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        backupManager.createManualBackup(player, region, () -> schedulerAdapter.runAtEntity(player, () ->
                openBackupsMenu(player, regionId, adminView, page, origin, backupPage)));
    }

    void openConfirmRestoreBackup(
            Player player,
            UUID regionId,
            String backupId,
            boolean adminView,
            int page,
            ProtectionMenuOrigin origin,
            int backupPage
    ) {
        if (!canManageBackups(player)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        // Confirming starts the restore and reopens the backups page straight away. Cancel only
        // reopens the page.
        new ConfirmMenu(
                "lang:menu.backups.restore-title",
                () -> {
                    backupManager.restoreBackup(player, region, backupId);
                    openBackupsMenu(player, regionId, adminView, page, origin, backupPage);
                },
                () -> openBackupsMenu(player, regionId, adminView, page, origin, backupPage)
        ).open(this, player);
    }

    /**
     * Undoes one logged block or container change. The world is found by name first, and the
     * change itself runs through runAtBlock at the entry's X and Z, so the world is edited in that
     * block's scheduler context. The result is then sent back in the player's context.
     */
    private void rollbackLogEntry(
            Player player,
            UUID regionId,
            boolean adminView,
            int page,
            ProtectionMenuOrigin origin,
            ProtectionLogFilter filter,
            ProtectionLogEntry entry
    ) {
        ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        if (!canRollbackLogs(player)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        // If the logged world is not loaded, the player returns to the logs with an error and no
        // block work is scheduled.
        World world = Bukkit.getWorld(entry.world());
        if (world == null) {
            messagesManager.send(player, "logs-rollback-world-missing");
            openLogsMenu(player, regionId, adminView, page, origin, 0, filter);
            return;
        }
        schedulerAdapter.runAtBlock(world, entry.x(), entry.z(), () -> {
            Location location = new Location(world, entry.x(), entry.y(), entry.z());
            // Each supported action is undone by its opposite: a break puts the block back, a
            // place removes it, a take puts the items back, and a put removes them again. Any
            // other action counts as a failure.
            boolean success = switch (entry.action()) {
                case BLOCK_BREAK -> rollbackBlockBreak(world, entry);
                case BLOCK_PLACE -> rollbackBlockPlace(world, entry);
                case CONTAINER_TAKE -> rollbackContainerTake(world, entry);
                case CONTAINER_PUT -> rollbackContainerPut(world, entry);
                default -> false;
            };
            // Only a successful rollback is logged. It is logged as an admin action at the entry's
            // location, with the entry id.
            if (success) {
                logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION, location, null, 0, "Rollback de log: " + entry.id());
            }
            // The message and the reopened logs go through runAtEntity because this code is
            // running in the block's scheduler context.
            schedulerAdapter.runAtEntity(player, () -> {
                messagesManager.send(player, success ? "logs-rollback-success" : "logs-rollback-failed");
                openLogsMenu(player, regionId, adminView, page, origin, 0, filter);
            });
        });
    }

    /**
     * Puts back the logged material when it names a block other than air. Passing false to setType
     * skips physics updates.
     */
    private boolean rollbackBlockBreak(World world, ProtectionLogEntry entry) {
        Material material = Material.matchMaterial(entry.material());
        if (material == null || !material.isBlock() || material.isAir()) {
            return false;
        }
        world.getBlockAt(entry.x(), entry.y(), entry.z()).setType(material, false);
        return true;
    }

    /**
     * The block is removed only if it still holds the logged material. If it has changed since the
     * entry was written, the rollback fails instead of destroying a different block.
     */
    private boolean rollbackBlockPlace(World world, ProtectionLogEntry entry) {
        Material material = Material.matchMaterial(entry.material());
        if (material == null || !material.isBlock()) {
            return false;
        }
        Block block = world.getBlockAt(entry.x(), entry.y(), entry.z());
        if (block.getType() != material) {
            return false;
        }
        block.setType(Material.AIR, false);
        return true;
    }

    /**
     * Puts back items that were taken. Fit is checked before anything is added, so a full
     * container is left unchanged. Enchantments and other item data are not recorded, so only
     * plain stacks of the material are created.
     */
    private boolean rollbackContainerTake(World world, ProtectionLogEntry entry) {
        Material material = Material.matchMaterial(entry.material());
        Inventory inventory = containerInventory(world, entry);
        if (material == null || material.isAir() || inventory == null || entry.amount() <= 0) {
            return false;
        }
        if (!canFit(inventory, material, entry.amount())) {
            return false;
        }
        // addItem returns the stacks that did not fit. An empty map means the whole amount was
        // placed.
        return inventory.addItem(new ItemStack(material, entry.amount())).isEmpty();
    }

    /**
     * Takes back items that were put into the container. removeFromInventory either removes the
     * full amount or removes nothing.
     */
    private boolean rollbackContainerPut(World world, ProtectionLogEntry entry) {
        Material material = Material.matchMaterial(entry.material());
        Inventory inventory = containerInventory(world, entry);
        if (material == null || material.isAir() || inventory == null || entry.amount() <= 0) {
            return false;
        }
        return removeFromInventory(inventory, material, entry.amount());
    }

    /**
     * Containers are tried first, then any other block state that holds an inventory. null means
     * the block no longer has an inventory, and both container rollbacks then fail.
     */
    private Inventory containerInventory(World world, ProtectionLogEntry entry) {
        Block block = world.getBlockAt(entry.x(), entry.y(), entry.z());
        if (block.getState() instanceof Container container) {
            return container.getInventory();
        }
        if (block.getState() instanceof InventoryHolder holder) {
            return holder.getInventory();
        }
        return null;
    }

    /**
     * Uses two passes so the inventory is only changed when the full amount is there. The first
     * pass counts matching items and gives up if there are too few. The second pass takes from
     * slots in order.
     */
    private boolean removeFromInventory(Inventory inventory, Material material, int amount) {
        int remaining = amount;
        for (ItemStack itemStack : inventory.getContents()) {
            if (itemStack != null && itemStack.getType() == material) {
                remaining -= itemStack.getAmount();
            }
        }
        if (remaining > 0) {
            return false;
        }

        // Example: amount 10 with stacks of 4 and 8. The first slot is emptied, the second drops
        // from 8 to 2, and remaining reaches 0, which ends the loop.
        remaining = amount;
        for (int slot = 0; slot < inventory.getSize() && remaining > 0; slot++) {
            ItemStack itemStack = inventory.getItem(slot);
            if (itemStack == null || itemStack.getType() != material) {
                continue;
            }
            int remove = Math.min(remaining, itemStack.getAmount());
            itemStack.setAmount(itemStack.getAmount() - remove);
            remaining -= remove;
            // Empty stacks are set to null. Changed stacks are written back with setItem so the
            // inventory stores the new amount.
            if (itemStack.getAmount() <= 0) {
                inventory.setItem(slot, null);
            } else {
                inventory.setItem(slot, itemStack);
            }
        }
        return true;
    }

    /**
     * Counts free room without changing anything. An empty storage slot gives a full stack's
     * worth, and a stack of the same material gives its missing amount. The check stops as soon as
     * the amount is covered.
     */
    private boolean canFit(Inventory inventory, Material material, int amount) {
        int remaining = amount;
        int maxStack = material.getMaxStackSize();
        for (ItemStack itemStack : inventory.getStorageContents()) {
            if (itemStack == null || itemStack.getType().isAir()) {
                remaining -= maxStack;
            } else if (itemStack.getType() == material) {
                // Example: maxStack 64 and amount 70. An empty slot brings remaining to 6, and a
                // stack of 60 then brings it to 2, so another free space is still needed.
                remaining -= Math.max(0, maxStack - itemStack.getAmount());
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists the same four actions that rollbackLogEntry can undo. openConfirmRollback uses it to
     * refuse any other entry before showing the confirm screen.
     */
    boolean isRollbackSupported(ProtectionLogEntry entry) {
        if (entry == null) {
            return false;
        }
        return switch (entry.action()) {
            case BLOCK_BREAK, BLOCK_PLACE, CONTAINER_TAKE, CONTAINER_PUT -> true;
            default -> false;
        };
    }

    /**
     * Runs at HIGHEST priority, after all lower-priority listeners, so their decisions cannot
     * un-cancel a menu click. While any menu is open, every click is cancelled, including clicks
     * in the player's own inventory. Only clicks inside the menu's own slots reach the holder.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof MenuHolder holder)) {
            return;
        }
        // The click is cancelled before the slot check. Shift-clicks or other clicks from the
        // bottom inventory therefore cannot move items into the menu either.
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Raw slots from 0 up to the top inventory's size belong to the menu. Negative values,
        // such as a click outside the window, and bottom inventory slots are ignored.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            return;
        }
        holder.handleClick(player, event);
    }

    /**
     * Drags are cancelled whenever a menu is on top, even if the drag only touches the player's
     * own inventory, so items cannot be spread into menu slots.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof MenuHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof MenuHolder)) {
            return;
        }
    }

    /**
     * Checking whether the target is safe reads blocks, so it runs in the target location's
     * scheduler context. The result is then passed to the player's context, where beginTeleport
     * can act on the player.
     */
    private void startTeleport(Player player, ProtectionRegion region, Location target, String successMessageKey) {
        if (target == null || target.getWorld() == null) {
            messagesManager.send(player, "home-world-missing");
            return;
        }
        schedulerAdapter.runAtLocation(target, () -> {
            Optional<Location> safeTarget = resolveSafeTeleportLocation(region, target);
            schedulerAdapter.runAtEntity(player, () -> beginTeleport(player, region, target, safeTarget, successMessageKey));
        });
    }

    /**
     * Starts a delayed or immediate teleport after the first safety check. Each request gets a new
     * token, which makes any earlier pending request for this player stop.
     */
    private void beginTeleport(Player player, ProtectionRegion region, Location target, Optional<Location> safeTarget, String successMessageKey) {
        if (!player.isOnline()) {
            return;
        }
        if (safeTarget.isEmpty()) {
            messagesManager.send(player, "teleport-unsafe", placeholders("region", region.getName()));
            return;
        }
        player.closeInventory();

        // The starting position is recorded so the delayed run can cancel if the player moves to
        // another block.
        int delaySeconds = configManager.teleportDelaySeconds();
        Location origin = player.getLocation();
        // nanoTime is only used as a value that differs between requests. It is compared by
        // equality and never read as a time.
        long token = System.nanoTime();
        pendingTeleports.put(player.getUniqueId(), token);

        if (delaySeconds > 0) {
            messagesManager.send(player, "teleport-start", placeholders("seconds", Integer.toString(delaySeconds), "region", region.getName()));
        }

        Runnable teleport = () -> {
            // remove(key, value) only succeeds if this request's token is still the current one,
            // and it clears the token at the same moment. A newer request, a repeat run or a
            // player who has left all end the task here.
            if (!pendingTeleports.remove(player.getUniqueId(), token) || !player.isOnline()) {
                return;
            }

            // The movement check applies only when there was a delay. Turning the head does not
            // count as moving, because only world and block coordinates are compared.
            if (delaySeconds > 0 && hasChangedBlock(origin, player.getLocation())) {
                messagesManager.send(player, "teleport-cancelled");
                return;
            }

            // Safety is checked again at the end, since blocks may have changed during the delay.
            // As before, the check runs in the target's context and the result is handed back to
            // the player's context.
            schedulerAdapter.runAtLocation(target, () -> {
                Optional<Location> refreshedTarget = resolveSafeTeleportLocation(region, target);
                schedulerAdapter.runAtEntity(player, () -> finishTeleport(player, region, refreshedTarget, successMessageKey));
            });
        };

        // Bukkit ticks run 20 per second, so a 3-second delay is scheduled as 60 ticks. A delay of
        // 0 or less runs the teleport at once, with no start message and no movement check.
        if (delaySeconds > 0) {
            schedulerAdapter.runDelayedAtEntity(player, teleport, delaySeconds * 20L);
        } else {
            schedulerAdapter.runAtEntity(player, teleport);
        }
    }

    /**
     * teleportAsync finishes later. Its result is sent back through runAtEntity so the success or
     * failure message is sent in the player's context.
     */
    private void finishTeleport(Player player, ProtectionRegion region, Optional<Location> refreshedTarget, String successMessageKey) {
        if (!player.isOnline()) {
            return;
        }
        if (refreshedTarget.isEmpty()) {
            messagesManager.send(player, "teleport-unsafe", placeholders("region", region.getName()));
            return;
        }
        player.teleportAsync(refreshedTarget.get(), PlayerTeleportEvent.TeleportCause.PLUGIN).thenAccept(success -> schedulerAdapter.runAtEntity(player, () -> {
            if (success) {
                messagesManager.send(player, successMessageKey, placeholders("region", region.getName()));
                return;
            }
            messagesManager.send(player, "home-teleport-failed");
        }));
    }

    /**
     * Returns the preferred spot if it is usable, otherwise the first safe block nearby, or
     * nothing. Every candidate must lie inside the region, so a teleport never leaves the region
     * it belongs to.
     */
    private Optional<Location> resolveSafeTeleportLocation(ProtectionRegion region, Location preferred) {
        if (preferred == null || preferred.getWorld() == null) {
            return Optional.empty();
        }
        // The region check comes before the safeTeleport setting, so a target outside the region
        // is refused even when safety checks are turned off.
        if (!isInsideRegion(region, preferred)) {
            return Optional.empty();
        }
        if (!configManager.safeTeleport()) {
            return Optional.of(preferred);
        }
        if (isSafe(preferred)) {
            return Optional.of(preferred);
        }

        World world = preferred.getWorld();
        int baseX = preferred.getBlockX();
        int baseY = preferred.getBlockY();
        int baseZ = preferred.getBlockZ();
        // The limits leave room for a block below the feet and a head block above, so candidates
        // do not touch the world's bottom or top edge.
        int minY = world.getMinHeight() + 1;
        int maxY = world.getMaxHeight() - 2;

        // Searches outward ring by ring up to 3 blocks away. Within each ring, heights from 2
        // below to 4 above are tried, and the first safe candidate is returned. That makes radius
        // the main sort order, so a nearby spot at another height wins over a farther spot at the
        // same height.
        for (int radius = 0; radius <= 3; radius++) {
            for (int yOffset = -2; yOffset <= 4; yOffset++) {
                // Heights are clamped into the allowed range. Near the limits several offsets
                // clamp to the same Y, which means the same blocks are checked more than once.
                int y = Math.max(minY, Math.min(maxY, baseY + yOffset));
                for (int xOffset = -radius; xOffset <= radius; xOffset++) {
                    for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                        // For radius above 0 only the ring's border cells are checked, since the
                        // cells inside were covered by smaller radii. Radius 1 checks 8 cells,
                        // radius 2 checks 16 and radius 3 checks 24.
                        if (radius > 0 && Math.abs(xOffset) != radius && Math.abs(zOffset) != radius) {
                            continue;
                        }
                        // Candidates are centred on the block (+0.5) at a whole-number Y and keep
                        // the facing of the preferred location.
                        Location candidate = new Location(world, baseX + xOffset + 0.5D, y, baseZ + zOffset + 0.5D, preferred.getYaw(), preferred.getPitch());
                        if (isInsideRegion(region, candidate) && isSafe(candidate)) {
                            return Optional.of(candidate);
                        }
                    }
                }
            }
        }
        return Optional.empty();
    }

    /**
     * Compares the block coordinates of the location with the region, by world name. Any null
     * input counts as outside.
     */
    private boolean isInsideRegion(ProtectionRegion region, Location location) {
        return region != null
                && location != null
                && location.getWorld() != null
                && region.contains(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    /**
     * A spot is safe when the feet and head blocks can be passed through and are not liquid, the
     * block below is solid and not liquid, and none of the three is on the dangerous list. The Y
     * check also keeps the head block below the top of the world.
     */
    private boolean isSafe(Location location) {
        World world = location.getWorld();
        if (world == null) {
            return false;
        }
        if (location.getY() <= world.getMinHeight() || location.getY() >= world.getMaxHeight() - 1) {
            return false;
        }
        Block feet = location.getBlock();
        Block head = feet.getRelative(BlockFace.UP);
        Block below = feet.getRelative(BlockFace.DOWN);
        return feet.isPassable()
                && head.isPassable()
                && !feet.isLiquid()
                && !head.isLiquid()
                && !below.isLiquid()
                && below.getType().isSolid()
                && !isDangerous(feet)
                && !isDangerous(head)
                && !isDangerous(below);
    }

    /**
     * Compares only the world and the block coordinates. Moving within one block or turning does
     * not count as a change, while missing data counts as one so the teleport is cancelled.
     */
    private boolean hasChangedBlock(Location origin, Location current) {
        if (origin == null || current == null || origin.getWorld() == null || current.getWorld() == null) {
            return true;
        }
        return !origin.getWorld().equals(current.getWorld())
                || origin.getBlockX() != current.getBlockX()
                || origin.getBlockY() != current.getBlockY()
                || origin.getBlockZ() != current.getBlockZ();
    }

    /**
     * Input is trimmed and lowercased with Locale.ROOT, so for example " Clear " is accepted as a
     * clear word. null is never a clear word.
     */
    private boolean isClearInput(String input) {
        if (input == null) {
            return false;
        }
        return switch (input.trim().toLowerCase(Locale.ROOT)) {
            case "clear", "limpiar", "none", "ninguno", "all", "todos" -> true;
            default -> false;
        };
    }

    /**
     * These blocks hurt or slow a player who stands in or on them. isSafe rejects them at the
     * feet, the head and the block below.
     */
    private boolean isDangerous(Block block) {
        Material type = block.getType();
        return type == Material.LAVA
                || type == Material.FIRE
                || type == Material.SOUL_FIRE
                || type == Material.CAMPFIRE
                || type == Material.SOUL_CAMPFIRE
                || type == Material.CACTUS
                || type == Material.MAGMA_BLOCK
                || type == Material.POWDER_SNOW;
    }

    /**
     * An online player with that exact name is used first. Otherwise the offline profile counts
     * only if that player has joined before or is online, so names that have never been seen
     * return null.
     */
    private OfflinePlayer resolveOfflinePlayer(String playerName) {
        Player onlinePlayer = Bukkit.getPlayerExact(playerName);
        if (onlinePlayer != null) {
            return onlinePlayer;
        }
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
        if (offlinePlayer.hasPlayedBefore() || offlinePlayer.isOnline()) {
            return offlinePlayer;
        }
        return null;
    }

    /**
     * Runs in the protector block's scheduler context, which is looked up from the world name and
     * the protector's X and Z. If the world is not loaded, nothing happens and no item is
     * returned.
     */
    private void removeProtectorBlock(Player receiver, ProtectionRegion region, boolean returnItem) {
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            protectionBlockManager.clearProtectionBlock(block, region.getProtectionBlockMaterial());
            // The item is returned in the receiver's own context, and only if they are still
            // online once the block work has run.
            if (returnItem && receiver != null && receiver.isOnline()) {
                schedulerAdapter.runAtEntity(receiver, () -> returnProtectionItem(receiver, region));
            }
        });
    }

    /**
     * Chunk claims and block types with noDrop do not give an item back. Stacks that do not fit in
     * the inventory are dropped at the player's position so nothing is lost.
     */
    private void returnProtectionItem(Player receiver, ProtectionRegion region) {
        if (region.isChunkClaim()) {
            return;
        }
        ProtectionBlockType blockType = protectionBlockManager.findType(region).orElse(null);
        if (blockType != null && blockType.behaviour().noDrop()) {
            return;
        }
        ItemStack drop = protectionBlockManager.createProtectionBlock(region.getOwnerName(), region);
        Map<Integer, ItemStack> leftovers = receiver.getInventory().addItem(drop);
        leftovers.values().forEach(leftover -> receiver.getWorld().dropItemNaturally(receiver.getLocation(), leftover));
    }

    /**
     * Builds a map from alternating key and value arguments. A final key with no value is ignored,
     * and a repeated key keeps its last value. For example, ("player", "Bob", "x") gives
     * {player=Bob}.
     */
    Map<String, String> placeholders(String... values) {
        Map<String, String> placeholders = new HashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            placeholders.put(values[index], values[index + 1]);
        }
        return placeholders;
    }

    /**
     * Shows cost "0" when there is no upgrade manager or when the player holds admin, and balance
     * "0" when there is no upgrade manager. The same map is used for every unlock outcome message.
     */
    private Map<String, String> upgradePlaceholders(Player player, ProtectionRegion region, ProtectionFlag flag) {
        return placeholders(
                "region", region.getName(),
                "flag", messagesManager.plain(player, "flag-label." + flag.name()),
                "cost", upgradeManager == null || player.hasPermission("axoprotectionblock.admin")
                        ? "0"
                        : upgradeManager.formattedCost(flag),
                "balance", upgradeManager == null ? "0" : upgradeManager.formattedBalance(player)
        );
    }

    ConfigManager config() {
        return configManager;
    }

    MessagesManager messages() {
        return messagesManager;
    }

    ProtectionLogManager logs() {
        return logManager;
    }

    RegionManager regions() {
        return regionManager;
    }

    List<ProtectionFlag> availableFlags(ProtectionRegion region) {
        return protectionBlockManager.availableFlags(region);
    }

    /**
     * Keeps only the secondary permission flags that this region's block type makes available, in
     * the order ProtectionFlag gives them.
     */
    List<ProtectionFlag> secondaryPermissionFlags(ProtectionRegion region) {
        return ProtectionFlag.secondaryPermissionFlags().stream()
                .filter(flag -> protectionBlockManager.isFlagAvailable(region, flag))
                .toList();
    }

    List<ProtectionFlag> publicGuestPermissionFlags(ProtectionRegion region) {
        return ProtectionFlag.publicGuestPermissionFlags().stream()
                .filter(flag -> protectionBlockManager.isFlagAvailable(region, flag))
                .toList();
    }

    /**
     * With no upgrade manager, no flag is ever locked behind an upgrade.
     */
    boolean isFlagLocked(ProtectionRegion region, ProtectionFlag flag) {
        return upgradeManager != null && upgradeManager.isFlagLocked(region, flag);
    }

    String flagUpgradeCost(ProtectionFlag flag) {
        return upgradeManager == null ? "0" : upgradeManager.formattedCost(flag);
    }

    String playerBalance(Player player) {
        return upgradeManager == null ? "0" : upgradeManager.formattedBalance(player);
    }

    boolean isFlightAvailable(ProtectionRegion region) {
        return protectionBlockManager.isFlightAllowed(region);
    }

    JavaPlugin plugin() {
        return plugin;
    }

    /**
     * Works out the inventory size in full rows. Content needs between 2 and 5 rows, plus one
     * bottom row, and the configured size wins when it is larger. Example: 20 content slots need 3
     * rows, so the size is 36. A configured size of 50 is instead kept and rounded down to 45.
     */
    private int inventorySizeForContent(int configuredSize, int minimumContentSlots) {
        int contentRows = Math.max(2, Math.min(5, Math.ceilDiv(Math.max(0, minimumContentSlots), 9)));
        int requiredSize = (contentRows + 1) * 9;
        int size = Math.max(configuredSize, requiredSize);
        // Bukkit chest menus hold between 27 and 54 slots in steps of 9. The size is clamped to
        // that range and then rounded down to a whole number of rows.
        size = Math.max(27, Math.min(54, size));
        return (size / 9) * 9;
    }
}
