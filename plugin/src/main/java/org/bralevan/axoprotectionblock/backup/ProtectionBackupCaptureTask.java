/*
 * Captures a protection region block by block, spreading the work over several scheduled batches,
 * then hands a finished ProtectionBackup or a failure key to a callback. The region is split into
 * chunk-sized columns once, in the constructor. The chunkIndex and offsetInChunk cursor carries
 * each batch's position into the next one. Every batch runs through the scheduler adapter at the
 * block position of the current chunk. When a chunk's blocks are all read, its entities are read
 * too, if the config asks for them. Progress is reported after each batch, and start() begins the
 * chain.
 */
package org.bralevan.axoprotectionblock.backup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bralevan.axoprotectionblock.region.ProtectionChunk;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Entity;

final class ProtectionBackupCaptureTask {
  private final SchedulerAdapter schedulerAdapter;
  private final ProtectionBlockSnapshotSerializer serializer;
  private final ProtectionEntitySnapshotSerializer entitySerializer =
      new ProtectionEntitySnapshotSerializer();
  private final ProtectionBackupConfig config;
  private final ProtectionRegion region;
  private final String backupId;
  private final long createdAt;
  private final String source;
  private final long volume;
  private final Consumer<CaptureResult> callback;
  private final ProtectionBackupProgress progress;
  private final List<CaptureChunk> chunks;
  private final List<ProtectionBackupBlock> blocks;
  private final List<ProtectionEntitySnapshot> entities = new ArrayList<>();
  /**
   * Interns equal strings, such as repeated material names and block data, so that blocks with the
   * same values share one String instance.
   */
  private final Map<String, String> textCache = new HashMap<>();
  /**
   * Cursor shared across batches: which chunk is being read, and how many of its blocks are
   * already done.
   */
  private int chunkIndex;
  private long offsetInChunk;

  ProtectionBackupCaptureTask(
      SchedulerAdapter schedulerAdapter,
      ProtectionBlockSnapshotSerializer serializer,
      ProtectionBackupConfig config,
      ProtectionRegion region,
      String backupId,
      long createdAt,
      String source,
      long volume,
      ProtectionBackupProgress progress,
      Consumer<CaptureResult> callback
  ) {
    this.schedulerAdapter = schedulerAdapter;
    this.serializer = serializer;
    this.config = config;
    this.region = region;
    this.backupId = backupId;
    this.createdAt = createdAt;
    this.source = source;
    this.volume = volume;
    this.progress = progress == null ? ProtectionBackupProgress.noop() : progress;
    this.callback = callback;
    this.chunks = chunks(region);
    // Preallocation is capped at one million entries, so a huge region cannot force a huge
    // up-front array, and the cast to int cannot overflow.
    this.blocks = new ArrayList<>((int) Math.min(volume, 1_000_000L));
  }

  void start() {
    progress.update(ProtectionBackupProgress.Phase.CAPTURE, 0.0D);
    scheduleCurrent(0L);
  }

  /**
   * Finishes when no chunks remain, which covers a region that has no chunks at all. Otherwise it
   * queues the next batch.
   */
  private void scheduleCurrent(long delayTicks) {
    if (this.chunkIndex >= this.chunks.size()) {
      finish();
      return;
    }
    CaptureChunk chunk = this.chunks.get(this.chunkIndex);
    World world = Bukkit.getWorld(this.region.getWorldName());
    if (world == null) {
      // The chain stops here. No later batch is scheduled, and the callback gets the failure key.
      this.callback.accept(CaptureResult.failed("backup-world-missing"));
      return;
    }
    Runnable task = () -> runBatch(world);
    // Shifting by 4 turns a chunk coordinate into the block coordinate of that chunk's corner. For
    // example, chunk 3 gives block 48 and chunk -1 gives -16, so the task runs where that chunk is
    // handled.
    int schedulerX = chunk.chunkX() << 4;
    int schedulerZ = chunk.chunkZ() << 4;
    if (delayTicks <= 0L) {
      this.schedulerAdapter.runAtBlock(world, schedulerX, schedulerZ, task);
    } else {
      this.schedulerAdapter.runDelayedAtBlock(world, schedulerX, schedulerZ, task, delayTicks);
    }
  }

  private void runBatch(World world) {
    try {
      runBatchInternal(world);
    } catch (RuntimeException exception) {
      this.callback.accept(CaptureResult.failed("backup-capture-failed"));
    }
  }

  private void runBatchInternal(World world) {
    int processed = 0;
    int batchSize = this.config.captureBlocksPerBatch();
    while (this.chunkIndex < this.chunks.size() && processed < batchSize) {
      CaptureChunk chunk = this.chunks.get(this.chunkIndex);
      long chunkVolume = chunk.volume(this.region.getMinY(), this.region.getMaxY());
      // Once a chunk is used up, its entities are captured and the batch stops early with break.
      // The next chunk is then scheduled at its own location rather than read from this one.
      if (this.offsetInChunk >= chunkVolume) {
        captureEntities(world, chunk);
        this.chunkIndex++;
        this.offsetInChunk = 0L;
        break;
      }
      long offset = this.offsetInChunk++;
      // The offset is decoded with Y changing fastest, then Z, then X. For example, with sizeY=10
      // and sizeZ=16, offset 175 gives xOffset 175/160=1 and remainder 15, so zOffset=1 and
      // yOffset=5.
      int sizeY = this.region.getMaxY() - this.region.getMinY() + 1;
      int sizeZ = chunk.maxZ() - chunk.minZ() + 1;
      int xOffset = (int) (offset / ((long) sizeY * sizeZ));
      int remainder = (int) (offset % ((long) sizeY * sizeZ));
      int zOffset = remainder / sizeY;
      int yOffset = remainder % sizeY;
      int x = chunk.minX() + xOffset;
      int y = this.region.getMinY() + yOffset;
      int z = chunk.minZ() + zOffset;
      this.blocks.add(this.serializer.capture(world.getBlockAt(x, y, z), this::deduplicateText));
      processed++;
    }
    // The break above can move past the last chunk, so completion is checked here instead of
    // scheduling an empty batch.
    if (this.chunkIndex >= this.chunks.size()) {
      finish();
      return;
    }
    // Progress is blocks captured divided by the expected volume. A volume of zero or less reports
    // 1.0, which avoids dividing by zero.
    this.progress.update(ProtectionBackupProgress.Phase.CAPTURE, this.volume <= 0L ? 1.0D : (double) this.blocks.size() / this.volume);
    scheduleCurrent(this.config.ticksBetweenBatches());
  }

