/*
 * Imports ProtectionStones regions from WorldGuard into this plugin's own region store. `scan`
 * only counts what would happen; `migrate` performs the import. Block profiles are first read from
 * the sibling ProtectionStones/blocks folder, and on a real run any missing block-type definitions
 * are written and the block manager is reloaded. Each matching WorldGuard region is then converted
 * to a ProtectionRegion, using the ProtectionStones API by reflection when that plugin is enabled
 * and falling back to region ids, custom flags and bounds otherwise. Candidates are checked
 * against stored ids and against overlaps before being added, and per-region counts are returned
 * in a summary record.
 */
package org.bralevan.axoprotectionblock.migration;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.domains.DefaultDomain;
import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.Flags;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedRegion;
import com.sk89q.worldguard.protection.regions.RegionContainer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.ProtectionStorage;
import org.bralevan.axoprotectionblock.region.RegionLocation;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bralevan.axoprotectionblock.region.YamlProtectionStorage;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class ProtectionStonesMigrationService {
    /**
     * Matches ids of the form ps<x>x<y>y<z>z, where each group is a signed integer; for example
     * ps10x64y-20z yields the protector coordinates 10, 64 and -20. parseProtectorBlock reads the
     * same three groups.
     */
    private static final Pattern PROTECTIONSTONES_REGION_ID =
            Pattern.compile("^ps(-?\\d+)x(-?\\d+)y(-?\\d+)z$");

    /**
     * Custom WorldGuard flag names, compared in lower case; a region carrying any of them counts
     * as a ProtectionStones region even when its id does not match the pattern.
     */
    private static final Set<String> PROTECTIONSTONES_FLAG_NAMES = Set.of(
            "ps-name",
            "ps-block-material",
            "ps-home",
            "ps-merged-regions",
            "ps-merged-regions-types",
            "ps-price",
            "ps-landlord",
            "ps-tenant"
    );

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final RegionManager regionManager;
    private final ProtectionBlockManager protectionBlockManager;
    /**
     * Storage the imported regions are written to. Its id set seeds the duplicate check, and when
     * it is YAML-backed a backup is taken before the first write.
     */
    private final ProtectionStorage activeStorage;

    public ProtectionStonesMigrationService(JavaPlugin plugin,
                                            ConfigManager configManager,
                                            RegionManager regionManager,
                                            ProtectionBlockManager protectionBlockManager,
                                            ProtectionStorage activeStorage) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.regionManager = regionManager;
        this.protectionBlockManager = protectionBlockManager;
        this.activeStorage = activeStorage;
    }

    /**
     * Runs the whole pipeline without writing definition files, regions or backups, so the counts
     * report what migrate would do with the current data.
     */
    public ProtectionStonesMigrationSummary scan() {
        return run(true);
    }

    /**
     * Same pipeline as scan, but it writes block definitions, adds regions to the manager and
     * saves them to storage.
     */
    public ProtectionStonesMigrationSummary migrate() {
        return run(false);
    }

    private ProtectionStonesMigrationSummary run(boolean dryRun) {
        // Profiles are loaded once and shared by every region conversion in this run.
        List<BlockProfile> blockProfiles = loadBlockProfiles();
        // Definitions are only generated on a real run; the block manager is reloaded after new
        // files are written and before any region is converted and looked up in resolveTypeId.
        int generatedBlockTypes = dryRun ? 0 : ensureAxoBlockDefinitions(blockProfiles);
        if (generatedBlockTypes > 0) {
            protectionBlockManager.reload();
        }

        RegionContainer container = WorldGuard.getInstance().getPlatform().getRegionContainer();
        // Seeded from storage and extended as regions are accepted, so a second candidate with the
        // same derived id in this run is counted as skipped.
        Set<UUID> existingIds = activeStorage.regionIds();
        // Holds candidates accepted in this run, including in dry runs where nothing is added to
        // the region manager, so overlaps among new imports are still detected.
        List<ProtectionRegion> acceptedThisRun = new ArrayList<>();

        int found = 0;
        int importable = 0;
        int inserted = 0;
        int skipped = 0;
        int conflicts = 0;
        int unsupported = 0;
        int errors = 0;
        // Stays null on a dry run or with non-YAML storage; it is set lazily on the first real
        // insert, so a run that imports nothing makes no backup.
        File backupFolder = null;

        for (World world : Bukkit.getWorlds()) {
            com.sk89q.worldguard.protection.managers.RegionManager worldGuardRegions =
                    container.get(BukkitAdapter.adapt(world));
            // A world without a WorldGuard region manager is skipped.
            if (worldGuardRegions == null) {
                continue;
            }

            for (ProtectedRegion worldGuardRegion : worldGuardRegions.getRegions().values()) {
                if (!isProtectionStonesRegion(world, worldGuardRegion)) {
                    continue;
                }

                // Counted before the try block so every region that looks like a ProtectionStones
                // region shows up in found, whatever happens to it afterwards.
                found++;
                try {
                    // Non-physical regions have no box to convert and are counted as unsupported.
                    if (!worldGuardRegion.isPhysicalArea()) {
                        unsupported++;
                        continue;
                    }

                    ProtectionRegion importedRegion = convertRegion(world, worldGuardRegion, blockProfiles);
                    // The id is a name-based UUID built from the world UID and the WorldGuard id,
                    // so re-running the migration produces the same id and an earlier import is
                    // skipped rather than duplicated.
                    if (existingIds.contains(importedRegion.getId())) {
                        skipped++;
                        continue;
                    }

                    if (hasConflict(importedRegion, acceptedThisRun)) {
                        conflicts++;
                        continue;
                    }

                    importable++;
                    if (!dryRun) {
                        // The backup is taken only when storage is a YamlProtectionStorage, once
                        // per run, before the first region is written.
                        if (backupFolder == null && activeStorage instanceof YamlProtectionStorage yamlStorage) {
                            backupFolder = yamlStorage.backup("protectionstones-import");
                            plugin.getLogger().info("Backup YAML creado antes de importar ProtectionStones: "
                                    + backupFolder.getPath());
                        }
                        // addRegion can still refuse the region; that case is moved from
                        // importable to conflicts so the counters stay consistent with inserted.
                        if (!regionManager.addRegion(importedRegion)) {
                            conflicts++;
                            importable--;
                            continue;
                        }
                        activeStorage.saveRegion(importedRegion);
                        inserted++;
                    }

                    // Reached on both dry and real runs, so later candidates are compared against
                    // this one.
                    existingIds.add(importedRegion.getId());
                    acceptedThisRun.add(importedRegion);
                } catch (Exception exception) {
                    errors++;
                    plugin.getLogger().warning("No se pudo importar la region ProtectionStones "
                            + world.getName() + "/" + worldGuardRegion.getId() + ": " + exception.getMessage());
                }
            }
        }

        plugin.getLogger().info("Migracion ProtectionStones finalizada. Encontradas=" + found
                + ", importables=" + importable
                + ", importadas=" + inserted
                + ", existentes=" + skipped
                + ", conflictos=" + conflicts
                + ", incompatibles=" + unsupported
                + ", errores=" + errors
                + ", tipos_generados=" + generatedBlockTypes
                + ".");

        // blockTypes reports how many profiles were read, not how many definitions were generated.
        return new ProtectionStonesMigrationSummary(found, importable, inserted, skipped, conflicts,
                unsupported, errors, blockProfiles.size(), generatedBlockTypes, backupFolder);
    }

    /**
     * The cheap checks run first: the global region is excluded, then the id pattern and the
     * custom flags are tried, and only then the reflective API call.
     */
    private boolean isProtectionStonesRegion(World world, ProtectedRegion region) {
        if (region == null || region.getId() == null || region.getId().equalsIgnoreCase("__global__")) {
            return false;
        }
        if (PROTECTIONSTONES_REGION_ID.matcher(region.getId()).matches()) {
            return true;
        }
        if (hasProtectionStonesFlag(region)) {
            return true;
        }
        return protectionStonesApiSaysFormat(world, region);
    }

    private boolean hasProtectionStonesFlag(ProtectedRegion region) {
        for (Flag<?> flag : region.getFlags().keySet()) {
            // Names are lowered with Locale.ROOT so the comparison does not depend on the server's
            // default locale.
            if (flag != null && PROTECTIONSTONES_FLAG_NAMES.contains(flag.getName().toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the running ProtectionStones plugin through reflection, so this class runs without that
     * plugin on the classpath. Returns false when the plugin is absent or disabled, the class or
     * method cannot be found, or the call fails; a non-Boolean result also gives false.
     */
    private boolean protectionStonesApiSaysFormat(World world, ProtectedRegion region) {
        Plugin protectionStones = Bukkit.getPluginManager().getPlugin("ProtectionStones");
        if (protectionStones == null || !protectionStones.isEnabled()) {
            return false;
        }

        try {
            ClassLoader classLoader = protectionStones.getClass().getClassLoader();
            // The class is looked up through the other plugin's own class loader and is not
            // initialized by this lookup.
            Class<?> protectionStonesClass = Class.forName(
                    "dev.espi.protectionstones.ProtectionStones",
                    false,
                    classLoader
            );
            Method method = protectionStonesClass.getMethod("isPSRegionFormat", ProtectedRegion.class);
            // Invoked with a null target, so the method is called as a static method.
            Object result = method.invoke(null, region);
            return result instanceof Boolean value && value;
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().fine("No se pudo consultar ProtectionStones API para "
                    + world.getName() + "/" + region.getId() + ": " + exception.getMessage());
            return false;
        }
    }

    /**
     * Builds a ProtectionRegion from one WorldGuard region. For each field, API data is preferred
     * when present; otherwise values come from the region id, custom flags, bounds and the matched
     * block profile, and finally from config defaults. The resolved profile feeds material, radii,
     * flags, home, type id and messages.
     */
    private ProtectionRegion convertRegion(World world,
                                           ProtectedRegion worldGuardRegion,
                                           List<BlockProfile> blockProfiles) {
        ProtectionStonesApiData apiData = readProtectionStonesApiData(world, worldGuardRegion);
        // The protector position comes from the API when available, else from the id coordinates
        // or the centre of the box.
        ProtectorBlock protectorBlock = apiData.protectorBlock()
                .orElseGet(() -> parseProtectorBlock(world, worldGuardRegion));
        BlockVector3 min = worldGuardRegion.getMinimumPoint();
        BlockVector3 max = worldGuardRegion.getMaximumPoint();
        BlockProfile blockProfile = resolveBlockProfile(worldGuardRegion, apiData, protectorBlock, min, max, blockProfiles)
                .orElse(null);
        Material material = resolveMaterial(worldGuardRegion, apiData, blockProfile);
        int xRadius = resolveXRadius(protectorBlock, min, max, blockProfile);
        int yRadius = resolveYRadius(world, protectorBlock, min, max);
        int zRadius = resolveZRadius(protectorBlock, min, max, blockProfile);
        // The single radius is the wider horizontal one; it is used to look up an existing block
        // type by material and radius.
        int radius = Math.max(xRadius, zRadius);
        OwnerData ownerData = resolveOwner(worldGuardRegion);
        Map<UUID, String> members = resolveMembers(worldGuardRegion, ownerData.ownerUuid());
        Map<ProtectionFlag, Boolean> flags = resolveFlags(worldGuardRegion, blockProfile);
        String regionName = resolveRegionName(worldGuardRegion, apiData, ownerData.ownerName());
        RegionLocation home = resolveHome(world.getName(), protectorBlock, apiData, blockProfile);
        long now = Instant.now().toEpochMilli();
        String typeId = resolveTypeId(material, radius, blockProfile);

        // Creation and update timestamps are both set to the same instant taken just above.
        return new ProtectionRegion(
                UUID.nameUUIDFromBytes(("protectionstones:" + world.getUID() + ":" + worldGuardRegion.getId())
                        .getBytes(StandardCharsets.UTF_8)),
                ownerData.ownerUuid(),
                ownerData.ownerName(),
                world.getName(),
                protectorBlock.x(),
                protectorBlock.y(),
                protectorBlock.z(),
                min.getBlockX(),
                min.getBlockY(),
                min.getBlockZ(),
                max.getBlockX(),
                max.getBlockY(),
                max.getBlockZ(),
                xRadius,
                yRadius,
                zRadius,
                now,
                now,
                true,
                members,
                flags,
                regionName,
                home,
                material,
                typeId,
                resolveEnterMessage(worldGuardRegion, blockProfile),
                resolveLeaveMessage(worldGuardRegion, blockProfile)
        );
    }

    /**
     * Without an id match, the protector is taken as the centre of the box, using floorDiv so
     * negative sums round down: min x -5 and max x 0 give floorDiv(-5, 2) = -3 rather than -2.
     */
    private ProtectorBlock parseProtectorBlock(World world, ProtectedRegion region) {
        Matcher matcher = PROTECTIONSTONES_REGION_ID.matcher(region.getId());
        if (matcher.matches()) {
            return new ProtectorBlock(
                    Integer.parseInt(matcher.group(1)),
                    Integer.parseInt(matcher.group(2)),
                    Integer.parseInt(matcher.group(3))
            );
        }
        BlockVector3 min = region.getMinimumPoint();
        BlockVector3 max = region.getMaximumPoint();
        return new ProtectorBlock(
                Math.floorDiv(min.getBlockX() + max.getBlockX(), 2),
                Math.floorDiv(min.getBlockY() + max.getBlockY(), 2),
                Math.floorDiv(min.getBlockZ() + max.getBlockZ(), 2)
        );
    }

    /**
     * Picks the block profile in three steps. With an API type id, the first profile whose source
     * id, type id, alias, material name or normalized type key matches wins. Otherwise the first
     * profile whose material equals the ps-block-material flag (any material when that flag is
     * absent) and whose radius or bounds fit is taken; failing that, the first profile with that
     * material alone. Profiles come from File.listFiles, whose order is not specified, so ties
     * resolve in that order.
     */
    private Optional<BlockProfile> resolveBlockProfile(ProtectedRegion region,
                                                       ProtectionStonesApiData apiData,
                                                       ProtectorBlock protectorBlock,
                                                       BlockVector3 min,
                                                       BlockVector3 max,
                                                       List<BlockProfile> blockProfiles) {
        if (apiData.typeId().isPresent()) {
            String typeId = apiData.typeId().get();
            String typeKey = normalizeProtectionStonesTypeKey(typeId);
            Optional<BlockProfile> byTypeId = blockProfiles.stream()
                    .filter(profile -> profile.matchesIdOrAlias(typeId) || profile.matchesTypeKey(typeKey))
                    .findFirst();
            if (byTypeId.isPresent()) {
                return byTypeId;
            }
        }

        Material regionMaterial = resolveProtectionStonesMaterial(region).orElse(null);
        // Passing a null profile makes resolveRadius measure from the bounds: protector x 10 with
        // min x 0 and max x 20, and z spanning 5 on each side, gives max(10, 5) = 10.
        int radius = resolveRadius(protectorBlock, min, max, null);
        return blockProfiles.stream()
                .filter(profile -> regionMaterial == null || profile.material() == regionMaterial)
                .filter(profile -> profile.radius() == radius || profile.matchesBounds(protectorBlock, min, max))
                .findFirst()
                .or(() -> blockProfiles.stream()
                        .filter(profile -> regionMaterial != null && profile.material() == regionMaterial)
                        .findFirst());
    }

    /**
     * Order of precedence: API material, then the ps-block-material flag, then the profile
     * material, then the configured default protection block material.
     */
    private Material resolveMaterial(ProtectedRegion region, ProtectionStonesApiData apiData, BlockProfile profile) {
        if (apiData.material().isPresent()) {
            return apiData.material().get();
        }
        Optional<Material> flagMaterial = resolveProtectionStonesMaterial(region);
        if (flagMaterial.isPresent()) {
            return flagMaterial.get();
        }
        if (profile != null) {
            return profile.material();
        }
        return configManager.protectionBlockMaterial();
    }

    private Optional<Material> resolveProtectionStonesMaterial(ProtectedRegion region) {
        String materialName = customStringFlag(region, "ps-block-material");
        return parseProtectionStonesMaterial(materialName);
    }

    private int resolveRadius(ProtectorBlock protectorBlock, BlockVector3 min, BlockVector3 max, BlockProfile blockProfile) {
        return Math.max(resolveXRadius(protectorBlock, min, max, blockProfile), resolveZRadius(protectorBlock, min, max, blockProfile));
    }

    /**
     * A profile radius of zero or more wins; -1, meaning the profile file had no radius key, falls
     * back to the bounds. From the bounds the larger side distance is used: protector x 10, min x
     * -1 and max x 20 give max(11, 10) = 11.
     */
    private int resolveXRadius(ProtectorBlock protectorBlock, BlockVector3 min, BlockVector3 max, BlockProfile blockProfile) {
        if (blockProfile != null && blockProfile.xRadius() >= 0) {
            return blockProfile.xRadius();
        }
        return Math.max(
                Math.abs(protectorBlock.x() - min.getBlockX()),
                Math.abs(max.getBlockX() - protectorBlock.x())
        );
    }

    private int resolveZRadius(ProtectorBlock protectorBlock, BlockVector3 min, BlockVector3 max, BlockProfile blockProfile) {
        if (blockProfile != null && blockProfile.zRadius() >= 0) {
            return blockProfile.zRadius();
        }
        return Math.max(
                Math.abs(protectorBlock.z() - min.getBlockZ()),
                Math.abs(max.getBlockZ() - protectorBlock.z())
        );
    }

    /**
     * A region spanning from the world's minimum height to its top block is stored with y radius
     * -1. For a world with min height -64 and max height 320 that means min y <= -64 and max y >=
     * 319. Otherwise the larger vertical distance from the protector is used, as for the
     * horizontal radii.
     */
    private int resolveYRadius(World world, ProtectorBlock protectorBlock, BlockVector3 min, BlockVector3 max) {
        if (min.getBlockY() <= world.getMinHeight() && max.getBlockY() >= world.getMaxHeight() - 1) {
            return -1;
        }
        return Math.max(
                Math.abs(protectorBlock.y() - min.getBlockY()),
                Math.abs(max.getBlockY() - protectorBlock.y())
        );
    }

    /**
     * Takes the first owner by UUID in the domain's set order, else the first owner by name
     * resolved through Bukkit.getOfflinePlayer(String). A region with no owners throws, which run
     * counts as an error.
     */
    private OwnerData resolveOwner(ProtectedRegion region) {
        DefaultDomain owners = region.getOwners();
        if (!owners.getUniqueIds().isEmpty()) {
            UUID ownerUuid = owners.getUniqueIds().iterator().next();
            return new OwnerData(ownerUuid, resolvePlayerName(ownerUuid, "Unknown"));
        }
        if (!owners.getPlayers().isEmpty()) {
            String ownerName = owners.getPlayers().iterator().next();
            OfflinePlayer player = Bukkit.getOfflinePlayer(ownerName);
            return new OwnerData(player.getUniqueId(), ownerName);
        }
        throw new IllegalArgumentException("la region no tiene owner en WorldGuard");
    }

    /**
     * Every owner other than the chosen one becomes a member alongside the region's members;
     * insertion order is kept by the LinkedHashMap.
     */
    private Map<UUID, String> resolveMembers(ProtectedRegion region, UUID ownerUuid) {
        Map<UUID, String> members = new LinkedHashMap<>();
        addDomainMembers(members, region.getOwners(), ownerUuid);
        addDomainMembers(members, region.getMembers(), ownerUuid);
        return members;
    }

    /**
     * UUID entries are stored with a resolved name; name entries only fill gaps through
     * putIfAbsent, so a player listed both ways keeps the UUID-resolved name. The chosen owner is
     * excluded in both loops.
     */
    private void addDomainMembers(Map<UUID, String> members, DefaultDomain domain, UUID ownerUuid) {
        for (UUID uuid : domain.getUniqueIds()) {
            if (!uuid.equals(ownerUuid)) {
                members.put(uuid, resolvePlayerName(uuid, "Unknown"));
            }
        }
        for (String playerName : domain.getPlayers()) {
            OfflinePlayer player = Bukkit.getOfflinePlayer(playerName);
            UUID uuid = player.getUniqueId();
            if (!uuid.equals(ownerUuid)) {
                members.putIfAbsent(uuid, playerName);
            }
        }
    }

    /**
     * OfflinePlayer.getName can return null for a player the server has not seen; blank names also
     * use the fallback.
     */
    private String resolvePlayerName(UUID uuid, String fallback) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(uuid);
        String name = player.getName();
        return name == null || name.isBlank() ? fallback : name;
    }

    /**
     * Starts from a copy of the profile flags or, without a profile, the configured defaults, so
     * the source map stays unchanged. The WorldGuard build state sets four flags at once, and each
     * specific flag mapped below then overrides it: build DENY with chest-access ALLOW ends with
     * CONTAINER_ACCESS true and the other three false.
     */
    private Map<ProtectionFlag, Boolean> resolveFlags(ProtectedRegion region, BlockProfile blockProfile) {
        EnumMap<ProtectionFlag, Boolean> flags = blockProfile == null
                ? new EnumMap<>(configManager.defaultFlags())
                : new EnumMap<>(blockProfile.flags());

        StateFlag.State buildState = region.getFlag(Flags.BUILD);
        if (buildState != null) {
            boolean allowed = buildState == StateFlag.State.ALLOW;
            flags.put(ProtectionFlag.BLOCK_BREAK, allowed);
            flags.put(ProtectionFlag.BLOCK_PLACE, allowed);
            flags.put(ProtectionFlag.INTERACT, allowed);
            flags.put(ProtectionFlag.CONTAINER_ACCESS, allowed);
        }

        applyState(flags, region, ProtectionFlag.BLOCK_BREAK, Flags.BLOCK_BREAK);
        applyState(flags, region, ProtectionFlag.BLOCK_PLACE, Flags.BLOCK_PLACE);
        applyState(flags, region, ProtectionFlag.INTERACT, Flags.USE, Flags.INTERACT);
        applyState(flags, region, ProtectionFlag.CONTAINER_ACCESS, Flags.CHEST_ACCESS);
        applyState(flags, region, ProtectionFlag.PVP, Flags.PVP);
        applyState(flags, region, ProtectionFlag.PLAYER_DAMAGE,
                Flags.DAMAGE_ANIMALS,
                Flags.DESTROY_VEHICLE,
                Flags.ENTITY_PAINTING_DESTROY,
                Flags.ENTITY_ITEM_FRAME_DESTROY
        );
        applyState(flags, region, ProtectionFlag.EXPLOSIONS, Flags.TNT, Flags.OTHER_EXPLOSION);
        applyState(flags, region, ProtectionFlag.LIQUID_FLOW, Flags.WATER_FLOW, Flags.LAVA_FLOW);
        applyState(flags, region, ProtectionFlag.PISTONS, Flags.PISTONS);
        applyState(flags, region, ProtectionFlag.ENTRY, Flags.ENTRY);
        applyState(flags, region, ProtectionFlag.INVINCIBLE, Flags.INVINCIBILITY);
        applyState(flags, region, ProtectionFlag.MOB_DAMAGE, Flags.MOB_DAMAGE);
        applyState(flags, region, ProtectionFlag.FIRE_SPREAD, Flags.FIRE_SPREAD, Flags.LAVA_FIRE);
        applyState(flags, region, ProtectionFlag.LIGHTER, Flags.LIGHTER);
        applyState(flags, region, ProtectionFlag.ENDERMAN_GRIEF, Flags.ENDER_BUILD);
        applyState(flags, region, ProtectionFlag.TRAMPLE_BLOCKS, Flags.TRAMPLE_BLOCKS);
        applyState(flags, region, ProtectionFlag.CREEPER_EXPLOSION, Flags.CREEPER_EXPLOSION);
        applyState(flags, region, ProtectionFlag.WITHER_DAMAGE, Flags.WITHER_DAMAGE);
        applyState(flags, region, ProtectionFlag.GHAST_FIREBALL, Flags.GHAST_FIREBALL);

        return flags;
    }

    /**
     * Combines several WorldGuard flags into one. Any DENY wins and stops the scan, otherwise any
     * ALLOW gives true, and when none is set the existing value is kept. With USE ALLOW and
     * INTERACT DENY the result is false; with only USE ALLOW it is true.
     */
    private void applyState(EnumMap<ProtectionFlag, Boolean> flags,
                            ProtectedRegion region,
                            ProtectionFlag protectionFlag,
                            StateFlag... worldGuardFlags) {
        Boolean value = null;
        for (StateFlag worldGuardFlag : worldGuardFlags) {
            StateFlag.State state = region.getFlag(worldGuardFlag);
            if (state == StateFlag.State.DENY) {
                value = false;
                break;
            }
            if (state == StateFlag.State.ALLOW) {
                value = true;
            }
        }
        if (value != null) {
            flags.put(protectionFlag, value);
        }
    }

    /**
     * Order of precedence: a non-blank API name, then the ps-name flag, then "PS " followed by the
     * owner name.
     */
    private String resolveRegionName(ProtectedRegion region, ProtectionStonesApiData apiData, String ownerName) {
        String apiName = apiData.name().orElse("");
        if (!apiName.isBlank()) {
            return apiName;
        }
        String flagName = customStringFlag(region, "ps-name");
        if (flagName != null && !flagName.isBlank()) {
            return flagName;
        }
        return "PS " + ownerName;
    }

    /**
     * Order of precedence: the API home location, then the protector plus the profile offsets,
     * then the centre of the block one block up. Protector (10, 64, -20) without a profile gives
     * (10.5, 65.0, -19.5). Profile offsets default to the same 0.5, 1.0 and 0.5 in
     * readBlockProfile.
     */
    private RegionLocation resolveHome(String worldName,
                                       ProtectorBlock protectorBlock,
                                       ProtectionStonesApiData apiData,
                                       BlockProfile blockProfile) {
        if (apiData.home().isPresent()) {
            return RegionLocation.fromLocation(apiData.home().get());
        }
        if (blockProfile != null) {
            return new RegionLocation(
                    worldName,
                    protectorBlock.x() + blockProfile.homeXOffset(),
                    protectorBlock.y() + blockProfile.homeYOffset(),
                    protectorBlock.z() + blockProfile.homeZOffset(),
                    0.0F,
                    0.0F
            );
        }
        return new RegionLocation(
                worldName,
                protectorBlock.x() + 0.5,
                protectorBlock.y() + 1.0,
                protectorBlock.z() + 0.5,
                0.0F,
                0.0F
        );
    }

    /**
     * With a profile, returns the profile's own generated type if it is loaded; else, for non-head
     * materials, any existing type with the same material and radius; else the profile's type id,
     * which may not be loaded, as in a dry run. Without a profile, returns the material and radius
     * lookup or an empty string.
     */
    private String resolveTypeId(Material material, int radius, BlockProfile blockProfile) {
        if (blockProfile != null) {
            Optional<ProtectionBlockType> byId = protectionBlockManager.findTypeById(blockProfile.axoTypeId());
            if (byId.isPresent()) {
                return byId.get().id();
            }
            if (!blockProfile.requiresDedicatedType()) {
                Optional<ProtectionBlockType> byMaterial = protectionBlockManager.findType(material, radius);
                if (byMaterial.isPresent()) {
                    return byMaterial.get().id();
                }
            }
            return blockProfile.axoTypeId();
        }
        return protectionBlockManager.findType(material, radius)
                .map(ProtectionBlockType::id)
                .orElse("");
    }

    /**
     * A non-blank WorldGuard greeting wins over the profile or default message;
     * resolveLeaveMessage does the same with the farewell flag.
     */
    private String resolveEnterMessage(ProtectedRegion region, BlockProfile blockProfile) {
        String greeting = region.getFlag(Flags.GREET_MESSAGE);
        if (greeting != null && !greeting.isBlank()) {
            return greeting;
        }
        return blockProfile == null
                ? "%prefix%&aEntrando a la protecci\u00f3n de &f%owner%&a."
                : blockProfile.enterMessage();
    }

    private String resolveLeaveMessage(ProtectedRegion region, BlockProfile blockProfile) {
        String farewell = region.getFlag(Flags.FAREWELL_MESSAGE);
        if (farewell != null && !farewell.isBlank()) {
            return farewell;
        }
        return blockProfile == null
                ? "%prefix%&eSaliendo de la protecci\u00f3n de &f%owner%&e."
                : blockProfile.leaveMessage();
    }

    /**
     * Checks against regions already in the manager and against candidates accepted this run. The
     * second check matters in dry runs, where accepted candidates are not added to the manager.
     */
    private boolean hasConflict(ProtectionRegion region, List<ProtectionRegion> acceptedThisRun) {
        if (regionManager.hasOverlap(region)) {
            return true;
        }
        for (ProtectionRegion accepted : acceptedThisRun) {
            if (region.intersects(accepted)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flag is looked up by name in the WorldGuard registry; an unregistered flag or an unset
     * value yields an empty string, which parseProtectionStonesMaterial treats as no material.
     */
    private String customStringFlag(ProtectedRegion region, String flagName) {
        Flag<?> flag = WorldGuard.getInstance().getFlagRegistry().get(flagName);
        if (flag == null) {
            return "";
        }
        Object value = getRawFlag(region, flag);
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * Raw types are used because the flag's value type is unknown here, while getFlag needs a
     * typed Flag.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Object getRawFlag(ProtectedRegion region, Flag<?> flag) {
        return region.getFlag((Flag) flag);
    }

    /**
     * Reads name, type, home, protector block and type-options material from a PSRegion by
     * reflection. A missing method or failed call in any invokeNoArg lookup drops the whole result
     * to empty data, so the other resolvers fall back to flags and bounds. Only the public type
     * field is read leniently.
     */
    private ProtectionStonesApiData readProtectionStonesApiData(World world, ProtectedRegion region) {
        Plugin protectionStones = Bukkit.getPluginManager().getPlugin("ProtectionStones");
        if (protectionStones == null || !protectionStones.isEnabled()) {
            return ProtectionStonesApiData.empty();
        }

        try {
            ClassLoader classLoader = protectionStones.getClass().getClassLoader();
            Class<?> psRegionClass = Class.forName("dev.espi.protectionstones.PSRegion", false, classLoader);
            Method fromWorldGuardRegion = psRegionClass.getMethod("fromWGRegion", World.class, ProtectedRegion.class);
            Object psRegion = fromWorldGuardRegion.invoke(null, world, region);
            if (psRegion == null) {
                return ProtectionStonesApiData.empty();
            }

            Optional<String> name = optionalString(invokeNoArg(psRegion, "getName"));
            Optional<String> typeId = optionalString(invokeNoArg(psRegion, "getType"));
            Optional<Location> home = optionalLocation(invokeNoArg(psRegion, "getHome"));
            Optional<ProtectorBlock> protectorBlock = optionalBlock(invokeNoArg(psRegion, "getProtectBlock"));
            // The material is taken from the public type field of the type-options object and
            // parsed in the same way as a profile type string.
            Optional<Material> material = readApiTypeOptions(psRegion)
                    .flatMap(typeOptions -> optionalString(readPublicField(typeOptions, "type")))
                    .flatMap(this::parseProtectionStonesMaterial);

            return new ProtectionStonesApiData(name, typeId, home, protectorBlock, material);
        } catch (ReflectiveOperationException | LinkageError exception) {
            plugin.getLogger().fine("No se pudo leer ProtectionStones API para "
                    + world.getName() + "/" + region.getId() + ": " + exception.getMessage());
            return ProtectionStonesApiData.empty();
        }
    }

    private Optional<Object> readApiTypeOptions(Object psRegion) throws ReflectiveOperationException {
        Object typeOptions = invokeNoArg(psRegion, "getTypeOptions");
        return Optional.ofNullable(typeOptions);
    }

    private Object invokeNoArg(Object target, String methodName) throws ReflectiveOperationException {
        Method method = target.getClass().getMethod(methodName);
        return method.invoke(target);
    }

    /**
     * Returns null instead of throwing, so a missing field only loses the material.
     */
    private Object readPublicField(Object target, String fieldName) {
        try {
            Field field = target.getClass().getField(fieldName);
            return field.get(target);
        } catch (ReflectiveOperationException exception) {
            return null;
        }
    }

    /**
     * Blank or whitespace-only values are treated as absent, so callers can rely on the Optional
     * alone.
     */
    private Optional<String> optionalString(Object value) {
        if (value == null) {
            return Optional.empty();
        }
        String text = String.valueOf(value).trim();
        return text.isBlank() ? Optional.empty() : Optional.of(text);
    }

    private Optional<Location> optionalLocation(Object value) {
        return value instanceof Location location ? Optional.of(location) : Optional.empty();
    }

    private Optional<ProtectorBlock> optionalBlock(Object value) {
        if (value instanceof Block block) {
            return Optional.of(new ProtectorBlock(block.getX(), block.getY(), block.getZ()));
        }
        return Optional.empty();
    }

    /**
     * Reads profiles from a ProtectionStones/blocks folder next to this plugin's data folder.
     * listFiles returns null when the folder is missing, which gives an empty list. A file that
     * fails with a RuntimeException is logged and skipped; a file without a usable type yields no
     * profile.
     */
    private List<BlockProfile> loadBlockProfiles() {
        File folder = new File(plugin.getDataFolder().getParentFile(), "ProtectionStones" + File.separator + "blocks");
        File[] files = folder.listFiles((directory, name) -> {
            String lowerName = name.toLowerCase(Locale.ROOT);
            return lowerName.endsWith(".toml")
                    || lowerName.endsWith(".conf")
                    || lowerName.endsWith(".txt")
                    || lowerName.endsWith(".yml")
                    || lowerName.endsWith(".yaml");
        });
        if (files == null || files.length == 0) {
            return List.of();
        }

        List<BlockProfile> profiles = new ArrayList<>();
        for (File file : files) {
            try {
                Optional<BlockProfile> profile = readBlockProfile(file);
                profile.ifPresent(profiles::add);
            } catch (RuntimeException exception) {
                plugin.getLogger().warning("No se pudo leer ProtectionStones/blocks/"
                        + file.getName() + ": " + exception.getMessage());
            }
        }
        return profiles;
    }

    /**
     * Turns one block file into a profile; a type that does not parse to a placeable block
     * material rejects the file.
     */
    private Optional<BlockProfile> readBlockProfile(File file) {
        Map<String, Object> values = readProtectionStonesConfig(file);

        String rawType = stringValue(values, "type", "");
        Optional<Material> parsedMaterial = parseProtectionStonesMaterial(rawType);
        if (parsedMaterial.isEmpty()) {
            return Optional.empty();
        }
        Material material = parsedMaterial.get();
        HeadProfileData headData = parseProtectionStonesHeadData(rawType, values);

        // The source id comes from the file name, lowered, with characters outside a-z, 0-9, dot,
        // underscore and dash replaced by dashes. The generated type id adds the protectionstones-
        // prefix.
        String sourceId = sanitizeTypeId(fileNameWithoutExtension(file));
        String alias = stringValue(values, "alias", sourceId);
        // x radius is region.x_radius, else region.radius, else -1; z radius defaults to x. With
        // only radius = 10, both are 10 and radius is 10. With neither key, both are -1 and radius
        // is clamped to 0, and resolveXRadius then measures from the bounds.
        int xRadius = intValue(values, "region.x_radius", intValue(values, "region.radius", -1));
        int zRadius = intValue(values, "region.z_radius", xRadius);
        int radius = Math.max(0, Math.max(xRadius, zRadius));
        EnumMap<ProtectionFlag, Boolean> flags = new EnumMap<>(configManager.defaultFlags());
        String enterMessage = "%prefix%&aEntrando a la protecci\u00f3n de &f%owner%&a.";
        String leaveMessage = "%prefix%&eSaliendo de la protecci\u00f3n de &f%owner%&e.";

        // Flag lines are applied in file order, so a later line for the same flag or message
        // replaces an earlier one.
        for (String rawFlag : stringList(values, "region.flags")) {
            ParsedProtectionStonesFlag parsedFlag = parseProtectionStonesFlag(rawFlag);
            if (parsedFlag.protectionFlag() != null && parsedFlag.allowed() != null) {
                flags.put(parsedFlag.protectionFlag(), parsedFlag.allowed());
            }
            if (parsedFlag.enterMessage() != null) {
                enterMessage = parsedFlag.enterMessage();
            }
            if (parsedFlag.leaveMessage() != null) {
                leaveMessage = parsedFlag.leaveMessage();
            }
        }

        return Optional.of(new BlockProfile(
                sourceId,
                "protectionstones-" + sourceId,
                material,
                normalizeProtectionStonesTypeKey(rawType),
                headData.owner(),
                headData.texture(),
                alias,
                stringValue(values, "description", "ProtectionStones " + alias),
                radius,
                xRadius,
                zRadius,
                doubleValue(values, "region.home_x_offset", 0.5),
                doubleValue(values, "region.home_y_offset", 1.0),
                doubleValue(values, "region.home_z_offset", 0.5),
                flags,
                enterMessage,
                leaveMessage,
                values
        ));
    }

    /**
     * .yml and .yaml files go through Bukkit's YAML loader; .toml, .conf and .txt files are read
     * line by line as a TOML-like format. I/O errors are rethrown unchecked so loadBlockProfiles
     * can log and skip the file.
     */
    private Map<String, Object> readProtectionStonesConfig(File file) {
        if (file.getName().toLowerCase(Locale.ROOT).endsWith(".yml")
                || file.getName().toLowerCase(Locale.ROOT).endsWith(".yaml")) {
            return readYamlBlockProfile(file);
        }
        try {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            return readTomlLikeBlockProfile(lines);
        } catch (IOException exception) {
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    private Map<String, Object> readYamlBlockProfile(File file) {
        var configuration = org.bukkit.configuration.file.YamlConfiguration.loadConfiguration(file);
        Map<String, Object> values = new HashMap<>();
        flattenYaml(values, "", configuration);
        return values;
    }

    /**
     * Flattens nested sections into dotted keys normalized by normalizeKey, so a section region
     * containing x-radius: 5 becomes region.x_radius with value 5, matching the keys from the TOML
     * reader. Lists stay as List values.
     */
    private void flattenYaml(Map<String, Object> values, String prefix, ConfigurationSection section) {
        for (String key : section.getKeys(false)) {
            String path = prefix.isBlank() ? key : prefix + "." + key;
            if (section.isConfigurationSection(key)) {
                flattenYaml(values, path, section.getConfigurationSection(key));
            } else {
                values.put(normalizeKey(path), section.get(key));
            }
        }
    }

    /**
     * Reads a TOML-like file. A [section] line sets the prefix for the keys that follow, key =
     * value lines are stored under section.key with normalized names, and lines without an equals
     * sign are ignored. For example "[region]" then "x_radius = 10" stores region.x_radius as
     * Integer 10.
     */
    private Map<String, Object> readTomlLikeBlockProfile(List<String> lines) {
        Map<String, Object> values = new HashMap<>();
        String section = "";

        for (int index = 0; index < lines.size(); index++) {
            String line = stripComment(lines.get(index)).trim();
            if (line.isBlank()) {
                continue;
            }
            // Checked before the equals split, so any whole bracketed line is taken as a section
            // header.
            if (line.startsWith("[") && line.endsWith("]")) {
                section = normalizeKey(line.substring(1, line.length() - 1).trim());
                continue;
            }

            int equalsIndex = line.indexOf('=');
            if (equalsIndex < 0) {
                continue;
            }
            String key = normalizeKey(line.substring(0, equalsIndex).trim());
            String rawValue = line.substring(equalsIndex + 1).trim();

            // Multi-line arrays continue until the brackets are balanced
            if (rawValue.startsWith("[") && !balancedBrackets(rawValue)) {
                StringBuilder builder = new StringBuilder(rawValue);
                // Each continuation line is comment-stripped and joined with a newline; if the
                // file ends first, the unbalanced text is parsed as it stands.
                while (index + 1 < lines.size() && !balancedBrackets(builder.toString())) {
                    index++;
                    builder.append('\n').append(stripComment(lines.get(index)).trim());
                }
                rawValue = builder.toString();
            }

            values.put(section.isBlank() ? key : section + "." + key, parseTomlValue(rawValue));
        }

        return values;
    }

    /**
     * Cuts at the first # outside quotes, so alias = "a#b" # note keeps "a#b". Each quote kind is
     * ignored while inside the other.
     */
    private String stripComment(String line) {
        boolean singleQuoted = false;
        boolean doubleQuoted = false;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == '\'' && !doubleQuoted) {
                singleQuoted = !singleQuoted;
            } else if (character == '"' && !singleQuoted) {
                doubleQuoted = !doubleQuoted;
            } else if (character == '#' && !singleQuoted && !doubleQuoted) {
                return line.substring(0, index);
            }
        }
        return line;
    }

    /**
     * Counts brackets outside quotes; a depth of zero or less counts as balanced, so extra closing
     * brackets also end a multi-line read.
     */
    private boolean balancedBrackets(String text) {
        boolean singleQuoted = false;
        boolean doubleQuoted = false;
        int depth = 0;
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (character == '\'' && !doubleQuoted) {
                singleQuoted = !singleQuoted;
            } else if (character == '"' && !singleQuoted) {
                doubleQuoted = !doubleQuoted;
            } else if (!singleQuoted && !doubleQuoted) {
                if (character == '[') {
                    depth++;
                } else if (character == ']') {
                    depth--;
                }
            }
        }
        return depth <= 0;
    }

    /**
     * Tries, in order, an array, a boolean in any case, a quoted string, then a number. A value
     * containing a dot parses as Double, otherwise as Integer; anything that fails, such as an
     * unquoted word or 1e5, stays the trimmed string. "64" gives 64 and "0.5" gives 0.5.
     */
    private Object parseTomlValue(String value) {
        String trimmed = value.trim();
        if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
            return parseTomlList(trimmed);
        }
        if (trimmed.equalsIgnoreCase("true") || trimmed.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(trimmed);
        }
        if ((trimmed.startsWith("\"") && trimmed.endsWith("\""))
                || (trimmed.startsWith("'") && trimmed.endsWith("'"))) {
            return unquote(trimmed);
        }
        try {
            if (trimmed.contains(".")) {
                return Double.parseDouble(trimmed);
            }
            return Integer.parseInt(trimmed);
        } catch (NumberFormatException ignored) {
            return trimmed;
        }
    }

    /**
     * A nested array such as [["A","B"],["C"]] yields rows [[A, B], [C]], as used for recipe
     * shapes; a flat array such as ["a","b"] yields [a, b]. Only quoted items are returned, so
     * unquoted numbers or booleans inside an array are not included.
     */
    private Object parseTomlList(String value) {
        String inner = value.substring(1, value.length() - 1);
        Matcher rowMatcher = Pattern.compile("\\[(.*?)]", Pattern.DOTALL).matcher(inner);
        List<List<String>> rows = new ArrayList<>();
        while (inner.trim().startsWith("[") && rowMatcher.find()) {
            rows.add(parseQuotedStrings(rowMatcher.group(1)));
        }
        if (!rows.isEmpty()) {
            return rows;
        }
        return parseQuotedStrings(inner);
    }

    private List<String> parseQuotedStrings(String value) {
        List<String> values = new ArrayList<>();
        // Matches a double- or single-quoted item, allowing backslash-escaped characters inside;
        // group 1 holds double-quoted text and group 2 holds single-quoted text.
        Matcher matcher = Pattern.compile("\"((?:\\\\.|[^\"])*)\"|'((?:\\\\.|[^'])*)'").matcher(value);
        while (matcher.find()) {
            String matched = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
            values.add(matched
                    .replace("\\\"", "\"")
                    .replace("\\'", "'")
                    .replace("\\\\", "\\"));
        }
        return values;
    }

    /**
     * Expects a value that starts and ends with a quote; parseTomlValue checks this before
     * calling.
     */
    private String unquote(String value) {
        String trimmed = value.trim();
        String unquoted = trimmed.substring(1, trimmed.length() - 1);
        return unquoted
                .replace("\\\"", "\"")
                .replace("\\'", "'")
                .replace("\\\\", "\\");
    }

    /**
     * Parses one flag line from a block file. Leading option pairs such as "-g members" are
     * dropped, greeting and farewell variants become messages, and other names map to a
     * ProtectionFlag whose last token must be allow or deny. "-g nonmembers pvp deny" gives PVP
     * false; "greeting Hello there" gives the enter message "Hello there".
     */
    private ParsedProtectionStonesFlag parseProtectionStonesFlag(String rawFlag) {
        String text = rawFlag == null ? "" : rawFlag.trim();
        if (text.isBlank()) {
            return ParsedProtectionStonesFlag.empty();
        }

        // Leading "-option value" pairs precede the flag name
        List<String> parts = new ArrayList<>(List.of(text.split("\\s+")));
        // Removes two tokens per option; a lone trailing option such as "-g" stays in place and
        // then fails the flag-name lookup.
        while (parts.size() >= 2 && parts.get(0).startsWith("-")) {
            parts.remove(0);
            parts.remove(0);
        }
        if (parts.isEmpty()) {
            return ParsedProtectionStonesFlag.empty();
        }

        String flagName = parts.get(0).toLowerCase(Locale.ROOT);
        if (flagName.equals("greeting")
                || flagName.equals("greeting-action")
                || flagName.equals("greeting-title")) {
            return ParsedProtectionStonesFlag.enter(joinParts(parts, 1));
        }
        if (flagName.equals("farewell")
                || flagName.equals("farewell-action")
                || flagName.equals("farewell-title")) {
            return ParsedProtectionStonesFlag.leave(joinParts(parts, 1));
        }

        ProtectionFlag protectionFlag = protectionFlagFromWorldGuardName(flagName);
        if (protectionFlag == null || parts.size() < 2) {
            return ParsedProtectionStonesFlag.empty();
        }

        String state = parts.get(parts.size() - 1);
        if (state.equalsIgnoreCase("allow")) {
            return ParsedProtectionStonesFlag.state(protectionFlag, true);
        }
        if (state.equalsIgnoreCase("deny")) {
            return ParsedProtectionStonesFlag.state(protectionFlag, false);
        }
        return ParsedProtectionStonesFlag.empty();
    }

    /**
     * Maps WorldGuard flag names to local flags, and several names can feed one flag. Here build
     * maps only to BLOCK_BREAK, unlike resolveFlags, where the build state sets four flags.
     * Unknown names return null and are ignored by the caller.
     */
    private ProtectionFlag protectionFlagFromWorldGuardName(String flagName) {
        return switch (flagName.toLowerCase(Locale.ROOT)) {
            case "build", "block-break" -> ProtectionFlag.BLOCK_BREAK;
            case "block-place" -> ProtectionFlag.BLOCK_PLACE;
            case "use", "interact" -> ProtectionFlag.INTERACT;
            case "chest-access" -> ProtectionFlag.CONTAINER_ACCESS;
            case "pvp" -> ProtectionFlag.PVP;
            case "damage-animals", "destroy-vehicle", "entity-painting-destroy",
                    "entity-item-frame-destroy", "armor-stand-destroy" -> ProtectionFlag.PLAYER_DAMAGE;
            case "tnt", "other-explosion" -> ProtectionFlag.EXPLOSIONS;
            case "water-flow", "lava-flow" -> ProtectionFlag.LIQUID_FLOW;
            case "pistons" -> ProtectionFlag.PISTONS;
            case "entry" -> ProtectionFlag.ENTRY;
            case "invincible", "invincibility" -> ProtectionFlag.INVINCIBLE;
            case "mob-damage" -> ProtectionFlag.MOB_DAMAGE;
            case "fire-spread", "lava-fire" -> ProtectionFlag.FIRE_SPREAD;
            case "lighter" -> ProtectionFlag.LIGHTER;
            case "enderman-grief", "ender-build" -> ProtectionFlag.ENDERMAN_GRIEF;
            case "trample-blocks" -> ProtectionFlag.TRAMPLE_BLOCKS;
            case "creeper-explosion" -> ProtectionFlag.CREEPER_EXPLOSION;
            case "wither-damage" -> ProtectionFlag.WITHER_DAMAGE;
            case "ghast-fireball" -> ProtectionFlag.GHAST_FIREBALL;
            default -> null;
        };
    }

    /**
     * Rejoins with single spaces, so runs of whitespace in the original message collapse to one
     * space.
     */
    private String joinParts(List<String> parts, int startIndex) {
        if (parts.size() <= startIndex) {
            return "";
        }
        return String.join(" ", parts.subList(startIndex, parts.size()));
    }

    /**
     * PLAYER_WALL_HEAD is folded into PLAYER_HEAD so wall and floor heads share a profile; null,
     * non-block and air materials are rejected.
     */
    private Optional<Material> parseProtectionStonesMaterial(String rawType) {
        String materialToken = protectionStonesMaterialToken(rawType);
        if (materialToken.isBlank()) {
            return Optional.empty();
        }
        Material material = Material.matchMaterial(materialToken);
        if (material == Material.PLAYER_WALL_HEAD) {
            material = Material.PLAYER_HEAD;
        }
        return material == null || !material.isBlock() || material.isAir()
                ? Optional.empty()
                : Optional.of(material);
    }

    /**
     * Head owner and texture come from the first non-blank of several key spellings. For
     * PLAYER_HEAD types, values embedded in the type string fill whichever of the two is still
     * blank.
     */
    private HeadProfileData parseProtectionStonesHeadData(String rawType, Map<String, Object> values) {
        String owner = firstStringValue(values,
                "block_data.head.owner",
                "block_data.head_owner",
                "block_data.skull_owner",
                "head.owner",
                "head_owner",
                "skull_owner");
        String texture = firstStringValue(values,
                "block_data.head.texture",
                "block_data.head.base64",
                "block_data.head_texture",
                "block_data.skull_texture",
                "head.texture",
                "head.base64",
                "head_texture",
                "skull_texture");

        Optional<Material> material = parseProtectionStonesMaterial(rawType);
        if (material.isEmpty() || material.get() != Material.PLAYER_HEAD) {
            return new HeadProfileData(owner, texture);
        }

        ParsedHeadType parsedHeadType = parseHeadTypeValue(rawType);
        if (texture.isBlank() && parsedHeadType.texture().isPresent()) {
            texture = parsedHeadType.texture().get();
        }
        if (owner.isBlank() && parsedHeadType.owner().isPresent()) {
            owner = parsedHeadType.owner().get();
        }
        return new HeadProfileData(owner, texture);
    }

    /**
     * Reads head data from the type string. "player_head:<texture>" or
     * "player_wall_head:<texture>" gives a texture, and "player_head <name>" gives an owner from
     * the remaining text. An optional minecraft: prefix is ignored, case-insensitively.
     */
    private ParsedHeadType parseHeadTypeValue(String rawType) {
        String text = rawType == null ? "" : rawType.trim();
        if (text.isBlank()) {
            return ParsedHeadType.empty();
        }

        int whitespace = firstWhitespace(text);
        String firstToken = whitespace < 0 ? text : text.substring(0, whitespace);
        String normalizedToken = firstToken.regionMatches(true, 0, "minecraft:", 0, "minecraft:".length())
                ? firstToken.substring("minecraft:".length())
                : firstToken;
        String lowerToken = normalizedToken.toLowerCase(Locale.ROOT);

        if (lowerToken.startsWith("player_head:")) {
            return ParsedHeadType.texture(normalizedToken.substring("player_head:".length()).trim());
        }
        if (lowerToken.startsWith("player_wall_head:")) {
            return ParsedHeadType.texture(normalizedToken.substring("player_wall_head:".length()).trim());
        }
        // A bare player_head token with no following text gives no owner.
        if (whitespace >= 0 && (lowerToken.equals("player_head") || lowerToken.equals("player_wall_head"))) {
            return ParsedHeadType.owner(text.substring(whitespace + 1).trim());
        }

        return ParsedHeadType.empty();
    }

    /**
     * Reduces a type string to a material name: the first whitespace-separated token is taken, a
     * minecraft: prefix is dropped, anything from a colon after the first character is cut, dashes
     * become underscores and the result is upper-cased. Both "minecraft:player_head:abc" and
     * "player-head abc" give PLAYER_HEAD.
     */
    private static String protectionStonesMaterialToken(String rawType) {
        String text = rawType == null ? "" : rawType.trim();
        if (text.isBlank()) {
            return "";
        }

        int whitespace = firstWhitespace(text);
        String token = whitespace < 0 ? text : text.substring(0, whitespace);
        String lowerToken = token.toLowerCase(Locale.ROOT);
        if (lowerToken.startsWith("minecraft:")) {
            token = token.substring("minecraft:".length());
            lowerToken = token.toLowerCase(Locale.ROOT);
        }

        int colon = token.indexOf(':');
        if (colon > 0) {
            token = token.substring(0, colon);
        }
        return token.trim().replace('-', '_').toUpperCase(Locale.ROOT);
    }

    /**
     * Produces the key used to match API type ids to profiles: the minecraft: prefix is dropped,
     * whitespace runs collapse to single spaces and the text is lower-cased.
     * "minecraft:PLAYER_HEAD  abc" gives "player_head abc".
     */
    private static String normalizeProtectionStonesTypeKey(String rawType) {
        String text = rawType == null ? "" : rawType.trim();
        if (text.isBlank()) {
            return "";
        }
        if (text.regionMatches(true, 0, "minecraft:", 0, "minecraft:".length())) {
            text = text.substring("minecraft:".length());
        }
        return text.replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static int firstWhitespace(String text) {
        for (int index = 0; index < text.length(); index++) {
            if (Character.isWhitespace(text.charAt(index))) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Keys are tried in the order given; an empty string means none of them had a non-blank value.
     */
    private String firstStringValue(Map<String, Object> values, String... keys) {
        for (String key : keys) {
            String value = stringValue(values, key, "");
            if (!value.isBlank()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Writes a definition file for each profile that has no loaded type. A profile is skipped if
     * its generated type id is already loaded, if a non-head profile finds an existing type with
     * the same material and radius, or if the target file already exists. Only successful saves
     * are counted, and failing to create the folder returns 0.
     */
    private int ensureAxoBlockDefinitions(List<BlockProfile> profiles) {
        int generated = 0;
        File folder = protectionBlockManager.definitionsFolder();
        if (!folder.exists() && !folder.mkdirs()) {
            plugin.getLogger().warning("No se pudo crear la carpeta blocks para importar tipos de ProtectionStones.");
            return 0;
        }

        for (BlockProfile profile : profiles) {
            if (protectionBlockManager.findTypeById(profile.axoTypeId()).isPresent()) {
                continue;
            }
            if (!profile.requiresDedicatedType()
                    && protectionBlockManager.findType(profile.material(), profile.radius()).isPresent()) {
                continue;
            }

            File target = new File(folder, profile.axoTypeId() + ".yml");
            if (target.exists()) {
                continue;
            }

            YamlConfiguration configuration = new YamlConfiguration();
            writeAxoBlockDefinition(configuration, profile);
            try {
                configuration.save(target);
                generated++;
            } catch (IOException exception) {
                plugin.getLogger().warning("No se pudo crear blocks/" + target.getName()
                        + " desde ProtectionStones: " + exception.getMessage());
            }
        }
        return generated;
    }

    /**
     * Copies the block file settings into this plugin's definition layout, translating underscore
     * keys to dashed ones. Radii are clamped to zero or more, while y radius keeps -1 as its
     * default. Head owner and texture are written only for PLAYER_HEAD.
     */
    private void writeAxoBlockDefinition(YamlConfiguration configuration, BlockProfile profile) {
        Map<String, Object> source = profile.sourceValues();
        configuration.set("type", profile.material().name());
        configuration.set("alias", profile.alias());
        configuration.set("description", profile.description());
        configuration.set("restrict-obtaining", booleanValue(source, "restrict_obtaining", true));
        configuration.set("worlds.list-type", stringValue(source, "world_list_type", "blacklist"));
        configuration.set("worlds.list", stringList(source, "worlds"));
        configuration.set("prevent-block-place-in-restricted-world",
                booleanValue(source, "prevent_block_place_in_restricted_world", true));
        configuration.set("allow-placing-in-wild", booleanValue(source, "allow_placing_in_wild", true));
        configuration.set("region.x_radius", Math.max(0, profile.xRadius()));
        configuration.set("region.y_radius", intValue(source, "region.y_radius", -1));
        configuration.set("region.z_radius", Math.max(0, profile.zRadius()));
        configuration.set("region.home-offset.x", profile.homeXOffset());
        configuration.set("region.home-offset.y", profile.homeYOffset());
        configuration.set("region.home-offset.z", profile.homeZOffset());
        configuration.set("region.home-offset.yaw", 0.0);
        configuration.set("region.home-offset.pitch", 0.0);
        // Flags are written under their enum constant names.
        profile.flags().forEach((flag, value) -> configuration.set("region.flags." + flag.name(), value));
        configuration.set("region.fly", booleanValue(source, "player.allow_flight", false));
        configuration.set("region.messages.enter", profile.enterMessage());
        configuration.set("region.messages.leave", profile.leaveMessage());
        configuration.set("block-data.display-name",
                stringValue(source, "block_data.display_name", "&b&lProtectionStones &f" + profile.alias()));
        configuration.set("block-data.lore", stringList(source, "block_data.lore"));
        configuration.set("block-data.enchanted-effect",
                booleanValue(source, "block_data.enchanted_effect", false));
        configuration.set("block-data.custom-model-data",
                intValue(source, "block_data.custom_model_data", -1));
        // The price falls back from block_data.price to economy.price, then to 0.0.
        configuration.set("block-data.price",
                doubleValue(source, "block_data.price", doubleValue(source, "economy.price", 0.0)));
        if (profile.material() == Material.PLAYER_HEAD) {
            configuration.set("block-data.head.enabled", true);
            configuration.set("block-data.head.owner", profile.headOwner());
            configuration.set("block-data.head.texture", profile.headTexture());
        }
        configuration.set("block-data.recipe.enabled",
                booleanValue(source, "block_data.allow_craft_with_custom_recipe", false));
        configuration.set("block-data.recipe.amount",
                intValue(source, "block_data.recipe_amount", 1));
        configuration.set("block-data.recipe.shape",
                recipeShape(source, "block_data.custom_recipe"));
        configuration.set("behaviour.no-drop", booleanValue(source, "behaviour.no_drop", false));
        configuration.set("behaviour.prevent-piston-push",
                booleanValue(source, "behaviour.prevent_piston_push", true));
        configuration.set("behaviour.prevent-explode",
                booleanValue(source, "behaviour.prevent_explode", true));
        configuration.set("behaviour.destroy-region-when-explode",
                booleanValue(source, "behaviour.destroy_region_when_explode", false));
        configuration.set("behaviour.prevent-silk-touch",
                booleanValue(source, "behaviour.prevent_silk_touch", false));
        configuration.set("behaviour.cost-to-place",
                doubleValue(source, "behaviour.cost_to_place", 0.0));
        configuration.set("behaviour.allow-smelt-item",
                booleanValue(source, "behaviour.allow_smelt_item", false));
        configuration.set("behaviour.allow-use-in-crafting",
                booleanValue(source, "behaviour.allow_use_in_crafting", false));
        configuration.set("player.permission", stringValue(source, "player.permission", ""));
        configuration.set("player.allow-shift-right-break",
                booleanValue(source, "player.allow_shift_right_break", false));
        configuration.set("player.prevent-teleport-in",
                booleanValue(source, "player.prevent_teleport_in", false));
        configuration.set("player.no-moving-when-tp-waiting",
                booleanValue(source, "player.no_moving_when_tp_waiting", true));
        configuration.set("player.tp-waiting-seconds",
                intValue(source, "player.tp_waiting_seconds", 0));
        configuration.set("player.prevent-protection-get",
                booleanValue(source, "player.prevent_ps_get", false));
        configuration.set("player.prevent-protection-home",
                booleanValue(source, "player.prevent_ps_home", false));
        configuration.set("event.enable", booleanValue(source, "event.enable", true));
        configuration.set("event.on-region-create",
                stringList(source, "event.on_region_create"));
        configuration.set("event.on-region-destroy",
                stringList(source, "event.on_region_destroy"));
    }

    /**
     * Lookups normalize the key the same way stored keys were normalized, so dashed and
     * underscored spellings find the same entry. A non-Boolean value is parsed as text, so
     * anything other than "true" in any case gives false.
     */
    private boolean booleanValue(Map<String, Object> values, String key, boolean fallback) {
        Object value = values.get(normalizeKey(key));
        if (value instanceof Boolean booleanValue) {
            return booleanValue;
        }
        return value == null ? fallback : Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Numbers are truncated by intValue, so 2.9 gives 2; text that does not parse returns the
     * fallback.
     */
    private int intValue(Map<String, Object> values, String key, int fallback) {
        Object value = values.get(normalizeKey(key));
        if (value instanceof Number number) {
            return number.intValue();
        }
        try {
            return value == null ? fallback : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private double doubleValue(Map<String, Object> values, String key, double fallback) {
        Object value = values.get(normalizeKey(key));
        if (value instanceof Number number) {
            return number.doubleValue();
        }
        try {
            return value == null ? fallback : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private String stringValue(Map<String, Object> values, String key, String fallback) {
        Object value = values.get(normalizeKey(key));
        if (value == null) {
            return fallback;
        }
        String text = String.valueOf(value);
        return text.isBlank() ? fallback : text;
    }

    /**
     * A single non-blank string becomes a one-item list; other non-list values give an empty list.
     */
    private List<String> stringList(Map<String, Object> values, String key) {
        Object value = values.get(normalizeKey(key));
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        if (value instanceof String text && !text.isBlank()) {
            return List.of(text);
        }
        return List.of();
    }

    /**
     * Accepts a list of rows or a flat list of nine items; any other shape yields an empty shape.
     */
    private List<List<String>> recipeShape(Map<String, Object> values, String key) {
        Object value = values.get(normalizeKey(key));
        if (!(value instanceof List<?> list)) {
            return List.of();
        }
        if (list.stream().allMatch(List.class::isInstance)) {
            List<List<String>> rows = new ArrayList<>();
            for (Object row : list) {
                rows.add(((List<?>) row).stream().map(String::valueOf).toList());
            }
            return rows;
        }
        // A flat list of nine entries is read as a 3x3 grid
        if (list.size() == 9) {
            List<List<String>> rows = new ArrayList<>();
            // Items 0-2, 3-5 and 6-8 become the three rows.
            for (int index = 0; index < list.size(); index += 3) {
                rows.add(list.subList(index, index + 3).stream().map(String::valueOf).toList());
            }
            return rows;
        }
        return List.of();
    }

    /**
     * Trims, lower-cases and turns dashes into underscores; null becomes an empty key.
     */
    private String normalizeKey(String key) {
        return key == null ? "" : key.trim().toLowerCase(Locale.ROOT).replace('-', '_');
    }

    private String sanitizeTypeId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9._-]", "-");
        return normalized.isBlank() ? "unknown" : normalized;
    }

    /**
     * A leading dot, as in .hidden, is kept as part of the name rather than treated as an
     * extension.
     */
    private String fileNameWithoutExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot <= 0 ? name : name.substring(0, dot);
    }

    /**
     * Counts for one run, returned to callers of scan and migrate.
     */
    public record ProtectionStonesMigrationSummary(int found,
                                                   int importable,
                                                   int inserted,
                                                   int skipped,
                                                   int conflicts,
                                                   int unsupported,
                                                   int errors,
                                                   int blockTypes,
                                                   int generatedBlockTypes,
                                                   File backupFolder) {
        /**
         * Map.of rejects null values, so an absent backup folder is given as an empty string.
         */
        public Map<String, String> placeholders() {
            return Map.of(
                    "found", Integer.toString(found),
                    "importable", Integer.toString(importable),
                    "inserted", Integer.toString(inserted),
                    "skipped", Integer.toString(skipped),
                    "conflicts", Integer.toString(conflicts),
                    "unsupported", Integer.toString(unsupported),
                    "errors", Integer.toString(errors),
                    "types", Integer.toString(blockTypes),
                    "generated", Integer.toString(generatedBlockTypes),
                    "backup", backupFolder == null ? "" : backupFolder.getPath()
            );
        }
    }

    private record ProtectorBlock(int x, int y, int z) {
    }

    private record OwnerData(UUID ownerUuid, String ownerName) {
    }

    /**
     * Values read from the ProtectionStones API; each one is empty when the plugin is absent or
     * the lookup fails.
     */
    private record ProtectionStonesApiData(
            Optional<String> name,
            Optional<String> typeId,
            Optional<Location> home,
            Optional<ProtectorBlock> protectorBlock,
            Optional<Material> material
    ) {
        private static ProtectionStonesApiData empty() {
            return new ProtectionStonesApiData(Optional.empty(), Optional.empty(), Optional.empty(),
                    Optional.empty(), Optional.empty());
        }
    }

    /**
     * Settings read from one block file. xRadius and zRadius keep -1 when unset, while radius is
     * clamped to zero or more; sourceValues holds all flattened keys for writeAxoBlockDefinition.
     */
    private record BlockProfile(String sourceId,
                                String axoTypeId,
                                Material material,
                                String typeKey,
                                String headOwner,
                                String headTexture,
                                String alias,
                                String description,
                                int radius,
                                int xRadius,
                                int zRadius,
                                double homeXOffset,
                                double homeYOffset,
                                double homeZOffset,
                                EnumMap<ProtectionFlag, Boolean> flags,
                                String enterMessage,
                                String leaveMessage,
                                Map<String, Object> sourceValues) {
        /**
         * Compares the value case-insensitively with the file id, the generated type id, the alias
         * and the material name.
         */
        private boolean matchesIdOrAlias(String value) {
            return value != null && (sourceId.equalsIgnoreCase(value)
                    || axoTypeId.equalsIgnoreCase(value)
                    || alias.equalsIgnoreCase(value)
                    || material.name().equalsIgnoreCase(value));
        }

        private boolean matchesTypeKey(String value) {
            return value != null && !value.isBlank() && typeKey.equalsIgnoreCase(value);
        }

        /**
         * Player heads are excluded from the material-and-radius fallback in resolveTypeId and
         * ensureAxoBlockDefinitions, so each head profile gets its own definition.
         */
        private boolean requiresDedicatedType() {
            return material == Material.PLAYER_HEAD;
        }

        /**
         * True only when both profile radii are set and the region's wider side distance on each
         * axis equals them exactly.
         */
        private boolean matchesBounds(ProtectorBlock protectorBlock, BlockVector3 min, BlockVector3 max) {
            int west = Math.abs(protectorBlock.x() - min.getBlockX());
            int east = Math.abs(max.getBlockX() - protectorBlock.x());
            int north = Math.abs(protectorBlock.z() - min.getBlockZ());
            int south = Math.abs(max.getBlockZ() - protectorBlock.z());
            return xRadius >= 0
                    && zRadius >= 0
                    && Math.max(west, east) == xRadius
                    && Math.max(north, south) == zRadius;
        }
    }

    /**
     * Result of one flag line: either a flag state or one of the two messages is set, and empty()
     * means the line had no usable effect.
     */
    private record ParsedProtectionStonesFlag(ProtectionFlag protectionFlag,
                                              Boolean allowed,
                                              String enterMessage,
                                              String leaveMessage) {
        private static ParsedProtectionStonesFlag empty() {
            return new ParsedProtectionStonesFlag(null, null, null, null);
        }

        private static ParsedProtectionStonesFlag state(ProtectionFlag flag, boolean allowed) {
            return new ParsedProtectionStonesFlag(flag, allowed, null, null);
        }

        private static ParsedProtectionStonesFlag enter(String message) {
            return new ParsedProtectionStonesFlag(null, null, message, null);
        }

        private static ParsedProtectionStonesFlag leave(String message) {
            return new ParsedProtectionStonesFlag(null, null, null, message);
        }
    }

    private record HeadProfileData(String owner, String texture) {
        /**
         * Turns null into an empty string and trims, so callers can test with isBlank.
         */
        private HeadProfileData {
            owner = owner == null ? "" : owner.trim();
            texture = texture == null ? "" : texture.trim();
        }
    }

    /**
     * The factories turn blank or null input into the empty value.
     */
    private record ParsedHeadType(Optional<String> owner, Optional<String> texture) {
        private static ParsedHeadType empty() {
            return new ParsedHeadType(Optional.empty(), Optional.empty());
        }

        private static ParsedHeadType owner(String owner) {
            return owner == null || owner.isBlank()
                    ? empty()
                    : new ParsedHeadType(Optional.of(owner.trim()), Optional.empty());
        }

        private static ParsedHeadType texture(String texture) {
            return texture == null || texture.isBlank()
                    ? empty()
                    : new ParsedHeadType(Optional.empty(), Optional.of(texture.trim()));
        }
    }
}
