// Stand-in for a Paper server's block display entity (CraftBlockDisplay): a floating block.
package standin.server.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.BlockDisplay;
import org.bukkit.entity.EntityType;
import standin.server.world.StandInBlockData;

/** A floating block. */
public final class StandInBlockDisplay extends StandInDisplay implements BlockDisplay {
    private volatile BlockData block = StandInBlockData.of(Material.AIR);

    public StandInBlockDisplay(Location location) {
        super(EntityType.BLOCK_DISPLAY, location);
    }

    /**
     * Returns the object last set; Paper builds a new BlockData on each call.
     */
    public BlockData getBlock() {
        return block;
    }

    @Override
    public void setBlock(BlockData block) {
        if (block == null) {
            throw new IllegalArgumentException("Block cannot be null");
        }
        this.block = block;
    }
}
