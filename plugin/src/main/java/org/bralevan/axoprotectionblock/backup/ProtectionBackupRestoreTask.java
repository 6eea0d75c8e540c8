/*
 * Restores a saved protection backup into its world in scheduled batches: first its blocks, then,
 * if the config and the backup both allow it, its entities. Blocks are grouped by 16x16 chunk
 * column in first-seen order. Each run is scheduled on the region of the chunk it works on,
 * updates the shared cursor and counter fields, reports progress, and schedules the next run after
 * the configured delay. The callback gets one final result, either when the last entity or block
 * batch is done or when the world can no longer be found by name.
 */
package org.bralevan.axoprotectionblock.backup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

final class ProtectionBackupRestoreTask {
    private final SchedulerAdapter schedulerAdapter;
    private final ProtectionBlockSnapshotSerializer serializer;
    /**
     * Created here rather than passed in; it restores entities one snapshot at a time and reports
     * failure by returning false.
     */
    private final ProtectionEntitySnapshotSerializer entitySerializer = new ProtectionEntitySnapshotSerializer();
    private final ProtectionBackupConfig config;
    private final ProtectionBackup backup;
    private final Consumer<RestoreResult> callback;
    private final ProtectionBackupProgress progress;
    private final List<ChunkBatch> chunks;
    private final List<EntityChunkBatch> entityChunks;
    /**
     * Parsed block data keyed by string, handed to every serializer restore call so that repeated
     * states across all batches are parsed once.
     */
    private final Map<String, BlockData> blockDataCache = new HashMap<>();

    /**
     * Cursor into chunks and into the current chunk's block list; only the scheduled runs advance
     * it, so start must be called once.
     */
    private int chunkIndex;
    private int offsetInChunk;
    private int entityChunkIndex;
    private int restoredBlocks;
    private int skippedBlocks;
    /**
     * Also counts entity restore failures, not just blocks.
     */
    private int failedBlocks;

    ProtectionBackupRestoreTask(
            SchedulerAdapter schedulerAdapter,
            ProtectionBlockSnapshotSerializer serializer,
            ProtectionBackupConfig config,
            ProtectionBackup backup,
            ProtectionBackupProgress progress,
            Consumer<RestoreResult> callback
    ) {
        this.schedulerAdapter = schedulerAdapter;
        this.serializer = serializer;
        this.config = config;
        this.backup = backup;
        // A null progress becomes a no-op, so later update calls need no null checks.
        this.progress = progress == null ? ProtectionBackupProgress.noop() : progress;
        this.callback = callback;
        // Both groupings are built up front from the backup, so later changes to its lists are not
        // picked up by this task.
        this.chunks = groupByChunk(backup.blocks());
        this.entityChunks = groupEntitiesByChunk(backup);
    }

    void start() {
        progress.update(ProtectionBackupProgress.Phase.RESTORE, 0.0D);
        // With an empty block list this finishes the block phase at once, on the calling thread.
        scheduleCurrent(0L);
    }

    private void scheduleCurrent(long delayTicks) {
        if (this.chunkIndex >= this.chunks.size()) {
            finishBlockRestore();
            return;
        }

        ChunkBatch chunk = this.chunks.get(this.chunkIndex);
        // The world is looked up by name before every batch, so a world unloaded mid-restore ends
        // the task with a failed result that keeps the counts reached so far.
        World world = Bukkit.getWorld(this.backup.metadata().worldName());
        if (world == null) {
            this.callback.accept(RestoreResult.failed("backup-world-missing", this.restoredBlocks, this.skippedBlocks, this.failedBlocks));
            return;
        }

        Runnable task = () -> runBatch(world);
        // Chunk to block coordinate of the chunk's corner, e.g. chunk -2 gives -32, so the task
        // runs on the region owning that chunk.
        int schedulerX = chunk.chunkX() << 4;
        int schedulerZ = chunk.chunkZ() << 4;
        if (delayTicks <= 0L) {
            this.schedulerAdapter.runAtBlock(world, schedulerX, schedulerZ, task);
            return;
        }
        this.schedulerAdapter.runDelayedAtBlock(world, schedulerX, schedulerZ, task, delayTicks);
    }

