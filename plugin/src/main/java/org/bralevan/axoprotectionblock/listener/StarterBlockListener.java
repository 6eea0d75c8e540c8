/*
 * Gives joining players a starter protection block after a configured delay. The join handler
 * checks that the feature is enabled and respects the first-join-only setting, then schedules the
 * gift on the player's scheduler. When it runs, it checks the player is still online and resolves
 * the configured type. It then puts the item in the inventory with the configured amount, dropping
 * any overflow at the player.
 */
package org.bralevan.axoprotectionblock.listener;

import java.util.Map;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;

public final class StarterBlockListener implements Listener {
    private final ConfigManager configManager;
    private final ProtectionBlockManager protectionBlockManager;
    private final SchedulerAdapter schedulerAdapter;

    public StarterBlockListener(ConfigManager configManager, ProtectionBlockManager protectionBlockManager,
                                SchedulerAdapter schedulerAdapter) {
        this.configManager = configManager;
        this.protectionBlockManager = protectionBlockManager;
        this.schedulerAdapter = schedulerAdapter;
    }

    /**
     * MONITOR priority suits this handler, since it only reads the event and never changes it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        if (!configManager.starterBlockEnabled()) {
            return;
        }
        // With first-join-only set, any player with saved play history is skipped.
        if (configManager.starterBlockOnlyFirstJoin() && event.getPlayer().hasPlayedBefore()) {
            return;
        }

        Player player = event.getPlayer();
        schedulerAdapter.runDelayedAtEntity(player, () -> giveStarterBlock(player), configManager.starterBlockDelayTicks());
    }

    private void giveStarterBlock(Player player) {
        // The player may have logged out during the delay, in which case nothing is given.
        if (!player.isOnline()) {
            return;
        }

        ProtectionBlockType type = protectionBlockManager.findTypeById(configManager.starterBlockType()).orElse(null);
        // An unknown configured type id silently gives nothing.
        if (type == null) {
            return;
        }

        ItemStack itemStack = protectionBlockManager.createProtectionBlock(player.getName(), type);
        // The configured amount overrides whatever stack size createProtectionBlock produced.
        itemStack.setAmount(configManager.starterBlockAmount());

        Map<Integer, ItemStack> leftovers = player.getInventory().addItem(itemStack);
        // Stacks that do not fit in the inventory are dropped naturally at the player's location.
        leftovers.values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
    }
}
