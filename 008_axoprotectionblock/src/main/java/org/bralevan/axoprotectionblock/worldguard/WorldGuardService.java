/*
 * Mirrors plugin protection regions into WorldGuard as cuboid regions, copying the owner,
 * co-owners and members, and mapped flag states when config allows. The id is the configured
 * prefix plus the region UUID without dashes. reload reads the config and is called from the
 * constructor, so the settings exist before any other call. Each public method returns silently
 * when integration is off or the world isn't loaded. It also returns when no RegionManager is
 * found and, for updates, when the WorldGuard region is missing. Every applied change ends by
 * saving the world's RegionManager.
 */
package org.bralevan.axoprotectionblock.worldguard;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.util.Map;
import java.util.UUID;

import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldGuardService {

    private final JavaPlugin plugin;
    /**
     * True only if config enables the integration and the WorldGuard plugin was enabled at the
     * last reload; it is not rechecked between reloads.
     */
    private boolean enabled;
    private String prefix;
    private boolean syncFlags;

    public WorldGuardService(JavaPlugin plugin) {
        this.plugin = plugin;
        this.reload();
    }

    public void reload() {
        this.enabled = plugin.getConfig().getBoolean("worldguard-integration.enabled", false)
                && Bukkit.getPluginManager().isPluginEnabled("WorldGuard");
        this.prefix = plugin.getConfig().getString("worldguard-integration.region-prefix", "apb_");
        this.syncFlags = plugin.getConfig().getBoolean("worldguard-integration.sync-worldguard-flags", true);
    }

    public boolean isAvailable() {
        return enabled;
    }

    public String getRegionPrefix() {
        return prefix;
    }

    public String wgRegionId(ProtectionRegion region) {
        if (region == null) {
            return "";
        }
        // With the default prefix, UUID 123e4567-e89b-12d3-a456-426614174000 becomes
        // apb_123e4567e89b12d3a456426614174000. Changing the prefix in config means existing
        // WorldGuard regions are no longer found under their old ids.
        return prefix + region.getId().toString().replace("-", "");
    }

    public void createOrUpdateRegion(ProtectionRegion region) {
        if (!enabled || region == null) {
            return;
        }

        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) {
            return;
        }

        RegionManager manager = getRegionManager(world);
        if (manager == null) {
            return;
        }

        String wgId = wgRegionId(region);
        BlockVector3 min = BlockVector3.at(region.getMinX(), region.getMinY(), region.getMinZ());
        BlockVector3 max = BlockVector3.at(region.getMaxX(), region.getMaxY(), region.getMaxZ());

        // An existing region with this id is reused, so repeated calls update the region in place
        // rather than creating duplicates.
        ProtectedRegion wgRegion = manager.getRegion(wgId);
        if (wgRegion == null) {
            wgRegion = new ProtectedCuboidRegion(wgId, min, max);
            manager.addRegion(wgRegion);
        } else if (wgRegion instanceof ProtectedCuboidRegion cuboid) {
            cuboid.setMinimumPoint(min);
            cuboid.setMaximumPoint(max);
            // The resized cuboid is added again under the same id after its bounds change.
            manager.addRegion(cuboid);
        }

        // Owners and members are synced on every call; flags are synced only when
        // sync-worldguard-flags is true.
        syncOwnersAndMembersInternal(region, wgRegion);

        if (syncFlags) {
            syncFlagsInternal(region, wgRegion);
        }

        saveRegionManager(manager);
    }

    public void removeRegion(ProtectionRegion region) {
        if (!enabled || region == null) {
            return;
        }

        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) {
            return;
        }

        RegionManager manager = getRegionManager(world);
        if (manager == null) {
            return;
        }

        String wgId = wgRegionId(region);
        // The save happens only when a region was actually removed.
        if (manager.hasRegion(wgId)) {
            manager.removeRegion(wgId);
            saveRegionManager(manager);
        }
    }

    public void syncOwnersAndMembers(ProtectionRegion region) {
        if (!enabled || region == null) {
            return;
        }

        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) {
            return;
        }

        RegionManager manager = getRegionManager(world);
        if (manager == null) {
            return;
        }

        ProtectedRegion wgRegion = manager.getRegion(wgRegionId(region));
        if (wgRegion == null) {
            return;
        }

        syncOwnersAndMembersInternal(region, wgRegion);
        saveRegionManager(manager);
    }

    public void syncFlag(ProtectionRegion region, ProtectionFlag flag, boolean allowed) {
        // The same syncFlags switch as in createOrUpdateRegion applies, so turning flag syncing
        // off also stops single-flag updates.
        if (!enabled || !syncFlags || region == null || flag == null) {
            return;
        }

        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) {
            return;
        }

        RegionManager manager = getRegionManager(world);
        if (manager == null) {
            return;
        }

        ProtectedRegion wgRegion = manager.getRegion(wgRegionId(region));
        if (wgRegion == null) {
            return;
        }

        // Unmapped flags have no WorldGuard counterpart, so nothing is set or saved for them.
        StateFlag wgFlag = WorldGuardFlagMapper.toWorldGuardFlag(flag);
        if (wgFlag == null) {
            return;
        }

        wgRegion.setFlag(wgFlag, WorldGuardFlagMapper.toWorldGuardState(allowed));
        saveRegionManager(manager);
    }

    private void syncOwnersAndMembersInternal(ProtectionRegion region, ProtectedRegion wgRegion) {
        // New domains replace the existing ones, so players added directly in WorldGuard are
        // dropped on the next sync. Co-owners and members both become WorldGuard members; only the
        // region owner is a WorldGuard owner.
        DefaultDomain owners = new DefaultDomain();
        owners.addPlayer(region.getOwnerUuid());
        wgRegion.setOwners(owners);

        DefaultDomain members = new DefaultDomain();
        for (UUID coOwnerUuid : region.getCoOwners().keySet()) {
            members.addPlayer(coOwnerUuid);
        }
        for (UUID memberUuid : region.getMembers().keySet()) {
            members.addPlayer(memberUuid);
        }
        wgRegion.setMembers(members);
    }

    private void syncFlagsInternal(ProtectionRegion region, ProtectedRegion wgRegion) {
        // Only flags in the region's map are written. Flags missing from it keep whatever value
        // WorldGuard already has.
        for (Map.Entry<ProtectionFlag, Boolean> entry : region.getFlags().entrySet()) {
            StateFlag wgFlag = WorldGuardFlagMapper.toWorldGuardFlag(entry.getKey());
            if (wgFlag != null) {
                wgRegion.setFlag(wgFlag, WorldGuardFlagMapper.toWorldGuardState(entry.getValue()));
            }
        }
    }

    private RegionManager getRegionManager(World world) {
        try {
            // Catching Throwable also covers linkage errors from a missing or mismatched
            // WorldGuard API. The caller then gets null and skips the sync instead of failing.
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            return container.get(BukkitAdapter.adapt(world));
        } catch (Throwable error) {
            plugin.getLogger().warning("[WorldGuard] Error al obtener RegionManager para " + world.getName() + ": " + error.getMessage());
            return null;
        }
    }

    private void saveRegionManager(RegionManager manager) {
        try {
            // A failed save is only logged as a warning; the caller is not told and carries on.
            manager.save();
        } catch (Throwable error) {
            plugin.getLogger().warning("[WorldGuard] Error al guardar regiones de WorldGuard: " + error.getMessage());
        }
    }
}
