/*
 * Mirrors protection regions into WorldGuard and reads WorldGuard flag states back. reload fills
 * the enabled, prefix and sync/query switches that every public method checks. Each protection
 * region owns a cuboid whose id is the prefix plus the region id with dashes removed.
 * createOrUpdateRegion creates or resizes that cuboid and copies owners and members into it. It
 * then rewrites the cuboid's flags from resolved plugin flags and the block type's configured
 * WorldGuard flags. removeManagedRegions deletes, across all worlds, every region whose id matches
 * that id pattern.
 */
package org.bralevan.axoprotectionblock.worldguard;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.LocalPlayer;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.bukkit.WorldGuardPlugin;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.RegionGroup;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.managers.RegionManager;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.flag.FlagResolution;
import org.bralevan.axoprotectionblock.flag.FlagState;
import org.bralevan.axoprotectionblock.flag.HybridFlagMode;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionQuery;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Integración con WorldGuard. Solo se activa si la integración está habilitada
 * en la configuración y el plugin WorldGuard está presente y activo.
 *
 * <p>La sincronización es idempotente: cada bloque posee una región cuboid con un
 * identificador determinista y los jugadores autorizados se mantienen como owners/members
 * de esa región.</p>
 */
public final class WorldGuardServiceImpl implements WorldGuardService {

    private final JavaPlugin plugin;
    private final ProtectionBlockManager protectionBlockManager;
    /**
     * These sets make each unknown flag name, and each failing name=value pair, warn only once.
     * reload does not clear them, so the once-only rule lasts for the whole life of the service.
     */
    private final Set<String> warnedUnknownFlags = new HashSet<>();
    private final Set<String> warnedInvalidFlags = new HashSet<>();
    /**
     * True only when the config enables the integration and the WorldGuard plugin is loaded and
     * enabled; it is set only in reload.
     */
    private boolean enabled;
    private String prefix;
    private boolean syncFlags;
    private boolean queryFlags;
    /**
     * Limits the queryFlag error warning to one per reload.
     */
    private boolean queryFailureLogged;

    public WorldGuardServiceImpl(JavaPlugin plugin) {
        // Without a manager, every region uses default WorldGuard settings, and type-level flag
        // states count as INHERIT.
        this(plugin, null);
    }

    public WorldGuardServiceImpl(JavaPlugin plugin, ProtectionBlockManager protectionBlockManager) {
        this.plugin = plugin;
        this.protectionBlockManager = protectionBlockManager;
        // Runs reload here so the config-derived fields are filled before any other method uses
        // them.
        reload();
    }

    @Override
    public void reload() {
        boolean wgPresent = false;
        // Any failure during the lookup leaves wgPresent false, so the integration just stays off.
        try {
            Plugin wgPlugin = Bukkit.getPluginManager().getPlugin("WorldGuard");
            wgPresent = wgPlugin != null && wgPlugin.isEnabled();
        } catch (Throwable ignored) {
        }
        this.enabled = plugin.getConfig().getBoolean("worldguard-integration.enabled", false) && wgPresent;
        this.prefix = plugin.getConfig().getString("worldguard-integration.region-prefix", "apb_");
        this.syncFlags = plugin.getConfig().getBoolean("worldguard-integration.sync-worldguard-flags", true);
        this.queryFlags = plugin.getConfig().getBoolean("worldguard-integration.query-worldguard-flags", true);
        this.queryFailureLogged = false;
    }

    @Override
    public boolean isAvailable() {
        return enabled;
    }

    @Override
    public HybridFlagMode resolutionMode() {
        // Read from the config on every call rather than cached by reload; the default is
        // "STRICT".
        return HybridFlagMode.parse(plugin.getConfig()
            .getString("worldguard-integration.resolution-mode", "STRICT"));
    }

