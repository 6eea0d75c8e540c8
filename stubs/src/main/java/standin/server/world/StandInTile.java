// Stand-in for a Paper server's block entities (chest, furnace, sign, skull, spawner ... tile data), in memory.
package standin.server.world;

import java.util.Arrays;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.profile.PlayerProfile;

/**
 * The data a block keeps beyond its block data: a container's inventory, custom name and lock, a
 * sign's lines, a furnace's times, a spawner's settings, a head's profile. Which of these a block
 * has follows its material ({@link #kindOf}).
 */
public final class StandInTile {
    /** The kinds of block entity the stand-in keeps. */
    public enum Kind {
        CONTAINER,
        CHEST,
        FURNACE,
        SIGN,
        SKULL,
        SPAWNER,
        LECTERN
    }

    final Kind kind;
    /** The live inventory of a container (shared by every state of the block). */
    BlockInventory inventory;
    String customName;
    String lock = "";
    String[] lines = {"", "", "", ""};
    short burnTime;
    short cookTime;
    int cookTimeTotal = 200;
    EntityType spawnedType;
    int delay = 20;
    int minSpawnDelay = 200;
    int maxSpawnDelay = 800;
    int spawnCount = 4;
    int spawnRange = 4;
    int requiredPlayerRange = 16;
    int maxNearbyEntities = 6;
    PlayerProfile skullProfile;

    StandInTile(Kind kind) {
        this.kind = kind;
    }

    /** The kind of block entity of a material, or null for a plain block. */
    public static Kind kindOf(Material material) {
        if (material == null) {
            return null;
        }
        String name = material.name();
        if (material == Material.CHEST || material == Material.TRAPPED_CHEST) {
            return Kind.CHEST;
        }
        if (material == Material.FURNACE || material == Material.BLAST_FURNACE || material == Material.SMOKER) {
            return Kind.FURNACE;
        }
        if (containerSize(material) > 0) {
            return Kind.CONTAINER;
        }
        if (name.endsWith("_SIGN")) {
            return Kind.SIGN;
        }
        if ((name.endsWith("_HEAD") || name.endsWith("_SKULL")) && material != Material.PISTON_HEAD) {
            return Kind.SKULL;
        }
        if (material == Material.SPAWNER) {
            return Kind.SPAWNER;
        }
        if (material == Material.LECTERN) {
            return Kind.LECTERN;
        }
        return null;
    }

    /** The number of slots of a container material, 0 for any other. */
    public static int containerSize(Material material) {
        String name = material.name();
        if (material == Material.CHEST || material == Material.TRAPPED_CHEST || material == Material.BARREL
                || name.endsWith("SHULKER_BOX")) {
            return 27;
        }
        if (material == Material.DISPENSER || material == Material.DROPPER || material == Material.CRAFTER) {
            return 9;
        }
        if (material == Material.HOPPER || material == Material.BREWING_STAND) {
            return 5;
        }
        if (material == Material.FURNACE || material == Material.BLAST_FURNACE || material == Material.SMOKER) {
            return 3;
        }
        return 0;
    }

    /** A copy for a block state: the same live inventory, the other values copied. */
    StandInTile copy() {
        StandInTile copy = new StandInTile(kind);
        copy.copyValuesFrom(this);
        copy.inventory = inventory;
        return copy;
    }

    /** Takes the values (not the inventory) of another tile. */
    void copyValuesFrom(StandInTile other) {
        customName = other.customName;
        lock = other.lock;
        lines = Arrays.copyOf(other.lines, 4);
        burnTime = other.burnTime;
        cookTime = other.cookTime;
        cookTimeTotal = other.cookTimeTotal;
        spawnedType = other.spawnedType;
        delay = other.delay;
        minSpawnDelay = other.minSpawnDelay;
        maxSpawnDelay = other.maxSpawnDelay;
        spawnCount = other.spawnCount;
        spawnRange = other.spawnRange;
        requiredPlayerRange = other.requiredPlayerRange;
        maxNearbyEntities = other.maxNearbyEntities;
        skullProfile = other.skullProfile;
    }

    public Kind kind() {
        return kind;
    }

    public BlockInventory inventory() {
        return inventory;
    }
}
