/*
 * Picks a WorldGuardService delegate based on config and on whether WorldGuard is present, and
 * forwards every service call to it. reload() reads the resolution mode and the enabled switch.
 * When integration is disabled, it first clears regions it manages and then installs the no-op
 * service. When integration is enabled and WorldGuard is loaded, it builds the real service once
 * and reloads it on later calls. Any failure during detection falls back to the no-op service. The
 * resolution mode is kept here instead of being delegated, so it follows config even when
 * WorldGuard is absent.
 */
package org.bralevan.axoprotectionblock.worldguard;

import java.util.Optional;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.flag.HybridFlagMode;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionQuery;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class WorldGuardManager implements WorldGuardService {
    private final JavaPlugin plugin;
    private final ProtectionBlockManager protectionBlockManager;
    private WorldGuardService delegate;
    private HybridFlagMode resolutionMode;

    public WorldGuardManager(JavaPlugin plugin) {
        // With this constructor the real service receives a null ProtectionBlockManager.
        this(plugin, null);
    }

    public WorldGuardManager(JavaPlugin plugin, ProtectionBlockManager protectionBlockManager) {
        this.plugin = plugin;
        this.protectionBlockManager = protectionBlockManager;
        // The no-op delegate gives reload() an object to run isAvailable and instanceof checks on
        // during its first call. The STRICT mode set next is only a placeholder that reload()
        // overwrites.
        this.delegate = new DisabledWorldGuardService();
        this.resolutionMode = HybridFlagMode.STRICT;
        reload();
    }

    @Override
    public void reload() {
        // The config string defaults to STRICT when the key is missing; how unknown text is
        // handled depends on HybridFlagMode.parse.
        resolutionMode = HybridFlagMode.parse(plugin.getConfig()
                .getString("worldguard-integration.resolution-mode", "STRICT"));

        boolean wgConfigEnabled = plugin.getConfig().getBoolean("worldguard-integration.enabled", false);
        if (!wgConfigEnabled) {
            // A live delegate removes its own managed regions before it is dropped.
            if (delegate.isAvailable()) {
                delegate.removeManagedRegions();
            } else {
                // No live delegate exists, for example on startup with integration switched off,
                // so a temporary real service is built only to clear managed regions left in
                // WorldGuard. Throwable is caught so that missing WorldGuard classes cannot abort
                // the reload.
                try {
                    org.bukkit.plugin.Plugin wgPlugin = Bukkit.getPluginManager().getPlugin("WorldGuard");
                    if (wgPlugin != null && wgPlugin.isEnabled()) {
                        new WorldGuardServiceImpl(plugin, protectionBlockManager).removeManagedRegions();
                    }
                } catch (Throwable ignored) {
                }
            }
            delegate = new DisabledWorldGuardService();
            return;
        }

        try {
            org.bukkit.plugin.Plugin wgPlugin = Bukkit.getPluginManager().getPlugin("WorldGuard");
            if (wgPlugin == null || !wgPlugin.isEnabled()) {
                delegate = new DisabledWorldGuardService();
                return;
            }

            // Loading both API classes here confirms the WorldGuard API can be resolved before the
            // implementation that uses it is built; a failure is caught below.
            Class.forName("com.sk89q.worldguard.WorldGuard");
            Class.forName("com.sk89q.worldguard.protection.regions.ProtectedRegion");

            // The real service is created only on the first enabled reload; later reloads keep the
            // same instance.
            if (!(delegate instanceof WorldGuardServiceImpl)) {
                delegate = new WorldGuardServiceImpl(plugin, protectionBlockManager);
                plugin.getLogger().info("WorldGuard detectado. Integración nativa activada.");
            } else {
                String configuredPrefix = plugin.getConfig().getString("worldguard-integration.region-prefix", "apb_");
                // When the configured prefix changes, removal runs before delegate.reload(), so it
                // still uses the old prefix held by the delegate.
                if (!delegate.getRegionPrefix().equals(configuredPrefix)) {
                    delegate.removeManagedRegions();
                }
                delegate.reload();
            }
        } catch (Throwable t) {
            plugin.getLogger().warning("WorldGuard no está disponible para integración: " + t.getMessage());
            delegate = new DisabledWorldGuardService();
        }
    }

    @Override
    public boolean isAvailable() {
        return delegate.isAvailable();
    }

    @Override
    public HybridFlagMode resolutionMode() {
        return resolutionMode;
    }

    @Override
    public Optional<Boolean> queryFlag(Player player, RegionQuery query, ProtectionFlag flag) {
        return delegate.queryFlag(player, query, flag);
    }

    @Override
    public String getRegionPrefix() {
        return delegate.getRegionPrefix();
    }

    @Override
    public String wgRegionId(ProtectionRegion region) {
        return delegate.wgRegionId(region);
    }

    @Override
    public void createOrUpdateRegion(ProtectionRegion region) {
        delegate.createOrUpdateRegion(region);
    }

    @Override
    public void removeRegion(ProtectionRegion region) {
        delegate.removeRegion(region);
    }

    @Override
    public void removeManagedRegions() {
        delegate.removeManagedRegions();
    }

    @Override
    public void syncOwnersAndMembers(ProtectionRegion region) {
        delegate.syncOwnersAndMembers(region);
    }

    @Override
    public void syncFlag(ProtectionRegion region, ProtectionFlag flag, boolean allowed) {
        delegate.syncFlag(region, flag, allowed);
    }
}
