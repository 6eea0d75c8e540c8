// Stand-in for a Paper server's block (CraftBlock): a position of a world, read and written through the world.
package standin.server.world;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.data.BlockData;

/** A block position of a world; what it holds is read from the world each time. */
public final class StandInBlock implements Block {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    StandInBlock(StandInWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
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
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public void setType(Material type) {
        setType(type, true);
    }

    /**
     * applyPhysics is ignored in this stub, so neighbouring blocks get no physics update, unlike
     * Paper, which applies physics when it is true.
     */
    @Override
    public void setType(Material type, boolean applyPhysics) {
        if (type == null || !type.isBlock()) {
            throw new IllegalArgumentException("Material must be a block: " + type);
        }
        world.setData(x, y, z, StandInBlockData.of(type));
    }

    @Override
    public BlockData getBlockData() {
        return world.dataAt(x, y, z);
    }

    /**
     * applyPhysics is ignored here too.
     */
    @Override
    public void setBlockData(BlockData data, boolean applyPhysics) {
        if (!(data instanceof StandInBlockData blockData)) {
            throw new IllegalArgumentException("Block data of an unknown kind: " + data);
        }
        world.setData(x, y, z, blockData.clone());
    }

    @Override
    public BlockState getState() {
        return StandInBlockState.capture(world, x, y, z);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return world.getBlockAt(x + modX, y + modY, z + modZ);
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    @Override
    public boolean isLiquid() {
        Material type = getType();
        return type == Material.WATER || type == Material.LAVA || type == Material.BUBBLE_COLUMN;
    }

    /**
     * An open door or trapdoor counts as passable here, unlike Paper, which goes by the block's
     * collision shape.
     */
    @Override
    public boolean isPassable() {
        Material type = getType();
        return type.isAir() || !type.isSolid() || isLiquid() || world.dataAt(x, y, z).isOpen();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInBlock that && world == that.world && x == that.x && y == that.y && z == that.z;
    }

    @Override
    public int hashCode() {
        return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "StandInBlock{" + world.getName() + " " + x + " " + y + " " + z + " " + getType() + "}";
    }
}
