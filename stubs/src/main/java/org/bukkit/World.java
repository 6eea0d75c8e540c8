// Stand-in for the Paper API type org.bukkit.World: only the members this project calls.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A world of blocks and entities. */
public interface World {
    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    /** The y of the highest non-air block at this column. */
    int getHighestBlockYAt(int x, int z);

    Chunk getChunkAt(int x, int z);

    boolean isChunkLoaded(int x, int z);

    Chunk[] getLoadedChunks();

    int getMinHeight();

    int getMaxHeight();

    Location getSpawnLocation();

    WorldBorder getWorldBorder();

    <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type);

    /** The entities within the given distances of the location along each axis. */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z);

    /** Spawns an entity of the class, calling {@code function} on it before it is added to the world. */
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);

    Entity spawnEntity(Location location, EntityType type);

    Item dropItemNaturally(Location location, ItemStack item);
}
