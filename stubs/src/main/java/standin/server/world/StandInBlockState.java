// Stand-in for a Paper server's block states (CraftBlockState and its chest, furnace, sign, skull, spawner kinds): snapshots of a block.
package standin.server.world;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Container;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Furnace;
import org.bukkit.block.Lectern;
import org.bukkit.block.Sign;
import org.bukkit.block.Skull;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.profile.PlayerProfile;
import standin.server.inventory.StandInDoubleChestInventory;
import standin.server.player.StandInPlayerProfile;

/**
 * A snapshot of a block: its block data and (for a block entity) a copy of its values. Changes to a
 * state reach the block only with {@link #update(boolean, boolean)}; a container's inventory is the
 * block's live one, as on a Paper server.
 */
public class StandInBlockState implements BlockState {
    protected final StandInWorld world;
    protected final int x;
    protected final int y;
    protected final int z;
    protected StandInBlockData data;
    protected final StandInTile tile;

    protected StandInBlockState(StandInWorld world, int x, int y, int z, StandInBlockData data, StandInTile tile) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.data = data;
        this.tile = tile;
    }

    /** The state of the block now: of the kind its block entity calls for. */
    static StandInBlockState capture(StandInWorld world, int x, int y, int z) {
        StandInBlockData data = world.dataAt(x, y, z);
        StandInTile live = world.tileAt(x, y, z);
        StandInTile tile = live == null ? null : live.copy();
        if (tile == null) {
            return new StandInBlockState(world, x, y, z, data, null);
        }
        return switch (tile.kind) {
            case CHEST -> new ChestState(world, x, y, z, data, tile);
            case FURNACE -> new FurnaceState(world, x, y, z, data, tile);
            case CONTAINER -> new ContainerState(world, x, y, z, data, tile);
            case SIGN -> new SignState(world, x, y, z, data, tile);
            case SKULL -> new SkullState(world, x, y, z, data, tile);
            case SPAWNER -> new SpawnerState(world, x, y, z, data, tile);
            case LECTERN -> new LecternState(world, x, y, z, data, tile);
        };
    }

    @Override
    public Block getBlock() {
        return world.getBlockAt(x, y, z);
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return data.getMaterial();
    }

    public StandInBlockData getBlockData() {
        return data.clone();
    }

    public void setBlockData(org.bukkit.block.data.BlockData blockData) {
        data = ((StandInBlockData) blockData).clone();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    /**
     * Writes the snapshot to its block. Unless {@code force}, nothing is written (and false returned)
     * when the block's type changed since the snapshot was taken.
     */
    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        if (!force && world.typeAt(x, y, z) != data.getMaterial()) {
            return false;
        }
        // The applyPhysics argument is ignored here, so the block is written without any physics
        // or neighbour updates in either case. On a Paper server, true makes the change also
        // update the blocks around it.
        world.applyState(x, y, z, data.clone(), tile);
        return true;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBlockState that && world == that.world && x == that.x && y == that.y && z == that.z
                && data.equals(that.data);
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + z) * 31 + data.hashCode();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + data.getAsString() + " at " + x + " " + y + " " + z + "}";
    }

    /** A container: its live inventory, custom name and lock. */
    public static class ContainerState extends StandInBlockState implements Container {
        ContainerState(StandInWorld world, int x, int y, int z, StandInBlockData data, StandInTile tile) {
            super(world, x, y, z, data, tile);
        }

        @Override
        public Inventory getInventory() {
            return tile.inventory;
        }

        @Override
        public String getCustomName() {
            return tile.customName;
        }

        @Override
        public void setCustomName(String name) {
            tile.customName = name;
        }

        @Override
        public String getLock() {
            return tile.lock == null ? "" : tile.lock;
        }

        @Override
        public void setLock(String key) {
            tile.lock = key == null ? "" : key;
        }
    }

    /** A chest: beside a chest of its kind, its inventory is the two chests' joined one. */
    public static final class ChestState extends ContainerState implements Chest {
        ChestState(StandInWorld world, int x, int y, int z, StandInBlockData data, StandInTile tile) {
            super(world, x, y, z, data, tile);
        }

        @Override
        public Inventory getInventory() {
            // This stub joins the chest with the first neighbour, checked west, north, east, then
            // south, that holds a chest block entity of the same material. It never looks at
            // either block's chest type or facing. A Paper server takes the pairing from the
            // chest's block data instead, so two chests side by side can stay single there but are
            // always joined here. A neighbour to the west or north becomes the left half and one
            // to the east or south the right half, whichever way the chests face.
            for (BlockFace face : new BlockFace[] {BlockFace.WEST, BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH}) {
                int ox = x + face.getModX();
                int oz = z + face.getModZ();
                StandInTile other = world.tileAt(ox, y, oz);
                if (other == null || other.kind != StandInTile.Kind.CHEST || world.typeAt(ox, y, oz) != getType()) {
                    continue;
                }
                boolean otherIsLeft = face == BlockFace.WEST || face == BlockFace.NORTH;
                ChestState otherState = (ChestState) capture(world, ox, y, oz);
                return otherIsLeft
                        ? new StandInDoubleChestInventory(otherState, other.inventory, this, tile.inventory)
                        : new StandInDoubleChestInventory(this, tile.inventory, otherState, other.inventory);
            }
            return tile.inventory;
        }

        @Override
        public Inventory getBlockInventory() {
            return tile.inventory;
        }
    }

    /** A furnace, blast furnace or smoker. */
    public static final class FurnaceState extends ContainerState implements Furnace {
        FurnaceState(StandInWorld world, int x, int y, int z, StandInBlockData data, StandInTile tile) {
            super(world, x, y, z, data, tile);
        }

        @Override
        public short getBurnTime() {
            return tile.burnTime;
        }

        @Override
        public void setBurnTime(short burnTime) {
            tile.burnTime = burnTime;
        }

        @Override
        public short getCookTime() {
            return tile.cookTime;
        }

        @Override
        public void setCookTime(short cookTime) {
            tile.cookTime = cookTime;
        }

        @Override
        public int getCookTimeTotal() {
            return tile.cookTimeTotal;
        }

        @Override
        public void setCookTimeTotal(int cookTimeTotal) {
            tile.cookTimeTotal = cookTimeTotal;
        }
    }

    /** A sign's four front lines. */
    public static final class SignState extends StandInBlockState implements Sign {
        SignState(StandInWorld world, int x, int y, int z, StandInBlockData data, StandInTile tile) {
            super(world, x, y, z, data, tile);
        }

        @Override
        public String getLine(int index) {
            return tile.lines[index];
        }

        @Override
        public void setLine(int index, String line) {
            if (line == null) {
                throw new IllegalArgumentException("Line cannot be null");
            }
            tile.lines[index] = line;
        }
    }

    /** A placed head and the profile it shows. */
    public static final class SkullState extends StandInBlockState implements Skull {
        SkullState(StandInWorld world, int x, int y, int z, StandInBlockData data, StandInTile tile) {
            super(world, x, y, z, data, tile);
        }

        @Override
        public OfflinePlayer getOwningPlayer() {
            if (tile.skullProfile instanceof StandInPlayerProfile profile && profile.getUniqueId() != null) {
                return Bukkit.getOfflinePlayer(profile.getUniqueId());
            }
            return null;
        }

        @Override
        public void setOwningPlayer(OfflinePlayer player) {
            if (player == null) {
                throw new IllegalArgumentException("Player cannot be null");
            }
            tile.skullProfile = new StandInPlayerProfile(player.getUniqueId(), player.getName());
        }

        @Override
        public void setOwnerProfile(PlayerProfile profile) {
            tile.skullProfile = profile;
        }

        /** The profile the head shows, or null. */
        public PlayerProfile getOwnerProfile() {
            return tile.skullProfile;
        }
    }

    /** A mob spawner's settings. */
    public static final class SpawnerState extends StandInBlockState implements CreatureSpawner {
        SpawnerState(StandInWorld world, int x, int y, int z, StandInBlockData data, StandInTile tile) {
            super(world, x, y, z, data, tile);
        }

        @Override
        public EntityType getSpawnedType() {
            return tile.spawnedType;
        }

        @Override
        public void setSpawnedType(EntityType type) {
            if (type != null && !type.isSpawnable()) {
                throw new IllegalArgumentException("Can't spawn EntityType " + type + " from mob spawners!");
            }
            tile.spawnedType = type;
        }

        @Override
        public int getDelay() {
            return tile.delay;
        }

        @Override
        public void setDelay(int delay) {
            tile.delay = delay;
        }

        @Override
        public int getMinSpawnDelay() {
            return tile.minSpawnDelay;
        }

        @Override
        public void setMinSpawnDelay(int delay) {
            if (delay > tile.maxSpawnDelay) {
                throw new IllegalArgumentException("Minimum Spawn Delay must be less than or equal to Maximum Spawn Delay");
            }
            tile.minSpawnDelay = delay;
        }

        @Override
        public int getMaxSpawnDelay() {
            return tile.maxSpawnDelay;
        }

        @Override
        public void setMaxSpawnDelay(int delay) {
            if (delay <= 0) {
                throw new IllegalArgumentException("Maximum Spawn Delay must be greater than 0.");
            }
            if (delay < tile.minSpawnDelay) {
                throw new IllegalArgumentException("Maximum Spawn Delay must be greater than or equal to Minimum Spawn Delay");
            }
            tile.maxSpawnDelay = delay;
        }

        @Override
        public int getSpawnCount() {
            return tile.spawnCount;
        }

        @Override
        public void setSpawnCount(int spawnCount) {
            if (spawnCount < 0) {
                throw new IllegalArgumentException("Spawn count must be non-negative");
            }
            tile.spawnCount = spawnCount;
        }

        @Override
        public int getSpawnRange() {
            return tile.spawnRange;
        }

        @Override
        public void setSpawnRange(int spawnRange) {
            tile.spawnRange = spawnRange;
        }

        @Override
        public int getRequiredPlayerRange() {
            return tile.requiredPlayerRange;
        }

        @Override
        public void setRequiredPlayerRange(int requiredPlayerRange) {
            tile.requiredPlayerRange = requiredPlayerRange;
        }

        @Override
        public int getMaxNearbyEntities() {
            return tile.maxNearbyEntities;
        }

        @Override
        public void setMaxNearbyEntities(int maxNearbyEntities) {
            tile.maxNearbyEntities = maxNearbyEntities;
        }
    }

    /** A lectern. */
    public static final class LecternState extends StandInBlockState implements Lectern {
        LecternState(StandInWorld world, int x, int y, int z, StandInBlockData data, StandInTile tile) {
            super(world, x, y, z, data, tile);
        }
    }
}
