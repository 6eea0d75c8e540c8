/*
 * Holds every protection region in memory behind one read-write lock, in a by-id map plus two
 * indexes that hold only active regions: a per-world chunk map for point lookups and overlap
 * checks, and a protector-block map. Mutating methods take the write lock and refuse any change
 * that would make two active regions overlap or share a protector block. Queries take the read
 * lock; list queries return copies, while single lookups return the managed objects. Persistence
 * goes through the storage object, world block edits through scheduled tasks on the scheduler
 * adapter, and block-type syncing through the protection block manager.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.LocationUtil;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

/**
 * Keeps all protection regions in memory, indexed by chunk and by protector block,
 * and persists them through {@link ProtectionStorage}.
 */
public final class RegionManager {
    /**
     * Orders matches in a point lookup by smallest volume first, then earlier creation time, then
     * id text, so the same regions give the same order; a 5x5x5 region (125 blocks) sorts ahead of
     * an 11x11x11 one (1331 blocks).
     */
    private static final Comparator<ProtectionRegion> REGION_PRIORITY = Comparator
            .comparingLong(RegionManager::regionVolume)
            .thenComparingLong(ProtectionRegion::getCreatedAt)
            .thenComparing(region -> region.getId().toString());

    private final ConfigManager configManager;
    private final ProtectionStorage storage;
    private final SchedulerAdapter schedulerAdapter;

    /**
     * Guards the three maps below; they are plain HashMaps, so each read and write of them in this
     * class runs with this lock held.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Every managed region by id, active or not; the two indexes below hold only active regions.
     */
    private final Map<UUID, ProtectionRegion> regions = new HashMap<>();
    /**
     * World name to chunk key to the active regions whose x/z bounds touch that chunk; a region
     * spanning several chunks sits in each of their sets, and unindex prunes empty sets and
     * worlds.
     */
    private final Map<String, Map<Long, Set<ProtectionRegion>>> chunkIndex = new HashMap<>();
    /**
     * Block key of each active region's protector block, used to refuse a second region on the
     * same block.
     */
    private final Map<String, ProtectionRegion> protectorIndex = new HashMap<>();


    public RegionManager(ConfigManager configManager, ProtectionStorage storage, SchedulerAdapter schedulerAdapter) {
        this.configManager = configManager;
        this.storage = storage;
        this.schedulerAdapter = schedulerAdapter;
    }

    /**
     * Storage is read outside the lock; the result then replaces everything held, under the write
     * lock.
     */
    public void load() {
        List<ProtectionRegion> loadedRegions = storage.load();
        applyLoadedRegions(loadedRegions);
    }

