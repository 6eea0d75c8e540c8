/*
 * Bukkit listener that enforces region protection flags on block-level events. Player actions go
 * through cancelIfBlocked, which checks the flag for that player, cancels the event and sends the
 * denial message. Environmental events go through cancelIfRegionDenied, which checks the region
 * flag alone and cancels silently. NORMAL-priority handlers make the decision, and MONITOR
 * handlers then log breaks and placements that were not cancelled inside their primary region.
 * Protector blocks are left out of both the break check and the logging.
 */
package org.bralevan.axoprotectionblock.listener;

import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.flag.FlagCheckResult;
import org.bralevan.axoprotectionblock.flag.FlagManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.log.ProtectionLogAction;
import org.bralevan.axoprotectionblock.log.ProtectionLogManager;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.Container;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;
import org.bukkit.block.data.type.Door;
import org.bukkit.block.data.type.Gate;
import org.bukkit.block.data.type.Switch;
import org.bukkit.block.data.type.TrapDoor;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Ghast;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Wither;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockFromToEvent;
import org.bukkit.event.block.BlockIgniteEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.block.BlockSpreadEvent;
import org.bukkit.event.entity.EntityInteractEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerBucketFillEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class BlockProtectionListener implements Listener {
    private final MessagesManager messagesManager;
    private final FlagManager flagManager;
    private final ProtectionLogManager logManager;

    public BlockProtectionListener(MessagesManager messagesManager, FlagManager flagManager, ProtectionLogManager logManager) {
        this.messagesManager = messagesManager;
        this.flagManager = flagManager;
        this.logManager = logManager;
    }

    /**
     * With ignoreCancelled, events already cancelled by an earlier handler are not checked again.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (flagManager.isProtectorBlock(event.getBlock())) {
            return;
        }
        cancelIfBlocked(event.getPlayer(), event.getBlock(), ProtectionFlag.BLOCK_BREAK, event);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // The check uses the placed block's position, the block being created.
        cancelIfBlocked(event.getPlayer(), event.getBlockPlaced(), ProtectionFlag.BLOCK_PLACE, event);
    }

    /**
     * MONITOR runs after every lower-priority handler, and ignoreCancelled means only breaks that
     * were actually allowed get logged; blocks outside any region produce no entry.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreakLogged(BlockBreakEvent event) {
        if (flagManager.isProtectorBlock(event.getBlock())) {
            return;
        }
        ProtectionRegion region = flagManager.resolve(event.getBlock()).primaryRegion();
        if (region == null) {
            return;
        }
        logManager.log(event.getPlayer(), region, ProtectionLogAction.BLOCK_BREAK, event.getBlock().getLocation(), event.getBlock().getType(), 1, "Bloque roto");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlaceLogged(BlockPlaceEvent event) {
        if (flagManager.isProtectorBlock(event.getBlockPlaced())) {
            return;
        }
        ProtectionRegion region = flagManager.resolve(event.getBlockPlaced()).primaryRegion();
        if (region == null) {
            return;
        }
        logManager.log(event.getPlayer(), region, ProtectionLogAction.BLOCK_PLACE, event.getBlockPlaced().getLocation(), event.getBlockPlaced().getType(), 1, "Bloque colocado");
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        // Left clicks and clicks in the air are ignored; PHYSICAL covers stepping on blocks such
        // as farmland or pressure plates.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK && event.getAction() != Action.PHYSICAL) {
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }

        // For a physical action, farmland gets the trample check, and any block also gets its
        // interaction flag check, so a denial from either cancels the event.
        if (event.getAction() == Action.PHYSICAL) {
            if (block.getType() == Material.FARMLAND) {
                cancelIfBlocked(event.getPlayer(), block, ProtectionFlag.TRAMPLE_BLOCKS, event);
            }
            ProtectionFlag flag = interactionFlag(block);
            if (flag != null) {
                cancelIfBlocked(event.getPlayer(), block, flag, event);
            }
            return;
        }

        ProtectionFlag flag = interactionFlag(block);
        if (flag != null) {
            cancelIfBlocked(event.getPlayer(), block, flag, event);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBucketEmpty(PlayerBucketEmptyEvent event) {
        // Emptying a bucket counts as placing and filling one counts as breaking, both checked
        // against the bucket's target block.
        cancelIfBlocked(event.getPlayer(), event.getBlock(), ProtectionFlag.BLOCK_PLACE, event);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBucketFill(PlayerBucketFillEvent event) {
        cancelIfBlocked(event.getPlayer(), event.getBlock(), ProtectionFlag.BLOCK_BREAK, event);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onLiquidFlow(BlockFromToEvent event) {
        // Besides water and lava, the list includes water plants and bubble columns.
        if (!isLiquid(event.getBlock().getType())) {
            return;
        }
        // Skips the flow check when neither the source nor the destination block lies in a region.
        if (flagManager.resolve(event.getBlock()).isEmpty() && flagManager.resolve(event.getToBlock()).isEmpty()) {
            return;
        }
        if (flagManager.checkLiquidFlow(event.getBlock(), event.getToBlock()).denied()) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockIgnite(BlockIgniteEvent event) {
        // A player-caused FIREBALL ignite is checked as LIGHTER with a message. Without a player
        // it falls through to the projectile check and, if no flag results, to the fire-spread
        // check, because FIREBALL is also a spread cause.
        if (event.getPlayer() != null && isLighterCause(event.getCause())) {
            cancelIfBlocked(event.getPlayer(), event.getBlock(), ProtectionFlag.LIGHTER, event);
            return;
        }

        // Fire from Ghast or Wither projectiles is judged by that mob's flag and never also by
        // FIRE_SPREAD.
        ProtectionFlag projectileFireFlag = projectileFireFlag(event.getIgnitingEntity());
        if (projectileFireFlag != null) {
            cancelIfRegionDenied(event.getBlock(), projectileFireFlag, event);
            return;
        }

        if (isFireSpreadCause(event.getCause())) {
            cancelIfRegionDenied(event.getBlock(), ProtectionFlag.FIRE_SPREAD, event);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockSpread(BlockSpreadEvent event) {
        // Only spreads whose new state is fire are checked; other spreading blocks pass untouched.
        if (isFire(event.getNewState().getType())) {
            cancelIfRegionDenied(event.getBlock(), ProtectionFlag.FIRE_SPREAD, event);
        }
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onBlockBurn(BlockBurnEvent event) {
        cancelIfRegionDenied(event.getBlock(), ProtectionFlag.FIRE_SPREAD, event);
    }

    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onEntityInteract(EntityInteractEvent event) {
        // Players are skipped here because their trampling arrives as a PHYSICAL interact above.
        if (event.getEntity() instanceof Player || event.getBlock().getType() != Material.FARMLAND) {
            return;
        }
        cancelIfRegionDenied(event.getBlock(), ProtectionFlag.TRAMPLE_BLOCKS, event);
    }

    /**
     * Message key and placeholders come from the check result, so the denial text matches the
     * reason the manager gave.
     */
    private void cancelIfBlocked(Player player, Block block, ProtectionFlag flag, Cancellable event) {
        FlagCheckResult result = flagManager.check(player, block, flag);
        if (result.allowed()) {
            return;
        }
        event.setCancelled(true);
        messagesManager.send(player, result.messageKey(), result.placeholders());
    }

    /**
     * No player is involved, so the event is cancelled without any message.
     */
    private void cancelIfRegionDenied(Block block, ProtectionFlag flag, Cancellable event) {
        if (flagManager.check(block, flag).allowed()) {
            return;
        }
        event.setCancelled(true);
    }

    private boolean isLighterCause(BlockIgniteEvent.IgniteCause cause) {
        return cause == BlockIgniteEvent.IgniteCause.FLINT_AND_STEEL || cause == BlockIgniteEvent.IgniteCause.FIREBALL;
    }

    private boolean isFireSpreadCause(BlockIgniteEvent.IgniteCause cause) {
        return cause == BlockIgniteEvent.IgniteCause.SPREAD
                || cause == BlockIgniteEvent.IgniteCause.LAVA
                || cause == BlockIgniteEvent.IgniteCause.LIGHTNING
                || cause == BlockIgniteEvent.IgniteCause.FIREBALL;
    }

    private boolean isFire(Material material) {
        return material == Material.FIRE || material == Material.SOUL_FIRE;
    }

    private boolean isLiquid(Material material) {
        return material == Material.WATER
                || material == Material.LAVA
                || material == Material.KELP
                || material == Material.KELP_PLANT
                || material == Material.SEAGRASS
                || material == Material.TALL_SEAGRASS
                || material == Material.BUBBLE_COLUMN;
    }

    private ProtectionFlag projectileFireFlag(Entity entity) {
        if (entity instanceof Projectile projectile) {
            ProjectileSource shooter = projectile.getShooter();
            if (shooter instanceof Ghast) {
                return ProtectionFlag.GHAST_FIREBALL;
            }
            if (shooter instanceof Wither) {
                return ProtectionFlag.WITHER_DAMAGE;
            }
        }
        return null;
    }

    private boolean isContainer(Block block) {
        return block.getState() instanceof Container;
    }

    private boolean isInteractable(Block block) {
        return block.getBlockData() instanceof Openable
                || block.getBlockData() instanceof Powerable
                || block.getBlockData() instanceof Switch;
    }

    /**
     * Order decides the flag. A barrel, which is both a Container and Openable, gets
     * CONTAINER_ACCESS; a Switch is LEVERS only for a lever and BUTTONS otherwise; other Powerable
     * data also maps to BUTTONS.
     */
    private ProtectionFlag interactionFlag(Block block) {
        if (isContainer(block)) {
            return ProtectionFlag.CONTAINER_ACCESS;
        }

        BlockData data = block.getBlockData();
        if (data instanceof Door || data instanceof TrapDoor || data instanceof Gate) {
            return ProtectionFlag.DOORS;
        }
        if (data instanceof Switch) {
            return block.getType() == Material.LEVER ? ProtectionFlag.LEVERS : ProtectionFlag.BUTTONS;
        }
        if (data instanceof Powerable) {
            return ProtectionFlag.BUTTONS;
        }
        // Switch and Powerable data have already returned above, so only remaining Openable data
        // reaches INTERACT here, and everything else gets no flag.
        return isInteractable(block) ? ProtectionFlag.INTERACT : null;
    }
}