    private void runBatch(World world) {
        int processed = 0;
        int batchSize = this.config.restoreBlocksPerBatch();
        // A run handles at most one chunk. When the offset passes the chunk's end, the cursor
        // moves on and the loop breaks, so the next run is scheduled on the new chunk's region. If
        // a chunk ends exactly at batchSize, the next run only advances the cursor and processes
        // nothing.
        while (this.chunkIndex < this.chunks.size() && processed < batchSize) {
            ChunkBatch chunk = this.chunks.get(this.chunkIndex);
            if (this.offsetInChunk >= chunk.blocks().size()) {
                this.chunkIndex++;
                this.offsetInChunk = 0;
                break;
            }

            ProtectionBackupBlock snapshot = chunk.blocks().get(this.offsetInChunk++);
            try {
                Block block = world.getBlockAt(snapshot.x(), snapshot.y(), snapshot.z());
                if (this.serializer.shouldSkipRestore(block, snapshot, this.config)) {
                    this.skippedBlocks++;
                } else {
                    this.serializer.restore(block, snapshot, this.config, this.blockDataCache);
                    this.restoredBlocks++;
                }
            } catch (RuntimeException exception) {
                this.failedBlocks++;
            }
            processed++;
        }

        if (this.chunkIndex >= this.chunks.size()) {
            finishBlockRestore();
            return;
        }
        // Max guards against division by zero. Example: with 250 blocks and 100 restored, 20
        // skipped and 5 failed, progress is 125/250 = 0.5.
        int totalBlocks = Math.max(1, this.backup.blocks().size());
        this.progress.update(ProtectionBackupProgress.Phase.RESTORE, (double) (this.restoredBlocks + this.skippedBlocks + this.failedBlocks) / totalBlocks);
        scheduleCurrent(this.config.ticksBetweenBatches());
    }

    private void finishBlockRestore() {
        this.progress.update(ProtectionBackupProgress.Phase.RESTORE, 1.0D);
        // Without entity restore, or when the backup holds no entity capture, the result is final
        // here.
        if (!this.config.restoreEntities() || !this.backup.entitiesCaptured()) {
            this.callback.accept(RestoreResult.completed(this.restoredBlocks, this.skippedBlocks, this.failedBlocks));
            return;
        }

        this.progress.update(ProtectionBackupProgress.Phase.ENTITIES, this.entityChunks.isEmpty() ? 1.0D : 0.0D);
        // The first entity batch waits the usual delay; a delay of zero or less runs it without
        // delay.
        scheduleEntityCurrent(this.config.ticksBetweenBatches());
    }

    private void scheduleEntityCurrent(long delayTicks) {
        if (this.entityChunkIndex >= this.entityChunks.size()) {
            this.callback.accept(RestoreResult.completed(this.restoredBlocks, this.skippedBlocks, this.failedBlocks));
            return;
        }

        EntityChunkBatch chunk = this.entityChunks.get(this.entityChunkIndex);
        World world = Bukkit.getWorld(this.backup.metadata().worldName());
        if (world == null) {
            this.callback.accept(RestoreResult.failed("backup-world-missing", this.restoredBlocks, this.skippedBlocks, this.failedBlocks));
            return;
        }

        Runnable task = () -> runEntityChunk(world);
        int schedulerX = chunk.chunkX() << 4;
        int schedulerZ = chunk.chunkZ() << 4;
        if (delayTicks <= 0L) {
            this.schedulerAdapter.runAtBlock(world, schedulerX, schedulerZ, task);
            return;
        }
        this.schedulerAdapter.runDelayedAtBlock(world, schedulerX, schedulerZ, task, delayTicks);
    }

    private void runEntityChunk(World world) {
        // The index advances before the work, so a chunk that throws is not retried.
        EntityChunkBatch chunk = this.entityChunks.get(this.entityChunkIndex++);
        try {
            removeExistingEntities(world, chunk);
            for (ProtectionEntitySnapshot entitySnapshot : chunk.entities()) {
                if (!this.entitySerializer.restore(world, entitySnapshot)) {
                    this.failedBlocks++;
                }
            }
        } catch (RuntimeException exception) {
            this.failedBlocks++;
        }

        this.progress.update(
                ProtectionBackupProgress.Phase.ENTITIES,
                this.entityChunks.isEmpty() ? 1.0D : (double) this.entityChunkIndex / this.entityChunks.size()
        );
        scheduleEntityCurrent(this.config.ticksBetweenBatches());
    }

    /**
     * Only non-player entities standing inside the backup's bounds are removed; the part of the
     * chunk outside the bounds is left alone.
     */
    private void removeExistingEntities(World world, EntityChunkBatch chunk) {
        for (Entity entity : world.getChunkAt(chunk.chunkX(), chunk.chunkZ()).getEntities()) {
            if (entity instanceof Player) {
                continue;
            }
            Location location = entity.getLocation();
            if (insideBackupBounds(location.getBlockX(), location.getBlockY(), location.getBlockZ())) {
                entity.remove();
            }
        }
    }

