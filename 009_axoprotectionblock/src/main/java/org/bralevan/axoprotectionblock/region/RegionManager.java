/*
 * Keeps every protection region in memory, indexed by world and chunk, and checks each add,
 * activation, resize, ownership transfer, chunk-claim update and merge against the active regions
 * before committing it. A single ReentrantReadWriteLock guards the id map and three indexes.
 * Changing methods take the write lock, unindex the region, mutate it, test for forbidden overlap
 * and roll back on conflict, while queries take the read lock. Changes are mirrored to an optional
 * WorldGuard service. Listeners hear about removals, dropped merge groups and geometry changes
 * after the lock is released. Persistence goes through ProtectionStorage with versioned
 * asynchronous saves, and world block edits are handed to the SchedulerAdapter at the protector
 * block's location.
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

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.util.LocationUtil;
import org.bralevan.axoprotectionblock.util.PermissionUtil;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;

public final class RegionManager {
    /**
     * Orders regions that cover the same block: smaller volume() first, then earlier createdAt,
     * then the id's string form, so the order is total and repeatable. For a block inside one
     * region with volume 1000 and another with 8000, the 1000 one sorts first whatever their ages.
     */
    private static final Comparator<ProtectionRegion> REGION_PRIORITY = Comparator
            .comparingLong(RegionManager::regionVolume)
            .thenComparingLong(ProtectionRegion::getCreatedAt)
            .thenComparing(region -> region.getId().toString());

    private final ConfigManager configManager;
    private final ProtectionStorage storage;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * Guards regions and the three index maps. Reads take the read lock and changes take the write
     * lock, which is held across check-then-mutate so no competing change can land between an
     * overlap check and the index update.
     */
    private final java.util.concurrent.locks.ReentrantReadWriteLock lock = new java.util.concurrent.locks.ReentrantReadWriteLock();
    /**
     * All registered regions by id, active or not; only active ones are ever put into the indexes
     * below.
     */
    private final Map<UUID, ProtectionRegion> regions = new HashMap<>();
    /**
     * World name to chunk key to the active regions whose area touches that chunk, filled from
     * chunkKeys; overlap checks and point lookups scan only this.
     */
    private final Map<String, Map<Long, java.util.Set<ProtectionRegion>>> chunkIndex = new HashMap<>();
    /**
     * World name to the chunk holding each active region's protector block, read by
     * getRegionsByProtectorChunk.
     */
    private final Map<String, Map<Long, java.util.Set<ProtectionRegion>>> protectorChunkIndex = new HashMap<>();
    /**
     * Protector block key of each active region; a second region cannot be added or activated on
     * an occupied protector block.
     */
    private final Map<String, ProtectionRegion> protectorIndex = new HashMap<>();
    /**
     * Serialises storage writes and guards saveVersion, which every save bumps so a queued async
     * save whose version is no longer current drops its stale snapshot.
     */
    private final Object saveMutex = new Object();
    private long saveVersion;
    /**
     * Set when load fails; while true, save and saveAsync write nothing, so stored data that never
     * reached memory is not overwritten by it.
     */
    private volatile boolean loadFailed;
    /**
     * The service and listener fields are read once into a local before use, so a concurrent
     * setter cannot swap them between the null check and the call.
     */
    private volatile org.bralevan.axoprotectionblock.worldguard.WorldGuardService worldGuardService;
    private volatile java.util.function.Consumer<ProtectionRegion> regionRemovedListener;
    private volatile java.util.function.Consumer<UUID> mergeGroupChangedListener;
    private volatile java.util.function.Consumer<ProtectionRegion> regionGeometryChangedListener;

    public RegionManager(ConfigManager configManager, ProtectionStorage storage, SchedulerAdapter schedulerAdapter) {
        this.configManager = configManager;
        this.storage = storage;
        this.schedulerAdapter = schedulerAdapter;
    }

    public void setRegionRemovedListener(java.util.function.Consumer<ProtectionRegion> regionRemovedListener) {
        this.regionRemovedListener = regionRemovedListener;
    }

    public void setMergeGroupChangedListener(java.util.function.Consumer<UUID> listener) {
        this.mergeGroupChangedListener = listener;
    }

    public void setRegionGeometryChangedListener(java.util.function.Consumer<ProtectionRegion> listener) {
        this.regionGeometryChangedListener = listener;
    }

    /**
     * Installing a service pushes every active region to it at once, so regions loaded earlier are
     * present in WorldGuard too.
     */
    public void setWorldGuardService(org.bralevan.axoprotectionblock.worldguard.WorldGuardService worldGuardService) {
        this.worldGuardService = worldGuardService;
        syncAllToWorldGuard();
    }

    /**
     * Works from getAllRegions, so no lock is held while calling the service and the service
     * receives copy() results. Inactive regions are skipped, and nothing happens when no service
     * is set or it reports itself unavailable.
     */
    public void syncAllToWorldGuard() {
        org.bralevan.axoprotectionblock.worldguard.WorldGuardService service = worldGuardService;
        if (service == null || !service.isAvailable()) {
            return;
        }
        for (ProtectionRegion region : getAllRegions()) {
            if (region.isActive()) {
                service.createOrUpdateRegion(region);
            }
        }
    }

    /**
     * These sync helpers do nothing without an available service or with null arguments; they are
     * called both inside write-locked sections and from scheduled tasks outside them.
     */
    public void syncWorldGuard(ProtectionRegion region) {
        org.bralevan.axoprotectionblock.worldguard.WorldGuardService service = worldGuardService;
        if (service != null && service.isAvailable() && region != null) {
            service.createOrUpdateRegion(region);
        }
    }

    public void syncWorldGuardFlag(ProtectionRegion region, org.bralevan.axoprotectionblock.flag.ProtectionFlag flag, boolean allowed) {
        org.bralevan.axoprotectionblock.worldguard.WorldGuardService service = worldGuardService;
        if (service != null && service.isAvailable() && region != null && flag != null) {
            service.syncFlag(region, flag, allowed);
        }
    }

    public void syncWorldGuardMembers(ProtectionRegion region) {
        org.bralevan.axoprotectionblock.worldguard.WorldGuardService service = worldGuardService;
        if (service != null && service.isAvailable() && region != null) {
            service.syncOwnersAndMembers(region);
        }
    }

    /**
     * On a RuntimeException the previous in-memory state stays in place (see applyLoadedRegions),
     * loadFailed blocks further saves, and the exception is rethrown. A later successful load
     * clears the flag and resyncs WorldGuard.
     */
    public void load() {
        try {
            List<ProtectionRegion> loadedRegions = storage.load();
            applyLoadedRegions(loadedRegions);
            loadFailed = false;
            syncAllToWorldGuard();
        } catch (RuntimeException exception) {
            loadFailed = true;
            throw exception;
        }
    }

    /**
     * All-or-nothing swap under the write lock: the old regions are set aside, the maps are
     * cleared and refilled from the loaded list, and any validation failure restores the old
     * regions and reindexes the active ones before rethrowing.
     */
    private void applyLoadedRegions(List<ProtectionRegion> loadedRegions) {
        lock.writeLock().lock();
        try {
            List<ProtectionRegion> previousRegions = new ArrayList<>(regions.values());
            regions.clear();
            chunkIndex.clear();
            protectorChunkIndex.clear();
            protectorIndex.clear();
            try {
                for (ProtectionRegion region : loadedRegions) {
                    // A repeated id aborts the whole load instead of letting the later entry
                    // replace the earlier one.
                    if (regions.containsKey(region.getId())) {
                        throw new IllegalStateException("ID de protección duplicado: " + region.getId());
                    }
                    // Each active region is checked only against regions already indexed in this
                    // pass, so of two conflicting entries the later one in list order is the one
                    // reported. Inactive entries are stored but neither checked nor indexed.
                    if (region.isActive() && (protectorIndex.containsKey(protectorKey(region)) || hasOverlapInternal(region))) {
                        throw new IllegalStateException("Protecciones incompatibles superpuestas: " + region.getId());
                    }
                    regions.put(region.getId(), region);
                    if (region.isActive()) {
                        index(region);
                    }
                }
            } catch (RuntimeException exception) {
                regions.clear();
                chunkIndex.clear();
                protectorChunkIndex.clear();
                protectorIndex.clear();
                // Reindexing from previousRegions rebuilds the indexes, because index derives
                // every key from the region's own fields.
                for (ProtectionRegion previous : previousRegions) {
                    regions.put(previous.getId(), previous);
                    if (previous.isActive()) {
                        index(previous);
                    }
                }
                throw exception;
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Snapshots under the read lock before taking saveMutex, then bumps saveVersion so any async
     * save queued earlier skips its older snapshot.
     */
    public void save() {
        if (loadFailed) {
            return;
        }
        List<ProtectionRegion> state = snapshot();
        synchronized (saveMutex) {
            saveVersion++;
            storage.save(state);
        }
    }

    /**
     * The version is claimed before the snapshot and compared again inside the async task under
     * saveMutex. Example: two calls get versions 5 and 6; if task 5 runs after the second call,
     * saveVersion is 6, so task 5 writes nothing and only the newer snapshot is saved. A
     * synchronous save() in between likewise makes both earlier tasks skip.
     */
    public void saveAsync() {
        if (loadFailed) {
            return;
        }
        // Without a scheduler the save runs on the caller's thread; with no storage either,
        // nothing is saved.
        if (schedulerAdapter == null) {
            if (storage != null) {
                save();
            }
            return;
        }
        final long version;
        synchronized (saveMutex) {
            version = ++saveVersion;
        }
        final List<ProtectionRegion> state = snapshot();
        schedulerAdapter.runAsync(() -> {
            synchronized (saveMutex) {
                // loadFailed is checked again because a load may have failed after this task was
                // queued.
                if (!loadFailed && version == saveVersion) {
                    storage.save(state);
                }
            }
        });
    }

    public ProtectionStorage storage() {
        return storage;
    }

    public void shutdown() {
        storage.close();
    }

    /**
     * Builds a region that is not yet registered or indexed; it takes effect only once passed to
     * addRegion, which does the conflict checks. The server id comes from network.server-id,
     * defaulting to "local".
     */
    public ProtectionRegion createCandidate(Player owner, Block protectorBlock, int radius) {
        ProtectionRegion region = ProtectionRegion.create(owner, protectorBlock, radius, configManager.defaultFlags());
        region.setServerId(configManager.config().getString("network.server-id", "local"));
        if (configManager.defaultHomeAtProtectionBlock()) {
            region.setHomeLocation(RegionLocation.atProtectionBlock(region));
        }
        return region;
    }

    /**
     * Same as the single-radius form, with a separate radius per axis.
     */
    public ProtectionRegion createCandidate(Player owner, Block protectorBlock, int xRadius, int yRadius, int zRadius) {
        ProtectionRegion region = ProtectionRegion.create(owner, protectorBlock, xRadius, yRadius, zRadius, configManager.defaultFlags());
        region.setServerId(configManager.config().getString("network.server-id", "local"));
        if (configManager.defaultHomeAtProtectionBlock()) {
            region.setHomeLocation(RegionLocation.atProtectionBlock(region));
        }
        return region;
    }

    /**
     * The claim's area comes from the given chunks instead of radii. The material is applied only
     * when it is a non-air block type, and the type id is set blank, so the claim carries no
     * configured block type.
     */
    public ProtectionRegion createChunkClaimCandidate(Player owner, Block protectorBlock, java.util.Collection<ProtectionChunk> chunks, Material material) {
        ProtectionRegion region = ProtectionRegion.create(owner, protectorBlock, 0, -1, 0, configManager.defaultFlags());
        if (material != null && material.isBlock() && !material.isAir()) {
            region.setProtectionBlockMaterial(material);
        }
        region.setProtectionBlockTypeId("");
        region.setServerId(configManager.config().getString("network.server-id", "local"));
        region.setClaimedChunks(chunks, protectorBlock.getWorld());
        if (configManager.defaultHomeAtProtectionBlock()) {
            region.setHomeLocation(RegionLocation.atProtectionBlock(region));
        }
        return region;
    }

    /**
     * Rejects a region whose id is already registered, whose protector block is held by another
     * active region, or that overlaps an active region in a way isAllowedOverlap forbids. Only on
     * success is it marked active, indexed and sent to WorldGuard; on failure the region is left
     * unchanged.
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
            syncWorldGuard(region);
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean removeRegion(ProtectionRegion region) {
        return removeRegion(region.getId());
    }

    /**
     * Removes active and inactive regions alike: the region is flagged inactive, unindexed and
     * dropped from WorldGuard, and the removal listener runs after the lock is released. An
     * unknown id returns false.
     */
    public boolean removeRegion(UUID regionId) {
        lock.writeLock().lock();
        ProtectionRegion removed;
        try {
            removed = regions.remove(regionId);
            if (removed == null) {
                return false;
            }
            removed.setActive(false);
            unindex(removed);
            org.bralevan.axoprotectionblock.worldguard.WorldGuardService service = worldGuardService;
            if (service != null && service.isAvailable()) {
                service.removeRegion(removed);
            }
        } finally {
            lock.writeLock().unlock();
        }
        java.util.function.Consumer<ProtectionRegion> listener = regionRemovedListener;
        if (listener != null) {
            listener.accept(removed);
        }
        return true;
    }

    public boolean setRegionActive(ProtectionRegion region, boolean active) {
        if (region == null) {
            return false;
        }
        return setRegionActive(region.getId(), active);
    }

    /**
     * Returns true with no change when the region already has the requested state, and false for
     * an unknown id. Activation goes through the same protector and overlap checks as addRegion
     * and may return false; deactivation always returns true.
     */
    public boolean setRegionActive(UUID regionId, boolean active) {
        UUID deactivatedGroup = null;
        lock.writeLock().lock();
        try {
            ProtectionRegion managedRegion = regions.get(regionId);
            if (managedRegion == null || managedRegion.isActive() == active) {
                return managedRegion != null;
            }
            if (active) {
                if (protectorIndex.containsKey(protectorKey(managedRegion)) || hasOverlapInternal(managedRegion)) {
                    return false;
                }
                managedRegion.setActive(true);
                index(managedRegion);
                syncWorldGuard(managedRegion);
                return true;
            }

            // Unindexing happens while the region still has its current fields. A deactivated
            // region also leaves its merge group and loses auto-merge, and the old group id goes
            // to the listener once the lock is released.
            unindex(managedRegion);
            deactivatedGroup = managedRegion.getMergeGroupId();
            if (deactivatedGroup != null) {
                managedRegion.setMergeGroupId(null);
                managedRegion.setAutoMergeEnabled(false);
            }
            managedRegion.setActive(false);
            org.bralevan.axoprotectionblock.worldguard.WorldGuardService service = worldGuardService;
            if (service != null && service.isAvailable()) {
                service.removeRegion(managedRegion);
            }
        } finally {
            lock.writeLock().unlock();
        }
        java.util.function.Consumer<UUID> listener = mergeGroupChangedListener;
        if (listener != null && deactivatedGroup != null) {
            listener.accept(deactivatedGroup);
        }
        return true;
    }

    /**
     * Uses the same radius on X and Z and passes -1 for Y.
     */
    public boolean resizeRegion(ProtectionRegion region, int radius) {
        return resizeRegion(region, radius, -1, radius);
    }

    /**
     * Chunk claims and unknown regions are refused. An active region is unindexed first, because
     * index and unindex derive their keys from the current bounds. If the new size overlaps, the
     * old radii are restored and re-indexed and false is returned. Inactive regions are resized
     * with no overlap check. The geometry listener receives the managed instance after unlocking.
     */
    public boolean resizeRegion(ProtectionRegion region, int xRadius, int yRadius, int zRadius) {
        lock.writeLock().lock();
        ProtectionRegion changed;
        try {
            ProtectionRegion managedRegion = regions.get(region.getId());
            if (managedRegion == null) {
                return false;
            }
            if (managedRegion.isChunkClaim()) {
                return false;
            }
            int previousXRadius = managedRegion.getXRadius();
            int previousYRadius = managedRegion.getYRadius();
            int previousZRadius = managedRegion.getZRadius();
            boolean active = managedRegion.isActive();
            if (active) {
                unindex(managedRegion);
            }
            managedRegion.resize(Bukkit.getWorld(managedRegion.getWorldName()), xRadius, yRadius, zRadius);
            if (active && hasOverlapInternal(managedRegion)) {
                managedRegion.resize(Bukkit.getWorld(managedRegion.getWorldName()), previousXRadius, previousYRadius, previousZRadius);
                index(managedRegion);
                return false;
            }
            if (active) {
                index(managedRegion);
                syncWorldGuard(managedRegion);
            }
            changed = managedRegion;
        } finally {
            lock.writeLock().unlock();
        }
        java.util.function.Consumer<ProtectionRegion> listener = regionGeometryChangedListener;
        if (listener != null) {
            listener.accept(changed);
        }
        return true;
    }

    public boolean updateChunkClaim(ProtectionRegion region, java.util.Collection<ProtectionChunk> chunks, Block protectorBlock, Material material) {
        if (protectorBlock == null) {
            return false;
        }
        return updateChunkClaim(
                region,
                chunks,
                protectorBlock.getWorld().getName(),
                protectorBlock.getX(),
                protectorBlock.getY(),
                protectorBlock.getZ(),
                material);
    }

    /**
     * Moves a chunk claim's protector block and replaces its chunks in one step, rolling back both
     * on overlap. Null, blank or empty arguments and regions that are not chunk claims return
     * false before anything changes.
     */
    public boolean updateChunkClaim(
            ProtectionRegion region,
            java.util.Collection<ProtectionChunk> chunks,
            String worldName,
            int protectorX,
            int protectorY,
            int protectorZ,
            Material material) {
        if (region == null || chunks == null || chunks.isEmpty() || worldName == null || worldName.isBlank()) {
            return false;
        }
        lock.writeLock().lock();
        try {
            ProtectionRegion managedRegion = regions.get(region.getId());
            if (managedRegion == null || !managedRegion.isChunkClaim()) {
                return false;
            }
            java.util.Set<ProtectionChunk> previousChunks = managedRegion.getClaimedChunks();
            int previousProtectorX = managedRegion.getProtectorX();
            int previousProtectorY = managedRegion.getProtectorY();
            int previousProtectorZ = managedRegion.getProtectorZ();
            Material previousMaterial = managedRegion.getProtectionBlockMaterial();
            boolean active = managedRegion.isActive();
            // Unindexing must come before the next two calls, which change the protector key and
            // chunk keys. Unindexing afterwards would look up the new keys and leave the old
            // entries behind.
            if (active) {
                unindex(managedRegion);
            }
            managedRegion.moveProtectorBlock(protectorX, protectorY, protectorZ, material);
            managedRegion.setClaimedChunks(chunks, Bukkit.getWorld(worldName));
            if (active && hasOverlapInternal(managedRegion)) {
                managedRegion.moveProtectorBlock(previousProtectorX, previousProtectorY, previousProtectorZ, previousMaterial);
                managedRegion.setClaimedChunks(previousChunks, Bukkit.getWorld(managedRegion.getWorldName()));
                index(managedRegion);
                return false;
            }
            if (active) {
                index(managedRegion);
                syncWorldGuard(managedRegion);
            }
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Folds other chunk claims into primary. The merged regions leave the map and indexes first,
     * so the new chunk set may cover their chunks without that counting as overlap. Only then does
     * primary get its new protector position and chunks. An overlap with any other region puts
     * everything back and returns an empty Optional. On success the removed regions are returned
     * and dropped from WorldGuard. Bad arguments or a primary that is not a chunk claim also
     * return empty.
     */
    public java.util.Optional<List<ProtectionRegion>> mergeChunkClaims(
            ProtectionRegion primary,
            java.util.Collection<ProtectionRegion> mergedRegions,
            java.util.Collection<ProtectionChunk> chunks,
            String worldName,
            int protectorX,
            int protectorY,
            int protectorZ,
            Material material) {
        if (primary == null || chunks == null || chunks.isEmpty() || worldName == null || worldName.isBlank()) {
            return java.util.Optional.empty();
        }
        lock.writeLock().lock();
        try {
            ProtectionRegion managedPrimary = regions.get(primary.getId());
            if (managedPrimary == null || !managedPrimary.isChunkClaim()) {
                return java.util.Optional.empty();
            }
            java.util.Set<ProtectionChunk> previousChunks = managedPrimary.getClaimedChunks();
            int previousProtectorX = managedPrimary.getProtectorX();
            int previousProtectorY = managedPrimary.getProtectorY();
            int previousProtectorZ = managedPrimary.getProtectorZ();
            Material previousMaterial = managedPrimary.getProtectionBlockMaterial();
            boolean primaryActive = managedPrimary.isActive();
            if (primaryActive) {
                unindex(managedPrimary);
            }

            List<ProtectionRegion> removedRegions = new ArrayList<>();
            // A null collection counts as empty, so the call then only reshapes primary; null
            // entries, primary itself and ids no longer registered are skipped.
            for (ProtectionRegion mergeRegion : mergedRegions == null ? List.<ProtectionRegion>of() : mergedRegions) {
                if (mergeRegion == null || mergeRegion.getId().equals(managedPrimary.getId())) {
                    continue;
                }
                ProtectionRegion removed = regions.remove(mergeRegion.getId());
                if (removed == null) {
                    continue;
                }
                if (removed.isActive()) {
                    unindex(removed);
                }
                removedRegions.add(removed);
            }

            managedPrimary.moveProtectorBlock(protectorX, protectorY, protectorZ, material);
            managedPrimary.setClaimedChunks(chunks, Bukkit.getWorld(worldName));
            if (primaryActive && hasOverlapInternal(managedPrimary)) {
                managedPrimary.moveProtectorBlock(previousProtectorX, previousProtectorY, previousProtectorZ, previousMaterial);
                managedPrimary.setClaimedChunks(previousChunks, Bukkit.getWorld(managedPrimary.getWorldName()));
                if (primaryActive) {
                    index(managedPrimary);
                }
                // Restored regions keep their own active flag, so only those that were indexed
                // before are indexed again.
                for (ProtectionRegion removed : removedRegions) {
                    regions.put(removed.getId(), removed);
                    if (removed.isActive()) {
                        index(removed);
                    }
                }
                return java.util.Optional.empty();
            }

            if (primaryActive) {
                index(managedPrimary);
                syncWorldGuard(managedPrimary);
            }
            org.bralevan.axoprotectionblock.worldguard.WorldGuardService service = worldGuardService;
            if (service != null && service.isAvailable()) {
                for (ProtectionRegion removed : removedRegions) {
                    service.removeRegion(removed);
                }
            }
            return java.util.Optional.of(removedRegions);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Under the write lock, each region that is not a chunk claim is matched to a configured type
     * through findType. Counts kept: matched types; radii synced (resized) or blocked by overlap
     * (resizeSkipped); regions with any change (updated); and regions whose non-blank type id no
     * longer resolves (missingType). Block refreshes are collected under the lock and run after it
     * is released.
     */
    public ProtectionTypeSyncResult syncRegionsWithBlockTypes(org.bralevan.axoprotectionblock.block.ProtectionBlockManager protectionBlockManager) {
        List<ProtectionBlockRefresh> blockRefreshes = new ArrayList<>();
        int matched = 0;
        int updated = 0;
        int resized = 0;
        int resizeSkipped = 0;
        int missingType = 0;

        lock.writeLock().lock();
        try {
            for (ProtectionRegion region : regions.values()) {
                if (region.isChunkClaim()) {
                    continue;
                }
                Optional<org.bralevan.axoprotectionblock.block.ProtectionBlockType> resolvedType = protectionBlockManager.findType(region);
                if (resolvedType.isEmpty()) {
                    // A region with a blank type id is not counted as missing; it is just left
                    // alone.
                    if (!region.getProtectionBlockTypeId().isBlank()) {
                        missingType++;
                    }
                    continue;
                }

                matched++;
                org.bralevan.axoprotectionblock.block.ProtectionBlockType type = resolvedType.get();
                boolean changed = false;
                // Every matched region that is not hidden is queued for a block refresh, changed
                // or not; hidden regions are never refreshed here.
                boolean shouldRefreshBlock = !region.isHidden();

                if (region.getXRadius() != type.xRadius()
                        || region.getYRadius() != type.yRadius()
                        || region.getZRadius() != type.zRadius()) {
                    if (syncRegionSize(region, type)) {
                        resized++;
                        changed = true;
                    } else {
                        resizeSkipped++;
                    }
                }

                if (definitionDiffers(region, type)) {
                    region.syncDefinition(type.type(), type.id());
                    changed = true;
                    shouldRefreshBlock = !region.isHidden();
                }

                if (shouldRefreshBlock) {
                    // The refresh is given region.copy() taken while the lock is still held.
                    blockRefreshes.add(new ProtectionBlockRefresh(region.copy(), type));
                }
                if (changed) {
                    updated++;
                }
            }
        } finally {
            lock.writeLock().unlock();
        }

        // Runs outside the lock, so block manager work does not keep other threads waiting on it.
        for (ProtectionBlockRefresh refresh : blockRefreshes) {
            protectionBlockManager.refreshPlacedRegionBlock(refresh.region(), refresh.type());
        }

        // refreshedBlocks is the number of refreshes queued, not a count of blocks the manager
        // actually changed.
        return new ProtectionTypeSyncResult(
                matched,
                updated,
                resized,
                resizeSkipped,
                missingType,
                blockRefreshes.size());
    }

    /**
     * Rejects null and non-block materials. The type id is cleared, so countOwnedRegions by type
     * then matches this region by material and radius instead of by id.
     */
    public boolean setProtectionBlockMaterial(ProtectionRegion region, Material material, boolean updateWorldBlock) {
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
            managedRegion.setProtectionBlockTypeId("");
            if (updateWorldBlock) {
                // The coordinates are read into locals under the lock, so the scheduled task never
                // reads the region. setType with false skips physics updates.
                String worldName = managedRegion.getWorldName();
                int protectorX = managedRegion.getProtectorX();
                int protectorY = managedRegion.getProtectorY();
                int protectorZ = managedRegion.getProtectorZ();
                final Material updatedMaterial = material;
                schedulerAdapter.runAtBlock(worldName, protectorX, protectorZ, () -> {
                    World world = Bukkit.getWorld(worldName);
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

    public boolean setProtectionBlockHidden(ProtectionRegion region, boolean hidden) {
        return setProtectionBlockHidden(region, hidden, null);
    }

    /**
     * The hidden flag is stored first, then the protector block is cleared or restored through
     * syncProtectorBlock; with a null manager that becomes a scheduled direct block change.
     */
    public boolean setProtectionBlockHidden(ProtectionRegion region, boolean hidden, org.bralevan.axoprotectionblock.block.ProtectionBlockManager protectionBlockManager) {
        lock.writeLock().lock();
        try {
            ProtectionRegion managedRegion = regions.get(region.getId());
            if (managedRegion == null) {
                return false;
            }
            managedRegion.setHidden(hidden);
            syncProtectorBlock(managedRegion, protectionBlockManager);
            return true;
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Refuses null input, unknown regions and a transfer to the current owner. An active region is
     * first tried as a copy with no merge group and the new owner, because isAllowedOverlap
     * depends on both. Two overlapping regions of owner P are allowed, but moving one to Q makes
     * the overlap forbidden unless the other region is grouped with Q as co-owner, so false is
     * returned. On success the region leaves its merge group and WorldGuard owners and members are
     * resynced.
     */
    public boolean transferRegionOwner(ProtectionRegion region, UUID newOwnerUuid, String newOwnerName) {
        if (region == null || newOwnerUuid == null) {
            return false;
        }
        UUID previousGroup = null;
        lock.writeLock().lock();
        try {
            ProtectionRegion managedRegion = regions.get(region.getId());
            if (managedRegion == null) {
                return false;
            }
            if (newOwnerUuid.equals(managedRegion.getOwnerUuid())) {
                return false;
            }
            if (managedRegion.isActive()) {
                ProtectionRegion candidate = managedRegion.copy();
                candidate.setMergeGroupId(null);
                candidate.setAutoMergeEnabled(false);
                candidate.transferOwnership(newOwnerUuid, newOwnerName);
                if (hasOverlapInternal(candidate)) {
                    return false;
                }
            }
            previousGroup = managedRegion.getMergeGroupId();
            if (previousGroup != null) {
                managedRegion.setMergeGroupId(null);
                managedRegion.setAutoMergeEnabled(false);
            }
            managedRegion.transferOwnership(newOwnerUuid, newOwnerName);
            syncWorldGuardMembers(managedRegion);
        } finally {
            lock.writeLock().unlock();
        }
        // The group listener runs after unlocking, and only when the region had a group.
        java.util.function.Consumer<UUID> listener = mergeGroupChangedListener;
        if (listener != null && previousGroup != null) {
            listener.accept(previousGroup);
        }
        return true;
    }

    public void syncHiddenProtectionBlocks() {
        syncHiddenProtectionBlocks(null);
    }

    /**
     * Reapplies the hidden state of each hidden region's protector block under the read lock;
     * visible regions are not touched.
     */
    public void syncHiddenProtectionBlocks(org.bralevan.axoprotectionblock.block.ProtectionBlockManager protectionBlockManager) {
        lock.readLock().lock();
        try {
            for (ProtectionRegion region : regions.values()) {
                if (region.isHidden()) {
                    syncProtectorBlock(region, protectionBlockManager);
                }
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns RegionQuery.primaryRegion for the block at the location; a null location or world
     * gives empty.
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

    public RegionQuery resolveAt(Location location) {
        if (location == null || location.getWorld() == null) {
            return RegionQuery.empty("", 0, 0, 0);
        }
        return resolveAt(location.getWorld().getName(), location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    public RegionQuery resolveAt(Block block) {
        return resolveAt(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * A world disabled in config resolves to an empty query without taking the lock or reading the
     * index.
     */
    public RegionQuery resolveAt(String worldName, int x, int y, int z) {
        if (configManager.isWorldDisabled(worldName)) {
            return RegionQuery.empty(worldName, x, y, z);
        }
        lock.readLock().lock();
        try {
            return resolveAtInternal(worldName, x, y, z);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Looks only at the protector index, which holds active regions, and returns the registered
     * instance itself.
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

    /**
     * Searches what getRegionsAccessibleBy returns for the player: owned or co-owned regions, plus
     * stored ones when networking is on. The first region whose full id, short id or name matches
     * the trimmed identifier, ignoring case, wins. A blank identifier or null player gives empty.
     */
    public Optional<ProtectionRegion> findOwnedRegion(Player player, String identifier) {
        String normalized = identifier == null ? "" : identifier.trim();
        if (normalized.isEmpty() || player == null) {
            return Optional.empty();
        }

        List<ProtectionRegion> owned = getRegionsAccessibleBy(player.getUniqueId());
        for (ProtectionRegion region : owned) {
            if (matchesIdentifier(region, normalized)) {
                return Optional.of(region);
            }
        }
        return Optional.empty();
    }

    /**
     * Searches every registered region, inactive ones included, and returns the stored instance.
     * If several match, HashMap iteration order decides which one is returned.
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
        } finally {
            lock.readLock().unlock();
        }
        return Optional.empty();
    }

    /**
     * copy() results for every region, inactive ones included, in an unmodifiable list.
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
     * Bounds are widened by one block before conversion to chunks, so a region ending on a chunk
     * border also scans the next chunk: maxX 15 gives floorDiv(16, 16) = 1, adding chunk 1. The
     * result is every active region indexed in those chunks except the region itself; they are
     * candidates, not checked for real contact.
     */
    public List<ProtectionRegion> getAdjacentCandidates(ProtectionRegion region) {
        if (region == null || region.getWorldName() == null) {
            return List.of();
        }
        lock.readLock().lock();
        try {
            Map<Long, java.util.Set<ProtectionRegion>> worldIndex = chunkIndex.get(region.getWorldName());
            if (worldIndex == null) {
                return List.of();
            }
            Set<ProtectionRegion> matches = new HashSet<>();
            int minX = Math.floorDiv(region.getMinX() - 1, 16);
            int maxX = Math.floorDiv(region.getMaxX() + 1, 16);
            int minZ = Math.floorDiv(region.getMinZ() - 1, 16);
            int maxZ = Math.floorDiv(region.getMaxZ() + 1, 16);
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    matches.addAll(worldIndex.getOrDefault(LocationUtil.chunkKey(x, z), Set.of()));
                }
            }
            matches.remove(region);
            return List.copyOf(matches);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Returns registered instances whose protector sits in the given chunk; an unknown world gives
     * an empty list.
     */
    public List<ProtectionRegion> getRegionsByProtectorChunk(String worldName, int chunkX, int chunkZ) {
        lock.readLock().lock();
        try {
            Map<Long, java.util.Set<ProtectionRegion>> worldIndex = protectorChunkIndex.get(worldName);
            if (worldIndex == null) {
                return List.of();
            }
            return worldIndex.getOrDefault(LocationUtil.chunkKey(chunkX, chunkZ), Set.of()).stream()
                    .filter(ProtectionRegion::isActive)
                    .toList();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Compares with == against the registered instance, so it holds only for the object stored in
     * the map, and only while that object is active.
     */
    public boolean isLiveRegion(ProtectionRegion region) {
        if (region == null) {
            return false;
        }
        lock.readLock().lock();
        try {
            return region.isActive() && regions.get(region.getId()) == region;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Read-locked form of hasOverlapInternal; the candidate need not be registered.
     */
    public boolean hasOverlap(ProtectionRegion candidate) {
        lock.readLock().lock();
        try {
            return hasOverlapInternal(candidate);
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Active regions whose owner equals ownerUuid, mapped through copy(); co-ownership does not
     * count.
     */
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

    /** Regiones activas pertenecientes a un grupo de fusión (copias). */
    public List<ProtectionRegion> getRegionsInMergeGroup(UUID mergeGroupId) {
        // A null group id returns an empty list instead of matching ungrouped regions.
        if (mergeGroupId == null) {
            return List.of();
        }
        lock.readLock().lock();
        try {
            return regions.values().stream()
                    .filter(ProtectionRegion::isActive)
                    .filter(r -> mergeGroupId.equals(r.getMergeGroupId()))
                    .map(ProtectionRegion::copy)
                    .toList();
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Regiones activas del grupo de fusión (instancias vivas). */
    public List<ProtectionRegion> getLiveRegionsInMergeGroup(UUID mergeGroupId) {
        // Unlike getRegionsInMergeGroup, these are the stored instances, so callers that change
        // them change the registered regions directly.
        if (mergeGroupId == null) {
            return List.of();
        }
        lock.readLock().lock();
        try {
            return regions.values().stream()
                    .filter(ProtectionRegion::isActive)
                    .filter(r -> mergeGroupId.equals(r.getMergeGroupId()))
                    .toList();
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Copia las propiedades compartidas de la región origen a las demás activas del mismo grupo. */
    public void syncMergedGroup(ProtectionRegion source) {
        // A source without a group does nothing. The source is skipped by id and need not be a
        // registered instance.
        if (source == null || source.getMergeGroupId() == null) {
            return;
        }
        List<ProtectionRegion> changed = new ArrayList<>();
        lock.writeLock().lock();
        try {
            UUID groupId = source.getMergeGroupId();
            for (ProtectionRegion r : regions.values()) {
                if (r.isActive() && !r.getId().equals(source.getId()) && groupId.equals(r.getMergeGroupId())) {
                    r.copySharedPropertiesFrom(source);
                    changed.add(r);
                }
            }
        } finally {
            lock.writeLock().unlock();
        }
        // WorldGuard updates are scheduled per region at its protector block once the lock is
        // released. Each task rechecks isLiveRegion because the region may have been removed or
        // deactivated before the task runs.
        for (ProtectionRegion region : changed) {
            schedulerAdapter.runAtBlock(region.getWorldName(), region.getProtectorX(), region.getProtectorZ(), () -> {
                if (isLiveRegion(region)) {
                    syncWorldGuard(region);
                }
            });
        }
    }

    /** Protecciones accesibles desde esta sesión. En red se complementa con el almacenamiento. */
    public List<ProtectionRegion> getRegionsAccessibleBy(UUID playerUuid) {
        lock.readLock().lock();
        List<ProtectionRegion> local;
        try {
            local = regions.values().stream()
                    .filter(ProtectionRegion::isActive)
                    .filter(region -> region.isOwner(playerUuid) || region.isCoOwner(playerUuid))
                    .map(ProtectionRegion::copy)
                    .toList();
        } finally {
            lock.readLock().unlock();
        }
        // With network.enabled, regions from storage are appended after the local ones. On an id
        // clash the local entry is kept (putIfAbsent), and any Exception from storage falls back
        // to the local list.
        if (!configManager.config().getBoolean("network.enabled", false)) {
            return local;
        }
        try {
            List<ProtectionRegion> remote = storage.loadPlayerAccessibleRegions(playerUuid);
            if (remote == null || remote.isEmpty()) {
                return local;
            }
            Map<UUID, ProtectionRegion> merged = new java.util.LinkedHashMap<>();
            for (ProtectionRegion r : local) {
                merged.put(r.getId(), r);
            }
            for (ProtectionRegion r : remote) {
                merged.putIfAbsent(r.getId(), r);
            }
            return new ArrayList<>(merged.values());
        } catch (Exception e) {
            return local;
        }
    }

    /**
     * Counts active regions whose owner equals ownerUuid; co-owned ones are not counted.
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
     * Chunk claims are never counted. A region with a type id counts when that id equals the
     * type's id or alias, ignoring case. A region with a null or blank id counts only when both
     * its material and getRadius match the type. For example, a blank-id region with the right
     * material but another radius is not counted.
     */
    public int countOwnedRegions(UUID ownerUuid, org.bralevan.axoprotectionblock.block.ProtectionBlockType type) {
        if (ownerUuid == null || type == null) {
            return 0;
        }
        lock.readLock().lock();
        try {
            int count = 0;
            for (ProtectionRegion region : regions.values()) {
                if (!region.isActive() || !region.getOwnerUuid().equals(ownerUuid) || region.isChunkClaim()) {
                    continue;
                }
                String regionTypeId = region.getProtectionBlockTypeId();
                if (regionTypeId != null && !regionTypeId.isBlank()) {
                    if (regionTypeId.equalsIgnoreCase(type.id()) || regionTypeId.equalsIgnoreCase(type.alias())) {
                        count++;
                    }
                    continue;
                }
                if (region.getProtectionBlockMaterial() == type.type() && region.getRadius() == type.radius()) {
                    count++;
                }
            }
            return count;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * && binds tighter than ||, so membership grants access only when allowMembersTeleport is
     * true; bypass, owner, co-owner and the home.others permission grant it regardless.
     */
    public boolean canUseHome(Player player, ProtectionRegion region, boolean allowMembersTeleport) {
        return PermissionUtil.hasBypass(player)
                || region.isOwner(player.getUniqueId())
                || region.isCoOwner(player.getUniqueId())
                || player.hasPermission("axoprotectionblock.home.others")
                || allowMembersTeleport && region.isMember(player.getUniqueId());
    }

    /**
     * Same unindex, change, check and rollback sequence as resizeRegion, through
     * syncRadiiFromDefinition; it runs with the write lock already held by
     * syncRegionsWithBlockTypes. Returns false, with the old radii back, for chunk claims or when
     * the new size would overlap.
     */
    private boolean syncRegionSize(ProtectionRegion region, org.bralevan.axoprotectionblock.block.ProtectionBlockType type) {
        if (region.isChunkClaim()) {
            return false;
        }
        int previousXRadius = region.getXRadius();
        int previousYRadius = region.getYRadius();
        int previousZRadius = region.getZRadius();
        boolean active = region.isActive();
        org.bukkit.World world = Bukkit.getWorld(region.getWorldName());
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
     * Material is compared by identity and the type id ignoring case; either difference means the
     * definition must be rewritten.
     */
    private boolean definitionDiffers(ProtectionRegion region, org.bralevan.axoprotectionblock.block.ProtectionBlockType type) {
        if (region.getProtectionBlockMaterial() != type.type()) {
            return true;
        }
        return !region.getProtectionBlockTypeId().equalsIgnoreCase(type.id());
    }

    /**
     * changed() is true when any region was updated or resized; missing types or block refreshes
     * alone do not count.
     */
    public record ProtectionTypeSyncResult(
            int matched,
            int updated,
            int resized,
            int resizeSkipped,
            int missingType,
            int refreshedBlocks
    ) {
        public boolean changed() {
            return updated > 0 || resized > 0;
        }
    }

    /**
     * Pairs a region copy with its type so block refreshes can run after the lock is released.
     */
    private record ProtectionBlockRefresh(
            ProtectionRegion region,
            org.bralevan.axoprotectionblock.block.ProtectionBlockType type
    ) {
    }

    private void syncProtectorBlock(ProtectionRegion region) {
        syncProtectorBlock(region, null);
    }

    /**
     * With a manager, the manager clears or restores the block itself. Otherwise a task at the
     * protector location sets it to air or the stored material without physics, and does nothing
     * when the world is missing or the chunk is not loaded. protectorX >> 4 equals
     * floorDiv(protectorX, 16) for ints, negatives included (-1 >> 4 is -1).
     */
    private void syncProtectorBlock(ProtectionRegion region, org.bralevan.axoprotectionblock.block.ProtectionBlockManager protectionBlockManager) {
        if (protectionBlockManager != null) {
            if (region.isHidden()) {
                protectionBlockManager.clearProtectorBlock(region);
            } else {
                protectionBlockManager.restoreProtectorBlock(region);
            }
            return;
        }
        String worldName = region.getWorldName();
        int protectorX = region.getProtectorX();
        int protectorY = region.getProtectorY();
        int protectorZ = region.getProtectorZ();
        Material material = region.isHidden() ? Material.AIR : region.getProtectionBlockMaterial();
        schedulerAdapter.runAtBlock(worldName, protectorX, protectorZ, () -> {
            World world = Bukkit.getWorld(worldName);
            if (world == null || !world.isChunkLoaded(protectorX >> 4, protectorZ >> 4)) {
                return;
            }
            world.getBlockAt(protectorX, protectorY, protectorZ).setType(material, false);
        });
    }

    /**
     * Read-locked list of copy() results for every region, inactive ones included; this is the
     * state handed to storage.
     */
    private List<ProtectionRegion> snapshot() {
        lock.readLock().lock();
        try {
            return regions.values().stream().map(ProtectionRegion::copy).toList();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Checked in this order: the same id is allowed; a chunk claim on either side forbids the
     * overlap; a shared non-null merge group or the same owner allows it; so does an existing
     * region in a merge group whose co-owners include the candidate's owner. That last test is
     * one-way and asks only the existing region.
     */
    public boolean isAllowedOverlap(ProtectionRegion candidate, ProtectionRegion existing) {
        if (candidate.getId().equals(existing.getId())) {
            return true;
        }
        if (candidate.isChunkClaim() || existing.isChunkClaim()) {
            return false;
        }
        if (candidate.getMergeGroupId() != null && existing.getMergeGroupId() != null
                && candidate.getMergeGroupId().equals(existing.getMergeGroupId())) {
            return true;
        }
        if (candidate.getOwnerUuid().equals(existing.getOwnerUuid())) {
            return true;
        }
        if (existing.getMergeGroupId() != null && existing.isCoOwner(candidate.getOwnerUuid())) {
            return true;
        }
        return false;
    }

    /**
     * Only active regions indexed in the chunks the candidate covers are considered. checked stops
     * a region spanning several of those chunks from being tested twice, and the candidate's own
     * id is skipped so a registered region can be tested in place. A world with no index entry
     * means no overlap.
     */
    private boolean hasOverlapInternal(ProtectionRegion candidate) {
        Map<Long, java.util.Set<ProtectionRegion>> worldIndex = chunkIndex.get(candidate.getWorldName());
        if (worldIndex == null) {
            return false;
        }
        java.util.Set<ProtectionRegion> checked = new HashSet<>();
        for (long chunkKey : chunkKeys(candidate)) {
            for (ProtectionRegion existing : worldIndex.getOrDefault(chunkKey, java.util.Set.of())) {
                if (!checked.add(existing)) {
                    continue;
                }
                if (existing.getId().equals(candidate.getId())) {
                    continue;
                }
                if (existing.intersects(candidate) && !isAllowedOverlap(candidate, existing)) {
                    return true;
                }
            }
        }
        return false;
    }

    private ProtectionRegion getRegionAtInternal(String worldName, int x, int y, int z) {
        return resolveAtInternal(worldName, x, y, z).primaryRegion();
    }

    /**
     * Only the chunk holding the point is scanned, which is enough because index files each region
     * under every chunk from chunkKeys. Matching regions are sorted by REGION_PRIORITY before the
     * query is built; no match gives an empty query.
     */
    private RegionQuery resolveAtInternal(String worldName, int x, int y, int z) {
        Map<Long, java.util.Set<ProtectionRegion>> worldIndex = chunkIndex.get(worldName);
        if (worldIndex == null) {
            return RegionQuery.empty(worldName, x, y, z);
        }
        long chunkKey = LocationUtil.chunkKey(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        Collection<ProtectionRegion> candidates = worldIndex.getOrDefault(chunkKey, java.util.Set.of());
        if (candidates.isEmpty()) {
            return RegionQuery.empty(worldName, x, y, z);
        }
        List<ProtectionRegion> matches = new ArrayList<>(Math.max(1, candidates.size()));
        for (ProtectionRegion region : candidates) {
            if (region.contains(worldName, x, y, z)) {
                matches.add(region);
            }
        }
        if (matches.isEmpty()) {
            return RegionQuery.empty(worldName, x, y, z);
        }
        matches.sort(REGION_PRIORITY);
        return new RegionQuery(worldName, x, y, z, matches);
    }

    /**
     * index and unindex must see the same protector position and bounds, since both derive keys
     * from the region's current fields. Callers therefore unindex before any geometry or protector
     * change and index after it.
     */
    private void index(ProtectionRegion region) {
        protectorIndex.put(protectorKey(region), region);
        protectorChunkIndex
                .computeIfAbsent(region.getWorldName(), ignored -> new HashMap<>())
                .computeIfAbsent(LocationUtil.chunkKey(region.getProtectorX() >> 4, region.getProtectorZ() >> 4), ignored -> new HashSet<>())
                .add(region);
        Map<Long, java.util.Set<ProtectionRegion>> worldIndex =
                chunkIndex.computeIfAbsent(region.getWorldName(), ignored -> new HashMap<>());
        for (long chunkKey : chunkKeys(region)) {
            worldIndex.computeIfAbsent(chunkKey, ignored -> new HashSet<>()).add(region);
        }
    }

    /**
     * Empty chunk sets and empty per-world maps are removed, so a missing world entry means no
     * active region is indexed in that world.
     */
    private void unindex(ProtectionRegion region) {
        protectorIndex.remove(protectorKey(region));
        Map<Long, java.util.Set<ProtectionRegion>> protectorWorldIndex = protectorChunkIndex.get(region.getWorldName());
        if (protectorWorldIndex != null) {
            long protectorChunkKey = LocationUtil.chunkKey(region.getProtectorX() >> 4, region.getProtectorZ() >> 4);
            java.util.Set<ProtectionRegion> inChunk = protectorWorldIndex.get(protectorChunkKey);
            if (inChunk != null) {
                inChunk.remove(region);
                if (inChunk.isEmpty()) {
                    protectorWorldIndex.remove(protectorChunkKey);
                }
            }
            if (protectorWorldIndex.isEmpty()) {
                protectorChunkIndex.remove(region.getWorldName());
            }
        }
        Map<Long, java.util.Set<ProtectionRegion>> worldIndex = chunkIndex.get(region.getWorldName());
        if (worldIndex == null) {
            return;
        }
        for (long chunkKey : chunkKeys(region)) {
            java.util.Set<ProtectionRegion> regionsInChunk = worldIndex.get(chunkKey);
            if (regionsInChunk == null) {
                continue;
            }
            regionsInChunk.remove(region);
            if (regionsInChunk.isEmpty()) {
                worldIndex.remove(chunkKey);
            }
        }
        if (worldIndex.isEmpty()) {
            chunkIndex.remove(region.getWorldName());
        }
    }

    /**
     * Chunk claims use their claimed chunks; other regions cover every chunk between the floorDiv
     * of their bounds. Example: minX -1, maxX 16, minZ 0, maxZ 15 gives chunk X -1 to 1 and chunk
     * Z 0, three keys. floorDiv puts -1 in chunk -1, where plain division would give 0.
     */
    private List<Long> chunkKeys(ProtectionRegion region) {
        if (region.isChunkClaim()) {
            return region.getClaimedChunks().stream().map(ProtectionChunk::key).toList();
        }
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

    private String protectorKey(ProtectionRegion region) {
        return LocationUtil.blockKey(region.getWorldName(), region.getProtectorX(), region.getProtectorY(), region.getProtectorZ());
    }

    /**
     * A region matches on its full UUID string, its short id or its name, each compared ignoring
     * case.
     */
    private boolean matchesIdentifier(ProtectionRegion region, String identifier) {
        return region.getId().toString().equalsIgnoreCase(identifier)
                || region.getShortId().equalsIgnoreCase(identifier)
                || region.getName().equalsIgnoreCase(identifier);
    }

    /**
     * Static helper so REGION_PRIORITY can compare by volume() through a method reference.
     */
    private static long regionVolume(ProtectionRegion region) {
        return region.volume();
    }
}
