// Stand-in for a Paper server's chunk (CraftChunk): a 16x16 column of a world and the entities in it.
package standin.server.world;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;

/** A chunk of a world by its chunk coordinates (block coordinates shifted right by 4). */
public final class StandInChunk implements Chunk {
    private final StandInWorld world;
    private final int x;
    private final int z;

    StandInChunk(StandInWorld world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getZ() {
        return z;
    }

    /** The entities (players too) whose position is in this chunk. */
    @Override
    public Entity[] getEntities() {
        List<Entity> inside = new ArrayList<>();
        for (Entity entity : world.getEntitiesByClass(Entity.class)) {
            if (entity.getLocation().getBlockX() >> 4 == x && entity.getLocation().getBlockZ() >> 4 == z) {
                inside.add(entity);
            }
        }
        return inside.toArray(new Entity[0]);
    }

    public boolean isLoaded() {
        return world.isChunkLoaded(x, z);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInChunk that && world == that.world && x == that.x && z == that.z;
    }

    @Override
    public int hashCode() {
        return (world.hashCode() * 31 + x) * 31 + z;
    }

    @Override
    public String toString() {
        return "StandInChunk{" + world.getName() + " " + x + " " + z + "}";
    }
}
