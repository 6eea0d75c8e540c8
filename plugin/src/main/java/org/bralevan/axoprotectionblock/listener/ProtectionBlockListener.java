/*
 * Turns placing a protection item into a new region, right-clicking a region's protector block
 * into its manage menu, and breaking that block into region removal with the item given back;
 * chunk-claim events go to the chunk claim manager when one is set. The public handle methods hold
 * the logic and return whether the action should stand, so each event handler cancels its event
 * only on false, and they can also be called without an event. A shared map of block keys to
 * timestamps marks protector blocks broken in the last 4000 ms, so repeat break events on that
 * spot are let through with no drops and no second removal. The hologram and merge managers are
 * optional and are skipped while null.
 */
package org.bralevan.axoprotectionblock.listener;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axoprotectionblock.backup.ProtectionBackupManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockData;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.chunk.ChunkClaimManager;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.hologram.HologramManager;
import org.bralevan.axoprotectionblock.hook.DiscordHook;
import org.bralevan.axoprotectionblock.log.ProtectionLogAction;
import org.bralevan.axoprotectionblock.log.ProtectionLogManager;
import org.bralevan.axoprotectionblock.menu.MenuManager;
import org.bralevan.axoprotectionblock.merge.ProtectionMergeManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionLimitManager;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.util.LocationUtil;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public final class ProtectionBlockListener implements Listener {
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final RegionLimitManager regionLimitManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final DiscordHook discordHook;
    private final MenuManager menuManager;
    private final ProtectionLogManager logManager;
    private final ProtectionBackupManager backupManager;
    private final ChunkClaimManager chunkClaimManager;
    private final HologramManager hologramManager;
    /**
     * Not final: it is set after construction by setMergeManager, and while it is null placing a
     * protector skips auto-merge.
     */
    private ProtectionMergeManager mergeManager;
    /**
     * Key is LocationUtil.blockKey of a protector block, value is the epoch millis when it was
     * marked; entries are pruned lazily by cleanupRecentlyBroken, which only isProtectorBlock and
     * handleProtectionBlockBreak call.
     */
    private final Map<String, Long> recentlyBrokenProtectors = new ConcurrentHashMap<>();

    public ProtectionBlockListener(ConfigManager configManager, MessagesManager messagesManager, RegionManager regionManager, RegionLimitManager regionLimitManager, ProtectionBlockManager protectionBlockManager, DiscordHook discordHook, MenuManager menuManager, ProtectionLogManager logManager, ProtectionBackupManager backupManager, ChunkClaimManager chunkClaimManager) {
        // Passes a null hologram manager, so with this constructor no holograms are created or
        // removed.
        this(configManager, messagesManager, regionManager, regionLimitManager, protectionBlockManager, discordHook, menuManager, logManager, backupManager, chunkClaimManager, null);
    }

    public ProtectionBlockListener(ConfigManager configManager, MessagesManager messagesManager, RegionManager regionManager, RegionLimitManager regionLimitManager, ProtectionBlockManager protectionBlockManager, DiscordHook discordHook, MenuManager menuManager, ProtectionLogManager logManager, ProtectionBackupManager backupManager, ChunkClaimManager chunkClaimManager, HologramManager hologramManager) {

        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.regionLimitManager = regionLimitManager;
        this.protectionBlockManager = protectionBlockManager;
        this.discordHook = discordHook;
        this.menuManager = menuManager;
        this.logManager = logManager;
        this.backupManager = backupManager;
        this.chunkClaimManager = chunkClaimManager;
        this.hologramManager = hologramManager;
    }

    public void setMergeManager(ProtectionMergeManager mergeManager) {
        this.mergeManager = mergeManager;
    }


    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChunkClaimStartBlockPlace(BlockPlaceEvent event) {
        // A null chunk claim manager means chunk-claim handling is off, so the place event passes
        // through untouched.
        if (chunkClaimManager != null) {
            chunkClaimManager.handleStartBlockPlace(event);
        }
    }

    public boolean isProtectionBlockItem(ItemStack itemStack) {
        return protectionBlockManager.isProtectionItem(itemStack);
    }

    /**
     * Returns true when the placement should stand and false when the caller should cancel it;
     * each rejection sends its own message first, and the checks run from cheapest to region
     * building, so a rejected placement creates and saves nothing.
     */
    public boolean handleProtectionBlockPlace(Player player, Block placedBlock, ItemStack itemStack) {
        if (player == null || placedBlock == null || itemStack == null) {
            return false;
        }

        // A block that is already some region's protector counts as handled, so no second region
        // is created at the same spot.
        if (regionManager.getRegionByProtector(placedBlock).isPresent()) {
            return true;
        }

        Optional<ProtectionBlockData> blockData = protectionBlockManager.getProtectionBlockData(itemStack);
        if (blockData.isEmpty()) {
            return false;
        }

        ProtectionBlockType blockType = blockData.get().type();
        int radius = blockType.radius();
        // Either the create or the admin permission is enough here; canPlaceType then adds the
        // per-type check.
        if (!player.hasPermission("axoprotectionblock.create") && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "no-permission");
            return false;
        }
        if (!protectionBlockManager.canPlaceType(player, blockType)) {
            messagesManager.send(player, "no-permission");
            return false;
        }
        if (configManager.isWorldDisabled(placedBlock.getWorld().getName()) || (blockType.preventBlockPlaceInRestrictedWorld() && blockType.isWorldRestricted(placedBlock.getWorld().getName()))) {
            messagesManager.send(player, "world-disabled");
            return false;
        }
        // Both counts are computed only to fill the message; canCreateMoreRegions makes the
        // decision, and a limit of -1 is shown with the unlimited text.
        int currentRegions = regionManager.countOwnedRegions(player.getUniqueId());
        int limit = regionLimitManager.getPlayerRegionLimit(player);
        if (!regionLimitManager.canCreateMoreRegions(player)) {
            messagesManager.send(player, "region-limit-reached", Map.of("current", Integer.toString(currentRegions), "limit", limit == -1 ? messagesManager.plain("region-limit-unlimited") : Integer.toString(limit)));
            return false;
        }
        int blockLimit = regionLimitManager.getPlayerBlockLimit(player, blockType);
        int currentBlockRegions = regionManager.countOwnedRegions(player.getUniqueId(), blockType);
        // A per-type limit of -1 means no limit; with a limit of 2 and two regions of that type
        // already owned, a third is refused unless the player has bypass.
        if (blockLimit != -1 && currentBlockRegions >= blockLimit && !PermissionUtil.hasBypass(player)) {
            messagesManager.send(player, "block-limit-reached", Map.of("current", Integer.toString(currentBlockRegions), "limit", Integer.toString(blockLimit), "block", blockType.alias()));
            return false;
        }
        // The candidate uses the type's per-axis radii, and the type is applied before the overlap
        // test so the test sees the region as configured.
        ProtectionRegion candidate = regionManager.createCandidate(player, placedBlock, blockType.xRadius(), blockType.yRadius(), blockType.zRadius());
        protectionBlockManager.applyTypeToRegion(candidate, blockType, placedBlock);
        if (regionManager.hasOverlap(candidate)) {
            messagesManager.send(player, "region-overlap");
            return false;
        }
        // addRegion can still refuse the candidate, and that case reuses the overlap message.
        if (!regionManager.addRegion(candidate)) {
            messagesManager.send(player, "region-overlap");
            return false;
        }
        // Clears any mark at this spot so a new protector placed within 4000 ms of breaking the
        // old one is not treated as already broken by the break handlers.
        recentlyBrokenProtectors.remove(LocationUtil.blockKey(placedBlock));
        protectionBlockManager.applyBlockDataToPlacedBlock(placedBlock, blockType,player.getName());
        // The new region is stored and queued for saving before the event, hologram, merge, log,
        // backup and Discord steps run.
        regionManager.saveAsync();

        protectionBlockManager.executeRegionCreateEvents(player, candidate, blockType);
        if (hologramManager != null) {
            hologramManager.createHologram(candidate);
        }
        if (mergeManager != null) {
            mergeManager.handleAutoMergeOnPlace(candidate, player);
        }
        logManager.log(player, candidate, ProtectionLogAction.REGION_CREATE, placedBlock.getLocation(), placedBlock.getType(), 1, "Protección creada");
        backupManager.createOnClaim(candidate);
        discordHook.regionCreated(player.getName(), candidate);
        // The radius placeholder comes from the type's single radius, next to the three per-axis
        // values.
        messagesManager.send(player, "region-created", Map.of("radius", Integer.toString(radius), "x_radius", Integer.toString(blockType.xRadius()), "y_radius", Integer.toString(blockType.yRadius()), "z_radius", Integer.toString(blockType.zRadius())));
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProtectionBlockPlace(BlockPlaceEvent event) {
        ItemStack itemStack = event.getItemInHand();
        // Items that carry no protection block data are left entirely to other listeners.
        if (protectionBlockManager.getProtectionBlockData(itemStack).isEmpty()) {
            return;
        }
        // Cancelling on false keeps the block from being placed when any check fails.
        if (!handleProtectionBlockPlace(event.getPlayer(), event.getBlockPlaced(), itemStack)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onChunkClaimSelectionInteract(PlayerInteractEvent event) {
        if (chunkClaimManager == null) {
            return;
        }
        // The return value changes nothing here; the method ends either way.
        if (chunkClaimManager.handleSelectionInteract(event)) {
            return;
        }
    }

    /**
     * Returns true when the click hit a protector and was handled with a message or the menu; only
     * main-hand right clicks count, so the off-hand copy of the event does not act a second time.
     */
    public boolean handleProtectionBlockInteract(Player player, Block block, EquipmentSlot hand, Action action) {
        if (action != Action.RIGHT_CLICK_BLOCK || hand != EquipmentSlot.HAND || player == null || block == null) {
            return false;
        }
        ProtectionRegion region = regionManager.getRegionByProtector(block).orElse(null);
        if (region == null) {
            return false;
        }
        // Region managers and holders of either admin permission may open the menu; anyone else
        // only gets a message.
        if (!region.isManager(player.getUniqueId()) && !player.hasPermission("axoprotectionblock.admin") && !player.hasPermission("axoprotectionblock.menu.admin")) {
            messagesManager.send(player, "not-owner");
            return true;
        }
        if (!menuManager.isMenusEnabled() || !menuManager.isMenuEnabled("manage")) {
            messagesManager.send(player, "menu-disabled");
            return true;
        }
        // The manage menu opens for this region id with the arguments false and 0.
        menuManager.openProtectionManageMenu(player, region.getId(), false, 0);
        messagesManager.send(player, "menu-opened");
        return true;
    }

    /**
     * LOWEST priority runs first in Bukkit, so the cancel below is in place before listeners at
     * higher priorities see the click.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onProtectionBlockInteract(PlayerInteractEvent event) {
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        if (regionManager.getRegionByProtector(block).isPresent()) {
            // El clic derecho sobre un bloque protector se cancela siempre y abre el menú de gestión.
            event.setCancelled(true);
            handleProtectionBlockInteract(event.getPlayer(), block, event.getHand(), event.getAction());
        }
    }

    /**
     * True when a region uses the block as its protector or when the block was marked within the
     * last 4000 ms; old marks are pruned first.
     */
    public boolean isProtectorBlock(Block block) {
        if (block == null) return false;
        cleanupRecentlyBroken();
        String key = LocationUtil.blockKey(block);
        return regionManager.getRegionByProtector(block).isPresent()
                || recentlyBrokenProtectors.containsKey(key);
    }

    /**
     * Stamps the block with the current time, opening the same 4000 ms window that a break through
     * this listener opens.
     */
    public void markRecentlyBroken(Block block) {
        if (block == null) return;
        recentlyBrokenProtectors.put(LocationUtil.blockKey(block), System.currentTimeMillis());
    }

    /**
     * A mark made at 10,000 ms survives at 14,000 ms because the gap of 4000 is not greater than
     * 4000, and is removed at 14,001 ms.
     */
    private void cleanupRecentlyBroken() {
        long now = System.currentTimeMillis();
        recentlyBrokenProtectors.entrySet()
                .removeIf(e -> now - e.getValue() > 4000);
    }

    /**
     * Returns true when the break should stand; a block still marked as recently broken returns
     * true at once so a repeat event is not processed again.
     */
    public boolean handleProtectionBlockBreak(Player player, Block block) {
        if (player == null || block == null) {
            return false;
        }
        cleanupRecentlyBroken();
        String blockKey = LocationUtil.blockKey(block);
        if (recentlyBrokenProtectors.containsKey(blockKey)) {
            return true;
        }
        ProtectionRegion region = regionManager.getRegionByProtector(block).orElse(null);
        if (region == null) {
            return false;
        }
        // Chunk-claim protectors are never removed here; onProtectionBlockBreak sends them to the
        // chunk claim manager before reaching this method.
        if (region.isChunkClaim()) {
            return false;
        }
        if (!player.hasPermission("axoprotectionblock.remove") && !player.hasPermission("axoprotectionblock.admin")) {
            messagesManager.send(player, "no-permission");
            return false;
        }
        // Removal needs the remove or admin permission and also region ownership or admin rights,
        // so being a manager is not enough.
        if (!region.isOwner(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
            messagesManager.send(player, "not-owner");
            return false;
        }
        // The mark is set before any removal work, so another break event on this spot within 4000
        // ms takes the early return above.
        recentlyBrokenProtectors.put(blockKey, System.currentTimeMillis());
        protectionBlockManager.removeCustomProtectionBlock(block);
        ProtectionBlockType blockType = protectionBlockManager.findType(region).orElse(null);
        // The item is given back unless the region's type is known and set to no-drop; whatever
        // the inventory cannot hold drops naturally at the block.
        if (blockType == null || !blockType.behaviour().noDrop()) {
            ItemStack drop = protectionBlockManager.createProtectionBlock(region.getOwnerName(), region);
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(drop);
            leftovers.values().forEach(leftover -> block.getWorld().dropItemNaturally(block.getLocation(), leftover));
        }
        protectionBlockManager.executeRegionDestroyEvents(player, region);
        if (hologramManager != null) {
            hologramManager.removeHologram(region);
        }
        discordHook.regionRemoved(player.getName(), region);

        // This entry is logged at the player's location, with the region's stored protector
        // material.
        logManager.log(player, region, ProtectionLogAction.REGION_REMOVE, player.getLocation(), region.getProtectionBlockMaterial(), 1, "Protección eliminada rompiendo el bloque protector");

        // The events, hologram, Discord call and log all get the region before it is removed and
        // saved.
        regionManager.removeRegion(region);
        regionManager.saveAsync();
        messagesManager.send(player, "region-removed");
        return true;
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProtectionBlockBreak(BlockBreakEvent event) {
        // When the chunk claim manager takes the break as a selection action, this listener does
        // nothing more.
        if (chunkClaimManager != null && chunkClaimManager.handleSelectionBlockBreak(event)) {
            return;
        }

        Block block = event.getBlock();
        String blockKey = LocationUtil.blockKey(block);
        // A marked block may break but drops nothing, so no vanilla item comes out of a protector
        // that was just removed.
        if (recentlyBrokenProtectors.containsKey(blockKey)) {
            event.setDropItems(false);
            return;
        }

        ProtectionRegion region = regionManager.getRegionByProtector(block).orElse(null);
        if (region == null) {
            return;
        }
        if (region.isChunkClaim()) {
            if (chunkClaimManager == null) {
                event.setCancelled(true);
                messagesManager.send(event.getPlayer(), "chunk-claim-disabled");
                return;
            }
            chunkClaimManager.handleClaimBlockBreak(event, region);
            return;
        }
        // Vanilla drops are turned off before handling because a successful break gives back the
        // protection item itself.
        event.setDropItems(false);
        if (!handleProtectionBlockBreak(event.getPlayer(), block)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onChunkClaimSelectionQuit(PlayerQuitEvent event) {
        if (chunkClaimManager != null) {
            // Quits are handed on only when chunk claims are enabled.
            chunkClaimManager.handleQuit(event);
        }
    }
}
