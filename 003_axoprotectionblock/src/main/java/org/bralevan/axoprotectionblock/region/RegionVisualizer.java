/*
 * Shows a region's outline to one player as END_ROD particles, drawn four times at 20-tick
 * intervals on that player's entity scheduler. activeViewers maps each player's id to the time
 * their showing ends, so show refuses a new request until that time passes. Each run removes the
 * entry only if it still holds the same deadline. Drawing stops early when the player goes offline
 * or is no longer in the region's world.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;

public final class RegionVisualizer {

    private static final int REPEATS = 4;
    private static final long DELAY_TICKS = 20L;
    private static final int MAX_HORIZONTAL_POINTS_PER_EDGE = 48;
    private static final int MAX_VERTICAL_POINTS_PER_EDGE = 20;
    /**
     * At the standard 20 ticks per second, the passes start near 0, 1, 2 and 3 seconds, so the
     * 4500 ms lock outlasts the last one.
     */
    private static final long ACTIVE_MILLIS = 4500L;

    private final SchedulerAdapter schedulerAdapter;
    private final ConcurrentMap<UUID, Long> activeViewers = new ConcurrentHashMap<>();

    public RegionVisualizer(SchedulerAdapter schedulerAdapter) {
        this.schedulerAdapter = schedulerAdapter;
    }

    public boolean show(Player player, ProtectionRegion region) {
        long now = System.currentTimeMillis();
        UUID playerId = player.getUniqueId();
        Long activeUntil = activeViewers.get(playerId);

        if (activeUntil != null) {
            if (activeUntil > now) {
                return false;
            }

            // A lapsed deadline is cleared with the value-matching remove and replaced just below.
            activeViewers.remove(playerId, activeUntil);
        }

        long newActiveUntil = now + ACTIVE_MILLIS;
        activeViewers.put(playerId, newActiveUntil);
        drawRepeated(player, region, 0, newActiveUntil);
        return true;
    }

    private void drawRepeated(Player player, ProtectionRegion region, int iteration, long activeUntil) {
        // Each pass is scheduled on the player's entity scheduler; iteration counts from 0, so
        // REPEATS of 4 gives passes 0 to 3.
        schedulerAdapter.runAtEntity(player, () -> {
            if (!player.isOnline()
                    || player.getWorld() == null
                    || !player.getWorld().getName().equals(region.getWorldName())) {
                // Value-matching remove leaves in place a newer deadline set by a later show call.
                activeViewers.remove(player.getUniqueId(), activeUntil);
                return;
            }

            draw(player, region);

            if (iteration + 1 < REPEATS) {
                schedulerAdapter.runDelayedAtEntity(player,
                        () -> drawRepeated(player, region, iteration + 1, activeUntil),
                        DELAY_TICKS);
            } else {
                activeViewers.remove(player.getUniqueId(), activeUntil);
            }
        });
    }

    private void draw(Player player, ProtectionRegion region) {
        World world = player.getWorld();
        // The outline is drawn at the player's block height clamped into the region: a player at y
        // 100 over a region spanning y 40 to 70 sees it at y 70.
        int y = clamp(player.getLocation().getBlockY(), region.getMinY(), region.getMaxY());
        int horizontalStep = horizontalStep(region);
        int verticalStep = verticalStep(region);

        // These four edges trace the rectangle at that height; the next four mark the corner
        // columns from minY to maxY.
        drawHorizontalEdge(player, world, region.getMinX(), region.getMaxX(), y, region.getMinZ(), true, horizontalStep);
        drawHorizontalEdge(player, world, region.getMinX(), region.getMaxX(), y, region.getMaxZ(), true, horizontalStep);
        drawHorizontalEdge(player, world, region.getMinZ(), region.getMaxZ(), y, region.getMinX(), false, horizontalStep);
        drawHorizontalEdge(player, world, region.getMinZ(), region.getMaxZ(), y, region.getMaxX(), false, horizontalStep);

        drawVerticalEdge(player, world, region.getMinX(), region.getMinZ(), region.getMinY(), region.getMaxY(), verticalStep);
        drawVerticalEdge(player, world, region.getMinX(), region.getMaxZ(), region.getMinY(), region.getMaxY(), verticalStep);
        drawVerticalEdge(player, world, region.getMaxX(), region.getMinZ(), region.getMinY(), region.getMaxY(), verticalStep);
        drawVerticalEdge(player, world, region.getMaxX(), region.getMaxZ(), region.getMinY(), region.getMaxY(), verticalStep);
    }

    private void drawHorizontalEdge(
            Player player,
            World world,
            int from,
            int to,
            int y,
            int fixed,
            boolean xAxis,
            int step
    ) {
        for (int value = from; value <= to; value += step) {
            // The 0.5 offsets center the particle on the block; 0.15 raises it just above the
            // block's lower face.
            spawn(player, new Location(world,
                    xAxis ? value + 0.5 : fixed + 0.5,
                    y + 0.15,
                    xAxis ? fixed + 0.5 : value + 0.5));
        }

        // Adds the far end when the step skips it: from 0 to 100 with step 3 the loop stops at 99,
        // and 100 % 3 = 1, so 100 gets its own point.
        if ((to - from) % step != 0) {
            spawn(player, new Location(world,
                    xAxis ? to + 0.5 : fixed + 0.5,
                    y + 0.15,
                    xAxis ? fixed + 0.5 : to + 0.5));
        }
    }

    private void drawVerticalEdge(Player player, World world, int x, int z, int fromY, int toY, int step) {
        for (int y = fromY; y <= toY; y += step) {
            spawn(player, new Location(world, x + 0.5, y + 0.15, z + 0.5));
        }

        if ((toY - fromY) % step != 0) {
            spawn(player, new Location(world, x + 0.5, toY + 0.15, z + 0.5));
        }
    }

    private void spawn(Player player, Location location) {
        player.spawnParticle(Particle.END_ROD, location, 1, 0.0, 0.0, 0.0, 0.0);
    }

    private int horizontalStep(ProtectionRegion region) {
        int xSpan = Math.max(1, region.getMaxX() - region.getMinX());
        int zSpan = Math.max(1, region.getMaxZ() - region.getMinZ());
        int maxSpan = Math.max(xSpan, zSpan);
        // Step is the longer span divided by 48, rounded up, and never below 1 so the loops always
        // advance: a 100-block span gives step 3, 34 loop points plus the end point.
        return Math.max(1, (int) Math.ceil(maxSpan / (double) MAX_HORIZONTAL_POINTS_PER_EDGE));
    }

    private int verticalStep(ProtectionRegion region) {
        int ySpan = Math.max(1, region.getMaxY() - region.getMinY());
        // Same rule over height with a cap of 20: a 64-block span gives ceil(3.2) = 4.
        return Math.max(1, (int) Math.ceil(ySpan / (double) MAX_VERTICAL_POINTS_PER_EDGE));
    }

    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