    private void applyLoadedRegions(List<ProtectionRegion> loadedRegions) {
        lock.writeLock().lock();
        try {
            regions.clear();
            chunkIndex.clear();
            protectorIndex.clear();

            for (ProtectionRegion region : loadedRegions) {
                // For a repeated id the first region read is kept and later ones are skipped.
                if (regions.containsKey(region.getId())) {
                    continue;
                }

                regions.put(region.getId(), region);

                // Inactive regions are kept by id but not indexed, so they pass no protector or
                // overlap check here; those checks run when setRegionActive reactivates them.
                if (!region.isActive()) {
                    continue;
                }

                // An active region that shares a protector block with, or overlaps, one already
                // indexed is dropped entirely, so load order decides which of two conflicting
                // regions survives.
                if (protectorIndex.containsKey(protectorKey(region)) || hasOverlapInternal(region)) {
                    regions.remove(region.getId());
                    continue;
                }

                index(region);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Copies the regions under the read lock, then writes them on the calling thread.
     */
    public void save() {
        storage.save(snapshot());
    }

    public void saveAsync() {
        // snapshot() runs inside the async task, so the copy reflects the regions when the task
        // runs, not when this method is called.
        schedulerAdapter.runAsync(() -> storage.save(snapshot()));
    }

    public ProtectionStorage storage() {
        return storage;
    }

    public void shutdown() {
        storage.close();
    }

    /**
     * Builds a region that is not yet registered; it counts only once addRegion accepts it. With
     * the config option on, its home is set at the protector block.
     */
    public ProtectionRegion createCandidate(Player owner, Block protectorBlock, int radius) {
        ProtectionRegion region = ProtectionRegion.create(owner, protectorBlock, radius, configManager.defaultFlags());
        if (configManager.defaultHomeAtProtectionBlock()) {
            region.setHomeLocation(RegionLocation.atProtectionBlock(region));
        }
        return region;
    }

    public ProtectionRegion createCandidate(Player owner, Block protectorBlock,
            int xRadius, int yRadius, int zRadius) {
        ProtectionRegion region = ProtectionRegion.create(owner, protectorBlock,
                xRadius, yRadius, zRadius, configManager.defaultFlags());
        if (configManager.defaultHomeAtProtectionBlock()) {
            region.setHomeLocation(RegionLocation.atProtectionBlock(region));
        }
        return region;
    }

    /**
     * Refuses a duplicate id, an occupied protector block or any overlap with an active region; on
     * success the region is forced active and indexed.
     */
    public boolean addRegion(ProtectionRegion region) {
        lock.writeLock().lock();
        try {
            if (regions.containsKey(region.getId())
                    || protectorIndex.containsKey(protectorKey(region))
                    || hasOverlapInternal(region)) {
                return false;
            }

            region.setActive(true);
            regions.put(region.getId(), region);
            index(region);
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean removeRegion(ProtectionRegion region) {
        return removeRegion(region.getId());
    }

    /**
     * unindex tolerates a region that was never indexed because it was inactive, so removing an
     * inactive region just drops it from the id map.
     */
    public boolean removeRegion(UUID regionId) {
        lock.writeLock().lock();
        try {
            ProtectionRegion removed = regions.remove(regionId);
            if (removed == null) {
                return false;
            }

            unindex(removed);
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Activates or deactivates a region. Activation fails if the protector block is taken
     * or the region would overlap another active region.
     */
    public boolean setRegionActive(ProtectionRegion region, boolean active) {
        return region != null && setRegionActive(region.getId(), active);
    }

    public boolean setRegionActive(UUID regionId, boolean active) {
        lock.writeLock().lock();
        try {
            ProtectionRegion managedRegion = regions.get(regionId);
            // An unknown id returns false; a region already in the requested state returns true
            // without changing anything.
            if (managedRegion == null || managedRegion.isActive() == active) {
                return managedRegion != null;
            }

            if (active) {
                // Reactivation repeats the checks of addRegion, since another region may have
                // taken the space or the block while this one was inactive.
                if (protectorIndex.containsKey(protectorKey(managedRegion)) || hasOverlapInternal(managedRegion)) {
                    return false;
                }

                managedRegion.setActive(true);
                index(managedRegion);
                return true;
            }

            // Deactivation cannot fail: the region stays in the id map and is only taken out of
            // both indexes.
            unindex(managedRegion);
            managedRegion.setActive(false);
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean resizeRegion(ProtectionRegion region, int radius) {
        // Uses one radius for x and z and passes -1 for y; how -1 is treated is left to
        // ProtectionRegion.resize.
        return resizeRegion(region, radius, -1, radius);
    }

    public boolean resizeRegion(ProtectionRegion region, int xRadius, int yRadius, int zRadius) {
        lock.writeLock().lock();
        try {
            // Looks up the managed instance by id, so a copy from a list query can be passed in
            // and the change still lands on the stored region.
            ProtectionRegion managedRegion = regions.get(region.getId());
            if (managedRegion == null) {
                return false;
            }

            int previousXRadius = managedRegion.getXRadius();
            int previousYRadius = managedRegion.getYRadius();
            int previousZRadius = managedRegion.getZRadius();
            boolean active = managedRegion.isActive();

            // Unindexing must come before the resize because chunkKeys reads the current bounds;
            // done afterwards it would remove the wrong chunk entries and leave stale ones behind.
            if (active) {
                unindex(managedRegion);
            }

            // Bukkit.getWorld returns null when no world of that name is loaded, and that null is
            // passed on to resize as is.
            managedRegion.resize(Bukkit.getWorld(managedRegion.getWorldName()), xRadius, yRadius, zRadius);

            // Inactive regions resize without an overlap check; for active ones an overlap
            // restores the old radii and reindexes under the old bounds, leaving the region as it
            // was.
            if (active && hasOverlapInternal(managedRegion)) {
                managedRegion.resize(Bukkit.getWorld(managedRegion.getWorldName()),
                        previousXRadius, previousYRadius, previousZRadius);
                index(managedRegion);
                return false;
            }

            if (active) {
                index(managedRegion);
            }
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Brings every region whose protection block type is still defined in line with that type's
     * radii, material, flags and messages, then refreshes the placed blocks of visible regions.
     */
    public ProtectionTypeSyncResult syncRegionsWithBlockTypes(ProtectionBlockManager protectionBlockManager) {
        // Refreshes are collected here and run only after the write lock is released, so the block
        // manager is never called while it is held.
        List<ProtectionBlockRefresh> blockRefreshes = new ArrayList<>();
        int matched = 0;
        int updated = 0;
        int resized = 0;
        int resizeSkipped = 0;
        int missingType = 0;
        lock.writeLock().lock();
        try {
            for (ProtectionRegion region : regions.values()) {
                Optional<ProtectionBlockType> resolvedType = protectionBlockManager.findType(region);
                if (resolvedType.isEmpty()) {
                    // A region without a resolved type counts as missing only if it still names a
                    // type id; a blank id, as left by setProtectionBlockMaterial, is skipped
                    // without counting.
                    if (!region.getProtectionBlockTypeId().isBlank()) {
                        missingType++;
                    }
                    continue;
                }

                matched++;
                ProtectionBlockType type = resolvedType.get();
                boolean changed = false;
                // Hidden regions get no block refresh; the flag is read again after syncDefinition
                // in case that call changes it.
                boolean shouldRefreshBlock = !region.isHidden();

                if (region.getXRadius() != type.xRadius() || region.getYRadius() != type.yRadius()
                        || region.getZRadius() != type.zRadius()) {
                    // A resize blocked by overlap is counted as skipped and the region keeps its
                    // old size, but its definition is still synced below.
                    if (syncRegionSize(region, type)) {
                        resized++;
                        changed = true;
                    } else {
                        resizeSkipped++;
                    }
                }
                if (definitionDiffers(region, type)) {
                    region.syncDefinition(type.type(), type.id(), type.flags(), type.messages().enter(), type.messages().leave());
                    changed = true;
                    shouldRefreshBlock = !region.isHidden();
                }
                if (shouldRefreshBlock) {
                    // A copy is queued so the refresh after unlock works from the region as it was
                    // at this point in the loop.
                    blockRefreshes.add(new ProtectionBlockRefresh(region.copy(), type));
                }
                if (changed) {
                    updated++;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        for (ProtectionBlockRefresh refresh : blockRefreshes) {
            protectionBlockManager.refreshPlacedRegionBlock(refresh.region(), refresh.type());
        }
        // refreshedBlocks is the number of refreshes queued, which includes visible regions whose
        // definition did not change.
        return new ProtectionTypeSyncResult(matched, updated, resized, resizeSkipped, missingType, blockRefreshes.size());
    }

    /**
     * Replaces the protection block material, detaches the region from its block type and
     * optionally updates the block in the world.
     */
    public boolean setProtectionBlockMaterial(ProtectionRegion region, Material material, boolean updateWorldBlock) {
        // A null or non-block material is refused before the lock is taken.
        if (material == null || !material.isBlock()) {
            return false;
        }

        lock.writeLock().lock();
        try {
            ProtectionRegion managedRegion = regions.get(region.getId());
            if (managedRegion == null) {
                return false;
            }

            managedRegion.setProtectionBlockMaterial(material);
            // The blank type id detaches the region from its block type; syncRegionsWithBlockTypes
            // does not count a blank id as missing.
            managedRegion.setProtectionBlockTypeId("");
            if (updateWorldBlock) {
                // Coordinates are copied into locals so the scheduled task does not read the
                // region later; the world is looked up again when the task runs and the update is
                // skipped if it is not loaded.
                String worldName = managedRegion.getWorldName();
                int protectorX = managedRegion.getProtectorX();
                int protectorY = managedRegion.getProtectorY();
                int protectorZ = managedRegion.getProtectorZ();
                Material updatedMaterial = material;
                schedulerAdapter.runAtBlock(worldName, protectorX, protectorZ, () -> {
                    var world = Bukkit.getWorld(worldName);
                    if (world != null) {
                        world.getBlockAt(protectorX, protectorY, protectorZ).setType(updatedMaterial, false);
                    }
                });
            }
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Changes the hidden state and sets the protector block to air or back to its material.
     */
    public boolean setProtectionBlockHidden(ProtectionRegion region, boolean hidden) {
        lock.writeLock().lock();
        try {
            ProtectionRegion managedRegion = regions.get(region.getId());
            if (managedRegion == null) {
                return false;
            }

            // The hidden flag changes at once, but the world block changes only when the task
            // scheduled by syncProtectorBlock runs.
            managedRegion.setHidden(hidden);
            syncProtectorBlock(managedRegion);
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Applies the world block state of every hidden region's protector block.
     */
    public void syncHiddenProtectionBlocks() {
        // A read lock is enough here because regions are only read and block tasks are only
        // scheduled; regions that are not hidden are left alone.
        lock.readLock().lock();
        try {
            for (ProtectionRegion region : regions.values()) {
                if (region.isHidden()) {
                    syncProtectorBlock(region);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A null location or one without a world gives an empty result instead of failing.
     */
    public Optional<ProtectionRegion> getRegionAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(resolveAt(location).primaryRegion());
    }

    public Optional<ProtectionRegion> getRegionAt(Block block) {
        return Optional.ofNullable(resolveAt(block).primaryRegion());
    }

    public Optional<ProtectionRegion> getRegionAt(String worldName, int x, int y, int z) {
        return Optional.ofNullable(resolveAt(worldName, x, y, z).primaryRegion());
    }

    /** Resolves every active region containing the block and establishes the deterministic winner. */
    public RegionQuery resolveAt(Location location) {
        if (location == null || location.getWorld() == null) {
            // A null location or world yields an empty query with a blank world name at
            // coordinates 0, 0, 0.
            return RegionQuery.empty("", 0, 0, 0);
        }
        return resolveAt(location.getWorld().getName(), location.getBlockX(),
                location.getBlockY(), location.getBlockZ());
    }

    public RegionQuery resolveAt(Block block) {
        return resolveAt(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    public RegionQuery resolveAt(String worldName, int x, int y, int z) {
        lock.readLock().lock();
        try {
            return resolveAtInternal(worldName, x, y, z);
        } finally {
            lock.readLock().unlock();
        }
    }


    /**
     * Finds only active regions, since inactive ones are absent from the protector index.
     */
    public Optional<ProtectionRegion> getRegionByProtector(Block block) {
        lock.readLock().lock();
        try {
            return Optional.ofNullable(protectorIndex.get(LocationUtil.blockKey(block)));
        } finally {
            lock.readLock().unlock();
        }
    }

    public Optional<ProtectionRegion> getRegionById(UUID id) {
        lock.readLock().lock();
        try {
            return Optional.ofNullable(regions.get(id));
        } finally {
            lock.readLock().unlock();
        }
    }

    public Optional<ProtectionRegion> findOwnedRegion(Player player, String identifier) {
        // A null or blank identifier returns empty without taking the lock.
        String normalized = identifier == null ? "" : identifier.trim();
        if (normalized.isEmpty()) {
            return Optional.empty();
        }

        lock.readLock().lock();
        try {
            // HashMap order is unspecified, so if several owned regions match, for example two
            // with the same name, which one is returned is not fixed; inactive regions match too,
            // and the live region is returned, not a copy.
            for (ProtectionRegion region : regions.values()) {
                if (!region.getOwnerUuid().equals(player.getUniqueId())) {
                    continue;
                }
                if (matchesIdentifier(region, normalized)) {
                    return Optional.of(region);
                }
            }
            return Optional.empty();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Same matching as findOwnedRegion over all regions of any owner, inactive ones included.
     */
    public Optional<ProtectionRegion> findRegion(String identifier) {
        String normalized = identifier == null ? "" : identifier.trim();
        if (normalized.isEmpty()) {
            return Optional.empty();
        }

        lock.readLock().lock();
        try {
            for (ProtectionRegion region : regions.values()) {
                if (matchesIdentifier(region, normalized)) {
                    return Optional.of(region);
                }
            }
            return Optional.empty();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Includes inactive regions, unlike getRegionsByOwner and getRegionsAccessibleBy; each element
     * is a copy, so edits to it do not reach the manager.
     */
    public List<ProtectionRegion> getAllRegions() {
        lock.readLock().lock();
        try {
            return regions.values().stream().map(ProtectionRegion::copy).toList();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Tests only against active, indexed regions and ignores a region with the candidate's own id.
     */
    public boolean hasOverlap(ProtectionRegion candidate) {
        lock.readLock().lock();
        try {
            return hasOverlapInternal(candidate);
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<ProtectionRegion> getRegionsByOwner(UUID ownerUuid) {
        lock.readLock().lock();
        try {
            return regions.values().stream()
                    .filter(ProtectionRegion::isActive)
                    .filter(region -> region.getOwnerUuid().equals(ownerUuid))
                    .map(ProtectionRegion::copy)
                    .toList();
        } finally {
            lock.readLock().unlock();
        }
    }

    public List<ProtectionRegion> getRegionsAccessibleBy(UUID playerUuid) {
        lock.readLock().lock();
        try {
            return regions.values().stream()
                    .filter(ProtectionRegion::isActive)
                    .filter(region -> region.isOwner(playerUuid) || region.isCoOwner(playerUuid))
                    .map(ProtectionRegion::copy)
                    .toList();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Counts only active regions, so deactivated ones do not use up the limit that
     * RegionLimitManager checks.
     */
    public int countOwnedRegions(UUID ownerUuid) {
        lock.readLock().lock();
        try {
            int count = 0;
            for (ProtectionRegion region : regions.values()) {
                if (region.isActive() && region.getOwnerUuid().equals(ownerUuid)) {
                    count++;
                }
            }
            return count;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Takes no lock: bypass, owner, co-owner or the other-homes permission each allow it, and
     * plain members are allowed only when allowMembersTeleport is set.
     */
    public boolean canUseHome(Player player, ProtectionRegion region, boolean allowMembersTeleport) {
        return PermissionUtil.hasBypass(player)
                || region.isOwner(player.getUniqueId())
                || region.isCoOwner(player.getUniqueId())
                || player.hasPermission("axoprotectionblock.home.others")
                || (allowMembersTeleport && region.isMember(player.getUniqueId()));
    }

    public record ProtectionTypeSyncResult(
            int matched,
            int updated,
            int resized,
            int resizeSkipped,
            int missingType,
            int refreshedBlocks
    ) {
        /**
         * Block refreshes alone do not count as a change.
         */
        public boolean changed() {
            return updated > 0 || resized > 0;
        }
    }

    /**
     * Pairs a region copy with its type for the refresh pass that runs after the lock is released.
     */
    private record ProtectionBlockRefresh(ProtectionRegion region, ProtectionBlockType type) {
    }

    /**
     * Runs under the caller's write lock with the same unindex, resize, check and roll-back order
     * as resizeRegion, but through syncRadiiFromDefinition; the world may be null if not loaded.
     */
    private boolean syncRegionSize(ProtectionRegion region, ProtectionBlockType type) {
        int previousXRadius = region.getXRadius();
        int previousYRadius = region.getYRadius();
        int previousZRadius = region.getZRadius();
        boolean active = region.isActive();
        var world = org.bukkit.Bukkit.getWorld(region.getWorldName());
        if (active) {
            unindex(region);
        }
        region.syncRadiiFromDefinition(world, type.xRadius(), type.yRadius(), type.zRadius());
        if (active && hasOverlapInternal(region)) {
            region.syncRadiiFromDefinition(world, previousXRadius, previousYRadius, previousZRadius);
            index(region);
            return false;
        }
        if (active) {
            index(region);
        }
        return true;
    }

    /**
     * The type id compares case-insensitively; a flag the type leaves out is compared with that
     * flag's default, so a region that set it the other way still differs.
     */
    private boolean definitionDiffers(ProtectionRegion region, ProtectionBlockType type) {
        if (region.getProtectionBlockMaterial() != type.type()) {
            return true;
        }
        if (!region.getProtectionBlockTypeId().equalsIgnoreCase(type.id())) {
            return true;
        }
        if (!region.getEnterMessage().equals(type.messages().enter()) || !region.getLeaveMessage().equals(type.messages().leave())) {
            return true;
        }
        Map<ProtectionFlag, Boolean> typeFlags = type.flags();
        for (ProtectionFlag flag : ProtectionFlag.values()) {
            if (region.isFlagAllowed(flag) != typeFlags.getOrDefault(flag, flag.defaultAllowed())) {
                return true;
            }
        }
        return false;
    }

    private void syncProtectorBlock(ProtectionRegion region) {
        String worldName = region.getWorldName();
        int protectorX = region.getProtectorX();
        int protectorY = region.getProtectorY();
        int protectorZ = region.getProtectorZ();
        // Air when hidden, else the stored material; values are captured now, and the later task
        // sets the block with physics updates turned off by the false argument.
        Material material = region.isHidden() ? Material.AIR : region.getProtectionBlockMaterial();
        schedulerAdapter.runAtBlock(worldName, protectorX, protectorZ, () -> {
            var world = Bukkit.getWorld(worldName);
            if (world == null) {
                return;
            }
            world.getBlockAt(protectorX, protectorY, protectorZ).setType(material, false);
        });
    }

    /**
     * Copies under the read lock so storage works on detached objects and not on the maps.
     */
    private List<ProtectionRegion> snapshot() {
        lock.readLock().lock();
        try {
            return regions.values().stream().map(ProtectionRegion::copy).toList();
        } finally {
            lock.readLock().unlock();
        }
    }

    private boolean hasOverlapInternal(ProtectionRegion candidate) {
        Map<Long, Set<ProtectionRegion>> worldIndex = chunkIndex.get(candidate.getWorldName());
        if (worldIndex == null) {
            return false;
        }

        // A region spanning several of the candidate's chunks appears in several sets; this set
        // makes sure it is tested only once.
        Set<ProtectionRegion> checked = new HashSet<>();
        for (long chunkKey : chunkKeys(candidate)) {
            for (ProtectionRegion existing : worldIndex.getOrDefault(chunkKey, Set.of())) {
                if (!checked.add(existing)) {
                    continue;
                }
                // Skipping the same id lets a region that is still indexed be tested against the
                // index, as addRegion and reactivation may do with a region already in the id map.
                if (!existing.getId().equals(candidate.getId()) && existing.intersects(candidate)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same result as getRegionAt, for callers that already hold a lock.
     */
    private ProtectionRegion getRegionAtInternal(String worldName, int x, int y, int z) {
        return resolveAtInternal(worldName, x, y, z).primaryRegion();
    }

    private RegionQuery resolveAtInternal(String worldName, int x, int y, int z) {
        Map<Long, Set<ProtectionRegion>> worldIndex = chunkIndex.get(worldName);
        if (worldIndex == null) {
            return RegionQuery.empty(worldName, x, y, z);
        }

        // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, where
        // plain division would give 0.
        long chunkKey = LocationUtil.chunkKey(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        Collection<ProtectionRegion> candidates = worldIndex.getOrDefault(chunkKey, Set.of());
        if (candidates.isEmpty()) {
            return RegionQuery.empty(worldName, x, y, z);
        }

        // Only regions indexed under this one chunk are tested, which is enough since a region is
        // indexed in every chunk its x/z bounds touch.
        List<ProtectionRegion> matches = new ArrayList<>(Math.max(1, candidates.size()));
        for (ProtectionRegion region : candidates) {
            if (region.contains(worldName, x, y, z)) {
                matches.add(region);
            }
        }
        if (matches.isEmpty()) {
            return RegionQuery.empty(worldName, x, y, z);
        }
        // Matches are handed to RegionQuery sorted by REGION_PRIORITY, smallest containing region
        // first.
        matches.sort(REGION_PRIORITY);
        return new RegionQuery(worldName, x, y, z, matches);
    }

    /**
     * Must be given the region's current bounds; computeIfAbsent creates the world and chunk
     * buckets on first use.
     */
    private void index(ProtectionRegion region) {
        protectorIndex.put(protectorKey(region), region);
        Map<Long, Set<ProtectionRegion>> worldIndex = chunkIndex.computeIfAbsent(region.getWorldName(), ignored -> new HashMap<>());
        for (long chunkKey : chunkKeys(region)) {
            worldIndex.computeIfAbsent(chunkKey, ignored -> new HashSet<>()).add(region);
        }
    }

    private void unindex(ProtectionRegion region) {
        // The two-argument remove drops the key only if it still maps to this region, so
        // unindexing cannot clear another region's claim on the same block.
        protectorIndex.remove(protectorKey(region), region);
        Map<Long, Set<ProtectionRegion>> worldIndex = chunkIndex.get(region.getWorldName());
        if (worldIndex == null) {
            return;
        }

        for (long chunkKey : chunkKeys(region)) {
            Set<ProtectionRegion> regionsInChunk = worldIndex.get(chunkKey);
            if (regionsInChunk == null) {
                continue;
            }
            regionsInChunk.remove(region);
            // Empty buckets are removed so lookups and overlap checks skip chunks with nothing in
            // them and the maps do not keep growing.
            if (regionsInChunk.isEmpty()) {
                worldIndex.remove(chunkKey);
            }
        }

        if (worldIndex.isEmpty()) {
            chunkIndex.remove(region.getWorldName());
        }
    }

    /**
     * Covers every chunk column the x/z bounds touch, ignoring y: minX -5 and maxX 20 give chunks
     * -1 to 1, and minZ 0 to maxZ 15 gives chunk 0, so three keys.
     */
    private List<Long> chunkKeys(ProtectionRegion region) {
        int minChunkX = Math.floorDiv(region.getMinX(), 16);
        int maxChunkX = Math.floorDiv(region.getMaxX(), 16);
        int minChunkZ = Math.floorDiv(region.getMinZ(), 16);
        int maxChunkZ = Math.floorDiv(region.getMaxZ(), 16);
        List<Long> keys = new ArrayList<>((maxChunkX - minChunkX + 1) * (maxChunkZ - minChunkZ + 1));

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                keys.add(LocationUtil.chunkKey(chunkX, chunkZ));
            }
        }
        return keys;
    }

    /**
     * Built from world and protector coordinates only, so the key stays the same when the region
     * is resized.
     */
    private String protectorKey(ProtectionRegion region) {
        return LocationUtil.blockKey(region.getWorldName(), region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
    }

    /**
     * The full UUID, the short id and the name are each compared case-insensitively.
     */
    private boolean matchesIdentifier(ProtectionRegion region, String identifier) {
        return region.getId().toString().equalsIgnoreCase(identifier)
                || region.getShortId().equalsIgnoreCase(identifier)
                || region.getName().equalsIgnoreCase(identifier);
    }

    /**
     * Bounds are widened to long before multiplying so large regions do not overflow int; they are
     * inclusive, so minX 0 and maxX 9 give a width of 10.
     */
    private static long regionVolume(ProtectionRegion region) {
        long sizeX = (long) region.getMaxX() - region.getMinX() + 1L;
        long sizeY = (long) region.getMaxY() - region.getMinY() + 1L;
        long sizeZ = (long) region.getMaxZ() - region.getMinZ() + 1L;
        return sizeX * sizeY * sizeZ;
    }
}