    private List<ChunkBatch> groupByChunk(List<ProtectionBackupBlock> blocks) {
        Map<ChunkKey, List<ProtectionBackupBlock>> grouped = new LinkedHashMap<>();
        for (ProtectionBackupBlock block : blocks) {
            // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk -1, where
            // plain division would give 0.
            ChunkKey key = new ChunkKey(Math.floorDiv(block.x(), 16), Math.floorDiv(block.z(), 16));
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(block);
        }
        List<ChunkBatch> result = new ArrayList<>(grouped.size());
        for (Map.Entry<ChunkKey, List<ProtectionBackupBlock>> entry : grouped.entrySet()) {
            result.add(new ChunkBatch(entry.getKey().chunkX(), entry.getKey().chunkZ(), entry.getValue()));
        }
        return result;
    }

    private List<EntityChunkBatch> groupEntitiesByChunk(ProtectionBackup backup) {
        if (!backup.entitiesCaptured()) {
            return List.of();
        }

        // Every chunk of the backup gets a batch, so existing entities are cleared even where none were captured.
        Map<ChunkKey, List<ProtectionEntitySnapshot>> grouped = new LinkedHashMap<>();
        for (ProtectionBackupBlock block : backup.blocks()) {
            grouped.computeIfAbsent(
                    new ChunkKey(Math.floorDiv(block.x(), 16), Math.floorDiv(block.z(), 16)),
                    ignored -> new ArrayList<>()
            );
        }

        for (ProtectionEntitySnapshot entity : backup.entities()) {
            // Entity positions are floored to block coordinates, e.g. -0.5 becomes -1, before the
            // bounds and chunk checks.
            int blockX = (int) Math.floor(entity.x());
            int blockY = (int) Math.floor(entity.y());
            int blockZ = (int) Math.floor(entity.z());
            // Captured entities outside the bounds are dropped and never respawned.
            if (!insideBackupBounds(blockX, blockY, blockZ)) {
                continue;
            }
            ChunkKey key = new ChunkKey(Math.floorDiv(blockX, 16), Math.floorDiv(blockZ, 16));
            grouped.computeIfAbsent(key, ignored -> new ArrayList<>()).add(entity);
        }

        List<EntityChunkBatch> result = new ArrayList<>(grouped.size());
        for (Map.Entry<ChunkKey, List<ProtectionEntitySnapshot>> entry : grouped.entrySet()) {
            result.add(new EntityChunkBatch(entry.getKey().chunkX(), entry.getKey().chunkZ(), entry.getValue()));
        }
        return result;
    }

    /**
     * Bounds are inclusive on every axis.
     */
    private boolean insideBackupBounds(int x, int y, int z) {
        ProtectionBackupMetadata metadata = this.backup.metadata();
        return x >= metadata.minX() && x <= metadata.maxX()
                && y >= metadata.minY() && y <= metadata.maxY()
                && z >= metadata.minZ() && z <= metadata.maxZ();
    }

    /**
     * A completed result carries an empty error key; failed carries a message key such as
     * "backup-world-missing" and the counts reached so far.
     */
    record RestoreResult(boolean success, String errorMessageKey, int restoredBlocks, int skippedBlocks, int failedBlocks) {
        static RestoreResult completed(int restoredBlocks, int skippedBlocks, int failedBlocks) {
            return new RestoreResult(true, "", restoredBlocks, skippedBlocks, failedBlocks);
        }

        static RestoreResult failed(String errorMessageKey, int restoredBlocks, int skippedBlocks, int failedBlocks) {
            return new RestoreResult(false, errorMessageKey, restoredBlocks, skippedBlocks, failedBlocks);
        }
    }

    /**
     * Key type for the LinkedHashMap, so batches keep the order in which their chunks first
     * appear.
     */
    private record ChunkKey(int chunkX, int chunkZ) {
    }

    private record ChunkBatch(int chunkX, int chunkZ, List<ProtectionBackupBlock> blocks) {
    }

    /**
     * The entity list may be empty for a chunk that has blocks but no captured entities; such a
     * batch only clears existing entities.
     */
    private record EntityChunkBatch(int chunkX, int chunkZ, List<ProtectionEntitySnapshot> entities) {
    }
}
