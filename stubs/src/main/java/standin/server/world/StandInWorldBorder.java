// Stand-in for a Paper server's world border (CraftWorldBorder): a square around a centre.
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.WorldBorder;

/** A square border of a world: a centre and a side length (a Paper server's default is 59,999,968 blocks). */
public final class StandInWorldBorder implements WorldBorder {
    private final StandInWorld world;
    private volatile double centerX;
    private volatile double centerZ;
    private volatile double size = 5.9999968E7D;

    StandInWorldBorder(StandInWorld world) {
        this.world = world;
    }

    @Override
    public boolean isInside(Location location) {
        if (location == null || location.getWorld() != world) {
            return false;
        }
        double half = size / 2.0D;
        return location.getX() >= centerX - half && location.getX() < centerX + half
                && location.getZ() >= centerZ - half && location.getZ() < centerZ + half;
    }

    public double getSize() {
        return size;
    }

    public void setSize(double size) {
        if (size < 1.0D || size > 5.9999968E7D) {
            throw new IllegalArgumentException("Border size must be between 1 and 59999968: " + size);
        }
        this.size = size;
    }

    public Location getCenter() {
        return new Location(world, centerX, 0, centerZ);
    }

    /**
     * Any centre is accepted here; a Paper server rejects coordinates beyond 29,999,984 blocks.
     */
    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }
}
