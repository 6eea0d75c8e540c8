/*
 * Builds the plugin's chest-inventory menus, routes clicks on them, and carries out the region
 * changes those menus ask for. Menu objects are created fresh each time one opens and call back
 * into this manager, both for its permission checks and accessors and for its action methods. Most
 * actions follow the same steps: look the region up again by id, check permissions and locks,
 * change the ProtectionRegion, save it asynchronously, write a log entry, message the player, and
 * reopen the menu they came from. Page numbers and a ProtectionMenuOrigin are passed along so each
 * reopen lands on the same screen. Chat-prompt actions close the inventory and hand a callback to
 * ChatInputManager. World edits and teleports are split across SchedulerAdapter tasks: location or
 * block tasks for world reads and writes, entity tasks for work on the player, with
 * pendingTeleports shared between them.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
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
import org.bralevan.axoprotectionblock.flag.FlagManager;
import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.flight.FlightManager;
import org.bralevan.axoprotectionblock.hook.DiscordHook;
import org.bralevan.axoprotectionblock.log.ProtectionLogAction;
import org.bralevan.axoprotectionblock.log.ProtectionLogDateParser;
import org.bralevan.axoprotectionblock.log.ProtectionLogDateRange;
import org.bralevan.axoprotectionblock.log.ProtectionLogEntry;
import org.bralevan.axoprotectionblock.log.ProtectionLogFilter;
import org.bralevan.axoprotectionblock.log.ProtectionLogManager;
import org.bralevan.axoprotectionblock.menu.model.MenuActionDispatcher;
import org.bralevan.axoprotectionblock.menu.model.MenuDefinition;
import org.bralevan.axoprotectionblock.menu.model.MenuItemDefinition;
import org.bralevan.axoprotectionblock.platform.InventoryCompatibility;
import org.bralevan.axoprotectionblock.recipe.ProtectionRecipeManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.subzone.SubzoneCommand;
import org.bralevan.axoprotectionblock.upgrade.UpgradeManager;
import org.bralevan.axoprotectionblock.util.CommandHelpUtil;
import org.bralevan.axoprotectionblock.util.KnownPlayerResolver;
import org.bralevan.axoprotectionblock.util.TeleportUtil;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Container;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Keeps the managers it is given at construction and three helpers it builds itself. Menu classes
 * in this package receive this object in open(...) and use its package-private accessors and
 * permission helpers to read state and trigger actions. As a Bukkit Listener it cancels clicks and
 * drags on any inventory whose holder is a MenuHolder.
 */
public final class MenuManager implements Listener {
    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final FlagManager flagManager;
    private final ProtectionRecipeManager recipeManager;
    private final SchedulerAdapter schedulerAdapter;
    private final DiscordHook discordHook;
    private final FlightManager flightManager;
    private final ProtectionLogManager logManager;
    private final UpgradeManager upgradeManager;
    private final ProtectionBackupManager backupManager;
    private final ChunkClaimManager chunkClaimManager;
    private final ChatInputManager chatInputManager;
    private final BedrockMenuService bedrockMenus;
    private final MenuConfigManager menuConfigManager;
    // Latest teleport token per player; a newer request invalidates older pending ones.
    private final ConcurrentMap<UUID, Long> pendingTeleports = new ConcurrentHashMap<>();

    public MenuManager(final JavaPlugin plugin, final ConfigManager configManager, final MessagesManager messagesManager,
                       final RegionManager regionManager, final ProtectionBlockManager protectionBlockManager,
                       final FlagManager flagManager, final ProtectionRecipeManager recipeManager,
                       final SchedulerAdapter schedulerAdapter, final DiscordHook discordHook, final FlightManager flightManager,
                       final ProtectionLogManager logManager, final UpgradeManager upgradeManager,
                       final ProtectionBackupManager backupManager, final ChunkClaimManager chunkClaimManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.flagManager = flagManager;
        this.recipeManager = recipeManager;
        this.schedulerAdapter = schedulerAdapter;
        this.discordHook = discordHook;
        this.flightManager = flightManager;
        this.logManager = logManager;
        this.upgradeManager = upgradeManager;
        this.backupManager = backupManager;
        this.chunkClaimManager = chunkClaimManager;
        this.menuConfigManager = new MenuConfigManager(plugin, configManager, messagesManager.languageManager());
        // Definitions are loaded here, so size, filler and item lookups work from the first menu
        // that opens.
        this.menuConfigManager.load();
        this.chatInputManager = new ChatInputManager(messagesManager, schedulerAdapter);
        // Passing this::onInventoryClick sends bedrock form selections through the same path as
        // Java clicks, including the MenuHolder check, cancellation, slot bounds and config-driven
        // actions.
        this.bedrockMenus = new BedrockMenuService(plugin, configManager, messagesManager,
                schedulerAdapter, menuConfigManager, this::onInventoryClick);
        // Lets a pending chat prompt be answered through a bedrock input form, using the service's
        // requestInput.
        this.chatInputManager.setFormInput(bedrockMenus::requestInput);
        plugin.getServer().getPluginManager().registerEvents(bedrockMenus, plugin);
    }

    public ChatInputManager chatInputManager() {
        return chatInputManager;
    }

    /**
     * Returns whatever the bedrock service reports. Callers can use the result to decide whether
     * they still need to run the reopen action themselves.
     */
    public boolean refreshBedrockAfterAction(final Player player, final String menuId, final Runnable reopen) {
        return bedrockMenus.refreshAfterAction(player, menuId, reopen);
    }

    /**
     * The bedrock service is cleared before the menu definitions are reloaded, so the bedrock side
     * is reset before any menu is rebuilt from the new configuration.
     */
    public void reload() {
        bedrockMenus.clear();
        menuConfigManager.reload();
    }

    public MenuConfigManager menuConfig() {
        return menuConfigManager;
    }

    /**
     * Always passes an empty placeholder map, so any %key% tokens in the configured text come back
     * unreplaced. Callers that need substitution call menuConfig().text with their own map.
     */
    public String menuText(final Player player, final String menu, final String path, final String fallback) {
        return menuConfigManager.text(player, menu, path, fallback, Map.of());
    }

    public void openMainMenu(final Player player) {
        new MainMenu().open(this, player);
    }

    public void openProtectionListMenu(final Player player, final int page) {
        new ProtectionListMenu(page).open(this, player);
    }

