/*
 * Helpers for placing a new protection region at a set distance from an existing one. directions
 * ranks the four sides to try, centers lists candidate centre points along one side, nearest to
 * the player first, and isClear rejects any candidate that comes within the minimum distance of an
 * active region. Distance checks use footprints, so chunk claims are measured chunk by chunk
 * rather than as one bounding box.
 */
package org.bralevan.axoprotectionblock.commands;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Location;
import org.bukkit.block.BlockFace;

final class DistancePlacementPlanner {

    private DistancePlacementPlanner() {
    }

    static List<BlockFace> directions(ProtectionRegion protection, Location source) {
        // Bounds are inclusive block coordinates, so the geometric centre adds 1. For minX 0 and
        // maxX 9 the centre is 5.0 and the half-width is 5.0.
        double centerX = ((double) protection.getMinX() + protection.getMaxX() + 1.0) / 2.0;
        double centerZ = ((double) protection.getMinZ() + protection.getMaxZ() + 1.0) / 2.0;
        double deltaX = source.getX() - centerX;
        double deltaZ = source.getZ() - centerZ;
        // outsideX and outsideZ say how far the source lies beyond the region's edge on each axis,
        // and are 0 when it is within that span.
        double outsideX = Math.max(0.0, Math.abs(deltaX)
                - ((double) protection.getMaxX() - protection.getMinX() + 1.0) / 2.0);
        double outsideZ = Math.max(0.0, Math.abs(deltaZ)
                - ((double) protection.getMaxZ() - protection.getMinZ() + 1.0) / 2.0);
        BlockFace preferred;
        if (outsideX > 0.0 || outsideZ > 0.0) {
            // When the source is outside, the side facing it wins, chosen on the axis where it
            // sticks out furthest. A tie goes to the X axis.
            preferred = outsideX >= outsideZ
                    ? deltaX >= 0.0 ? BlockFace.EAST : BlockFace.WEST
                    : deltaZ >= 0.0 ? BlockFace.SOUTH : BlockFace.NORTH;
        } else {
            // Inside the region, the side comes from where the player faces, using Minecraft yaw
            // (0 south, 90 west, 180 north, 270 east). For yaw -100: normalized 260, (260+45)/90 =
            // 3, giving EAST.
            double rawYaw = source.getYaw() % 360.0;
            double normalizedYaw = (rawYaw + 360.0) % 360.0;
            int rightTurns = (int) ((normalizedYaw + 45.0) / 90.0) % 4;
            preferred = List.of(BlockFace.SOUTH, BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST)
                    .get(rightTurns);
        }
        double yaw = Math.toRadians(source.getYaw());
        // Unit look vector in X/Z for this yaw convention, used to rank the two remaining
        // perpendicular sides.
        double lookX = -Math.sin(yaw);
        double lookZ = Math.cos(yaw);
        List<BlockFace> sides = new ArrayList<>(List.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST));
        sides.remove(preferred);
        sides.remove(preferred.getOppositeFace());
        // The sort puts the largest dot product first, so the perpendicular side closer to the
        // view direction comes third.
        sides.sort(Comparator.comparingDouble(
                side -> -(side.getModX() * lookX + side.getModZ() * lookZ)));
        return List.of(preferred, preferred.getOppositeFace(), sides.get(0), sides.get(1));
    }

    static List<Center> centers(
            ProtectionRegion protection, Location source, int radiusX, int radiusZ,
            int minimumDistance, BlockFace side, Collection<ProtectionRegion> regions
    ) {
        // North and south sides slide the candidate along X with Z fixed. East and west slide it
        // along Z with X fixed.
        boolean alongX = side.getModX() == 0;
        int halfSpan = alongX ? radiusX : radiusZ;
        // The sliding range runs from the protection's span extended by halfSpan on each end.
        int minimumCoordinate = (alongX ? protection.getMinX() : protection.getMinZ()) - halfSpan;
        int maximumCoordinate = (alongX ? protection.getMaxX() : protection.getMaxZ()) + halfSpan;
        int sourceCoordinate = alongX ? source.getBlockX() : source.getBlockZ();
        int anchor = clamp(sourceCoordinate, minimumCoordinate, maximumCoordinate);
        // The LinkedHashSet drops duplicate coordinates. The later stable sort keeps insertion
        // order for equal distances, so the anchor comes before the protector position.
        LinkedHashSet<Integer> coordinates = new LinkedHashSet<>();
        coordinates.add(anchor);
        coordinates.add(clamp(alongX ? protection.getProtectorX() : protection.getProtectorZ(),
                minimumCoordinate, maximumCoordinate));
        coordinates.add(minimumCoordinate);
        coordinates.add(maximumCoordinate);
        for (ProtectionRegion existing : regions) {
            if (!existing.isActive() || !existing.getWorldName().equals(protection.getWorldName())) {
                continue;
            }
            for (Footprint footprint : footprints(existing)) {
                int lowerEdge = alongX ? footprint.minX() : footprint.minZ();
                int upperEdge = alongX ? footprint.maxX() : footprint.maxZ();
                // These are positions just past each edge of an active region's footprint, offset
                // by minimumDistance + halfSpan + 1. For minX 100, distance 3 and halfSpan 2, that
                // gives 94.
                coordinates.add(clamp(lowerEdge - minimumDistance - halfSpan - 1,
                        minimumCoordinate, maximumCoordinate));
                coordinates.add(clamp(upperEdge + minimumDistance + halfSpan + 1,
                        minimumCoordinate, maximumCoordinate));
            }
        }
        // The fixed coordinate sits past the protection edge on the chosen side. For maxX 10,
        // minimumDistance 3 and radiusX 2, EAST gives 16.
        int fixed = switch (side) {
            case EAST -> protection.getMaxX() + minimumDistance + radiusX + 1;
            case WEST -> protection.getMinX() - minimumDistance - radiusX - 1;
            case SOUTH -> protection.getMaxZ() + minimumDistance + radiusZ + 1;
            case NORTH -> protection.getMinZ() - minimumDistance - radiusZ - 1;
            default -> throw new IllegalArgumentException("Expected a cardinal direction");
        };
        return coordinates.stream()
                .sorted(Comparator.comparingLong(
                        coordinate -> Math.abs((long) coordinate - anchor)))
                .map(coordinate -> alongX ? new Center(coordinate, fixed) : new Center(fixed, coordinate))
                .toList();
    }

    static boolean isClear(
            ProtectionRegion candidate, Collection<ProtectionRegion> regions, int minimumDistance
    ) {
        for (ProtectionRegion existing : regions) {
            if (!existing.isActive()
                    || !existing.getWorldName().equals(candidate.getWorldName())
                    || candidate.getMinY() > existing.getMaxY()
                    || candidate.getMaxY() < existing.getMinY()) {
                continue;
            }
            for (Footprint first : footprints(candidate)) {
                for (Footprint second : footprints(existing)) {
                    // The rectangles, each grown by minimumDistance, are tested for overlap. For
                    // maxX 13 against minX 17 at distance 3, 13 >= 14 fails, so a gap of exactly 3
                    // blocks passes. The long casts keep the sums from overflowing int.
                    if (first.minX() <= second.maxX() + (long) minimumDistance
                            && first.maxX() >= second.minX() - (long) minimumDistance
                            && first.minZ() <= second.maxZ() + (long) minimumDistance
                            && first.maxZ() >= second.minZ() - (long) minimumDistance) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    static List<Footprint> footprints(ProtectionRegion protection) {
        // A chunk claim yields one footprint per claimed chunk.
        if (protection.isChunkClaim()) {
            return protection.getClaimedChunks().stream()
                    .map(chunk -> new Footprint(
                            chunk.minBlockX(), chunk.maxBlockX(),
                            chunk.minBlockZ(), chunk.maxBlockZ()))
                    .toList();
        }
        return List.of(new Footprint(
                protection.getMinX(), protection.getMaxX(),
                protection.getMinZ(), protection.getMaxZ()));
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    record Center(int x, int z) {
    }

    record Footprint(int minX, int maxX, int minZ, int maxZ) {
    }
}
