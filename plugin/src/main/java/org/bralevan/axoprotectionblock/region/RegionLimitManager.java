/*
 * Decides whether a player may create another protection region. A limit of -1 means unlimited
 * throughout. The overall limit comes from a numeric permission or else the config value. A
 * per-block-type limit comes from bypass, then a block permission, then the type's own limit. Both
 * limits are compared against the owned-region counts from RegionManager.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.OptionalInt;

import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.entity.Player;

public final class RegionLimitManager {
    private final ConfigManager configManager;
    private final RegionManager regionManager;

    public RegionLimitManager(final ConfigManager configManager, final RegionManager regionManager) {
        this.configManager = configManager;
        this.regionManager = regionManager;
    }

    public int getPlayerRegionLimit(final Player player) {
        final OptionalInt permissionLimit = PermissionUtil.highestNumericLimit(player);
        // A permission value wins even when lower than the config, so permission 5 with config 10
        // yields 5.
        return permissionLimit.orElseGet(configManager::maxRegionsPerPlayer);
    }

    public boolean canCreateMoreRegions(final Player player) {
        final int limit = this.getPlayerRegionLimit(player);
        // With limit 3, a player owning 3 regions gets false and one owning 2 gets true.
        return limit == -1 || this.regionManager.countOwnedRegions(player.getUniqueId()) < limit;
    }

    public int getPlayerBlockLimit(final Player player, final ProtectionBlockType blockType) {
        // Missing input is treated as unlimited rather than failing.
        if (player == null || blockType == null) {
            return -1;
        }

        if (PermissionUtil.hasBypass(player)) {
            return -1;
        }

        // The permission is matched against both the type's id and alias.
        final OptionalInt permissionLimit = PermissionUtil.highestBlockLimit(
                player,
                blockType.id(),
                blockType.alias());

        if (permissionLimit.isPresent()) {
            return permissionLimit.getAsInt();
        }

        return blockType.limit();
    }

    public boolean canCreateMoreRegions(final Player player, final ProtectionBlockType blockType) {
        // The overall limit is checked first and is not skipped for bypass holders.
        if (!this.canCreateMoreRegions(player)) {
            return false;
        }

        if (blockType == null) {
            return true;
        }

        if (PermissionUtil.hasBypass(player)) {
            return true;
        }

        final int blockLimit = this.getPlayerBlockLimit(player, blockType);

        if (blockLimit == -1) {
            return true;
        }

        // Only regions of this block type count, so other types' regions don't use up this limit.
        return this.regionManager.countOwnedRegions(player.getUniqueId(), blockType) < blockLimit;
    }
}
