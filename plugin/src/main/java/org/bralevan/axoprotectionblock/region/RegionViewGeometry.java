/*
 * Computes the points at which region outlines are drawn for a viewer at a given eye location.
 * points turns each region into axis-aligned boxes, one per claimed chunk or one for the whole
 * region, and drops boxes out of view range. It then samples edges according to the configured
 * shape and keeps only points on the outer boundary of the union of boxes. That full box list is
 * shared by corner and exterior so that seams between adjacent boxes are not drawn. The result is
 * sorted nearest first and capped at maxPoints.
 */
package org.bralevan.axoprotectionblock.region;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;

final class RegionViewGeometry {
    /**
     * Probe distance from a point along X and Z, small enough to stay beside the edge being
     * tested.
     */
    private static final double OFFSET = 0.01;

    record Point(double x, double y, double z) {
        double distanceSquared(Location eye) {
            return square(this.x - eye.getX())
                    + square(this.y - eye.getY())
                    + square(this.z - eye.getZ());
        }
    }

    record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        /**
         * Strict on X and Z, so a point lying on a vertical face is not inside its own box and the
         * probes decide the side. Inclusive on Y, so points on the top and bottom rings still
         * count as occupied.
         */
        boolean contains(double x, double y, double z) {
            return x > this.minX && x < this.maxX
                    && y >= this.minY && y <= this.maxY
                    && z > this.minZ && z < this.maxZ;
        }
    }

    static List<Point> points(List<ProtectionRegion> regions, Location eye, RegionViewSettings settings) {
        List<Box> boxes = new ArrayList<>();
        for (ProtectionRegion region : regions) {
            if (region.isChunkClaim()) {
                for (ProtectionChunk chunk : region.getClaimedChunks()) {
                    // Maximums get +1 so the box covers the whole last block: a chunk spanning
                    // blocks 16 to 31 becomes 16.0 to 32.0.
                    boxes.add(new Box(
                            chunk.minBlockX(), region.getMinY(), chunk.minBlockZ(),
                            chunk.maxBlockX() + 1.0, region.getMaxY() + 1.0, chunk.maxBlockZ() + 1.0));
                }
            } else {
                boxes.add(new Box(region.getMinX(), region.getMinY(), region.getMinZ(),
                        region.getMaxX() + 1.0, region.getMaxY() + 1.0, region.getMaxZ() + 1.0));
            }
        }
        // Drop boxes whose nearest point is beyond the view distance
        boxes.removeIf(box -> square(Math.max(0, Math.max(box.minX - eye.getX(), eye.getX() - box.maxX)))
                + square(Math.max(0, Math.max(box.minY - eye.getY(), eye.getY() - box.maxY)))
                + square(Math.max(0, Math.max(box.minZ - eye.getZ(), eye.getZ() - box.maxZ)))
                > square(settings.distance()));

        // Adjacent boxes sharing an edge can yield equal points, and the set keeps one copy of
        // each.
        Set<Point> points = new LinkedHashSet<>();
        for (Box box : boxes) {
            // Edges are drawn at the viewer's eye height, or at the nearest top or bottom face
            // when the eye is outside the box's Y range.
            double y = Math.clamp(eye.getY(), box.minY, box.maxY);
            if (settings.shape() == RegionViewSettings.Shape.CORNERS) {
                for (double x : new double[]{box.minX, box.maxX}) {
                    for (double z : new double[]{box.minZ, box.maxZ}) {
                        if (corner(new Point(x, y, z), boxes)) {
                            add(points, new Point(x, y, z), eye, settings);
                        }
                    }
                }
                continue;
            }

            // PERIMETER stops after this ring; VERTICAL adds rings at the bottom and top plus
            // vertical lines at the real corners.
            ring(points, box, y, eye, settings);
            if (settings.shape() == RegionViewSettings.Shape.VERTICAL) {
                ring(points, box, box.minY, eye, settings);
                ring(points, box, box.maxY, eye, settings);
                for (double x : new double[]{box.minX, box.maxX}) {
                    for (double z : new double[]{box.minZ, box.maxZ}) {
                        if (corner(new Point(x, y, z), boxes)) {
                            line(points, new Point(x, box.minY, z), new Point(x, box.maxY, z), 1, eye, settings);
                        }
                    }
                }
            }
        }
        // Sorting before the limit keeps the closest points when more than maxPoints survive the
        // exterior filter.
        return points.stream()
                .filter(point -> exterior(point, boxes))
                .sorted(Comparator.comparingDouble(point -> point.distanceSquared(eye)))
                .limit(settings.maxPoints())
                .toList();
    }

    // A point is on the outer edge when its neighbourhood is partly inside and partly outside the boxes
    private static boolean exterior(Point point, List<Box> boxes) {
        boolean inside = false;
        boolean outside = false;
        for (double dx : new double[]{-OFFSET, OFFSET}) {
            for (double dz : new double[]{-OFFSET, OFFSET}) {
                boolean occupied = boxes.stream().anyMatch(box -> box.contains(point.x + dx, point.y, point.z + dz));
                inside |= occupied;
                outside |= !occupied;
            }
        }
        // On the shared wall of two adjacent chunks all four probes are occupied, so the point is
        // dropped; on an outer face two are occupied and two are not, so it stays.
        return inside && outside;
    }

    // Samples the four surrounding quadrants; one or three occupied, or a diagonal pair, make a real corner
    private static boolean corner(Point point, List<Box> boxes) {
        int mask = 0;
        int bit = 1;
        for (double dx : new double[]{-OFFSET, OFFSET}) {
            for (double dz : new double[]{-OFFSET, OFFSET}) {
                if (boxes.stream().anyMatch(box -> box.contains(point.x + dx, point.y, point.z + dz))) {
                    mask |= bit;
                }
                bit <<= 1;
            }
        }
        // Bits are (-x,-z)=1, (-x,+z)=2, (+x,-z)=4, (+x,+z)=8. A straight edge such as 0b0011 has
        // count 2 and is not a corner, and a fully surrounded point, 0b1111, is not one either.
        int count = Integer.bitCount(mask);
        return count == 1 || count == 3 || mask == 0b0110 || mask == 0b1001;
    }

    /**
     * Draws the four horizontal edges at height y: two along X at minZ and maxZ, and two along Z
     * at minX and maxX.
     */
    private static void ring(Set<Point> points, Box b, double y, Location eye, RegionViewSettings settings) {
        line(points, new Point(b.minX, y, b.minZ), new Point(b.maxX, y, b.minZ), 0, eye, settings);
        line(points, new Point(b.minX, y, b.maxZ), new Point(b.maxX, y, b.maxZ), 0, eye, settings);
        line(points, new Point(b.minX, y, b.minZ), new Point(b.minX, y, b.maxZ), 2, eye, settings);
        line(points, new Point(b.maxX, y, b.minZ), new Point(b.maxX, y, b.maxZ), 2, eye, settings);
    }

    /**
     * Axis 0 is X, 1 is Y and 2 is Z. Samples only inside the viewer's distance window along that
     * axis and expects from's coordinate not to exceed to's.
     */
    private static void line(Set<Point> points, Point from, Point to, int axis,
                             Location eye, RegionViewSettings settings) {
        double start = coordinate(from, axis);
        double end = coordinate(to, axis);
        double center = axis == 0 ? eye.getX() : axis == 1 ? eye.getY() : eye.getZ();
        double low = Math.max(start, center - settings.distance());
        double high = Math.min(end, center + settings.distance());
        // The first sample is the first grid step from start that reaches low, so samples stay
        // anchored at start while the viewer moves. With start 0, spacing 1, eye x 100 and
        // distance 64, low is 36 and first is 36. A low below start gives first = start.
        double first = start + Math.max(0, Math.ceil((low - start) / settings.spacing())) * settings.spacing();
        for (double value = first; value <= high; value += settings.spacing()) {
            add(points, new Point(
                    axis == 0 ? value : from.x,
                    axis == 1 ? value : from.y,
                    axis == 2 ? value : from.z), eye, settings);
        }
        // The end point is added even when it falls off the spacing grid, still subject to the
        // distance check.
        add(points, to, eye, settings);
    }

    private static double coordinate(Point point, int axis) {
        return axis == 0 ? point.x : axis == 1 ? point.y : point.z;
    }

    private static void add(Set<Point> points, Point point, Location eye, RegionViewSettings settings) {
        // The per-axis window in line is a box, and this Euclidean check trims its corners to a
        // sphere.
        if (point.distanceSquared(eye) <= square(settings.distance())) {
            points.add(point);
        }
    }

    private static double square(double value) {
        return value * value;
    }
}
