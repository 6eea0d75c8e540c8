/*
 * Handles placing and breaking of protection blocks. On place, it recognises the held item as a
 * protection block and checks permissions, world rules, the region limit and overlap. It then
 * registers a region around the placed block, stamps the block, saves asynchronously and announces
 * the result. On break of a block that is a region's protector, it checks permission and ownership
 * and hands back a protection item unless the type disables drops. It then runs destroy events,
 * removes the region and saves. Every rejection cancels the vanilla event and leaves region state
 * untouched.
 */
package org.bralevan.axoprotectionblock.listener;

import java.util.Map;
import java.util.Optional;

import org.bralevan.axoprotectionblock.block.ProtectionBlockData;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.hook.DiscordHook;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionLimitManager;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.inventory.ItemStack;

public final class ProtectionBlockListener implements Listener {
    private final ConfigManager configManager;
    private final MessagesManager messagesManager;
    private final RegionManager regionManager;
    private final RegionLimitManager regionLimitManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final DiscordHook discordHook;

    public ProtectionBlockListener(ConfigManager configManager, MessagesManager messagesManager, RegionManager regionManager,
                                   RegionLimitManager regionLimitManager, ProtectionBlockManager protectionBlockManager,
                                   DiscordHook discordHook) {
        this.configManager = configManager;
        this.messagesManager = messagesManager;
        this.regionManager = regionManager;
        this.regionLimitManager = regionLimitManager;
        this.protectionBlockManager = protectionBlockManager;
        this.discordHook = discordHook;
    }

    /**
     * Items that are not protection blocks return at once, so ordinary placements pass through
     * unchanged; ignoreCancelled skips placements another plugin already refused.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProtectionBlockPlace(BlockPlaceEvent event) {
        ItemStack itemStack = event.getItemInHand();
        Optional<ProtectionBlockData> blockData = protectionBlockManager.getProtectionBlockData(itemStack);
        if (blockData.isEmpty()) {
            return;
        }

        Player player = event.getPlayer();
        ProtectionBlockType blockType = blockData.get().type();
        // This single radius only fills the success message; the region itself is sized by the
        // three per-axis radii.
        int radius = blockType.radius();

        // Either the create node or the admin node is enough here; canPlaceType then adds a
        // per-type check on top.
        if (!player.hasPermission("axoprotectionblock.create") && !player.hasPermission("axoprotectionblock.admin")) {
            event.setCancelled(true);
            messagesManager.send(player, "no-permission");
            return;
        }

        if (!protectionBlockManager.canPlaceType(player, blockType)) {
            event.setCancelled(true);
            messagesManager.send(player, "no-permission");
            return;
        }

        // A globally disabled world always blocks placement, while a type's own world restriction
        // blocks it only when that type also sets preventBlockPlaceInRestrictedWorld.
        if (configManager.isWorldDisabled(event.getBlockPlaced().getWorld().getName())
                || (blockType.preventBlockPlaceInRestrictedWorld()
                && blockType.isWorldRestricted(event.getBlockPlaced().getWorld().getName()))) {
            event.setCancelled(true);
            messagesManager.send(player, "world-disabled");
            return;
        }

        // The count and limit are read only to fill the message; the decision comes from
        // canCreateMoreRegions. A limit of -1 is shown as the unlimited label, e.g. current 3 and
        // limit -1 give "3" and that label.
        int currentRegions = regionManager.countOwnedRegions(player.getUniqueId());
        int limit = regionLimitManager.getPlayerRegionLimit(player);
        if (!regionLimitManager.canCreateMoreRegions(player)) {
            event.setCancelled(true);
            messagesManager.send(player, "region-limit-reached", Map.of(
                    "current", Integer.toString(currentRegions),
                    "limit", limit == -1 ? messagesManager.plain("region-limit-unlimited") : Integer.toString(limit)
            ));
            return;
        }

        ProtectionRegion candidate = regionManager.createCandidate(
                player,
                event.getBlockPlaced(),
                blockType.xRadius(),
                blockType.yRadius(),
                blockType.zRadius()
        );
        // Type settings are applied to the candidate before the overlap test, so the test sees the
        // region as it will be stored.
        protectionBlockManager.applyTypeToRegion(candidate, blockType, event.getBlockPlaced());

        if (regionManager.hasOverlap(candidate)) {
            event.setCancelled(true);
            messagesManager.send(player, "region-overlap");
            return;
        }

        // A false result from addRegion is also reported as an overlap, covering a refusal at
        // insertion even after hasOverlap passed.
        if (!regionManager.addRegion(candidate)) {
            event.setCancelled(true);
            messagesManager.send(player, "region-overlap");
            return;
        }

        // Only reached after the region is stored: the block is stamped first, then data is saved,
        // then events, the Discord hook and the message follow.
        protectionBlockManager.applyBlockDataToPlacedBlock(event.getBlockPlaced(), blockType, player.getName());
        regionManager.saveAsync();
        protectionBlockManager.executeRegionCreateEvents(player, candidate, blockType);
        discordHook.regionCreated(player.getName(), candidate);
        messagesManager.send(player, "region-created", Map.of(
                "radius", Integer.toString(radius),
                "x_radius", Integer.toString(blockType.xRadius()),
                "y_radius", Integer.toString(blockType.yRadius()),
                "z_radius", Integer.toString(blockType.zRadius())
        ));
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onProtectionBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        // Only blocks registered as a region's protector are handled; every other break passes
        // through untouched.
        ProtectionRegion region = regionManager.getRegionByProtector(block).orElse(null);
        if (region == null) {
            return;
        }

        Player player = event.getPlayer();
        if (!player.hasPermission("axoprotectionblock.remove") && !player.hasPermission("axoprotectionblock.admin")) {
            event.setCancelled(true);
            messagesManager.send(player, "no-permission");
            return;
        }

        // Holders of the admin permission may remove regions they do not own.
        if (!region.isOwner(player.getUniqueId()) && !PermissionUtil.hasAdmin(player)) {
            event.setCancelled(true);
            messagesManager.send(player, "not-owner");
            return;
        }

        // Vanilla drops are always suppressed. The replacement item is built from the region and
        // its owner name, even when an admin breaks it, and is still given if the type can no
        // longer be found.
        event.setDropItems(false);
        ProtectionBlockType blockType = protectionBlockManager.findType(region).orElse(null);
        if (blockType == null || !blockType.behaviour().noDrop()) {
            ItemStack drop = protectionBlockManager.createProtectionBlock(region.getOwnerName(), region);
            // addItem returns what did not fit, and those stacks are dropped at the broken block.
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(drop);
            leftovers.values().forEach(leftover -> block.getWorld().dropItemNaturally(block.getLocation(), leftover));
        }

        // Events and the Discord hook run before removeRegion, so they still see the region
        // registered.
        protectionBlockManager.executeRegionDestroyEvents(player, region);
        discordHook.regionRemoved(player.getName(), region);
        regionManager.removeRegion(region);
        regionManager.saveAsync();
        messagesManager.send(player, "region-removed");
    }
}
