/*
 * Builds and drives the plugin's chest menus and carries out every action those menus trigger:
 * adding and removing members and co-owners, renaming, toggling flags, flight and block
 * visibility, deleting regions, setting homes and teleporting. Each action fetches the region
 * again by id and re-checks permissions. It then changes the region, calls
 * regionManager.saveAsync, sends a message key and reopens the matching menu, so a region removed
 * while a menu was open only yields region-not-found. Actions that need typed text close the
 * inventory and give ChatInputManager a callback that repeats the same checks when the input
 * arrives. Teleports alternate between the target's location scheduler and the player's entity
 * scheduler. Safety is resolved at the destination, a per-player token in pendingTeleports guards
 * the delayed step, and safety is resolved again just before teleportAsync.
 */
package org.bralevan.axoprotectionblock.menu;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.flight.FlightManager;
import org.bralevan.axoprotectionblock.hook.DiscordHook;
import org.bralevan.axoprotectionblock.recipe.ProtectionRecipeManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionLocation;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.CommandHelpUtil;
import org.bralevan.axoprotectionblock.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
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
 * The click and drag handlers below only cancel menu interactions once an instance is registered
 * as a Bukkit listener; opening a menu does not depend on that registration.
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
    private final ChatInputManager chatInputManager;
    private final MenuConfigManager menuConfigManager;
    // Latest teleport token per player; a newer request invalidates older pending ones.
    private final ConcurrentMap<UUID, Long> pendingTeleports = new ConcurrentHashMap<>();

    public MenuManager(JavaPlugin plugin, ConfigManager configManager, MessagesManager messagesManager,
                       RegionManager regionManager, ProtectionBlockManager protectionBlockManager,
                       ProtectionRecipeManager recipeManager, SchedulerAdapter schedulerAdapter, DiscordHook discordHook,
                       FlightManager flightManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.recipeManager = recipeManager;
        this.schedulerAdapter = schedulerAdapter;
        this.discordHook = discordHook;
        this.flightManager = flightManager;
        // Both helpers are built here rather than injected. Menu config is loaded at once so sizes
        // and filler items exist before the first menu opens.
        this.chatInputManager = new ChatInputManager(messagesManager, schedulerAdapter);
        this.menuConfigManager = new MenuConfigManager(plugin, configManager, messagesManager.languageManager());
        this.menuConfigManager.load();
    }

    public ChatInputManager chatInputManager() {
        return chatInputManager;
    }

    /**
     * Only menu layout config is reloaded; pending chat prompts and pendingTeleports are left as
     * they are.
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
     * Public overloads derive the origin from adminView. The package-private overloads carry an
     * explicit origin so that openProtectionParent later returns to the menu the player actually
     * came from.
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
        // A freshly opened members menu always starts at member page 0, while page keeps the
        // parent list's page for navigating back.
        new MembersMenu(regionId, adminView, page, 0, origin).open(this, player);
    }

    void openMembersMenuPage(Player player, UUID regionId, boolean adminView, int parentPage, int memberPage) {
        openMembersMenuPage(player, regionId, adminView, parentPage, memberPage, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void openMembersMenuPage(Player player, UUID regionId, boolean adminView, int parentPage, int memberPage, ProtectionMenuOrigin origin) {
        new MembersMenu(regionId, adminView, parentPage, memberPage, origin).open(this, player);
    }

    public void openFlagsMenu(Player player, UUID regionId, boolean adminView, int page) {
        openFlagsMenu(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void openFlagsMenu(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        new FlagsMenu(regionId, adminView, page, origin).open(this, player);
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
        // The title is a fixed colour-coded string, not read from menu config. Confirming runs
        // deleteRegion; cancelling reopens the manage menu with the same page and origin.
        new ConfirmMenu("&8Confirmar eliminación", () -> deleteRegion(player, regionId, adminView, page, origin),
                () -> openProtectionManageMenu(player, regionId, adminView, page, origin)).open(this, player);
    }

    void openProtectionParent(Player player, boolean adminView, int page, ProtectionMenuOrigin origin) {
        // A null origin falls back to the adminView default. ADMIN reopens the admin list with no
        // owner filter, so any earlier search is dropped.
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

    Inventory createInventory(MenuHolder holder, String rawTitle, int minimumContentSlots) {
        // The configured size for this holder id is only ever enlarged to fit the requested
        // content. The holder is given its inventory before returning so it can later find the
        // inventory it owns.
        int size = inventorySizeForContent(menuConfigManager.size(holder.getId()), minimumContentSlots);
        Inventory inventory = Bukkit.createInventory(holder, size, TextUtil.component(rawTitle));
        holder.setInventory(inventory);
        return inventory;
    }

    /**
     * Replaces each %key% token with its value, e.g. "&8Region %region%" with {region=Base} gives
     * "&8Region Base". HashMap order is unspecified, which matters only if one value itself
     * contains another token.
     */
    String title(String rawTitle, Map<String, String> placeholders) {
        String title = rawTitle;
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            title = title.replace("%" + entry.getKey() + "%", entry.getValue());
        }
        return title;
    }

    int lastRowStart(Inventory inventory) {
        // Start index of the bottom control row, e.g. 45 for a 54-slot chest and 18 for 27;
        // clamped to 0 so it never goes negative.
        return Math.max(0, inventory.getSize() - 9);
    }

    void fillBottom(Inventory inventory) {
        // The same filler stack, fetched with a null argument, is written into all nine bottom
        // slots and overwrites anything already placed there.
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

    List<ProtectionRegion> playerRegions(Player player) {
        return regionManager.getRegionsAccessibleBy(player.getUniqueId());
    }

    List<ProtectionRegion> allRegions() {
        return regionManager.getAllRegions();
    }

    /**
     * Managers and holders of either admin permission pass. The owner-only checks below accept
     * axoprotectionblock.admin alone, so axoprotectionblock.menu.admin cannot edit owners or
     * delete.
     */
    boolean canManage(Player player, ProtectionRegion region) {
        return region.isManager(player.getUniqueId())
                || player.hasPermission("axoprotectionblock.admin")
                || player.hasPermission("axoprotectionblock.menu.admin");
    }

    boolean canEditOwners(Player player, ProtectionRegion region) {
        return region.isOwner(player.getUniqueId()) || player.hasPermission("axoprotectionblock.admin");
    }

    boolean canDelete(Player player, ProtectionRegion region) {
        return region.isOwner(player.getUniqueId()) || player.hasPermission("axoprotectionblock.admin");
    }

    boolean canOpenAdmin(Player player) {
        return player.hasPermission("axoprotectionblock.admin") || player.hasPermission("axoprotectionblock.menu.admin");
    }

    boolean canOpenRecipes(Player player) {
        return recipeManager.canAccessRecipes(player);
    }

    void requestAddMember(Player player, UUID regionId, boolean adminView, int page) {
        requestAddMember(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void requestAddMember(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        // The menu is closed before prompting so the player can answer in chat.
        player.closeInventory();
        messagesManager.send(player, "chat-input-member-add");
        chatInputManager.request(player, (inputPlayer, input) -> {
            // The region and rights are looked up again inside the callback because either may
            // have changed between the prompt and the answer. The first two failures do not reopen
            // any menu.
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
            OfflinePlayer target = resolveOfflinePlayer(input);
            if (target == null) {
                messagesManager.send(inputPlayer, "player-not-found", placeholders("player", input));
                // An unknown name reopens the members menu so the player can retry from the same
                // page.
                openMembersMenu(inputPlayer, regionId, adminView, page, origin);
                return;
            }
            // Offline profiles may have no stored name, so the typed input is kept as the display
            // name.
            String targetName = target.getName() == null ? input : target.getName();
            // addMember returning false means nothing changed, so no save is queued. The members
            // menu is reopened in both branches.
            if (!region.addMember(target.getUniqueId(), targetName)) {
                messagesManager.send(inputPlayer, "member-already-added", placeholders("player", targetName));
            } else {
                regionManager.saveAsync();
                messagesManager.send(inputPlayer, "member-added", placeholders("player", targetName));
            }
            openMembersMenu(inputPlayer, regionId, adminView, page, origin);
        });
    }

    /**
     * Follows the same flow as requestAddMember but requires owner-level rights and adds a
     * co-owner. It has no default-origin overload.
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
                messagesManager.send(inputPlayer, "owner-added", placeholders("player", targetName));
            }
            openMembersMenu(inputPlayer, regionId, adminView, page, origin);
        });
    }

    void requestRename(Player player, UUID regionId, boolean adminView, int page) {
        requestRename(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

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
            // Both gates apply: manage rights, plus either the rename or the admin permission. A
            // player with only axoprotectionblock.menu.admin passes canManage but fails the second
            // gate.
            if (!canManage(inputPlayer, region)
                    || (!inputPlayer.hasPermission("axoprotectionblock.rename")
                    && !inputPlayer.hasPermission("axoprotectionblock.admin"))) {
                messagesManager.send(inputPlayer, "no-permission");
                return;
            }
            // The chat text is stored as the name as given. The confirmation reads getName
            // afterwards, so it shows whatever setName kept.
            region.setName(input);
            regionManager.saveAsync();
            messagesManager.send(inputPlayer, "region-renamed", placeholders("region", region.getName()));
            openProtectionManageMenu(inputPlayer, regionId, adminView, page, origin);
        });
    }

    void requestAdminSearch(Player player) {
        player.closeInventory();
        messagesManager.send(player, "chat-input-search-owner");
        // The typed text becomes the owner filter as given, and the admin list restarts at page 0.
        chatInputManager.request(player, (inputPlayer, input) -> openAdminMenu(inputPlayer, 0, input));
    }

    void removeMember(Player player, UUID regionId, UUID memberId, boolean adminView, int page) {
        removeMember(player, regionId, memberId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void removeMember(Player player, UUID regionId, UUID memberId, boolean adminView, int page, ProtectionMenuOrigin origin) {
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
        // The display name is captured before removal, because afterwards the map entry is gone.
        // An id missing from the map falls back to its UUID string.
        String memberName = region.getMembers().getOrDefault(memberId, memberId.toString());
        // A message and save happen only when something was actually removed; the menu is reopened
        // regardless.
        if (region.removeMember(memberId)) {
            regionManager.saveAsync();
            messagesManager.send(player, "member-removed", placeholders("player", memberName));
        }
        openMembersMenu(player, regionId, adminView, page, origin);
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
        // Same pattern as removeMember, but reads the co-owner map and requires owner-level
        // rights.
        String ownerName = region.getCoOwners().getOrDefault(ownerId, ownerId.toString());
        if (region.removeCoOwner(ownerId)) {
            regionManager.saveAsync();
            messagesManager.send(player, "owner-removed", placeholders("player", ownerName));
        }
        openMembersMenu(player, regionId, adminView, page, origin);
    }

    void toggleFlag(Player player, UUID regionId, ProtectionFlag flag, boolean adminView, int page) {
        toggleFlag(player, regionId, flag, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    void toggleFlag(Player player, UUID regionId, ProtectionFlag flag, boolean adminView, int page, ProtectionMenuOrigin origin) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion region = optionalRegion.get();
        // Manage rights alone are not enough: the player also needs the flag or admin permission.
        if (!canManage(player, region)
                || (!player.hasPermission("axoprotectionblock.flag") && !player.hasPermission("axoprotectionblock.admin"))) {
            messagesManager.send(player, "no-permission");
            return;
        }
        // Flags not offered for this region's block type are refused even when the player has full
        // rights.
        if (!protectionBlockManager.isFlagAvailable(region, flag)) {
            messagesManager.send(player, "invalid-flag");
            return;
        }
        // The stored value is inverted, e.g. an allowed flag becomes false and the message shows
        // the common.disabled text.
        boolean newValue = !region.isFlagAllowed(flag);
        region.setFlag(flag, newValue);
        regionManager.saveAsync();
        // Both placeholders are localised per player: the flag label comes from
        // flag-label.<ENUM_NAME> and the value from common.enabled or common.disabled.
        messagesManager.send(player, "flag-updated",
                placeholders("flag", messagesManager.plain(player, "flag-label." + flag.name()), "value", messagesManager.plain(player, newValue ? "common.enabled" : "common.disabled")));
        openFlagsMenu(player, regionId, adminView, page, origin);
    }

    /**
     * Checks run in order: homes enabled, sethome or admin permission, a region at the player's
     * feet, then manager or admin. axoprotectionblock.menu.admin does not satisfy the last check
     * here.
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
        // The home comes from the player's current location, which the earlier lookup already
        // placed inside the region.
        region.setHomeLocation(RegionLocation.fromLocation(player.getLocation()));
        regionManager.saveAsync();
        messagesManager.send(player, "home-set");
    }

    void setHomeAtPlayerLocation(Player player, UUID regionId, boolean adminView, int page) {
        setHomeAtPlayerLocation(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    /**
     * Menu variant: it proceeds only when the player stands inside the chosen region. It then
     * delegates to the public method, which resolves the region again and runs its own checks.
     */
    void setHomeAtPlayerLocation(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionById(regionId);
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        ProtectionRegion currentRegion = regionManager.getRegionAt(player.getLocation()).orElse(null);
        if (currentRegion != null && currentRegion.getId().equals(regionId)) {
            setHomeAtPlayerLocation(player);
            // The manage menu is reopened even if the delegated call refused with a message.
            openProtectionManageMenu(player, regionId, adminView, page, origin);
            return;
        }
        // Standing outside the chosen region reports region-not-found rather than a distinct
        // message.
        messagesManager.send(player, "region-not-found");
    }

    /**
     * Checks run in order: homes enabled, permission, home access (members only when
     * allowMembersTeleport is set), a stored home, then a loaded world.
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
        Location location = homeLocation.toBukkitLocation();
        // toBukkitLocation may yield null or a location without a world, e.g. when the home's
        // world is not loaded.
        if (location == null || location.getWorld() == null) {
            messagesManager.send(player, "home-world-missing");
            return;
        }
        startTeleport(player, region, location, "home-teleport");
    }

    public void teleportHome(Player player, String identifier) {
        // The player's own regions are searched first. Every region is searched only as a fallback
        // for holders of home.others or admin.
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

    public void teleportHomeAtCurrentRegion(Player player) {
        Optional<ProtectionRegion> optionalRegion = regionManager.getRegionAt(player.getLocation());
        if (optionalRegion.isEmpty()) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        teleportHome(player, optionalRegion.get());
    }

    /**
     * Unlike teleportHome, this skips the homes-enabled and home-access checks and only needs the
     * home or admin permission.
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
        // Aims at the centre of the block above the protector and keeps the player's facing, e.g.
        // a protector at (10, 64, -3) gives (10.5, 65.0, -2.5).
        Location location = new Location(world, region.getProtectorX() + 0.5, region.getProtectorY() + 1.0, region.getProtectorZ() + 0.5,
                player.getLocation().getYaw(), player.getLocation().getPitch());
        startTeleport(player, region, location, "protector-teleport");
    }

    void deleteRegion(Player player, UUID regionId, boolean adminView, int page) {
        deleteRegion(player, regionId, adminView, page, ProtectionMenuOrigin.defaultFor(adminView));
    }

    /**
     * Only owners or admins may delete. Block removal, destroy events and the Discord notice all
     * use the region object before it is removed from the manager and saved.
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
        // Removal is scheduled at the block, so it may actually run after the region is already
        // gone from the manager. It uses the captured region's coordinates.
        removeProtectorBlock(region);
        protectionBlockManager.executeRegionDestroyEvents(player, region);
        discordHook.regionRemoved(player.getName(), region);
        regionManager.removeRegion(region);
        regionManager.saveAsync();
        messagesManager.send(player, "region-removed");
        openProtectionParent(player, adminView, page, origin);
    }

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
        // If the manager refuses the new visibility, nothing is saved and region-not-found is
        // reported.
        boolean hidden = !region.isHidden();
        if (!regionManager.setProtectionBlockHidden(region, hidden)) {
            messagesManager.send(player, "region-not-found");
            return;
        }
        // Only un-hiding restores the placed block's data; hiding relies entirely on
        // setProtectionBlockHidden.
        if (!hidden) {
            restoreProtectorBlockData(region);
        }
        regionManager.saveAsync();
        messagesManager.send(player, hidden ? "protection-hidden" : "protection-shown");
        openProtectionManageMenu(player, regionId, adminView, page, origin);
    }

    void toggleFlight(Player player, UUID regionId, boolean adminView, int page, ProtectionMenuOrigin origin) {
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
        // refreshAll runs after the change so that flight for affected players is re-evaluated
        // against the new setting.
        region.setFlightEnabled(!region.isFlightEnabled());
        regionManager.saveAsync();
        flightManager.refreshAll();
        messagesManager.send(player, region.isFlightEnabled() ? "flight-enabled" : "flight-disabled");
        openProtectionManageMenu(player, regionId, adminView, page, origin);
    }

    void openHelp(Player player) {
        player.closeInventory();
        CommandHelpUtil.sendHelp(player, configManager, messagesManager);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryClick(InventoryClickEvent event) {
        // Only menus whose top inventory is held by a MenuHolder are handled. Every click in such
        // a view is cancelled first, including clicks in the player's own inventory below, so
        // items cannot move in either direction.
        if (!(event.getView().getTopInventory().getHolder() instanceof MenuHolder holder)) {
            return;
        }
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        // Raw slots outside the top inventory, such as clicks in the player inventory or the
        // negative slot used for clicks outside the window, are cancelled but not forwarded.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
            return;
        }
        holder.handleClick(player, event);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        // Any drag in a menu view is cancelled, even one that touches only the player's own slots.
        if (event.getView().getTopInventory().getHolder() instanceof MenuHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof MenuHolder) {
            return;
        }
    }

    /**
     * The null/world check guards callers that build their own location. The real work is split
     * across schedulers in the methods below.
     */
    private void startTeleport(Player player, ProtectionRegion region, Location target, String successMessageKey) {
        if (target == null || target.getWorld() == null) {
            messagesManager.send(player, "home-world-missing");
            return;
        }
        // Block reads for the safety search run on the destination's location scheduler. The
        // result is then handed to the player's entity scheduler, where the player may be touched.
        schedulerAdapter.runAtLocation(target, () -> {
            Optional<Location> safeTarget = resolveSafeTeleportLocation(region, target);
            // The original target is passed on rather than the safe spot, because safety is
            // resolved again from the original at the end of the delay.
            schedulerAdapter.runAtEntity(player, () -> beginTeleport(player, region, target, safeTarget, successMessageKey));
        });
    }

    private void beginTeleport(Player player, ProtectionRegion region, Location target, Optional<Location> safeTarget, String successMessageKey) {
        // The player may have logged out while the safety search was running on another scheduler.
        if (!player.isOnline()) {
            return;
        }
        if (safeTarget.isEmpty()) {
            messagesManager.send(player, "teleport-unsafe", placeholders("region", region.getName()));
            return;
        }
        player.closeInventory();
        int delaySeconds = configManager.teleportDelaySeconds();
        // The start position is recorded here so the delayed task can detect whether the player
        // moved to a different block.
        Location origin = player.getLocation();
        // nanoTime serves as a unique token. A newer request overwrites it, and remove(key, token)
        // succeeds only for the latest request, consuming it atomically so it runs at most once.
        long token = System.nanoTime();
        pendingTeleports.put(player.getUniqueId(), token);
        if (delaySeconds > 0) {
            messagesManager.send(player, "teleport-start", placeholders("seconds", Integer.toString(delaySeconds), "region", region.getName()));
        }
        Runnable teleport = () -> {
            if (!pendingTeleports.remove(player.getUniqueId(), token) || !player.isOnline()) {
                return;
            }
            // Movement is compared by block, not by exact coordinates: x 10.2 to 10.8 is allowed,
            // while 10.9 to 11.1 cancels. With no delay, no movement check is made.
            if (delaySeconds > 0 && hasChangedBlock(origin, player.getLocation())) {
                messagesManager.send(player, "teleport-cancelled");
                return;
            }
            // Re-check safety at the destination right before teleporting.
            schedulerAdapter.runAtLocation(target, () -> {
                Optional<Location> refreshedTarget = resolveSafeTeleportLocation(region, target);
                schedulerAdapter.runAtEntity(player, () -> finishTeleport(player, region, refreshedTarget, successMessageKey));
            });
        };
        if (delaySeconds > 0) {
            // The delay is converted to server ticks at 20 per second, e.g. 3 seconds becomes 60
            // ticks.
            schedulerAdapter.runDelayedAtEntity(player, teleport, delaySeconds * 20L);
            return;
        }
        // With a zero or negative delay the same task is queued on the player's scheduler without
        // a wait and without the start message.
        schedulerAdapter.runAtEntity(player, teleport);
    }

    private void finishTeleport(Player player, ProtectionRegion region, Optional<Location> refreshedTarget, String successMessageKey) {
        if (!player.isOnline()) {
            return;
        }
        if (refreshedTarget.isEmpty()) {
            messagesManager.send(player, "teleport-unsafe", placeholders("region", region.getName()));
            return;
        }
        // The future may complete on a different thread, so the result message is sent back on the
        // player's entity scheduler.
        player.teleportAsync(refreshedTarget.get(), PlayerTeleportEvent.TeleportCause.PLUGIN).thenAccept(success -> schedulerAdapter.runAtEntity(player, () -> {
            if (success) {
                messagesManager.send(player, successMessageKey, placeholders("region", region.getName()));
            } else {
                messagesManager.send(player, "home-teleport-failed");
            }
        }));
    }

    /**
     * A location outside the region is refused even when safe teleport is disabled. Otherwise the
     * preferred spot wins if it is safe or safety checks are off, and a nearby search is tried
     * last.
     */
    private Optional<Location> resolveSafeTeleportLocation(ProtectionRegion region, Location preferred) {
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
        World world = preferred.getWorld();
        int baseX = preferred.getBlockX();
        int baseY = preferred.getBlockY();
        int baseZ = preferred.getBlockZ();
        // Candidate heights are limited so that the block below and the block above a candidate
        // stay within the world.
        int minY = world.getMinHeight() + 1;
        int maxY = world.getMaxHeight() - 2;
        // Search outward in square rings around the preferred spot, only visiting each ring's border.
        for (int radius = 0; radius <= 3; radius++) {
            // For each ring, heights run from 2 below to 4 above. All heights at radius 0 are
            // tried before radius 1, so a lower spot in the same column beats a higher one.
            for (int yOffset = -2; yOffset <= 4; yOffset++) {
                // Clamping can make several offsets collapse to the same y near the world limits;
                // those candidates are simply checked again.
                int y = Math.max(minY, Math.min(maxY, baseY + yOffset));
                for (int xOffset = -radius; xOffset <= radius; xOffset++) {
                    for (int zOffset = -radius; zOffset <= radius; zOffset++) {
                        // Interior cells were already tried at a smaller radius, e.g. at radius 2,
                        // (1, 1) is skipped and (2, 1) is kept. Ring r has 8r cells, up to 49
                        // columns in total at radius 3.
                        if (radius > 0 && Math.abs(xOffset) != radius && Math.abs(zOffset) != radius) {
                            continue;
                        }
                        // Candidates are centred in their block and keep the preferred yaw and
                        // pitch. Y is the block's integer height, so the feet sit on the floor.
                        Location candidate = new Location(world, baseX + xOffset + 0.5, y, baseZ + zOffset + 0.5,
                                preferred.getYaw(), preferred.getPitch());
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
     * Containment is tested on block coordinates, so any point inside a block counts the same as
     * the block's corner.
     */
    private boolean isInsideRegion(ProtectionRegion region, Location location) {
        return region != null
                && location != null
                && location.getWorld() != null
                && region.contains(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    private boolean isSafe(Location location) {
        World world = location.getWorld();
        // Y at the world minimum or within one block of the maximum is rejected, so the head block
        // and the block below both stay in range.
        if (world == null || location.getY() <= world.getMinHeight() || location.getY() >= world.getMaxHeight() - 1) {
            return false;
        }
        Block feet = location.getBlock();
        Block head = feet.getRelative(BlockFace.UP);
        Block below = feet.getRelative(BlockFace.DOWN);
        // Feet and head must be passable and not liquid, and the floor must be solid and not
        // liquid. None of the three blocks may be in the dangerous list.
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

    private boolean hasChangedBlock(Location origin, Location current) {
        // A missing location or world, or a world change, counts as movement, so the delayed
        // teleport is cancelled.
        return origin == null
                || current == null
                || origin.getWorld() == null
                || current.getWorld() == null
                || !origin.getWorld().equals(current.getWorld())
                || origin.getBlockX() != current.getBlockX()
                || origin.getBlockY() != current.getBlockY()
                || origin.getBlockZ() != current.getBlockZ();
    }

    private boolean isDangerous(Block block) {
        Material type = block.getType();
        // Blocks that burn, damage, or trap on contact; any of them at feet, head or floor makes a
        // spot unsafe.
        return type == Material.LAVA
                || type == Material.FIRE
                || type == Material.SOUL_FIRE
                || type == Material.CAMPFIRE
                || type == Material.SOUL_CAMPFIRE
                || type == Material.CACTUS
                || type == Material.MAGMA_BLOCK
                || type == Material.POWDER_SNOW;
    }

    private OfflinePlayer resolveOfflinePlayer(String playerName) {
        // An exact online name match wins; otherwise the name is resolved as an offline profile.
        Player onlinePlayer = Bukkit.getPlayerExact(playerName);
        if (onlinePlayer != null) {
            return onlinePlayer;
        }
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerName);
        // Profiles of players never seen on this server and not online are treated as not found
        // and return null.
        if (!offlinePlayer.hasPlayedBefore() && !offlinePlayer.isOnline()) {
            return null;
        }
        return offlinePlayer;
    }

    private void removeProtectorBlock(ProtectionRegion region) {
        // The task is scheduled by x and z only. Inside it, the world is fetched again by name and
        // the task stops quietly if that world is not loaded.
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            // Only the expected protection material is cleared, so a different block now at those
            // coordinates is left alone. The false argument places air without physics updates.
            if (protectionBlockManager.isConfiguredProtectionMaterial(block.getType()) || block.getType() == region.getProtectionBlockMaterial()) {
                block.setType(Material.AIR, false);
            }
        });
    }

    private void restoreProtectorBlockData(ProtectionRegion region) {
        schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
            World world = Bukkit.getWorld(region.getWorldName());
            if (world == null) {
                return;
            }
            Block block = world.getBlockAt(region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
            // When no matching block type is found for the region, the block is left unchanged.
            protectionBlockManager.findType(region)
                    .ifPresent(type -> protectionBlockManager.applyBlockDataToPlacedBlock(block, type, region.getOwnerName()));
        });
    }

    /**
     * Arguments are read as key/value pairs, e.g. ("player", "Steve", "region") gives
     * {player=Steve}. A trailing odd argument is ignored and a repeated key keeps its last value.
     */
    Map<String, String> placeholders(String... values) {
        Map<String, String> placeholders = new HashMap<>();
        for (int index = 0; index + 1 < values.length; index += 2) {
            placeholders.put(values[index], values[index + 1]);
        }
        return placeholders;
    }

    ConfigManager config() {
        return configManager;
    }

    MessagesManager messages() {
        return messagesManager;
    }

    RegionManager regions() {
        return regionManager;
    }

    List<ProtectionFlag> availableFlags(ProtectionRegion region) {
        return protectionBlockManager.availableFlags(region);
    }

    JavaPlugin plugin() {
        return plugin;
    }

    // Content rows (2-5) plus one control row, clamped to a valid chest size of 27-54 slots.
    private int inventorySizeForContent(int configuredSize, int minimumContentSlots) {
        // Content rows come from ceil(slots / 9), e.g. 40 slots gives 5 rows plus a control row,
        // 54 in total. No slots gives 2 rows, 27 in total.
        int contentRows = Math.max(2, Math.min(5, Math.ceilDiv(Math.max(0, minimumContentSlots), 9)));
        int requiredSize = (contentRows + 1) * 9;
        int size = Math.max(configuredSize, requiredSize);
        int clamped = Math.max(27, Math.min(54, size));
        // A configured size that is not a multiple of nine is rounded down after clamping, e.g. 50
        // becomes 45.
        return clamped / 9 * 9;
    }
}