    @Override
    public Optional<Boolean> queryFlag(Player player,
                                       RegionQuery regionQuery,
                                       ProtectionFlag flag) {
        // Empty means WorldGuard gives no answer. This also covers a disabled integration,
        // querying switched off, missing arguments, or a blank world name.
        if (!enabled || !queryFlags || regionQuery == null || flag == null
                || regionQuery.worldName().isBlank()) {
            return Optional.empty();
        }
        StateFlag worldGuardFlag = WorldGuardFlagMapper.toWorldGuardFlag(flag);
        // Flags without a WorldGuard equivalent are never queried.
        if (worldGuardFlag == null) return Optional.empty();
        World world = Bukkit.getWorld(regionQuery.worldName());
        if (world == null) return Optional.empty();
        try {
            // With a null player, the query runs without a subject.
            LocalPlayer localPlayer = player == null
                ? null
                : WorldGuardPlugin.inst().wrapPlayer(player);
            // Players with WorldGuard bypass in this world get no WorldGuard answer, rather than
            // ALLOW.
            if (localPlayer != null
                    && WorldGuard.getInstance().getPlatform().getSessionManager()
                        .hasBypass(localPlayer, BukkitAdapter.adapt(world))) {
                return Optional.empty();
            }
            // Queries the block centre; for example, block (10, 64, -3) becomes (10.5, 64.5,
            // -2.5).
            Location bukkitLocation = new Location(
                world,
                regionQuery.blockX() + 0.5,
                regionQuery.blockY() + 0.5,
                regionQuery.blockZ() + 0.5
            );
            StateFlag.State state = WorldGuard.getInstance().getPlatform()
                .getRegionContainer()
                .createQuery()
                .queryState(
                    BukkitAdapter.adapt(bukkitLocation),
                    localPlayer,
                    worldGuardFlag
                );
            // When no region sets the flag, the state is null, and that maps to an empty Optional.
            return Optional.ofNullable(WorldGuardFlagMapper.fromWorldGuardState(state));
        } catch (Throwable error) {
            // Only the first failure after each reload is logged; later ones return empty
            // silently.
            if (!queryFailureLogged) {
                queryFailureLogged = true;
                plugin.getLogger().warning("[WorldGuard] Error al consultar flags híbridas: "
                    + error.getMessage());
            }
            return Optional.empty();
        }
    }

    @Override
    public String getRegionPrefix() {
        return prefix;
    }

    @Override
    public String wgRegionId(ProtectionRegion region) {
        if (region == null) return "";
        // The region id string has its dashes stripped; for example, prefix "apb_" and id
        // 123e4567-e89b-12d3-a456-426614174000 give "apb_123e4567e89b12d3a456426614174000". A null
        // region gives "".
        return prefix + region.getId().toString().replace("-", "");
    }

    @Override
    public void createOrUpdateRegion(ProtectionRegion region) {
        if (!enabled || region == null) return;
        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) return;
        RegionManager manager = getRegionManager(world);
        if (manager == null) return;

        ProtectionBlockType.WorldGuardSettings types = worldGuardSettings(region);
        String wgId = wgRegionId(region);
        // When the block type disables WorldGuard, any cuboid left from an earlier sync is deleted
        // instead of updated.
        if (!types.enabled()) {
            if (manager.hasRegion(wgId)) manager.removeRegion(wgId);
            return;
        }

        BlockVector3 min = BlockVector3.at(region.getMinX(), region.getMinY(), region.getMinZ());
        BlockVector3 max = BlockVector3.at(region.getMaxX(), region.getMaxY(), region.getMaxZ());

