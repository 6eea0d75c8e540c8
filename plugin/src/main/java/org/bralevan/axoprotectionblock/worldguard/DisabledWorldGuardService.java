/*
 * Acts as a WorldGuardService that does nothing, used when WorldGuard integration is off or cannot
 * be loaded. It reports itself unavailable, uses native-only flag resolution, answers every flag
 * query with empty, and ignores every region create, remove and sync call, so callers can use it
 * as they would a working service.
 */
package org.bralevan.axoprotectionblock.worldguard;

import java.util.Optional;

import org.bralevan.axoprotectionblock.flag.HybridFlagMode;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionQuery;
import org.bukkit.entity.Player;

public final class DisabledWorldGuardService implements WorldGuardService {
    @Override
    public void reload() {
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public HybridFlagMode resolutionMode() {
        return HybridFlagMode.NATIVE_ONLY;
    }

    @Override
    public Optional<Boolean> queryFlag(Player player, RegionQuery query, ProtectionFlag flag) {
        // Empty means WorldGuard gives no answer for this flag.
        return Optional.empty();
    }

    @Override
    public String getRegionPrefix() {
        // The fixed value matches the default of worldguard-integration.region-prefix that
        // WorldGuardManager reads.
        return "apb_";
    }

    @Override
    public String wgRegionId(ProtectionRegion region) {
        // An empty string is returned because no WorldGuard region exists for the region.
        return "";
    }

    @Override
    public void createOrUpdateRegion(ProtectionRegion region) {
    }

    @Override
    public void removeRegion(ProtectionRegion region) {
    }

    @Override
    public void removeManagedRegions() {
    }

    @Override
    public void syncOwnersAndMembers(ProtectionRegion region) {
    }

    @Override
    public void syncFlag(ProtectionRegion region, ProtectionFlag flag, boolean allowed) {
    }
}