  private void finish() {
    this.progress.update(ProtectionBackupProgress.Phase.CAPTURE, 1.0D);
    ProtectionBackupMetadata metadata = new ProtectionBackupMetadata(
        this.backupId,
        this.region.getId(),
        this.region.getName(),
        this.region.getOwnerName(),
        this.region.getWorldName(),
        this.createdAt,
        this.source,
        this.blocks.size(),
        this.volume,
        this.region.getMinX(),
        this.region.getMinY(),
        this.region.getMinZ(),
        this.region.getMaxX(),
        this.region.getMaxY(),
        this.region.getMaxZ()
    );
    // The entitiesCaptured flag repeats the config value, so an empty entity list can be told
    // apart from entities that were never captured.
    this.callback.accept(CaptureResult.completed(new ProtectionBackup(metadata, this.blocks, this.entities, this.config.restoreEntities())));
  }

  private void captureEntities(World world, CaptureChunk chunk) {
    if (!this.config.restoreEntities()) {
      return;
    }
    // The chunk's entity list covers the whole chunk, but the region may cover only part of it, so
    // each entity's block position is checked against the region.
    for (Entity entity : world.getChunkAt(chunk.chunkX(), chunk.chunkZ()).getEntities()) {
      if (!isInsideRegion(entity.getLocation().getBlockX(), entity.getLocation().getBlockY(), entity.getLocation().getBlockZ())) {
        continue;
      }
      var snapshot = this.entitySerializer.capture(entity);
      if (snapshot != null) {
        this.entities.add(snapshot);
      }
    }
  }

  private boolean isInsideRegion(int x, int y, int z) {
    return this.region.contains(this.region.getWorldName(), x, y, z);
  }

  private String deduplicateText(String value) {
    if (value == null) {
      return null;
    }
    // Returns the first instance stored for an equal string, so later duplicates are replaced by
    // that shared instance.
    return this.textCache.computeIfAbsent(value, key -> key);
  }

  private List<CaptureChunk> chunks(ProtectionRegion region) {
    List<CaptureChunk> result = new ArrayList<>();
    // A chunk claim uses its claimed chunks with their own block bounds. Any other region is cut
    // into every chunk its X/Z bounding box touches.
    if (region.isChunkClaim()) {
      for (ProtectionChunk chunk : region.getClaimedChunks()) {
        result.add(new CaptureChunk(chunk.x(), chunk.z(), chunk.minBlockX(), chunk.maxBlockX(), chunk.minBlockZ(), chunk.maxBlockZ()));
      }
      return result;
    }
    // floorDiv rounds toward negative infinity, so negative coordinates map to the right chunk.
    // For example, X=-5 lies in chunk -1, which spans -16..-1 and is then clipped to -5..-1.
    int minChunkX = Math.floorDiv(region.getMinX(), 16);
    int maxChunkX = Math.floorDiv(region.getMaxX(), 16);
    int minChunkZ = Math.floorDiv(region.getMinZ(), 16);
    int maxChunkZ = Math.floorDiv(region.getMaxZ(), 16);
    for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
      int minX = Math.max(region.getMinX(), chunkX << 4);
      int maxX = Math.min(region.getMaxX(), (chunkX << 4) + 15);
      for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
        int minZ = Math.max(region.getMinZ(), chunkZ << 4);
        int maxZ = Math.min(region.getMaxZ(), (chunkZ << 4) + 15);
        result.add(new CaptureChunk(chunkX, chunkZ, minX, maxX, minZ, maxZ));
      }
    }
    return result;
  }

  /**
   * Success means a backup is present. A completed result carries an empty key, and a failed
   * result carries a null backup.
   */
  record CaptureResult(ProtectionBackup backup, String errorMessageKey) {
    static CaptureResult completed(ProtectionBackup backup) {
      return new CaptureResult(backup, "");
    }

    static CaptureResult failed(String errorMessageKey) {
      return new CaptureResult(null, errorMessageKey);
    }

    boolean success() {
      return this.backup != null;
    }
  }

  private record CaptureChunk(int chunkX, int chunkZ, int minX, int maxX, int minZ, int maxZ) {
    /**
     * The arithmetic is done in long so a tall, wide column cannot overflow int. A full 16x16
     * column from Y -64 to 319 gives 16*384*16 = 98304.
     */
    long volume(int minY, int maxY) {
      return ((long) this.maxX - this.minX + 1L) * ((long) maxY - minY + 1L) * ((long) this.maxZ - this.minZ + 1L);
    }
  }
}
