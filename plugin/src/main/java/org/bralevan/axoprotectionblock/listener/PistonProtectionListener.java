/*
 * Cancels piston extensions and retractions when FlagManager denies any single block movement
 * involved. Each move becomes a source and destination pair passed to checkPistonMove, and the
 * first denied pair cancels the whole event and stops checking.
 */
package org.bralevan.axoprotectionblock.listener;

import org.bralevan.axoprotectionblock.flag.FlagManager;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;

public final class PistonProtectionListener implements Listener {

    private final FlagManager flagManager;

    public PistonProtectionListener(FlagManager flagManager) {
        this.flagManager = flagManager;
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        BlockFace direction = event.getDirection();
        // The piston head enters the block in front even when nothing is pushed, so that step is
        // checked first.
        if (isPistonMoveBlocked(event.getBlock(), event.getBlock().getRelative(direction))) {
            event.setCancelled(true);
            return;
        }

        // Each pushed block is checked from its position to the next block along the push
        // direction.
        for (Block block : event.getBlocks()) {
            if (isPistonMoveBlocked(block, block.getRelative(direction))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        BlockFace direction = event.getDirection();
        // The first pair runs from the block on the side opposite to the direction into the piston
        // block itself. After that, each pulled block is checked against its neighbour along the
        // direction.
        if (isPistonMoveBlocked(event.getBlock().getRelative(direction.getOppositeFace()), event.getBlock())) {
            event.setCancelled(true);
            return;
        }

        for (Block block : event.getBlocks()) {
            if (isPistonMoveBlocked(block, block.getRelative(direction))) {
                event.setCancelled(true);
                return;
            }
        }
    }

    private boolean isPistonMoveBlocked(Block source, Block destination) {
        return flagManager.checkPistonMove(source, destination).denied();
    }
}