        // An existing region under this id that is not a cuboid keeps its shape; only its
        // priority, owners, members and flags are rewritten.
        ProtectedRegion wgRegion = manager.getRegion(wgId);
        if (wgRegion == null) {
            wgRegion = new ProtectedCuboidRegion(wgId, min, max);
            manager.addRegion(wgRegion);
        } else if (wgRegion instanceof ProtectedCuboidRegion cuboid) {
            cuboid.setMinimumPoint(min);
            cuboid.setMaximumPoint(max);
            // In WorldGuard, adding a region under an existing id replaces the stored entry, so
            // the manager picks up the new bounds.
            manager.addRegion(cuboid);
        }
        wgRegion.setPriority(types.priority());
        syncOwnersAndMembersInternal(region, wgRegion);
        // With flag sync off, all flags are cleared, so the WorldGuard region carries only its
        // bounds, priority, owners and members.
        if (syncFlags) syncFlagsInternal(region, wgRegion, types);
        else wgRegion.setFlags(Map.of());
    }

    @Override
    public void removeRegion(ProtectionRegion region) {
        if (!enabled || region == null) return;
        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) return;
        RegionManager manager = getRegionManager(world);
        if (manager == null) return;
        String wgId = wgRegionId(region);
        if (manager.hasRegion(wgId)) {
            manager.removeRegion(wgId);
        }
    }

    @Override
    public void removeManagedRegions() {
        // Without this guard, an empty prefix would let every region whose id is 32 hex characters
        // count as managed. This method does not check enabled.
        if (prefix == null || prefix.isBlank()) return;
        for (World world : Bukkit.getWorlds()) {
            RegionManager manager = getRegionManager(world);
            if (manager == null) continue;

            boolean changed = false;
            // The ids are copied first because regions are removed while they are being iterated.
            for (String regionId : new ArrayList<>(manager.getRegions().keySet())) {
                if (isManagedRegionId(regionId)) {
                    manager.removeRegion(regionId);
                    changed = true;
                }
            }
            if (changed) {
                plugin.getLogger().fine("Regiones APB retiradas de WorldGuard en " + world.getName());
            }
        }
    }

    private boolean isManagedRegionId(String regionId) {
        // The prefix match is case-sensitive, while the hex suffix accepts either case; for
        // example, "apb_" plus 32 hex digits matches, and "apb_spawn" does not.
        if (regionId == null || !regionId.startsWith(prefix)) return false;
        String suffix = regionId.substring(prefix.length());
        return suffix.length() == 32 && suffix.chars().allMatch(character ->
            (character >= '0' && character <= '9')
                || (character >= 'a' && character <= 'f')
                || (character >= 'A' && character <= 'F'));
    }

    @Override
    public void syncOwnersAndMembers(ProtectionRegion region) {
        // Only updates a cuboid that already exists; it never creates one.
        if (!enabled || region == null) return;
        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) return;
        RegionManager manager = getRegionManager(world);
        if (manager == null) return;

        ProtectedRegion wgRegion = manager.getRegion(wgRegionId(region));
        if (wgRegion != null) {
            syncOwnersAndMembersInternal(region, wgRegion);
        }
    }

    @Override
    public void syncFlag(ProtectionRegion region, ProtectionFlag flag, boolean allowed) {
        // Recomputes and rewrites every flag of the existing cuboid, not a single flag, using the
        // same path as createOrUpdateRegion.
        if (!enabled || !syncFlags || region == null || flag == null) return;
        World world = Bukkit.getWorld(region.getWorldName());
        if (world == null) return;
        RegionManager manager = getRegionManager(world);
        if (manager == null) return;

        ProtectionBlockType.WorldGuardSettings types = worldGuardSettings(region);
        String regionId = wgRegionId(region);
        if (!types.enabled()) {
            if (manager.hasRegion(regionId)) manager.removeRegion(regionId);
            return;
        }
        ProtectedRegion wgRegion = manager.getRegion(regionId);
        // A missing cuboid is not created here.
        if (wgRegion != null) {
            syncFlagsInternal(region, wgRegion, types);
        }
    }

    // ----- internos -----

    private void syncOwnersAndMembersInternal(ProtectionRegion region, ProtectedRegion wgRegion) {
        // Owners are replaced wholesale on each sync, so players removed from the protection
        // region also disappear from WorldGuard.
        DefaultDomain owners = new DefaultDomain();
        owners.addPlayer(region.getOwnerUuid());
        wgRegion.setOwners(owners);

        DefaultDomain members = new DefaultDomain();
        // Co-owners and members both become WorldGuard members, since only two tiers are written.
        for (UUID coOwnerUuid : region.getCoOwners().keySet()) {
            members.addPlayer(coOwnerUuid);
        }
        for (UUID memberUuid : region.getMembers().keySet()) {
            members.addPlayer(memberUuid);
        }
        wgRegion.setMembers(members);
    }

    private void syncFlagsInternal(ProtectionRegion region, ProtectedRegion wgRegion,
            ProtectionBlockType.WorldGuardSettings types) {
        // All flags are cleared first, so flags dropped from the config, or set by hand in
        // WorldGuard, do not linger.
        wgRegion.setFlags(Map.of());
        Map<StateFlag, Boolean> mappedStates = new LinkedHashMap<>();
        Map<StateFlag, Boolean> roleOverrides = new LinkedHashMap<>();
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            StateFlag wgFlag = WorldGuardFlagMapper.toWorldGuardFlag(flag);
            if (wgFlag == null) continue;
            boolean allowed = effectiveNativeFlag(region, flag);
            // If several plugin flags shared one WorldGuard flag, AND merging would let any deny
            // win; for example, true and false give false.
            mappedStates.merge(wgFlag, allowed, (current, next) -> current && next);
            // Role override likewise holds only if every contributing flag allows it.
            roleOverrides.merge(wgFlag, flag.allowsRoleOverride(), (current, next) -> current && next);
        }
        for (Map.Entry<StateFlag, Boolean> entry : mappedStates.entrySet()) {
            wgRegion.setFlag(entry.getKey(), WorldGuardFlagMapper.toWorldGuardState(entry.getValue()));
            // For flags with a region-group flag, NON_MEMBERS limits the state to outsiders, so
            // owners and members are exempt when the flag allows role override. ALL applies the
            // state to everyone.
            if (entry.getKey().getRegionGroupFlag() != null) {
                RegionGroup group = Boolean.TRUE.equals(roleOverrides.get(entry.getKey()))
                    ? RegionGroup.NON_MEMBERS
                    : RegionGroup.ALL;
                wgRegion.setFlag(entry.getKey().getRegionGroupFlag(), group);
            }
        }
        // Configured type flags are applied last, so they override the mapped value of the same
        // WorldGuard flag.
        for (Map.Entry<String, Object> entry : types.flags().entrySet()) {
            applyConfiguredFlag(wgRegion, entry.getKey(), entry.getValue());
        }
    }

    private boolean effectiveNativeFlag(ProtectionRegion region, ProtectionFlag flag) {
        // Delegates to the main plugin's flag manager when one is available; otherwise it rebuilds
        // the same layered resolution from the config.
        if (plugin instanceof AxoProtectionBlock axo && axo.flagManager() != null) {
            return axo.flagManager().effectiveBaseFlag(region, flag).allowed();
        }
        // Global default from "default-flags.<NAME>", falling back to the flag's built-in default.
        FlagState globalState = FlagState.parseOrDefault(
            plugin.getConfig().get("default-flags." + flag.name()),
            FlagState.fromBoolean(flag.defaultAllowed())
        );
        // The flag counts as locked when any name in "locked-flags" resolves to it.
        boolean globalLocked = plugin.getConfig().getStringList("locked-flags").stream()
            .anyMatch(name -> ProtectionFlag.fromName(name)
                .filter(flag::equals)
                .isPresent());
        // Type-level state is INHERIT when there is no manager or the region's type is not found.
        FlagState typeState = protectionBlockManager == null
            ? FlagState.INHERIT
            : protectionBlockManager.findType(region)
                .map(type -> type.flagState(flag))
                .orElse(FlagState.INHERIT);
        // Combines the global state, the lock, the type state and the region's own state in
        // FlagResolution to get one allowed value.
        return FlagResolution.resolve(
            flag,
            globalState,
            globalLocked,
            typeState,
            region.flagState(flag)
        ).allowed();
    }

    private ProtectionBlockType.WorldGuardSettings worldGuardSettings(ProtectionRegion region) {
        // Falls back to defaults when there is no manager or the region has no known type.
        if (protectionBlockManager == null) {
            return ProtectionBlockType.WorldGuardSettings.defaults();
        }
        return protectionBlockManager.findType(region)
            .map(ProtectionBlockType::worldGuard)
            .orElse(ProtectionBlockType.WorldGuardSettings.defaults());
    }

    private void applyConfiguredFlag(ProtectedRegion region, String name, Object rawValue) {
        // Looks the name up in WorldGuard's flag registry, so flags registered by other plugins
        // can be set too.
        Flag<?> flag = WorldGuard.getInstance().getFlagRegistry().get(name);
        if (flag == null) {
            if (warnedUnknownFlags.add(name)) {
                plugin.getLogger().warning("[WorldGuard] Flag desconocida en blocks/*.yml: " + name);
            }
            return;
        }
        String text = rawValue == null ? "" : rawValue.toString().trim();
        // These keywords, in any case, clear the flag instead of setting a value.
        if (text.equalsIgnoreCase("INHERIT") || text.equalsIgnoreCase("UNDEFINED")
                || text.equalsIgnoreCase("NONE")) {
            setFlagValue(region, flag, null);
            return;
        }
        try {
            Object value = flag.unmarshal(rawValue);
            // A null from unmarshal is treated as a value that cannot be converted.
            if (value == null) {
                // Keyed by name=value, so each bad pair warns once while a different bad value for
                // the same flag still warns.
                if (warnedInvalidFlags.add(name + "=" + rawValue)) {
                    plugin.getLogger().warning("[WorldGuard] Valor inválido para la flag "
                        + name + ": " + rawValue);
                }
                return;
            }
            setFlagValue(region, flag, value);
        } catch (RuntimeException error) {
            if (warnedInvalidFlags.add(name + "=" + rawValue)) {
                plugin.getLogger().warning("[WorldGuard] No se pudo aplicar " + name
                    + ": " + error.getMessage());
            }
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void setFlagValue(ProtectedRegion region, Flag flag, Object value) {
        // Raw types let one call set any Flag<?> with an Object value; type agreement depends on
        // the value coming from that flag's own unmarshal, or being null.
        region.setFlag(flag, value);
    }

    private RegionManager getRegionManager(World world) {
        try {
            RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
            // Errors are logged on every call and turned into null, and callers then skip that
            // world.
            return container.get(BukkitAdapter.adapt(world));
        } catch (Throwable error) {
            plugin.getLogger().warning("[WorldGuard] Error al obtener RegionManager para " + world.getName() + ": " + error.getMessage());
            return null;
        }
    }
}
