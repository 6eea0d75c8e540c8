/*
 * Works out how many regions a player may own, using a numeric limit found in the player's
 * permissions or else the configured per-player maximum, and compares it with RegionManager's
 * count of that player's active regions.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.OptionalInt;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.entity.Player;

public final class RegionLimitManager {
    private final ConfigManager configManager;
    private final RegionManager regionManager;

    public RegionLimitManager(ConfigManager configManager, RegionManager regionManager) {
        this.configManager = configManager;
        this.regionManager = regionManager;
    }

    public int getPlayerRegionLimit(Player player) {
        OptionalInt permissionLimit = PermissionUtil.highestNumericLimit(player);
        return permissionLimit.orElseGet(configManager::maxRegionsPerPlayer);
    }

    public boolean canCreateMoreRegions(Player player) {
        int limit = getPlayerRegionLimit(player);
        // A limit of -1 means unlimited; otherwise a limit of 3 with 3 active regions owned
        // returns false.
        return limit == -1 || regionManager.countOwnedRegions(player.getUniqueId()) < limit;
    }
}
