/*
 * Defines the contract for WorldGuard integration: checking availability, choosing the flag
 * resolution mode, querying flags for a player, and creating, removing and syncing regions that
 * carry a managed prefix. In this package it is implemented by a no-op service and by a manager
 * that delegates to a real or no-op service.
 */
package org.bralevan.axoprotectionblock.worldguard;

import java.util.Optional;

import org.bralevan.axoprotectionblock.flag.HybridFlagMode;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionQuery;
import org.bukkit.entity.Player;

public interface WorldGuardService {

    void reload();

    boolean isAvailable();

    HybridFlagMode resolutionMode();

    /**
     * An empty Optional means WorldGuard gives no answer for the flag at the queried place.
     */
    Optional<Boolean> queryFlag(Player player, RegionQuery query, ProtectionFlag flag);

    String getRegionPrefix();

    String wgRegionId(ProtectionRegion region);

    void createOrUpdateRegion(ProtectionRegion region);

    void removeRegion(ProtectionRegion region);

    void removeManagedRegions();

    void syncOwnersAndMembers(ProtectionRegion region);

    void syncFlag(ProtectionRegion region, ProtectionFlag flag, boolean allowed);
}
