// Stand-in for the Paper API type org.bukkit.block.CreatureSpawner: only the members this project calls.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

/** A mob spawner and its settings (delays in ticks, ranges in blocks). */
public interface CreatureSpawner extends BlockState {
    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);

    int getDelay();

    void setDelay(int delay);

    int getMinSpawnDelay();

    void setMinSpawnDelay(int delay);

    int getMaxSpawnDelay();

    void setMaxSpawnDelay(int delay);

    int getSpawnCount();

    void setSpawnCount(int spawnCount);

    int getSpawnRange();

    void setSpawnRange(int spawnRange);

    int getRequiredPlayerRange();

    void setRequiredPlayerRange(int requiredPlayerRange);

    int getMaxNearbyEntities();

    void setMaxNearbyEntities(int maxNearbyEntities);
}
