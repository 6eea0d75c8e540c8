/*
 * Draws region borders as particles that only the given player sees, and redraws them every 20
 * ticks for a duration taken from config. The region view and the combat border each keep a
 * per-player expiry time in their own map, so a second request during a running chain is refused.
 * Each pass runs on the player's entity scheduler, draws once and then schedules the next pass,
 * and the chain clears its own map entry when it ends or stops early. Cuboid regions get four
 * horizontal edges at the player's clamped height plus four corner posts with capped point counts,
 * and chunk claims get only the outer edges of their chunks.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class RegionVisualizer {
    /**
     * Gap between passes, and also the divisor in repeatCount, so a configured duration becomes a
     * number of passes.
     */
    private static final long DELAY_TICKS = 20L;
    /**
     * Cap on points per cuboid edge along X or Z; horizontalStep widens the spacing so the longest
     * edge stays near this count.
     */
    private static final int MAX_HORIZONTAL_POINTS_PER_EDGE = 48;
    private static final int MAX_VERTICAL_POINTS_PER_EDGE = 20;

    private final ConfigManager configManager;
    private final SchedulerAdapter schedulerAdapter;
    /**
     * Player ID to the epoch-millis time when that player's region view ends; a stale entry is
     * dropped when the next show call finds it.
     */
    private final ConcurrentMap<UUID, Long> activeViewers = new ConcurrentHashMap<>();
    /**
     * Kept apart from activeViewers so a running region view and a running combat border never
     * block each other.
     */
    private final ConcurrentMap<UUID, Long> activeCombatViewers = new ConcurrentHashMap<>();

    public RegionVisualizer(ConfigManager configManager, SchedulerAdapter schedulerAdapter) {
        this.configManager = configManager;
        this.schedulerAdapter = schedulerAdapter;
    }

    /**
     * Returns false without drawing when the player already has an unexpired view, and true once a
     * new chain is started.
     */
    public boolean show(Player player, ProtectionRegion region) {
        long now = System.currentTimeMillis();
        UUID playerId = player.getUniqueId();
        Long activeUntil = activeViewers.get(playerId);
        if (activeUntil != null) {
            if (activeUntil > now) return false;
            // Two-argument remove deletes only if the entry still holds this stale value, so an
            // entry stored meanwhile by another thread is kept.
            activeViewers.remove(playerId, activeUntil);
        }

        int durationTicks = configManager.regionViewDurationTicks();
        // The expiry doubles as a token the chain uses to remove only its own entry; for 100 ticks
        // it is now + 5000 + 500 ms.
        long newActiveUntil = now + (durationTicks * 50L) + 500L;
        activeViewers.put(playerId, newActiveUntil);
        drawRepeated(player, region, 0, repeatCount(durationTicks), newActiveUntil, activeViewers, configManager.regionViewParticle());
        return true;
    }

    /**
     * Returns quietly when the feature is off, the input is null or empty, or a combat border is
     * still active for this player.
     */
    public void showCombatBorder(Player player, Collection<ProtectionRegion> regions) {
        if (!configManager.combatBorderEnabled() || player == null || regions == null || regions.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        UUID playerId = player.getUniqueId();
        Long activeUntil = activeCombatViewers.get(playerId);
        if (activeUntil != null) {
            if (activeUntil > now) return;
            activeCombatViewers.remove(playerId, activeUntil);
        }

        // Nulls and inactive regions are dropped and duplicates removed, so each region is drawn
        // once per pass; this list is fixed for the whole chain.
        List<ProtectionRegion> visibleRegions = regions.stream()
                .filter(region -> region != null && region.isActive())
                .distinct()
                .toList();
        // Checked before the expiry is stored, so when nothing is visible no cooldown is started.
        if (visibleRegions.isEmpty()) {
            return;
        }

        int durationTicks = configManager.combatBorderDurationTicks();
        long newActiveUntil = now + (durationTicks * 50L) + 500L;
        activeCombatViewers.put(playerId, newActiveUntil);
        drawRepeatedCombat(player, visibleRegions, 0, repeatCount(durationTicks), newActiveUntil);
    }

    /**
     * Runs one pass and chains the next; the map and particle are parameters, so the same loop
     * works on whichever map is passed in.
     */
    private void drawRepeated(Player player,
                              ProtectionRegion region,
                              int iteration,
                              int repeats,
                              long activeUntil,
                              ConcurrentMap<UUID, Long> activeMap,
                              Particle particle) {
        schedulerAdapter.runAtEntity(player, () -> {
            // A player who logged off or is in a world other than the region's ends the chain, and
            // the cooldown is cleared at once instead of running out.
            if (!player.isOnline()
                    || player.getWorld() == null
                    || !player.getWorld().getName().equals(region.getWorldName())) {
                activeMap.remove(player.getUniqueId(), activeUntil);
                return;
            }

            draw(player, region, particle);

            // Iteration starts at 0, so exactly repeats passes run, each DELAY_TICKS after the one
            // before.
            if (iteration + 1 < repeats) {
                schedulerAdapter.runDelayedAtEntity(player,
                        () -> drawRepeated(player, region, iteration + 1, repeats, activeUntil, activeMap, particle),
                        DELAY_TICKS);
            } else {
                activeMap.remove(player.getUniqueId(), activeUntil);
            }
        });
    }

    private void drawRepeatedCombat(Player player, List<ProtectionRegion> regions, int iteration, int repeats, long activeUntil) {
        schedulerAdapter.runAtEntity(player, () -> {
            // Unlike drawRepeated, a world mismatch here only skips the regions in other worlds;
            // the chain stops when none of them match.
            if (!player.isOnline() || player.getWorld() == null) {
                activeCombatViewers.remove(player.getUniqueId(), activeUntil);
                return;
            }

            String worldName = player.getWorld().getName();
            // Read on every pass, so a changed config particle takes effect in the middle of a
            // running chain.
            Particle particle = configManager.combatBorderParticle();
            boolean drewAny = false;
            for (ProtectionRegion region : regions) {
                if (!region.getWorldName().equals(worldName)) continue;
                draw(player, region, particle);
                drewAny = true;
            }

            if (!drewAny) {
                activeCombatViewers.remove(player.getUniqueId(), activeUntil);
                return;
            }

            if (iteration + 1 < repeats) {
                schedulerAdapter.runDelayedAtEntity(player,
                        () -> drawRepeatedCombat(player, regions, iteration + 1, repeats, activeUntil),
                        DELAY_TICKS);
            } else {
                activeCombatViewers.remove(player.getUniqueId(), activeUntil);
            }
        });
    }

    private void draw(Player player, ProtectionRegion region, Particle particle) {
        if (region.isChunkClaim()) {
            drawChunkClaim(player, region, particle);
            return;
        }

        World world = player.getWorld();
        // The outline is drawn at the player's block Y held inside the region's height range; a
        // player at 200 over a region from 0 to 120 sees it at 120.
        int y = clamp(player.getLocation().getBlockY(), region.getMinY(), region.getMaxY());
        int horizontalStep = horizontalStep(region);
        int verticalStep = verticalStep(region);

        // The first two edges run along X at minZ and maxZ, the last two along Z at minX and maxX;
        // corner blocks are drawn by both of their edges.
        drawHorizontalEdge(player, world, region.getMinX(), region.getMaxX(), y, region.getMinZ(), true, horizontalStep, particle);
        drawHorizontalEdge(player, world, region.getMinX(), region.getMaxX(), y, region.getMaxZ(), true, horizontalStep, particle);
        drawHorizontalEdge(player, world, region.getMinZ(), region.getMaxZ(), y, region.getMinX(), false, horizontalStep, particle);
        drawHorizontalEdge(player, world, region.getMinZ(), region.getMaxZ(), y, region.getMaxX(), false, horizontalStep, particle);

        // Corner posts cover the full region height, spaced by the vertical step.
        drawVerticalEdge(player, world, region.getMinX(), region.getMinZ(), region.getMinY(), region.getMaxY(), verticalStep, particle);
        drawVerticalEdge(player, world, region.getMinX(), region.getMaxZ(), region.getMinY(), region.getMaxY(), verticalStep, particle);
        drawVerticalEdge(player, world, region.getMaxX(), region.getMinZ(), region.getMinY(), region.getMaxY(), verticalStep, particle);
        drawVerticalEdge(player, world, region.getMaxX(), region.getMaxZ(), region.getMinY(), region.getMaxY(), verticalStep, particle);
    }

    /**
     * Outlines the union of the claimed chunks: a side is drawn only when the neighbouring chunk
     * on that side is not claimed, so borders between two claimed chunks stay empty. Step 1 puts a
     * particle on each of the 16 blocks of an outer side.
     */
    private void drawChunkClaim(Player player, ProtectionRegion region, Particle particle) {
        World world = player.getWorld();
        int y = clamp(player.getLocation().getBlockY(), region.getMinY(), region.getMaxY());
        Set<ProtectionChunk> chunks = region.getClaimedChunks();

        for (ProtectionChunk chunk : chunks) {
            // Lookup relies on record equality, so a freshly built ProtectionChunk matches the
            // stored one with the same x and z.
            if (!chunks.contains(new ProtectionChunk(chunk.x(), chunk.z() - 1))) {
                drawHorizontalEdge(player, world, chunk.minBlockX(), chunk.maxBlockX(), y, chunk.minBlockZ(), true, 1, particle);
            }
            if (!chunks.contains(new ProtectionChunk(chunk.x(), chunk.z() + 1))) {
                drawHorizontalEdge(player, world, chunk.minBlockX(), chunk.maxBlockX(), y, chunk.maxBlockZ(), true, 1, particle);
            }
            if (!chunks.contains(new ProtectionChunk(chunk.x() - 1, chunk.z()))) {
                drawHorizontalEdge(player, world, chunk.minBlockZ(), chunk.maxBlockZ(), y, chunk.minBlockX(), false, 1, particle);
            }
            if (!chunks.contains(new ProtectionChunk(chunk.x() + 1, chunk.z()))) {
                drawHorizontalEdge(player, world, chunk.minBlockZ(), chunk.maxBlockZ(), y, chunk.maxBlockX(), false, 1, particle);
            }
        }
    }

    private void drawHorizontalEdge(Player player,
                                    World world,
                                    int from,
                                    int to,
                                    int y,
                                    int fixed,
                                    boolean xAxis,
                                    int step,
                                    Particle particle) {
        // Points sit at block centres (+0.5) and 0.15 above the block's Y; from and to are both
        // inclusive.
        for (int value = from; value <= to; value += step) {
            spawn(player, new Location(world,
                    xAxis ? value + 0.5D : fixed + 0.5D,
                    y + 0.15D,
                    xAxis ? fixed + 0.5D : value + 0.5D), particle);
        }
        // Adds the far endpoint when the step skips it; from 0 to 100 with step 3 the loop stops
        // at 99, 100 % 3 is 1, so 100 is drawn too.
        if ((to - from) % step != 0) {
            spawn(player, new Location(world,
                    xAxis ? to + 0.5D : fixed + 0.5D,
                    y + 0.15D,
                    xAxis ? fixed + 0.5D : to + 0.5D), particle);
        }
    }

    private void drawVerticalEdge(Player player,
                                  World world,
                                  int x,
                                  int z,
                                  int fromY,
                                  int toY,
                                  int step,
                                  Particle particle) {
        for (int y = fromY; y <= toY; y += step) {
            spawn(player, new Location(world, x + 0.5D, y + 0.15D, z + 0.5D), particle);
        }
        // Same endpoint rule as the horizontal edges, so the top of each post is always drawn.
        if ((toY - fromY) % step != 0) {
            spawn(player, new Location(world, x + 0.5D, toY + 0.15D, z + 0.5D), particle);
        }
    }

    private void spawn(Player player, Location location, Particle particle) {
        // One particle with zero offset and zero speed sits still at the exact point, and
        // spawnParticle on the Player sends it to that player alone.
        player.spawnParticle(particle, location, 1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    private int repeatCount(int durationTicks) {
        // Rounds up to whole passes with at least one; 50 ticks gives ceil(2.5) = 3 passes, and 0
        // or negative gives 1.
        return Math.max(1, (int) Math.ceil(durationTicks / (double) DELAY_TICKS));
    }

    private int horizontalStep(ProtectionRegion region) {
        // One step serves all four horizontal edges, based on the longer span; spans 200 and 30
        // give ceil(200 / 48) = 5, about 41 points on the long edges.
        int xSpan = Math.max(1, region.getMaxX() - region.getMinX());
        int zSpan = Math.max(1, region.getMaxZ() - region.getMinZ());
        int maxSpan = Math.max(xSpan, zSpan);
        return Math.max(1, (int) Math.ceil(maxSpan / (double) MAX_HORIZONTAL_POINTS_PER_EDGE));
    }

    private int verticalStep(ProtectionRegion region) {
        // Height 384 gives ceil(384 / 20) = 20, so points every 20 blocks plus the top endpoint.
        int ySpan = Math.max(1, region.getMaxY() - region.getMinY());
        return Math.max(1, (int) Math.ceil(ySpan / (double) MAX_VERTICAL_POINTS_PER_EDGE));
    }

    private int clamp(int value, int min, int max) {
        // If min is above max the result is min.
        return Math.max(min, Math.min(max, value));
    }
}