    /**
     * Public overloads have no origin parameter and derive one from adminView through
     * ProtectionMenuOrigin.defaultFor. The package-private overloads let a menu pass its own
     * origin along, so its back button returns to the list the player actually started from.
     */
    public void openProtectionManageMenu(final Player player, final UUID regionId, final boolean adminView, final int page) {
        openProtectionManageMenu(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void openProtectionManageMenu(final Player player, final UUID regionId, final boolean adminView,
                                  final int page, final ProtectionMenuOrigin origin) {
        new ProtectionManageMenu(regionId, adminView, page, origin).open(this, player);
    }

    public void openMembersMenu(final Player player, final UUID regionId, final boolean adminView, final int page) {
        openMembersMenu(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    /**
     * Always starts the member list at page 0. Actions that need to keep the current member page
     * call openMembersMenuPage instead.
     */
    void openMembersMenu(final Player player, final UUID regionId, final boolean adminView,
                         final int page, final ProtectionMenuOrigin origin) {
        new MembersMenu(regionId, adminView, page, 0, origin).open(this, player);
    }

    /**
     * parentPage is the page of the list behind the manage menu and memberPage is the page inside
     * the member list. Both are carried along so the back button and a reopen land on the same
     * screens.
     */
    void openMembersMenuPage(final Player player, final UUID regionId, final boolean adminView,
                             final int parentPage, final int memberPage) {
        openMembersMenuPage(player, regionId, adminView, parentPage, memberPage, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void openMembersMenuPage(final Player player, final UUID regionId, final boolean adminView,
                             final int parentPage, final int memberPage, final ProtectionMenuOrigin origin) {
        new MembersMenu(regionId, adminView, parentPage, memberPage, origin).open(this, player);
    }

    /**
     * Opens the chooser used by addSelectedPlayer. selectorPage is its own page index, kept
     * separate from parentPage and memberPage so backing out restores them.
     */
    void openPlayerSelector(final Player player, final UUID regionId, final PlayerSelectionRole role,
                            final boolean adminView, final int parentPage, final int memberPage,
                            final int selectorPage, final ProtectionMenuOrigin origin) {
        new PlayerSelectionMenu(regionId, role, adminView, parentPage, memberPage, selectorPage, origin).open(this, player);
    }

    void openFlagPermissionsMenu(final Player player, final UUID regionId, final boolean adminView,
                                 final int page, final ProtectionMenuOrigin origin) {
        new FlagPermissionsMenu(regionId, adminView, page, origin).open(this, player);
    }

    void openMemberFlagsMenu(final Player player, final UUID regionId, final boolean adminView,
                             final int page, final ProtectionMenuOrigin origin) {
        // Starts at member page 0 and delegates to the paged variant.
        openMemberFlagsMenuPage(player, regionId, adminView, page, 0, origin);
    }

    void openMemberFlagsMenuPage(final Player player, final UUID regionId, final boolean adminView,
                                 final int parentPage, final int memberPage, final ProtectionMenuOrigin origin) {
        new MemberFlagsMenu(regionId, adminView, parentPage, memberPage, origin).open(this, player);
    }

    void openPublicGuestPermissionsMenu(final Player player, final UUID regionId, final boolean adminView,
                                        final int parentPage, final int memberPage, final ProtectionMenuOrigin origin) {
        new GuestPermissionsMenu(regionId, adminView, parentPage, memberPage, origin).open(this, player);
    }

    /**
     * Defaults returnToFlagPermissions to false, so the back button of the permissions menu goes
     * to the member list rather than to the member-flags menu.
     */
    void openMemberPermissionsMenu(final Player player, final UUID regionId, final UUID memberId,
                                   final boolean adminView, final int parentPage, final int memberPage,
                                   final ProtectionMenuOrigin origin) {
        openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage, origin, false);
    }

    void openMemberPermissionsMenu(final Player player, final UUID regionId, final UUID memberId,
                                   final boolean adminView, final int parentPage, final int memberPage,
                                   final ProtectionMenuOrigin origin, final boolean returnToFlagPermissions) {
        new MemberPermissionsMenu(regionId, memberId, adminView, parentPage, memberPage, origin,
                returnToFlagPermissions).open(this, player);
    }

    public void openFlagsMenu(final Player player, final UUID regionId, final boolean adminView, final int page) {
        openFlagsMenu(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void openFlagsMenu(final Player player, final UUID regionId, final boolean adminView,
                       final int page, final ProtectionMenuOrigin origin) {
        new FlagsMenu(regionId, adminView, page, origin).open(this, player);
    }

    /**
     * Starts with log page 0 and an empty filter. The other overloads fill in the same defaults
     * one parameter at a time.
     */
    public void openLogsMenu(final Player player, final UUID regionId, final boolean adminView, final int page) {
        openLogsMenu(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView), 0);
    }

    public void openLogsMenu(final Player player, final UUID regionId, final boolean adminView,
                             final int page, final ProtectionLogFilter filter) {
        openLogsMenu(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView), 0, filter);
    }

    void openLogsMenu(final Player player, final UUID regionId, final boolean adminView,
                      final int page, final ProtectionMenuOrigin origin, final int logPage) {
        openLogsMenu(player, regionId, adminView, page, origin, logPage, ProtectionLogFilter.empty());
    }

    void openLogsMenu(final Player player, final UUID regionId, final boolean adminView,
                      final int page, final ProtectionMenuOrigin origin, final int logPage,
                      final ProtectionLogFilter filter) {
        new LogsMenu(regionId, adminView, page, origin, logPage, filter).open(this, player);
    }

    /**
     * Starts the backups list at page 0.
     */
    void openBackupsMenu(final Player player, final UUID regionId, final boolean adminView,
                         final int page, final ProtectionMenuOrigin origin) {
        openBackupsMenu(player, regionId, adminView, page, origin, 0);
    }

    void openBackupsMenu(final Player player, final UUID regionId, final boolean adminView,
                         final int page, final ProtectionMenuOrigin origin, final int backupPage) {
        new ProtectionBackupsMenu(regionId, adminView, page, origin, backupPage).open(this, player);
    }

    void openChunkClaimsMenu(final Player player, final UUID regionId, final boolean adminView,
                             final int page, final ProtectionMenuOrigin origin) {
        new ChunkClaimsMenu(regionId, adminView, page, origin).open(this, player);
    }

    /**
     * SubzonesMenu takes a mode string. Here it is "list" with no zone selected, page 0 and a null
     * final argument.
     */
    public void openSubzonesMenu(final Player player, final UUID parentId) {
        new SubzonesMenu(parentId, null).open(this, player, 0, "list", null);
    }

    /**
     * The same menu in "edit" mode, bound to one zone of the parent region.
     */
    public void openSubzoneMenu(final Player player, final UUID parentId, final UUID zoneId) {
        new SubzonesMenu(parentId, zoneId).open(this, player, 0, "edit", null);
    }

    /**
     * The same menu in "delete" mode, bound to one zone of the parent region.
     */
    public void openSubzoneDelete(final Player player, final UUID parentId, final UUID zoneId) {
        new SubzonesMenu(parentId, zoneId).open(this, player, 0, "delete", null);
    }

    /**
     * Casts the plugin to AxoProtectionBlock. If this manager was built with any other JavaPlugin,
     * the cast throws ClassCastException.
     */
    public void handleSubzoneCommand(final CommandSender sender, final String[] args) {
        SubzoneCommand.handle((AxoProtectionBlock) plugin, sender, args);
    }

    /**
     * Uses the same cast as handleSubzoneCommand and returns the tab-completion list from
     * SubzoneCommand unchanged.
     */
    public List<String> completeSubzoneCommand(final CommandSender sender, final String[] args) {
        return SubzoneCommand.complete((AxoProtectionBlock) plugin, sender, args);
    }

    /**
     * ownerFilter is passed through as given. requestAdminSearch supplies the player's typed text
     * here, and openProtectionParent passes null.
     */
    public void openAdminMenu(final Player player, final int page, final String ownerFilter) {
        new AdminProtectionsMenu(page, ownerFilter).open(this, player);
    }

    public void openRecipeBrowser(final Player player, final int page) {
        recipeManager.openBrowser(player, page);
    }

    public void openHomesMenu(final Player player, final int page) {
        new HomesMenu(page).open(this, player);
    }

    /**
     * Public entry point. It fills in the default origin for the given view.
     */
    public void openConfirmDelete(final Player player, final UUID regionId, final boolean adminView, final int page) {
        openConfirmDelete(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void openConfirmDelete(final Player player, final UUID regionId, final boolean adminView,
                           final int page, final ProtectionMenuOrigin origin) {
        // The first action deletes the region through deleteRegion. The second reopens the manage
        // menu with the same page and origin. The title is a fixed string here, not text from the
        // menu config.
        new ConfirmMenu("&8Confirmar eliminación",
                () -> deleteRegion(player, regionId, adminView, page, origin),
                () -> openProtectionManageMenu(player, regionId, adminView, page, origin)).open(this, player);
    }

    void openProtectionParent(final Player player, final boolean adminView, final int page,
                              final ProtectionMenuOrigin origin) {
        // A null origin falls back to the default for the view. The ADMIN branch reopens the admin
        // list with a null owner filter, so any earlier owner search is not kept.
        final ProtectionMenuOrigin resolvedOrigin = origin == null ? ProtectionMenuOrigin.defaultFor(adminView) : origin;
        switch (resolvedOrigin) {
            case MAIN -> openMainMenu(player);
            case ADMIN -> openAdminMenu(player, page, null);
            case PROTECTIONS -> openProtectionListMenu(player, page);
        }
    }

    /**
     * Passing 0 minimum content slots means the inventory size comes from the configured size
     * alone, clamped by inventorySizeForContent.
     */
    Inventory createInventory(final MenuHolder holder, final String rawTitle) {
        return createInventory(holder, rawTitle, 0);
    }

    /**
     * Size lookups use the holder's id as the menu key. setInventory links the holder back to its
     * inventory. Later code depends on that link: open() reads the holder from the inventory, and
     * click handling reads it from the top inventory.
     */
    Inventory createInventory(final MenuHolder holder, final String rawTitle, final int minimumContentSlots) {
        final int size = inventorySizeForContent(menuConfigManager.size(holder.getId()), minimumContentSlots);
        // The raw title, which may use & colour codes, is parsed into a component and then turned
        // back into a legacy string, because createInventory here takes a String title.
        final Inventory inventory = Bukkit.createInventory(holder, size, TextUtil.legacy(TextUtil.component(rawTitle)));
        holder.setInventory(inventory);
        return inventory;
    }

    /**
     * Replaces each %key% token with its value. Example: "&8%region% p.%page%" with region=Base
     * and page=2 gives "&8Base p.2". HashMap iteration order is not fixed, so if a value itself
     * contains another %key% token, whether that token is replaced depends on which entry is
     * processed first.
     */
    String title(final String rawTitle, final Map<String, String> placeholders) {
        String title = rawTitle;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            title = title.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return title;
    }

    /**
     * Start index of the bottom row, which menus keep for navigation. A 27-slot inventory gives 18
     * and a 54-slot one gives 45. The result never goes below 0.
     */
    int lastRowStart(final Inventory inventory) {
        return Math.max(0, inventory.getSize() - 9);
    }

    /**
     * Overwrites whatever is in the bottom row, so menus must call this before placing their own
     * navigation buttons. Nothing is placed when the filler is turned off in config, null, or air.
     */
    void fillBottom(final Inventory inventory) {
        if (!menuConfigManager.isFillerEnabled()) return;
        final ItemStack filler = menuConfigManager.filler(null);
        if (filler == null || filler.getType().isAir()) return;
        final int start = lastRowStart(inventory);
        // Fills the slots from the bottom-row start up to the last slot, which is nine slots for
        // every size createInventory produces.
        for (int slot = start; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }
    }

    public boolean isMenusEnabled() {
        return configManager.isMenusEnabled();
    }

    public boolean isMenuEnabled(final String menu) {
        return menuConfigManager.isMenuEnabled(menu);
    }

    /**
     * Only inventories held by a MenuHolder are checked for being enabled and get the configured
     * open sound. Any other inventory goes straight to InventoryCompatibility.open.
     */
    void open(final Player player, final Inventory inventory) {
        if (inventory != null && inventory.getHolder() instanceof MenuHolder holder) {
            final String menuId = holder.getId();
            // A disabled menu sends a message and returns before opening, so whatever the player
            // had open stays on screen.
            if (!isMenuEnabled(menuId)) {
                messagesManager.send(player, "menu-disabled");
                return;
            }
            final MenuDefinition def = menuConfigManager.getDefinition(menuId);
            // The sound plays only when a definition exists and its open sound is not blank.
            if (def != null && !def.openSound().isBlank()) {
                MenuActionDispatcher.playSound(player, def.openSound(),
                        def.openSoundVolume(), def.openSoundPitch());
            }
        }
        InventoryCompatibility.open(player, inventory);
    }

    /**
     * Looks in the loaded regions first. When network.enabled is true it falls back to loading
     * from storage, which lets menus show regions held by another server. The action methods below
     * call regionManager.getRegionById directly and do not use this fallback.
     */
    Optional<ProtectionRegion> region(final UUID id) {
        final Optional<ProtectionRegion> local = regionManager.getRegionById(id);
        if (local.isPresent()) return local;
        if (configManager.config().getBoolean("network.enabled", false)) {
            return regionManager.storage().loadRegionById(id);
        }
        return Optional.empty();
    }

    List<ProtectionRegion> playerRegions(final Player player) {
        return regionManager.getRegionsAccessibleBy(player.getUniqueId());
    }

    List<ProtectionRegion> allRegions() {
        return regionManager.getAllRegions();
    }

    /**
     * True for anyone the region counts as a manager, or for holders of the global admin or
     * menu.admin permission. No membership check is involved.
     */
    boolean canManage(final Player player, final ProtectionRegion region) {
        return region.isManager(player.getUniqueId())
                || player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.menu.admin");
    }

    /**
     * Only the region owner or a global admin passes. Managers and the menu.admin permission are
     * not enough.
     */
    boolean canEditOwners(final Player player, final ProtectionRegion region) {
        return region.isOwner(player.getUniqueId())
                || player.hasPermission("axoprotectionblock.admin");
    }

    /**
     * Returns false if any argument is null. Each role needs both the matching base check and an
     * add permission. MEMBER needs canManage plus member.add. CO_OWNER needs canEditOwners plus
     * owner.add. admin satisfies either add permission.
     */
    boolean canSelectPlayers(final Player player, final ProtectionRegion region, final PlayerSelectionRole role) {
        if (player == null || region == null || role == null) return false;
        return switch (role) {
            case MEMBER -> canManage(player, region)
                    && (player.hasPermission("axoprotectionblock.member.add") || player.hasPermission("axoprotectionblock.admin"));
            case CO_OWNER -> canEditOwners(player, region)
                    && (player.hasPermission("axoprotectionblock.owner.add") || player.hasPermission("axoprotectionblock.admin"));
        };
    }

    /**
     * canManage already covers managers, admin and menu.admin. The third clause therefore adds
     * only players who hold both the edit and menu.admin permissions.
     */
    boolean canEditMessages(final Player player, final ProtectionRegion region) {
        return region.isManager(player.getUniqueId())
                || player.hasPermission("axoprotectionblock.admin")
                || (player.hasPermission("axoprotectionblock.edit") && canManage(player, region));
    }

    /**
     * Uses the same rule as canEditOwners: the owner or a global admin.
     */
    boolean canDelete(final Player player, final ProtectionRegion region) {
        return region.isOwner(player.getUniqueId())
                || player.hasPermission("axoprotectionblock.admin");
    }

    /**
     * Holding only admin.backup is enough to open the admin menu.
     */
    boolean canOpenAdmin(final Player player) {
        return player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.menu.admin")
                || player.hasPermission("axoprotectionblock.admin.backup");
    }

    /**
     * Backup actions need admin or admin.backup. No region-level role is checked.
     */
    boolean canManageBackups(final Player player) {
        return player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.admin.backup");
    }

    /**
     * Staff log permissions grant access to every region. Otherwise the player needs the logs
     * permission and must be a manager or member of this region.
     */
    boolean canViewLogs(final Player player, final ProtectionRegion region) {
        return player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.admin.logs")
                || (player.hasPermission("axoprotectionblock.logs")
                && (region.isManager(player.getUniqueId()) || region.isMember(player.getUniqueId())));
    }

    /**
     * The player-level filter permission still needs canViewLogs for this region. The admin
     * variants skip that check.
     */
    boolean canFilterLogs(final Player player, final ProtectionRegion region) {
        return player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.admin.logs.filter")
                || (player.hasPermission("axoprotectionblock.logs.filter") && canViewLogs(player, region));
    }

    /**
     * Rollback checks only global permissions, so any region's logs can be rolled back by a
     * holder.
     */
    boolean canRollbackLogs(final Player player) {
        return player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.admin.rollback");
    }

    ProtectionBackupManager backups() {
        return backupManager;
    }

    ChunkClaimManager chunkClaims() {
        return chunkClaimManager;
    }

    boolean canOpenRecipes(final Player player) {
        return recipeManager.canAccessRecipes(player);
    }

    /**
     * Fills in the default origin and returns to the member list afterwards.
     */
    void requestAddMember(final Player player, final UUID regionId, final boolean adminView, final int page) {
        requestAddMember(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void requestAddMember(final Player player, final UUID regionId, final boolean adminView, final int page,
                          final ProtectionMenuOrigin origin) {
        // The inventory is closed so the player can type in chat. The reply arrives later through
        // the callback below.
        player.closeInventory();
        messagesManager.send(player, "chat-input-member-add");
        // The callback runs after the player answers. The region may have been deleted and
        // permissions may have changed since the prompt, so both are looked up again. If either
        // check fails, only a message is sent and no menu reopens.
        chatInputManager.request(player, (inputPlayer, input) -> {
            final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
            if (optionalRegion.isEmpty()) {
                messagesManager.send(inputPlayer, "region-not-found");
                return;
            }
            final ProtectionRegion region = optionalRegion.get();
            if (!canManage(inputPlayer, region)) {
                messagesManager.send(inputPlayer, "not-owner");
                return;
            }
            // An unresolved name reports player-not-found and reopens the member list. The player
            // must start a new prompt to try again.
            final OfflinePlayer target = resolveOfflinePlayer(input);
            if (target == null) {
                messagesManager.send(inputPlayer, "player-not-found", placeholders(
                        "player", input));
                openMembersMenu(inputPlayer, regionId, adminView, page, origin);
                return;
            }
            // Uses the typed input as the display name when the resolved player has no stored
            // name.
            final String targetName = target.getName() == null ? input : target.getName();
            // addMember returning false is treated as the player already being listed. In that
            // case nothing is saved or logged.
            if (!region.addMember(target.getUniqueId(), targetName)) {
                messagesManager.send(inputPlayer, "member-already-added", placeholders("player", targetName));
            } else {
                regionManager.saveAsync();
                // Flight is refreshed for everyone because a membership change can change who may
                // fly in the region.
                flightManager.refreshAll();
                logManager.log(inputPlayer, region, ProtectionLogAction.MEMBER_ADD,
                        inputPlayer.getLocation(), null, 0, "Miembro agregado: " + targetName);
                messagesManager.send(inputPlayer, "member-added", placeholders("player", targetName));
            }
            // Reopens the member list at member page 0 after either outcome.
            openMembersMenu(inputPlayer, regionId, adminView, page, origin);
        });
    }

    void requestAddGuest(final Player player, final UUID regionId, final boolean adminView,
                         final int page, final ProtectionMenuOrigin origin) {
        requestAddGuest(player, regionId, adminView, page, 0, origin);
    }

    /**
     * Opens no chat prompt and makes no change. It sends the guests-role-disabled message and goes
     * back to the public guest permissions menu at the same pages.
     */
    void requestAddGuest(final Player player, final UUID regionId, final boolean adminView,
                         final int page, final int memberPage, final ProtectionMenuOrigin origin) {
        messagesManager.send(player, "guests-role-disabled");
        openPublicGuestPermissionsMenu(player, regionId, adminView, page, memberPage, origin);
    }

    /**
     * Same flow as requestAddMember, but it checks canEditOwners, adds a co-owner instead of a
     * member, and logs OWNER_ADD.
     */
    void requestAddOwner(final Player player, final UUID regionId, final boolean adminView,
                         final int page, final ProtectionMenuOrigin origin) {
        player.closeInventory();
        messagesManager.send(player, "chat-input-owner-add");
        chatInputManager.request(player, (inputPlayer, input) -> {
            final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
            if (optionalRegion.isEmpty()) {
                messagesManager.send(inputPlayer, "region-not-found");
                return;
            }
            final ProtectionRegion region = optionalRegion.get();
            // The callback checks again against the current region, since ownership can change
            // while the prompt is open.
            if (!canEditOwners(inputPlayer, region)) {
                messagesManager.send(inputPlayer, "no-permission");
                return;
            }
            final OfflinePlayer target = resolveOfflinePlayer(input);
            if (target == null) {
                messagesManager.send(inputPlayer, "player-not-found", placeholders(
                        "player", input));
                openMembersMenu(inputPlayer, regionId, adminView, page, origin);
                return;
            }
            final String targetName = target.getName() == null ? input : target.getName();
            if (!region.addCoOwner(target.getUniqueId(), targetName)) {
                messagesManager.send(inputPlayer, "owner-already-added", placeholders("player", targetName));
            } else {
                regionManager.saveAsync();
                flightManager.refreshAll();
                logManager.log(inputPlayer, region, ProtectionLogAction.OWNER_ADD,
                        inputPlayer.getLocation(), null, 0, "Co-dueño agregado: " + targetName);
                messagesManager.send(inputPlayer, "owner-added", placeholders("player", targetName));
            }
            openMembersMenu(inputPlayer, regionId, adminView, page, origin);
        });
    }

    /**
     * Handles a pick from the player selector, with no chat step. The permission check uses
     * canSelectPlayers, so the role decides both the base rule and the add permission needed.
     */
    void addSelectedPlayer(final Player player, final UUID regionId, final OfflinePlayer target,
                           final PlayerSelectionRole role, final boolean adminView, final int parentPage,
                           final int memberPage, final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canSelectPlayers(player, region, role)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        // Picking yourself is rejected the same way as a missing player, and the selector reopens
        // at page 0. For a null target the name placeholder is an empty string.
        if (target == null || target.getUniqueId().equals(player.getUniqueId())) {
            messagesManager.send(player, "player-not-found", placeholders("player",
                    target == null ? "" : target.getName()));
            openPlayerSelector(player, regionId, role, adminView, parentPage, memberPage, 0, origin);
            return;
        }
        // When no stored name exists, the UUID string is used as the display name.
        final String targetName = target.getName() == null ? target.getUniqueId().toString() : target.getName();
        boolean changed;
        if (role == PlayerSelectionRole.CO_OWNER) {
            changed = region.addCoOwner(target.getUniqueId(), targetName);
            if (!changed) {
                messagesManager.send(player, "owner-already-added", placeholders("player", targetName));
            } else {
                logManager.log(player, region, ProtectionLogAction.OWNER_ADD,
                        player.getLocation(), null, 0, "Co-dueño agregado: " + targetName);
                messagesManager.send(player, "owner-added", placeholders("player", targetName));
            }
        } else {
            changed = region.addMember(target.getUniqueId(), targetName);
            if (!changed) {
                messagesManager.send(player, "member-already-added", placeholders("player", targetName));
            } else {
                logManager.log(player, region, ProtectionLogAction.MEMBER_ADD,
                        player.getLocation(), null, 0, "Miembro agregado: " + targetName);
                messagesManager.send(player, "member-added", placeholders("player", targetName));
            }
        }
        // Saving, refreshing flight and syncing WorldGuard members happen only when a role was
        // actually added, so re-selecting an existing member writes nothing.
        if (changed) {
            regionManager.saveAsync();
            flightManager.refreshAll();
            regionManager.syncWorldGuardMembers(region);
        }
        // Returns to the member list at the page it came from, whether or not anything changed.
        openMembersMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
    }

    void requestRename(final Player player, final UUID regionId, final boolean adminView, final int page) {
        requestRename(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    /**
     * The chat reply becomes the region name exactly as typed. No length or format check happens
     * here.
     */
    void requestRename(final Player player, final UUID regionId, final boolean adminView,
                       final int page, final ProtectionMenuOrigin origin) {
        player.closeInventory();
        messagesManager.send(player, "chat-input-rename");
        chatInputManager.request(player, (inputPlayer, input) -> {
            final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
            if (optionalRegion.isEmpty()) {
                messagesManager.send(inputPlayer, "region-not-found");
                return;
            }
            final ProtectionRegion region = optionalRegion.get();
            // The callback requires both management rights and the rename permission, with admin
            // accepted for the latter. Failing either sends no-permission without reopening.
            if (!canManage(inputPlayer, region)
                    || !(inputPlayer.hasPermission("axoprotectionblock.rename") || inputPlayer.hasPermission("axoprotectionblock.admin"))) {
                messagesManager.send(inputPlayer, "no-permission");
                return;
            }
            region.setName(input);
            regionManager.saveAsync();
            // The log line and the message both read the name back from the region after setName.
            logManager.log(inputPlayer, region, ProtectionLogAction.ADMIN_ACTION,
                    inputPlayer.getLocation(), null, 0, "Protección renombrada: " + region.getName());
            messagesManager.send(inputPlayer, "region-renamed", placeholders("region", region.getName()));
            openProtectionManageMenu(inputPlayer, regionId, adminView, page, origin);
        });
    }

    /**
     * enterMessage picks both the prompt key and which of the two region messages the reply
     * replaces.
     */
    void requestEditMessage(final Player player, final UUID regionId, final boolean adminView,
                            final int page, final ProtectionMenuOrigin origin, final boolean enterMessage) {
        player.closeInventory();
        messagesManager.send(player, enterMessage ? "chat-input-enter-message" : "chat-input-leave-message");
        chatInputManager.request(player, (inputPlayer, input) -> {
            final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
            if (optionalRegion.isEmpty()) {
                messagesManager.send(inputPlayer, "region-not-found");
                return;
            }
            final ProtectionRegion region = optionalRegion.get();
            // The callback checks canEditMessages again at reply time.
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
            logManager.log(inputPlayer, region, ProtectionLogAction.ADMIN_ACTION,
                    inputPlayer.getLocation(), null, 0,
                    enterMessage ? "Mensaje de entrada actualizado" : "Mensaje de salida actualizado");
            messagesManager.send(inputPlayer, "region-message-updated");
            openProtectionManageMenu(inputPlayer, regionId, adminView, page, origin);
        });
    }

    /**
     * Switches the enter or leave message on or off without changing its text. Both message
     * placeholders are localized for the player through messagesManager.plain.
     */
    void toggleMessageEnabled(final Player player, final UUID regionId, final boolean adminView,
                              final int page, final ProtectionMenuOrigin origin, final boolean enterMessage) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canEditMessages(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        final boolean enabled;
        if (enterMessage) {
            // The new value is the inverse of the stored one. It is kept in a variable so the log
            // line and the message report the same state.
            enabled = !region.isEnterMessageEnabled();
            region.setEnterMessageEnabled(enabled);
        } else {
            enabled = !region.isLeaveMessageEnabled();
            region.setLeaveMessageEnabled(enabled);
        }
        regionManager.saveAsync();
        logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION,
                player.getLocation(), null, 0,
                (enterMessage ? "Mensaje de entrada " : "Mensaje de salida ") + (enabled ? "activado" : "desactivado"));
        messagesManager.send(player, "region-message-toggle-updated", placeholders(
                "type", messagesManager.plain(player, enterMessage ? "message-type.enter" : "message-type.leave"),
                "value", messagesManager.plain(player, enabled ? "common.enabled" : "common.disabled")));
        openProtectionManageMenu(player, regionId, adminView, page, origin);
    }

    /**
     * False for null arguments, when the plugin is not AxoProtectionBlock, or when it has no
     * region visualizer. Otherwise the visualizer answers.
     */
    public boolean isViewing(final Player player, final UUID regionId) {
        return player != null && regionId != null && plugin instanceof AxoProtectionBlock axo
                && axo.regionVisualizer() != null && axo.regionVisualizer().isViewing(player, regionId);
    }

    void toggleView(final Player player, final UUID regionId, final boolean adminView,
                    final int page, final ProtectionMenuOrigin origin) {
        final ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        // The pattern match binds axo only when the plugin is an AxoProtectionBlock, so the branch
        // after this check can use it directly.
        if (!(plugin instanceof AxoProtectionBlock axo) || axo.regionVisualizer() == null
                || !axo.regionVisualizer().canView(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        // toggle returns the new state. true picks the region-view message with the region's
        // radius placeholders, and false picks the disabled message.
        final boolean enabled = axo.regionVisualizer().toggle(player, region);
        messagesManager.send(player, enabled ? "region-view" : "region-view-disabled", placeholders(
                "region", region.getName(), "radius", Integer.toString(region.getRadius()),
                "x_radius", Integer.toString(region.getXRadius()), "y_radius", Integer.toString(region.getYRadius()),
                "z_radius", Integer.toString(region.getZRadius())));
        openProtectionManageMenu(player, regionId, adminView, page, origin);
    }

    // Actualiza el botón de límites del menú de gestión abierto cuando la vista empieza o termina.
    public void refreshViewButton(final Player player) {
        // Acts only when the player is online and their top inventory is the "manage" menu. Any
        // other open menu is left alone.
        if (player == null || !player.isOnline()
                || !(player.getOpenInventory().getTopInventory().getHolder() instanceof MenuHolder holder)
                || !"manage".equals(holder.getId())) {
            return;
        }
        try {
            // The manage menu stores its region id as the navigation context. A value that is not
            // a UUID throws, and the catch below ignores it. region() is used here, so regions
            // loaded from storage are also refreshed.
            final UUID regionId = UUID.fromString(holder.navigationContext());
            region(regionId).ifPresent(region -> ProtectionManageMenu.refreshViewButton(
                    this, player, holder, player.getOpenInventory().getTopInventory(), region));
        } catch (IllegalArgumentException ignored) {
            // Menú sin protección asociada.
        }
    }

    /**
     * Switches the hologram flag and then asks the hologram manager, when present, to update the
     * region's hologram.
     */
    void toggleHologram(final Player player, final UUID regionId, final boolean adminView,
                        final int page, final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region) && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "no-permission");
            return;
        }
        final boolean enabled = !region.isHologramEnabled();
        // The flag is stored and saved before the hologram manager runs, so the manager sees the
        // new value.
        region.setHologramEnabled(enabled);
        regionManager.saveAsync();
        if (plugin instanceof org.bralevan.axoprotectionblock.AxoProtectionBlock axo) {
            if (axo.hologramManager() != null) axo.hologramManager().toggleHologram(region);
        }
        logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION,
                player.getLocation(), null, 0,
                "Holograma " + (enabled ? "activado" : "desactivado"));
        messagesManager.send(player, enabled ? "hologram-enabled" : "hologram-disabled",
                placeholders("region", region.getName()));
        openProtectionManageMenu(player, regionId, adminView, page, origin);
    }

    /**
     * The typed reply is used as the admin list's owner filter, starting at page 0. Nothing is
     * checked or converted here.
     */
    void requestAdminSearch(final Player player) {
        player.closeInventory();
        messagesManager.send(player, "chat-input-search-owner");
        chatInputManager.request(player, (inputPlayer, input) -> openAdminMenu(inputPlayer, 0, input));
    }

    void removeMember(final Player player, final UUID regionId, final UUID memberId,
                      final boolean adminView, final int page) {
        removeMember(player, regionId, memberId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void removeMember(final Player player, final UUID regionId, final UUID memberId,
                      final boolean adminView, final int page, final ProtectionMenuOrigin origin) {
        removeMember(player, regionId, memberId, adminView, page, 0, origin);
    }

    /**
     * Reopens the member list at the same member page after both outcomes.
     */
    void removeMember(final Player player, final UUID regionId, final UUID memberId,
                      final boolean adminView, final int page, final int memberPage,
                      final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
            messagesManager.send(player, "not-owner");
            return;
        }
        // The name is read before removal because removeMember drops the entry. Without a stored
        // name the UUID string is shown.
        final String memberName = region.getMembers().getOrDefault(memberId, memberId.toString());
        // When removeMember returns false, nothing is saved or messaged, but the list still
        // reopens.
        if (region.removeMember(memberId)) {
            regionManager.saveAsync();
            flightManager.refreshAll();
            regionManager.syncWorldGuardMembers(region);
            logManager.log(player, region, ProtectionLogAction.MEMBER_REMOVE,
                    player.getLocation(), null, 0, "Miembro eliminado: " + memberName);
            messagesManager.send(player, "member-removed", placeholders("player", memberName));
        }
        openMembersMenuPage(player, regionId, adminView, page, memberPage, origin);
    }

    /**
     * Checks the region, management rights and the member.remove permission before showing the
     * confirmation. The confirm action calls removeMember, which checks only canManage again.
     */
    void openConfirmRemoveMember(final Player player, final UUID regionId, final UUID memberId,
                                 final boolean adminView, final int parentPage, final int memberPage,
                                 final ProtectionMenuOrigin origin) {
        final ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        if (!canManage(player, region)) {
            messagesManager.send(player, "not-owner");
            return;
        }
        if (!(player.hasPermission("axoprotectionblock.member.remove") || player.hasPermission("axoprotectionblock.admin"))) {
            messagesManager.send(player, "no-permission");
            return;
        }
        // The title comes from the member-permissions menu config with a fixed fallback.
        // Cancelling returns to that member's permission menu.
        new ConfirmMenu(menuConfigManager.text(player, "member-permissions", "remove-title", "&8Quitar miembro", Map.of()),
                () -> removeMember(player, regionId, memberId, adminView, parentPage, memberPage, origin),
                () -> openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage, origin))
                .open(this, player);
    }

    void removeGuest(final Player player, final UUID regionId, final UUID guestId,
                     final boolean adminView, final int page, final ProtectionMenuOrigin origin) {
        removeGuest(player, regionId, guestId, adminView, page, 0, origin);
    }

    /**
     * Same shape as removeMember, but for the guest map and with GUEST_REMOVE logging. No
     * WorldGuard sync happens on this path.
     */
    void removeGuest(final Player player, final UUID regionId, final UUID guestId,
                     final boolean adminView, final int page, final int memberPage,
                     final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
            messagesManager.send(player, "not-owner");
            return;
        }
        final String guestName = region.getGuests().getOrDefault(guestId, guestId.toString());
        if (region.removeGuest(guestId)) {
            regionManager.saveAsync();
            flightManager.refreshAll();
            logManager.log(player, region, ProtectionLogAction.GUEST_REMOVE,
                    player.getLocation(), null, 0, "Invitado eliminado: " + guestName);
            messagesManager.send(player, "guest-removed", placeholders("player", guestName));
        }
        openMembersMenuPage(player, regionId, adminView, page, memberPage, origin);
    }

    /**
     * Only owners or admins may remove co-owners. On success it also syncs WorldGuard members. The
     * member list reopens at member page 0.
     */
    void removeCoOwner(final Player player, final UUID regionId, final UUID ownerId,
                       final boolean adminView, final int page, final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canEditOwners(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        final String ownerName = region.getCoOwners().getOrDefault(ownerId, ownerId.toString());
        if (region.removeCoOwner(ownerId)) {
            regionManager.saveAsync();
            flightManager.refreshAll();
            regionManager.syncWorldGuardMembers(region);
            logManager.log(player, region, ProtectionLogAction.OWNER_REMOVE,
                    player.getLocation(), null, 0, "Co-dueño eliminado: " + ownerName);
            messagesManager.send(player, "owner-removed", placeholders("player", ownerName));
        }
        openMembersMenu(player, regionId, adminView, page, origin);
    }

    void toggleFlag(final Player player, final UUID regionId, final ProtectionFlag flag,
                    final boolean adminView, final int page) {
        toggleFlag(player, regionId, flag, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void toggleFlag(final Player player, final UUID regionId, final ProtectionFlag flag, final boolean adminView,
                    final int page, final ProtectionMenuOrigin origin) {
        toggleRegionFlag(player, regionId, flag, () -> openFlagsMenu(player, regionId, adminView, page, origin));
    }

    /**
     * Shared by every region-flag toggle. The reopenMenu callback decides which menu comes back.
     * The checks run in a fixed order: region exists, no purge in progress, management rights,
     * flag available, not globally locked, then the upgrade lock. Only the global-lock branch
     * reopens a menu before returning. The other failures leave the current inventory open.
     */
    private void toggleRegionFlag(final Player player, final UUID regionId, final ProtectionFlag flag,
                                  final Runnable reopenMenu) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        // While a purge is active, all region flag edits are refused, including for admins.
        if (plugin instanceof org.bralevan.axoprotectionblock.AxoProtectionBlock axo
                && axo.purgeManager() != null && axo.purgeManager().isPurgeActive()) {
            messagesManager.send(player, "purge-active-locked");
            return;
        }
        if (!canManage(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        if (configManager.isFlagGloballyLocked(flag)) {
            messagesManager.send(player, "flag-globally-locked");
            reopenMenu.run();
            return;
        }
        final FlagState newState;
        // A flag locked by an upgrade is bought instead of switched. If the unlock fails,
        // handleUnlockResult has already messaged the player and the method stops with the flag
        // unchanged.
        if (upgradeManager != null && upgradeManager.isFlagLocked(region, flag)) {
            final UpgradeManager.UnlockResult unlockResult = upgradeManager.unlockFlag(player, region, flag);
            if (!handleUnlockResult(player, region, flag, unlockResult)) {
                return;
            }
            // A freshly unlocked flag is set straight to its protective value, whatever state it
            // had before.
            newState = FlagState.fromBoolean(flag.protectiveValue());
        } else {
            // The new state is the opposite of the current effective result, so an INHERIT flag
            // that currently resolves to allowed becomes an explicit DENY.
            newState = flagManager.isFlagEffectivelyAllowed(region, flag) ? FlagState.DENY : FlagState.ALLOW;
        }
        region.setFlagState(flag, newState);
        regionManager.saveAsync();
        // WorldGuard is synced after the in-memory change, so it sees the new flag state.
        regionManager.syncWorldGuard(region);
        logManager.log(player, region, ProtectionLogAction.FLAG_CHANGE,
                player.getLocation(), null, 0, flag.name() + " = " + newState);
        // The effective argument is newState == ALLOW, which is only read by flagStateLabel for
        // INHERIT, a state this method never sets.
        messagesManager.send(player, "flag-updated", placeholders("flag",
                messagesManager.plain(player, "flag-label." + flag.name()), "value",
                flagStateLabel(player, newState, newState == FlagState.ALLOW)));
        reopenMenu.run();
    }

    void inheritFlag(final Player player, final UUID regionId, final ProtectionFlag flag,
                     final boolean adminView, final int page, final ProtectionMenuOrigin origin) {
        inheritRegionFlag(player, regionId, flag, () -> openFlagsMenu(player, regionId, adminView, page, origin));
    }

    /**
     * Runs the same checks as toggleRegionFlag except the upgrade lock, so a locked flag can be
     * set to INHERIT without paying.
     */
    private void inheritRegionFlag(final Player player, final UUID regionId, final ProtectionFlag flag,
                                   final Runnable reopenMenu) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (plugin instanceof org.bralevan.axoprotectionblock.AxoProtectionBlock axo
                && axo.purgeManager() != null && axo.purgeManager().isPurgeActive()) {
            messagesManager.send(player, "purge-active-locked");
            return;
        }
        if (!canManage(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        if (configManager.isFlagGloballyLocked(flag)) {
            messagesManager.send(player, "flag-globally-locked");
            reopenMenu.run();
            return;
        }
        region.setFlagState(flag, FlagState.INHERIT);
        regionManager.saveAsync();
        regionManager.syncWorldGuard(region);
        // The effective value is read after INHERIT is stored, so the message shows what the flag
        // now resolves to.
        final boolean effective = flagManager.isFlagEffectivelyAllowed(region, flag);
        logManager.log(player, region, ProtectionLogAction.FLAG_CHANGE,
                player.getLocation(), null, 0, flag.name() + " = INHERIT");
        messagesManager.send(player, "flag-updated", placeholders("flag",
                messagesManager.plain(player, "flag-label." + flag.name()), "value",
                flagStateLabel(player, FlagState.INHERIT, effective)));
        reopenMenu.run();
    }

    void toggleRegionFlagFromDefaultMemberMenu(final Player player, final UUID regionId,
                                               final ProtectionFlag flag, final boolean adminView,
                                               final int parentPage, final int memberPage,
                                               final ProtectionMenuOrigin origin) {
        // Differs from toggleFlag only in the reopen callback, which returns to the default
        // member-flags page the click came from.
        toggleRegionFlag(player, regionId, flag,
                () -> openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin));
    }

    void inheritRegionFlagFromDefaultMemberMenu(final Player player, final UUID regionId,
                                                final ProtectionFlag flag, final boolean adminView,
                                                final int parentPage, final int memberPage,
                                                final ProtectionMenuOrigin origin) {
        inheritRegionFlag(player, regionId, flag,
                () -> openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin));
    }

    void toggleRegionFlagFromPublicGuestMenu(final Player player, final UUID regionId,
                                             final ProtectionFlag flag, final boolean adminView,
                                             final int parentPage, final int memberPage,
                                             final ProtectionMenuOrigin origin) {
        // Changes the region-wide flag but reopens the public guest permissions menu.
        toggleRegionFlag(player, regionId, flag,
                () -> openPublicGuestPermissionsMenu(player, regionId, adminView, parentPage, memberPage, origin));
    }

    void inheritRegionFlagFromPublicGuestMenu(final Player player, final UUID regionId,
                                              final ProtectionFlag flag, final boolean adminView,
                                              final int parentPage, final int memberPage,
                                              final ProtectionMenuOrigin origin) {
        inheritRegionFlag(player, regionId, flag,
                () -> openPublicGuestPermissionsMenu(player, regionId, adminView, parentPage, memberPage, origin));
    }

    void toggleRegionFlagFromMemberMenu(final Player player, final UUID regionId, final UUID memberId,
                                        final ProtectionFlag flag, final boolean adminView,
                                        final int parentPage, final int memberPage,
                                        final ProtectionMenuOrigin origin,
                                        final boolean returnToFlagPermissions) {
        // Changes the region-wide flag, not a per-member override, and reopens that member's
        // permission menu.
        toggleRegionFlag(player, regionId, flag,
                () -> openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage,
                        origin, returnToFlagPermissions));
    }

    void inheritRegionFlagFromMemberMenu(final Player player, final UUID regionId, final UUID memberId,
                                         final ProtectionFlag flag, final boolean adminView,
                                         final int parentPage, final int memberPage,
                                         final ProtectionMenuOrigin origin,
                                         final boolean returnToFlagPermissions) {
        inheritRegionFlag(player, regionId, flag,
                () -> openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage,
                        origin, returnToFlagPermissions));
    }

    /**
     * NOT_REQUIRED lets the toggle go ahead with no message. UNLOCKED sends a success message and
     * also lets it go ahead. INSUFFICIENT_FUNDS stops it. Any other result is reported as the
     * vault being unavailable and also stops it.
     */
    private boolean handleUnlockResult(final Player player, final ProtectionRegion region,
                                       final ProtectionFlag flag, final UpgradeManager.UnlockResult result) {
        if (result == UpgradeManager.UnlockResult.NOT_REQUIRED) {
            return true;
        }
        final Map<String, String> placeholders = upgradePlaceholders(player, region, flag);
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
     * Edits the region's guest-only table rather than its main flags. It accepts only flags that
     * ProtectionFlag marks as public guest permission flags, and it does not sync WorldGuard.
     */
    void togglePublicGuestFlag(final Player player, final UUID regionId, final ProtectionFlag flag,
                               final boolean adminView, final int parentPage, final int memberPage,
                               final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (plugin instanceof org.bralevan.axoprotectionblock.AxoProtectionBlock axo
                && axo.purgeManager() != null && axo.purgeManager().isPurgeActive()) {
            messagesManager.send(player, "purge-active-locked");
            return;
        }
        if (!canManage(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!ProtectionFlag.isPublicGuestPermissionFlag(flag)
                || !protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        if (configManager.isFlagGloballyLocked(flag)) {
            messagesManager.send(player, "flag-globally-locked");
            openPublicGuestPermissionsMenu(player, regionId, adminView, parentPage, memberPage, origin);
            return;
        }
        // Flips the current allowed value and stores it as an explicit boolean.
        final boolean newValue = !region.isPublicGuestFlagAllowed(flag);
        region.setPublicGuestFlag(flag, newValue);
        regionManager.saveAsync();
        final String label = messagesManager.plain(player, "flag-label." + flag.name());
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE,
                player.getLocation(), null, 0, "Permiso público de invitados: " + flag.name() + " = " + newValue);
        messagesManager.send(player, newValue ? "guests-permission-enabled" : "guests-permission-disabled",
                placeholders("permission", label, "flag", label, "value",
                        messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openPublicGuestPermissionsMenu(player, regionId, adminView, parentPage, memberPage, origin);
    }

    /**
     * Uses the same checks as togglePublicGuestFlag. It stores INHERIT and reports the resolved
     * value read back from isPublicGuestFlagAllowed.
     */
    void inheritPublicGuestFlag(final Player player, final UUID regionId, final ProtectionFlag flag,
                                final boolean adminView, final int parentPage, final int memberPage,
                                final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (plugin instanceof org.bralevan.axoprotectionblock.AxoProtectionBlock axo
                && axo.purgeManager() != null && axo.purgeManager().isPurgeActive()) {
            messagesManager.send(player, "purge-active-locked");
            return;
        }
        if (!canManage(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!ProtectionFlag.isPublicGuestPermissionFlag(flag)
                || !protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        if (configManager.isFlagGloballyLocked(flag)) {
            messagesManager.send(player, "flag-globally-locked");
            openPublicGuestPermissionsMenu(player, regionId, adminView, parentPage, memberPage, origin);
            return;
        }
        region.setPublicGuestFlagState(flag, FlagState.INHERIT);
        regionManager.saveAsync();
        final String label = messagesManager.plain(player, "flag-label." + flag.name());
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE,
                player.getLocation(), null, 0,
                "Permiso público de invitados: " + flag.name() + " = INHERIT");
        messagesManager.send(player, "flag-updated", placeholders("flag", label,
                "value", flagStateLabel(player, FlagState.INHERIT, region.isPublicGuestFlagAllowed(flag))));
        openPublicGuestPermissionsMenu(player, regionId, adminView, parentPage, memberPage, origin);
    }

    /**
     * Guest flight has its own stored value rather than a flag entry. It needs only management
     * rights and a block type that allows flight. No purge or global-lock check happens here.
     */
    void togglePublicGuestFlight(final Player player, final UUID regionId, final boolean adminView,
                                 final int parentPage, final int memberPage,
                                 final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!protectionBlockManager.isFlightAllowed(region)) {
            messagesManager.send(player, "flight-not-allowed");
            return;
        }
        final boolean newValue = !region.isPublicGuestFlightAllowed();
        region.setPublicGuestFlightAllowed(newValue);
        regionManager.saveAsync();
        flightManager.refreshAll();
        final String label = messagesManager.plain(player, "flag-label.FLIGHT");
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE,
                player.getLocation(), null, 0, "Vuelo público de invitados = " + newValue);
        messagesManager.send(player, newValue ? "guests-permission-enabled" : "guests-permission-disabled",
                placeholders("permission", label, "flag", label, "value",
                        messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openPublicGuestPermissionsMenu(player, regionId, adminView, parentPage, memberPage, origin);
    }

    void toggleMemberFlag(final Player player, final UUID regionId, final UUID memberId,
                          final ProtectionFlag flag, final boolean adminView, final int parentPage,
                          final int memberPage, final ProtectionMenuOrigin origin) {
        toggleMemberFlag(player, regionId, memberId, flag, adminView, parentPage, memberPage, origin, false);
    }

    /**
     * Edits one member's override. A target who is no longer a member sends the player back to
     * whichever list they came from, chosen by returnToFlagPermissions.
     */
    void toggleMemberFlag(final Player player, final UUID regionId, final UUID memberId,
                          final ProtectionFlag flag, final boolean adminView, final int parentPage,
                          final int memberPage, final ProtectionMenuOrigin origin,
                          final boolean returnToFlagPermissions) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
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
        // Only secondary permission flags can be overridden per member, and only when the region's
        // block type offers them.
        if (!ProtectionFlag.isSecondaryPermissionFlag(flag)
                || !protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        if (configManager.isFlagGloballyLocked(flag)) {
            messagesManager.send(player, "flag-globally-locked");
            openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage,
                    origin, returnToFlagPermissions);
            return;
        }
        // A member with no override is treated as allowed, so the first toggle of an unset flag
        // stores false.
        final boolean currentValue = region.memberFlagValue(memberId, flag).orElse(true);
        final boolean newValue = !currentValue;
        region.setMemberFlag(memberId, flag, newValue);
        regionManager.saveAsync();
        final String memberName = region.getMembers().getOrDefault(memberId, memberId.toString());
        final String label = messagesManager.plain(player, "flag-label." + flag.name());
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE,
                player.getLocation(), null, 0,
                "Permiso de miembro " + memberName + ": " + flag.name() + " = " + newValue);
        messagesManager.send(player, newValue ? "member-permission-enabled" : "member-permission-disabled",
                placeholders("player", memberName, "permission", label, "flag", label, "value",
                        messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage,
                origin, returnToFlagPermissions);
    }

    /**
     * Stores INHERIT for one member's flag. Unlike the toggle, a non-member here returns without
     * reopening any menu.
     */
    void inheritMemberFlag(final Player player, final UUID regionId, final UUID memberId,
                           final ProtectionFlag flag, final boolean adminView, final int parentPage,
                           final int memberPage, final ProtectionMenuOrigin origin,
                           final boolean returnToFlagPermissions) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!region.isMember(memberId)) {
            messagesManager.send(player, "member-not-found", placeholders("player", memberId.toString()));
            return;
        }
        if (!ProtectionFlag.isSecondaryPermissionFlag(flag)
                || !protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        if (configManager.isFlagGloballyLocked(flag)) {
            messagesManager.send(player, "flag-globally-locked");
            openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage,
                    origin, returnToFlagPermissions);
            return;
        }
        region.setMemberFlagState(memberId, flag, FlagState.INHERIT);
        regionManager.saveAsync();
        final String memberName = region.getMembers().getOrDefault(memberId, memberId.toString());
        final String label = messagesManager.plain(player, "flag-label." + flag.name());
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE,
                player.getLocation(), null, 0,
                "Permiso de miembro " + memberName + ": " + flag.name() + " = INHERIT");
        // The message value reads the member's value after INHERIT is stored, with true used when
        // none resolves.
        messagesManager.send(player, "flag-updated", placeholders("flag", label,
                "value", flagStateLabel(player, FlagState.INHERIT,
                        region.memberFlagValue(memberId, flag).orElse(true))));
        openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage,
                origin, returnToFlagPermissions);
    }

    void toggleMemberFlight(final Player player, final UUID regionId, final UUID memberId,
                            final boolean adminView, final int parentPage, final int memberPage,
                            final ProtectionMenuOrigin origin) {
        toggleMemberFlight(player, regionId, memberId, adminView, parentPage, memberPage, origin, false);
    }

    /**
     * Same member and return rules as toggleMemberFlag, applied to the per-member flight value. It
     * also refreshes flight, because the change affects who may fly.
     */
    void toggleMemberFlight(final Player player, final UUID regionId, final UUID memberId,
                            final boolean adminView, final int parentPage, final int memberPage,
                            final ProtectionMenuOrigin origin, final boolean returnToFlagPermissions) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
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
        // An absent value counts as allowed, so the first toggle stores false.
        final boolean currentValue = region.memberFlightValue(memberId).orElse(true);
        final boolean newValue = !currentValue;
        region.setMemberFlightAllowed(memberId, newValue);
        regionManager.saveAsync();
        flightManager.refreshAll();
        final String memberName = region.getMembers().getOrDefault(memberId, memberId.toString());
        final String label = messagesManager.plain(player, "flag-label.FLIGHT");
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE,
                player.getLocation(), null, 0, "Vuelo de miembro " + memberName + " = " + newValue);
        messagesManager.send(player, newValue ? "member-permission-enabled" : "member-permission-disabled",
                placeholders("player", memberName, "permission", label, "flag", label, "value",
                        messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openMemberPermissionsMenu(player, regionId, memberId, adminView, parentPage, memberPage,
                origin, returnToFlagPermissions);
    }

    /**
     * Edits the default that members get when they have no override. Only secondary permission
     * flags offered by the block type can be edited.
     */
    void toggleDefaultMemberFlag(final Player player, final UUID regionId, final ProtectionFlag flag,
                                 final boolean adminView, final int parentPage, final int memberPage,
                                 final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!ProtectionFlag.isSecondaryPermissionFlag(flag)
                || !protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        if (configManager.isFlagGloballyLocked(flag)) {
            messagesManager.send(player, "flag-globally-locked");
            openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
            return;
        }
        // Flips the resolved default and stores it as an explicit value.
        final boolean newValue = !region.isDefaultMemberFlagAllowed(flag);
        region.setDefaultMemberFlag(flag, newValue);
        regionManager.saveAsync();
        final String label = messagesManager.plain(player, "flag-label." + flag.name());
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE,
                player.getLocation(), null, 0,
                "Permiso por defecto de miembros: " + flag.name() + " = " + newValue);
        messagesManager.send(player, newValue
                ? "member-default-permission-enabled" : "member-default-permission-disabled",
                placeholders("permission", label, "flag", label, "value",
                        messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
    }

    void inheritDefaultMemberFlag(final Player player, final UUID regionId, final ProtectionFlag flag,
                                  final boolean adminView, final int parentPage, final int memberPage,
                                  final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!ProtectionFlag.isSecondaryPermissionFlag(flag)
                || !protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        if (configManager.isFlagGloballyLocked(flag)) {
            messagesManager.send(player, "flag-globally-locked");
            openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
            return;
        }
        // Reports the default's resolved value after INHERIT is stored.
        region.setDefaultMemberFlagState(flag, FlagState.INHERIT);
        regionManager.saveAsync();
        final String label = messagesManager.plain(player, "flag-label." + flag.name());
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE,
                player.getLocation(), null, 0,
                "Permiso por defecto de miembros: " + flag.name() + " = INHERIT");
        messagesManager.send(player, "flag-updated", placeholders("flag", label, "value",
                flagStateLabel(player, FlagState.INHERIT, region.isDefaultMemberFlagAllowed(flag))));
        openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
    }

    /**
     * Flight counterpart of the default member flags, gated by the block type's flight allowance
     * rather than by a flag.
     */
    void toggleDefaultMemberFlight(final Player player, final UUID regionId, final boolean adminView,
                                   final int parentPage, final int memberPage,
                                   final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (!protectionBlockManager.isFlightAllowed(region)) {
            messagesManager.send(player, "flight-not-allowed");
            return;
        }
        final boolean newValue = !region.isDefaultMemberFlightAllowed();
        region.setDefaultMemberFlightAllowed(newValue);
        regionManager.saveAsync();
        flightManager.refreshAll();
        final String label = messagesManager.plain(player, "flag-label.FLIGHT");
        logManager.log(player, region, ProtectionLogAction.GUEST_FLAG_CHANGE,
                player.getLocation(), null, 0, "Vuelo por defecto de miembros = " + newValue);
        messagesManager.send(player, newValue
                ? "member-default-permission-enabled" : "member-default-permission-disabled",
                placeholders("permission", label, "flag", label, "value",
                        messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openMemberFlagsMenuPage(player, regionId, adminView, parentPage, memberPage, origin);
    }

    /**
     * Sets the home of whichever region contains the player right now. Needs homes enabled, the
     * sethome or admin permission, and manager rights or admin in that region. It reopens no menu.
     */
    public void setHomeAtPlayerLocation(final Player player) {
        if (!configManager.homesEnabled()) {
            messagesManager.send(player, "home-disabled");
            return;
        }
        if (!player.hasPermission("axoprotectionblock.sethome") && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "no-permission");
            return;
        }
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionAt(player.getLocation());
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!region.isManager(player.getUniqueId()) && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "not-owner");
            return;
        }
        // The stored home is built from the player's current location.
        region.setHomeLocation(org.bralevan.axoprotectionblock.region.RegionLocation.fromLocation(player.getLocation()));
        regionManager.saveAsync();
        logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION,
                player.getLocation(), null, 0, "Home actualizado");
        messagesManager.send(player, "home-set");
    }

    void setHomeAtPlayerLocation(final Player player, final UUID regionId, final boolean adminView, final int page) {
        setHomeAtPlayerLocation(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    /**
     * Menu entry point. The player must be standing inside the region chosen in the menu, because
     * the public overload always acts on the region at the player's location.
     */
    void setHomeAtPlayerLocation(final Player player, final UUID regionId, final boolean adminView,
                                 final int page, final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }

        // A player standing in a different region gets the same region-not-found message as a
        // missing region, and the manage menu is not reopened.
        final ProtectionRegion currentRegion = regionManager.getRegionAt(player.getLocation()).orElse(null);
        if (currentRegion == null || !currentRegion.getId().equals(regionId)) {
            messagesManager.send(player, "region-not-found");
            return;
        }

        // The manage menu reopens even when the inner call refused for lack of permission or with
        // homes disabled.
        setHomeAtPlayerLocation(player);
        openProtectionManageMenu(player, regionId, adminView, page, origin);
    }

    /**
     * Checks, in order, that homes are on, the player's permission, region access (members count
     * only when the config allows them to teleport), and that a home is set.
     */
    public void teleportHome(final Player player, final ProtectionRegion region) {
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
        final org.bralevan.axoprotectionblock.region.RegionLocation homeLocation = region.getHomeLocation();
        if (homeLocation == null) {
            messagesManager.send(player, "home-not-set");
            return;
        }

        if (plugin instanceof org.bralevan.axoprotectionblock.AxoProtectionBlock axo
                && axo.crossServerManager() != null && axo.crossServerManager().config().enabled()) {
            final String targetServerId = region.getServerId();
            final String currentServerId = axo.crossServerManager().currentServerId();
            // With cross-server mode on, a home on another server is handed to the cross-server
            // manager, which returns before any local delay or safety search. A blank id, "local",
            // or an id equal to the current server id (ignoring case) falls through to a local
            // teleport.
            if (targetServerId != null && !targetServerId.isBlank()
                    && !targetServerId.equalsIgnoreCase("local")
                    && !targetServerId.equalsIgnoreCase(currentServerId)) {
                axo.crossServerManager().requestCrossServerTeleport(player, targetServerId, homeLocation);
                return;
            }
        }

        final Location location = homeLocation.toBukkitLocation();
        // A home whose world is not loaded cannot become a Bukkit location, and the player is told
        // the world is missing.
        if (location == null || location.getWorld() == null) {
            messagesManager.send(player, "home-world-missing");
            return;
        }
        startTeleport(player, region, location, "home-teleport");
    }

    /**
     * Searches the player's own regions first. Only players with home.others or admin fall back to
     * searching all regions by the same identifier.
     */
    public void teleportHome(final Player player, final String identifier) {
        Optional<ProtectionRegion> optionalRegion = regionManager.findOwnedRegion(player, identifier);
        if (optionalRegion.isEmpty()
                && (player.hasPermission("axoprotectionblock.home.others")
                || player.hasPermission("axoprotectionblock.admin"))) {
            optionalRegion = regionManager.findRegion(identifier);
        }
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        teleportHome(player, optionalRegion.get());
    }

    /**
     * Uses the region at the player's location. Access is still checked by teleportHome.
     */
    public void teleportHomeAtCurrentRegion(final Player player) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionAt(player.getLocation());
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        teleportHome(player, optionalRegion.get());
    }

    /**
     * Uses the same permission as homes but skips the homes-enabled and access checks, and needs
     * no home to be set.
     */
    public void teleportProtector(final Player player, final ProtectionRegion region) {
        if (!player.hasPermission("axoprotectionblock.home") && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "no-permission");
            return;
        }
        if (plugin instanceof org.bralevan.axoprotectionblock.AxoProtectionBlock axo
                && axo.crossServerManager() != null && axo.crossServerManager().config().enabled()) {
            final String targetServerId = region.getServerId();
            final String currentServerId = axo.crossServerManager().currentServerId();
            if (targetServerId != null && !targetServerId.isBlank()
                    && !targetServerId.equalsIgnoreCase("local")
                    && !targetServerId.equalsIgnoreCase(currentServerId)) {
                // The target is the centre of the block above the protector. A protector at 10,
                // 64, -5 gives 10.5, 65.0, -4.5, keeping the player's current yaw and pitch.
                final org.bralevan.axoprotectionblock.region.RegionLocation protectorLoc =
                        new org.bralevan.axoprotectionblock.region.RegionLocation(region.getWorldName(),
                                region.getProtectorX() + 0.5, region.getProtectorY() + 1.0, region.getProtectorZ() + 0.5,
                                player.getLocation().getYaw(), player.getLocation().getPitch());
                axo.crossServerManager().requestCrossServerTeleport(player, targetServerId, protectorLoc);
                return;
            }
        }

        final World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) {
            messagesManager.send(player, "home-world-missing");
            return;
        }
        final Location location = new Location(
                world,
                region.getProtectorX() + 0.5,
                region.getProtectorY() + 1.0,
                region.getProtectorZ() + 0.5,
                player.getLocation().getYaw(),
                player.getLocation().getPitch()
        );
        startTeleport(player, region, location, "protector-teleport");
    }

    void deleteRegion(final Player player, final UUID regionId, final boolean adminView, final int page) {
        deleteRegion(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    /**
     * Only the owner or an admin may delete. The log entry is written while the region is still
     * registered, then the region is removed and saved, and the player goes back to the list they
     * came from.
     */
    void deleteRegion(final Player player, final UUID regionId, final boolean adminView,
                      final int page, final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canDelete(player, region)) {
            messagesManager.send(player, "not-owner");
            return;
        }
        // The block removal and the item refund are scheduled on the block's region thread. They
        // read the region object captured here, so they still work after removeRegion runs below.
        removeProtectorBlock(player, region, true);
        protectionBlockManager.executeRegionDestroyEvents(player, region);
        discordHook.regionRemoved(player.getName(), region);
        logManager.log(player, region, ProtectionLogAction.REGION_REMOVE,
                player.getLocation(), region.getProtectionBlockMaterial(), 1, "Protección eliminada desde menú");
        regionManager.removeRegion(region);
        regionManager.saveAsync();
        messagesManager.send(player, "region-removed");
        openProtectionParent(player, adminView, page, origin);
    }

    /**
     * The new hidden state is applied through the region manager together with the protection
     * block manager. If that call returns false, the player sees region-not-found and nothing is
     * saved or logged.
     */
    void toggleHidden(final Player player, final UUID regionId, final boolean adminView,
                      final int page, final ProtectionMenuOrigin origin) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!canManage(player, region)) {
            messagesManager.send(player, "not-owner");
            return;
        }
        final boolean hidden = !region.isHidden();
        if (!regionManager.setProtectionBlockHidden(region, hidden, protectionBlockManager)) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        regionManager.saveAsync();
        logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION,
                player.getLocation(), null, 0, "Bloque protector "
                        + (hidden ? "oculto" : "visible"));
        messagesManager.send(player, hidden ? "protection-hidden" : "protection-shown");
        openProtectionManageMenu(player, regionId, adminView, page, origin);
    }

    void toggleFlight(final Player player, final UUID regionId, final boolean adminView,
                      final int page, final ProtectionMenuOrigin origin) {
        toggleFlight(player, regionId, adminView, page, origin, false);
    }

    void toggleFlightFromFlags(final Player player, final UUID regionId, final boolean adminView,
                               final int page, final ProtectionMenuOrigin origin) {
        toggleFlight(player, regionId, adminView, page, origin, true);
    }

    /**
     * Needs the flight permission (or admin), management rights, and a block type that allows
     * flight. reopenFlagsMenu picks the menu that was clicked from.
     */
    private void toggleFlight(final Player player, final UUID regionId, final boolean adminView,
                              final int page, final ProtectionMenuOrigin origin,
                              final boolean reopenFlagsMenu) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        final ProtectionRegion region = optionalRegion.get();
        if (!player.hasPermission("axoprotectionblock.flight")
                && !player.hasPermission("axoprotectionblock.admin")) {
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

        // Flips the flag. The log line and message then read the stored value back, so they report
        // the state after the change.
        region.setFlightEnabled(!region.isFlightEnabled());
        regionManager.saveAsync();
        flightManager.refreshAll();
        logManager.log(player, region, ProtectionLogAction.FLAG_CHANGE,
                player.getLocation(), null, 0, "Vuelo = " + region.isFlightEnabled());
        messagesManager.send(player, region.isFlightEnabled() ? "flight-enabled" : "flight-disabled");
        if (reopenFlagsMenu) {
            openFlagsMenu(player, regionId, adminView, page, origin);
        } else {
            openProtectionManageMenu(player, regionId, adminView, page, origin);
        }
    }

    /**
     * Closes the menu so the help text sent to chat can be read.
     */
    void openHelp(final Player player) {
        player.closeInventory();
        CommandHelpUtil.sendHelp(player, configManager, messagesManager);
    }

    /**
     * Permission to filter is checked once, before the prompt. The callback runs with whatever
     * filter the logs menu had, and each outcome reopens the logs at log page 0.
     */
    void requestLogPlayerFilter(final Player player, final UUID regionId, final boolean adminView,
                                final int page, final ProtectionMenuOrigin origin,
                                final ProtectionLogFilter filter) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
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
            final ProtectionLogFilter resolvedFilter = filter == null ? ProtectionLogFilter.empty() : filter;
            // A clear keyword removes only the player part of the filter and keeps any date range.
            if (isClearInput(input)) {
                openLogsMenu(inputPlayer, regionId, adminView, page, origin, 0, resolvedFilter.clearPlayer());
                return;
            }

            final OfflinePlayer target = resolveOfflinePlayer(input);
            // An unknown name keeps the previous filter unchanged.
            if (target == null) {
                messagesManager.send(inputPlayer, "player-not-found", placeholders("player", input));
                openLogsMenu(inputPlayer, regionId, adminView, page, origin, 0, resolvedFilter);
                return;
            }

            final String targetName = target.getName() == null ? input : target.getName();
            openLogsMenu(inputPlayer, regionId, adminView, page, origin, 0,
                    resolvedFilter.withPlayer(target.getUniqueId(), targetName));
        });
    }

    /**
     * Same prompt flow as the player filter, but the reply is parsed as a date or range using the
     * configured logs date format.
     */
    void requestLogDateFilter(final Player player, final UUID regionId, final boolean adminView,
                              final int page, final ProtectionMenuOrigin origin,
                              final ProtectionLogFilter filter) {
        final Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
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
            final ProtectionLogFilter resolvedFilter = filter == null ? ProtectionLogFilter.empty() : filter;
            if (isClearInput(input)) {
                openLogsMenu(inputPlayer, regionId, adminView, page, origin, 0, resolvedFilter.clearDate());
                return;
            }

            // An empty result means the text did not parse. The player is told, and the old filter
            // is kept.
            final Optional<ProtectionLogDateRange> dateRange = ProtectionLogDateParser.parse(
                    input, configManager.logsDateFormat());
            if (dateRange.isEmpty()) {
                messagesManager.send(inputPlayer, "logs-filter-date-invalid");
                openLogsMenu(inputPlayer, regionId, adminView, page, origin, 0, resolvedFilter);
                return;
            }

            final ProtectionLogDateRange range = dateRange.get();
            // The parsed range is stored as epoch milliseconds from and to.
            openLogsMenu(inputPlayer, regionId, adminView, page, origin, 0,
                    resolvedFilter.withDateRange(range.fromEpochMillis(), range.toEpochMillis()));
        });
    }

    /**
     * Checks the region, rollback permission and the entry's action before showing the
     * confirmation. The confirm action runs these checks again in rollbackLogEntry.
     */
    void openConfirmRollback(final Player player, final UUID regionId, final boolean adminView,
                             final int page, final ProtectionMenuOrigin origin,
                             final ProtectionLogFilter filter, final ProtectionLogEntry entry) {
        final ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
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

        new ConfirmMenu(menuConfigManager.text(player, "logs", "rollback-title", "&8Confirmar rollback", Map.of()),
                () -> rollbackLogEntry(player, regionId, adminView, page, origin, filter, entry),
                () -> openLogsMenu(player, regionId, adminView, page, origin, 0, filter)).open(this, player);
    }

    /**
     * The backup permission is checked before the region lookup. The completion callback hops to
     * the player's entity thread before reopening, since it may be called from another thread.
     */
    void createBackupFromMenu(final Player player, final UUID regionId, final boolean adminView,
                              final int page, final ProtectionMenuOrigin origin, final int backupPage) {
        if (!canManageBackups(player)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        final ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        backupManager.createManualBackup(player, region, () -> schedulerAdapter.runAtEntity(player,
                () -> openBackupsMenu(player, regionId, adminView, page, origin, backupPage)));
    }

    void openConfirmRestoreBackup(final Player player, final UUID regionId, final String backupId,
                                  final boolean adminView, final int page,
                                  final ProtectionMenuOrigin origin, final int backupPage) {
        if (!canManageBackups(player)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        final ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        // Confirming calls restoreBackup and then reopens the backups list right away. Cancelling
        // only reopens the list.
        new ConfirmMenu(menuConfigManager.text(player, "backups", "restore-title", "&8Restaurar backup", Map.of()),
                () -> {
                    backupManager.restoreBackup(player, region, backupId);
                    openBackupsMenu(player, regionId, adminView, page, origin, backupPage);
                },
                () -> openBackupsMenu(player, regionId, adminView, page, origin, backupPage)).open(this, player);
    }

    /**
     * Runs when the confirmation is accepted, so the region and permission are checked again. The
     * world edit runs on the block's region thread, chosen by x and z. The result message and
     * reopen then run on the player's entity thread.
     */
    private void rollbackLogEntry(final Player player, final UUID regionId, final boolean adminView,
                                  final int page, final ProtectionMenuOrigin origin,
                                  final ProtectionLogFilter filter, final ProtectionLogEntry entry) {
        final ProtectionRegion region = regionManager.getRegionById(regionId).orElse(null);
        if (region == null) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        if (!canRollbackLogs(player)) {
            messagesManager.send(player, "no-permission");
            return;
        }
        final org.bukkit.World world = Bukkit.getWorld(entry.world());
        if (world == null) {
            messagesManager.send(player, "logs-rollback-world-missing");
            openLogsMenu(player, regionId, adminView, page, origin, 0, filter);
            return;
        }

        schedulerAdapter.runAtBlock(world, entry.x(), entry.z(), () -> {
            final Location location = new Location(world, entry.x(), entry.y(), entry.z());
            // Each supported action is undone by its inverse. Any other action yields false.
            // isRollbackSupported must list the same four cases, or the confirm screen would allow
            // entries that always fail here.
            final boolean success = switch (entry.action()) {
                case BLOCK_BREAK -> rollbackBlockBreak(world, entry);
                case BLOCK_PLACE -> rollbackBlockPlace(world, entry);
                case CONTAINER_TAKE -> rollbackContainerTake(world, entry);
                case CONTAINER_PUT -> rollbackContainerPut(world, entry);
                default -> false;
            };
            // Only a successful rollback is logged, at the entry's own coordinates.
            if (success) {
                logManager.log(player, region, ProtectionLogAction.ADMIN_ACTION,
                        location, null, 0, "Rollback de log: " + entry.id());
            }
            schedulerAdapter.runAtEntity(player, () -> {
                messagesManager.send(player, success ? "logs-rollback-success" : "logs-rollback-failed");
                openLogsMenu(player, regionId, adminView, page, origin, 0, filter);
            });
        });
    }

    /**
     * Puts the logged material back with physics off, replacing whatever block is there now.
     * Unknown names, non-block materials and air are refused.
     */
    private boolean rollbackBlockBreak(final org.bukkit.World world, final ProtectionLogEntry entry) {
        final org.bukkit.Material material = org.bukkit.Material.matchMaterial(entry.material());
        if (material == null || !material.isBlock() || material.isAir()) {
            return false;
        }
        world.getBlockAt(entry.x(), entry.y(), entry.z()).setType(material, false);
        return true;
    }

    /**
     * Removes the block only if it still has the logged material, so a spot that was changed later
     * is left untouched and reported as failed.
     */
    private boolean rollbackBlockPlace(final org.bukkit.World world, final ProtectionLogEntry entry) {
        final org.bukkit.Material material = org.bukkit.Material.matchMaterial(entry.material());
        if (material == null || !material.isBlock()) {
            return false;
        }
        final org.bukkit.block.Block block = world.getBlockAt(entry.x(), entry.y(), entry.z());
        if (block.getType() != material) {
            return false;
        }
        block.setType(org.bukkit.Material.AIR, false);
        return true;
    }

    /**
     * Puts the taken items back. canFit runs first so addItem either fits everything or is not
     * called. The empty leftover map from addItem means every item went in.
     */
    private boolean rollbackContainerTake(final org.bukkit.World world, final ProtectionLogEntry entry) {
        final org.bukkit.Material material = org.bukkit.Material.matchMaterial(entry.material());
        final Inventory inventory = containerInventory(world, entry);
        if (material == null || material.isAir() || inventory == null || entry.amount() <= 0) {
            return false;
        }
        if (!canFit(inventory, material, entry.amount())) {
            return false;
        }
        return inventory.addItem(new ItemStack(material, entry.amount())).isEmpty();
    }

    /**
     * Takes the put items back out. removeFromInventory removes nothing unless the full amount is
     * present.
     */
    private boolean rollbackContainerPut(final org.bukkit.World world, final ProtectionLogEntry entry) {
        final org.bukkit.Material material = org.bukkit.Material.matchMaterial(entry.material());
        final Inventory inventory = containerInventory(world, entry);
        if (material == null || material.isAir() || inventory == null || entry.amount() <= 0) {
            return false;
        }
        return removeFromInventory(inventory, material, entry.amount());
    }

    /**
     * Tries the Container block state first and then any block state that is an InventoryHolder.
     * It returns null for blocks with no inventory, which the callers treat as failure.
     */
    private Inventory containerInventory(final org.bukkit.World world, final ProtectionLogEntry entry) {
        final org.bukkit.block.Block block = world.getBlockAt(entry.x(), entry.y(), entry.z());
        if (block.getState() instanceof Container container) {
            return container.getInventory();
        }
        if (block.getState() instanceof org.bukkit.inventory.InventoryHolder holder) {
            return holder.getInventory();
        }
        return null;
    }

    /**
     * Uses two passes so nothing is removed unless the whole amount exists. Items are matched by
     * type only. Example: removing 10 from stacks of 6 and 8 gives -4 after the counting pass. The
     * second pass then clears the 6-stack and leaves 4 in the other.
     */
    private boolean removeFromInventory(final Inventory inventory,
                                        final org.bukkit.Material material,
                                        final int amount) {
        int remaining = amount;
        for (final ItemStack itemStack : inventory.getContents()) {
            if (itemStack == null || itemStack.getType() != material) {
                continue;
            }
            remaining -= itemStack.getAmount();
        }
        if (remaining > 0) {
            return false;
        }

        remaining = amount;
        // The slot loop stops as soon as the amount is covered.
        for (int slot = 0; slot < inventory.getSize() && remaining > 0; slot++) {
            final ItemStack itemStack = inventory.getItem(slot);
            if (itemStack == null || itemStack.getType() != material) {
                continue;
            }
            final int remove = Math.min(remaining, itemStack.getAmount());
            itemStack.setAmount(itemStack.getAmount() - remove);
            remaining -= remove;
            if (itemStack.getAmount() <= 0) {
                // Emptied stacks are set to null rather than left at amount 0.
                inventory.setItem(slot, null);
            } else {
                inventory.setItem(slot, itemStack);
            }
        }
        return true;
    }

    /**
     * Adds up free space over storage slots only. An empty slot counts a full stack and a
     * same-type stack counts its headroom. Example, max 64 and 100 items: an empty slot leaves 36,
     * and a stack of 40 adds 24, leaving 12. Item metadata is ignored.
     */
    private boolean canFit(final Inventory inventory, final org.bukkit.Material material, final int amount) {
        int remaining = amount;
        final int maxStack = material.getMaxStackSize();
        for (final ItemStack itemStack : inventory.getStorageContents()) {
            if (itemStack == null || itemStack.getType().isAir()) {
                remaining -= maxStack;
            } else if (itemStack.getType() == material) {
                remaining -= Math.max(0, maxStack - itemStack.getAmount());
            }
            if (remaining <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether the logs menu may offer a rollback. A null entry is never supported.
     */
    boolean isRollbackSupported(final ProtectionLogEntry entry) {
        if (entry == null) {
            return false;
        }
        return switch (entry.action()) {
            case BLOCK_BREAK, BLOCK_PLACE, CONTAINER_TAKE, CONTAINER_PUT -> true;
            default -> false;
        };
    }

    /**
     * Runs at HIGHEST priority and cancels every click while a menu is the top inventory,
     * including clicks in the player's own inventory below it. This stops shift-clicks from moving
     * items into or out of the menu.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(final InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof MenuHolder holder)) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // After cancelling, only raw slots inside the top inventory go on to dispatch. Slots below
        // it and outside-window clicks are ignored.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            return;
        }
        // The dispatch is wrapped by MenuActionDispatcher.runMenuClick rather than called
        // directly.
        MenuActionDispatcher.runMenuClick(() -> dispatchMenuClick(player, holder, event));
    }

    /**
     * Actions defined in the menu config for the clicked slot run first. If they return false, the
     * holder's own click handler is skipped. Without a definition or a configured item for the
     * slot, the holder handles the click alone.
     */
    private void dispatchMenuClick(final Player player, final MenuHolder holder, final InventoryClickEvent event) {
        final MenuDefinition def = menuConfigManager.getDefinition(holder.getId());
        if (def != null) {
            final Optional<MenuItemDefinition> itemOpt = def.itemAtSlot(event.getRawSlot());
            if (itemOpt.isPresent()) {
                final boolean allowed = MenuActionDispatcher.execute(player, itemOpt.get(), holder.getPlaceholders());
                if (!allowed) return;
            }
        }
        holder.handleClick(player, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(final InventoryDragEvent event) {
        // Cancels the whole drag whenever a menu is the top inventory, even if every dragged slot
        // is in the player's own inventory.
        if (event.getView().getTopInventory().getHolder() instanceof MenuHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(final InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof MenuHolder) {
        }
    }

    /**
     * The safety search reads blocks at the target, so it runs on the target's location thread.
     * The result is then passed to the player's entity thread to start the teleport.
     */
    private void startTeleport(final Player player, final ProtectionRegion region, final Location target,
                               final String successMessageKey) {
        if (target == null || target.getWorld() == null) {
            messagesManager.send(player, "home-world-missing");
            return;
        }

        schedulerAdapter.runAtLocation(target, () -> {
            final Optional<Location> safeTarget = resolveSafeTeleportLocation(region, target);
            schedulerAdapter.runAtEntity(player, () -> beginTeleport(player, region, target, safeTarget, successMessageKey));
        });
    }

    /**
     * Runs on the player's entity thread. It sets up the wait and the token that lets a newer
     * teleport request replace this one.
     */
    private void beginTeleport(final Player player, final ProtectionRegion region, final Location target,
                               final Optional<Location> safeTarget, final String successMessageKey) {
        if (!player.isOnline()) {
            return;
        }
        if (safeTarget.isEmpty()) {
            messagesManager.send(player, "teleport-unsafe", placeholders("region", region.getName()));
            return;
        }

        player.closeInventory();
        final int delaySeconds = configManager.teleportDelaySeconds();
        final Location origin = player.getLocation();
        // nanoTime makes each request's token different. A later request overwrites the map entry,
        // so the older runnable fails the remove(key, value) check and does nothing.
        final long token = System.nanoTime();
        pendingTeleports.put(player.getUniqueId(), token);
        // The countdown message is sent only when there is a delay.
        if (delaySeconds > 0) {
            messagesManager.send(player, "teleport-start", placeholders(
                    "seconds", Integer.toString(delaySeconds),
                    "region", region.getName()));
        }

        // Runs once the delay ends. The token is removed before the movement check, so a cancelled
        // teleport also clears its entry.
        final Runnable teleport = () -> {
            // Skip if a newer teleport replaced this one.
            if (!pendingTeleports.remove(player.getUniqueId(), token)) {
                return;
            }
            if (!player.isOnline()) {
                return;
            }
            // Movement is measured only when there was a delay. Any change of block or world
            // cancels it, while turning the head does not.
            if (delaySeconds > 0 && hasChangedBlock(origin, player.getLocation())) {
                messagesManager.send(player, "teleport-cancelled");
                return;
            }
            // Safety is checked again at the target, since blocks may have changed during the
            // delay.
            schedulerAdapter.runAtLocation(target, () -> {
                Optional<Location> refreshedTarget = resolveSafeTeleportLocation(region, target);
                schedulerAdapter.runAtEntity(player, () -> finishTeleport(player, region, refreshedTarget, successMessageKey));
            });
        };

        if (delaySeconds > 0) {
            // The delay is converted to ticks at 20 per second, so 3 seconds schedules 60 ticks.
            schedulerAdapter.runDelayedAtEntity(player, teleport, delaySeconds * 20L);
        } else {
            schedulerAdapter.runAtEntity(player, teleport);
        }
    }

    /**
     * Called on the player's entity thread with the safe target found again after any delay.
     */
    private void finishTeleport(final Player player, final ProtectionRegion region,
                                final Optional<Location> refreshedTarget, final String successMessageKey) {
        if (!player.isOnline()) {
            return;
        }
        if (refreshedTarget.isEmpty()) {
            messagesManager.send(player, "teleport-unsafe", placeholders("region", region.getName()));
            return;
        }

        // TeleportUtil.teleport returns a future. Its result is handled back on the player's
        // entity thread before any message is sent.
        TeleportUtil.teleport(player, refreshedTarget.get(), PlayerTeleportEvent.TeleportCause.PLUGIN)
                .thenAccept(success -> schedulerAdapter.runAtEntity(player, () -> {
                    if (success) {
                        messagesManager.send(player, successMessageKey,
                                placeholders("region", region.getName()));
                    } else {
                        messagesManager.send(player, "home-teleport-failed");
                    }
                }));
    }

    /**
     * The preferred point must lie inside the region even when safe teleport is off. With it off,
     * that point is used as is. A safe preferred point is kept with its exact coordinates, and
     * only otherwise does the search below run.
     */
    private Optional<Location> resolveSafeTeleportLocation(final ProtectionRegion region, final Location preferred) {
        if (preferred == null || preferred.getWorld() == null) {
            return Optional.empty();
        }
        if (!isInsideRegion(region, preferred)) {
            return Optional.empty();
        }
        if (!configManager.safeTeleport()) {
            return Optional.of(preferred);
        }
        if (isSafe(preferred)) {
            return Optional.of(preferred);
        }

        // Search outward in square rings (radius up to 3) for a safe spot inside the region.
        final World world = preferred.getWorld();
        final int baseX = preferred.getBlockX();
        final int baseY = preferred.getBlockY();
        final int baseZ = preferred.getBlockZ();
        final int minY = world.getMinHeight() + 1;
        final int maxY = world.getMaxHeight() - 2;
        // Radius 0 first tries the same column at other heights. Each higher radius checks only
        // its ring cells, where at least one offset equals ±radius, so radius 2 checks 16 cells
        // per height. Counting every height, up to 343 candidates are tried.
        for (int radius = 0; radius <= 3; radius++) {
            for (int yOffset = -2; yOffset <= 4; yOffset++) {
                // Heights run from 2 below to 4 above the base and are clamped to the world's
                // limits, so near those limits the same height can be tried more than once.
                final int y = Math.max(minY, Math.min(maxY, baseY + yOffset));
                for (int xOffset = -radius; xOffset <= radius; xOffset++) {
                    for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                        if (radius > 0
                                && Math.abs(xOffset) != radius
                                && Math.abs(zOffset) != radius) {
                            continue;
                        }
                        // Candidates stand at block centres at an integer height and keep the
                        // original facing.
                        final Location candidate = new Location(world,
                                baseX + xOffset + 0.5,
                                y,
                                baseZ + zOffset + 0.5,
                                preferred.getYaw(),
                                preferred.getPitch());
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
     * Checks containment with block coordinates and the world name. Null region, location or world
     * counts as outside.
     */
    private boolean isInsideRegion(final ProtectionRegion region, final Location location) {
        return region != null
                && location != null
                && location.getWorld() != null
                && region.contains(location.getWorld().getName(),
                location.getBlockX(),
                location.getBlockY(),
                location.getBlockZ());
    }

    private boolean isSafe(final Location location) {
        final World world = location.getWorld();
        if (world == null) {
            return false;
        }
        // The feet must be strictly above the world floor and below the top limit minus one, so
        // the head block also fits.
        if (location.getY() <= world.getMinHeight() || location.getY() >= world.getMaxHeight() - 1) {
            return false;
        }

        final Block feet = location.getBlock();
        final Block head = feet.getRelative(BlockFace.UP);
        final Block below = feet.getRelative(BlockFace.DOWN);
        // Feet and head must be passable and not liquid, and the block below must be solid and not
        // liquid. None of the three blocks may be one of the types isDangerous rejects.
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
     * Missing locations or worlds count as moved, so a delayed teleport with unknown positions is
     * cancelled rather than carried out.
     */
    private boolean hasChangedBlock(final Location origin, final Location current) {
        if (origin == null || current == null || origin.getWorld() == null || current.getWorld() == null) {
            return true;
        }
        return !origin.getWorld().equals(current.getWorld())
                || origin.getBlockX() != current.getBlockX()
                || origin.getBlockY() != current.getBlockY()
                || origin.getBlockZ() != current.getBlockZ();
    }

    private boolean isClearInput(final String input) {
        if (input == null) {
            return false;
        }
        return switch (input.trim().toLowerCase(Locale.ROOT)) {
            case "clear", "limpiar", "none", "ninguno", "all", "todos" -> true;
            default -> false;
        };
    }

    /**
     * Checked for the feet, the head and the block below. A magma block, for example, makes an
     * otherwise solid floor unsafe.
     */
    private boolean isDangerous(final Block block) {
        final org.bukkit.Material type = block.getType();
        return type == org.bukkit.Material.LAVA
                || type == org.bukkit.Material.FIRE
                || type == org.bukkit.Material.SOUL_FIRE
                || type == org.bukkit.Material.CAMPFIRE
                || type == org.bukkit.Material.SOUL_CAMPFIRE
                || type == org.bukkit.Material.CACTUS
                || type == org.bukkit.Material.MAGMA_BLOCK
                || type == org.bukkit.Material.POWDER_SNOW;
    }

    private OfflinePlayer resolveOfflinePlayer(final String playerName) {
        return KnownPlayerResolver.resolve(playerName);
    }

    /**
     * Runs on the protector's region thread, chosen by world name and x and z. If the world is not
     * loaded, nothing is cleared and no item is returned.
     */
    private void removeProtectorBlock(final Player receiver, final ProtectionRegion region, final boolean returnItem) {
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            final org.bukkit.World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }
            final Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            protectionBlockManager.clearProtectionBlock(block, region.getProtectionBlockMaterial());
            // The online check runs on the block thread. The refund then hops to the receiver's
            // entity thread, since it edits the player's inventory.
            if (returnItem && receiver != null && receiver.isOnline()) {
                schedulerAdapter.runAtEntity(receiver, () -> returnProtectionItem(receiver, region));
            }
        });
    }

    /**
     * Chunk claims and block types marked noDrop get no item back. Otherwise a fresh protection
     * block item for this region is created and given to the player.
     */
    private void returnProtectionItem(final Player receiver, final ProtectionRegion region) {
        if (region.isChunkClaim()) {
            return;
        }

        final ProtectionBlockType blockType = protectionBlockManager.findType(region).orElse(null);
        if (blockType != null && blockType.behaviour().noDrop()) {
            return;
        }

        final ItemStack drop = protectionBlockManager.createProtectionBlock(region.getOwnerName(), region);
        final Map<Integer, ItemStack> leftovers = receiver.getInventory().addItem(drop);
        // Whatever does not fit in the player's inventory is dropped at their feet.
        leftovers.values().forEach(leftover -> receiver.getWorld().dropItemNaturally(receiver.getLocation(), leftover));
    }

    /**
     * Reads the arguments as key, value pairs. A trailing key with no value is ignored, and a
     * repeated key keeps its last value. Example: ("player", "Ann", "flag") gives {player=Ann}.
     */
    Map<String, String> placeholders(final String... values) {
        final Map<String, String> placeholders = new HashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            placeholders.put(values[index], values[index + 1]);
        }
        return placeholders;
    }

    /**
     * Cost shows "0" for admins or without an upgrade manager. Balance shows "0" only when there
     * is no upgrade manager.
     */
    private Map<String, String> upgradePlaceholders(final Player player, final ProtectionRegion region,
                                                    final ProtectionFlag flag) {
        return placeholders(
                "region", region.getName(),
                "flag", messagesManager.plain(player, "flag-label." + flag.name()),
                "cost", upgradeManager == null || player.hasPermission("axoprotectionblock.admin")
                        ? "0"
                        : upgradeManager.formattedCost(flag),
                "balance", upgradeManager == null ? "0" : upgradeManager.formattedBalance(player));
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

    /**
     * Removes flags hidden for this menu id from the flags the block type offers. Stream.toList
     * returns an unmodifiable list.
     */
    List<ProtectionFlag> availableFlags(final ProtectionRegion region, final String menuId) {
        return protectionBlockManager.availableFlags(region).stream()
                .filter(flag -> !menuConfigManager.isFlagHidden(menuId, flag))
                .toList();
    }

    /**
     * The content area ends where the bottom row starts, so flags are never placed on the
     * navigation row.
     */
    int reserveFlagContentSlot(final Inventory inventory, final Set<Integer> occupiedSlots,
                               final int preferredSlot) {
        return reserveFlagContentSlot(lastRowStart(inventory), occupiedSlots, preferredSlot);
    }

    /**
     * Set.add both tests and reserves a slot, so occupiedSlots is changed. The preferred slot is
     * used if it lies within [0, contentLimit) and is free. Otherwise the first free slot from 0
     * is used, and -1 means the content area is full. Example: limit 45, occupied {10}, preferred
     * 10 gives 0.
     */
    static int reserveFlagContentSlot(final int contentLimit, final Set<Integer> occupiedSlots,
                                      final int preferredSlot) {
        if (preferredSlot >= 0 && preferredSlot < contentLimit
                && occupiedSlots.add(preferredSlot)) {
            return preferredSlot;
        }
        for (int slot = 0; slot < contentLimit; slot++) {
            if (occupiedSlots.add(slot)) {
                return slot;
            }
        }
        return -1;
    }

    boolean isFlagLocked(final ProtectionRegion region, final ProtectionFlag flag) {
        return upgradeManager != null && upgradeManager.isFlagLocked(region, flag);
    }

    boolean isFlagGloballyLocked(final ProtectionFlag flag) {
        return configManager.isFlagGloballyLocked(flag);
    }

    boolean isFlagEffectivelyAllowed(final ProtectionRegion region, final ProtectionFlag flag) {
        return flagManager.isFlagEffectivelyAllowed(region, flag);
    }

    /**
     * A null flag stands for flight and INVINCIBLE has its own label. Every other flag uses the
     * generic action label.
     */
    String flagBehaviorLabel(final Player player, final ProtectionFlag flag) {
        final String key = flag == null
                ? "flight"
                : flag == ProtectionFlag.INVINCIBLE ? "invincible" : "action";
        return messagesManager.plain(player, "flag-behavior." + key);
    }

    /**
     * effectiveAllowed is read only for INHERIT, which shows the inherited label followed by the
     * resolved enabled or disabled text in parentheses. ALLOW and DENY ignore it.
     */
    String flagStateLabel(final Player player, final FlagState state, final boolean effectiveAllowed) {
        if (state == FlagState.INHERIT) {
            return messagesManager.plain(player, "common.inherited") + " ("
                    + messagesManager.plain(player, effectiveAllowed
                    ? "common.enabled" : "common.disabled") + ")";
        }
        return messagesManager.plain(player, state == FlagState.ALLOW
                ? "common.enabled" : "common.disabled");
    }

    String flagUpgradeCost(final ProtectionFlag flag) {
        return upgradeManager == null ? "0" : upgradeManager.formattedCost(flag);
    }

    String playerBalance(final Player player) {
        return upgradeManager == null ? "0" : upgradeManager.formattedBalance(player);
    }

    boolean isFlightAvailable(final ProtectionRegion region) {
        return protectionBlockManager.isFlightAllowed(region);
    }

    JavaPlugin plugin() {
        return plugin;
    }

    public ProtectionBlockManager protectionBlockManager() {
        return protectionBlockManager;
    }

    /**
     * Content rows are the minimum slots divided by 9, rounded up and kept between 2 and 5, plus
     * one navigation row. The result is the larger of that and the configured size, clamped to
     * 27–54 and rounded down to a multiple of 9. Examples: config 27 with 20 slots gives 36, 0
     * slots gives 27, and config 50 gives 45.
     */
    private int inventorySizeForContent(final int configuredSize, final int minimumContentSlots) {
        final int contentRows = Math.max(2, Math.min(5, Math.ceilDiv(Math.max(0, minimumContentSlots), 9)));
        final int requiredSize = (contentRows + 1) * 9;
        final int size = Math.max(configuredSize, requiredSize);
        final int clamped = Math.max(27, Math.min(54, size));
        return (clamped / 9) * 9;
    }
}
