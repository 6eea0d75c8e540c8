// Stand-in for a Paper server's block inventory (CraftInventory of a chest, barrel, furnace ...): its holder is the block's state.
package standin.server.world;

import net.kyori.adventure.text.Component;
import org.bukkit.block.BlockState;
import org.bukkit.inventory.InventoryHolder;
import standin.server.inventory.StandInInventory;

/**
 * The inventory of a container block. As on a Paper server its holder is a fresh state of the
 * block, and its window's title is the container's custom name or the name of its kind.
 */
public final class BlockInventory extends StandInInventory {
    private final StandInWorld world;
    private final int x;
    private final int y;
    private final int z;

    BlockInventory(StandInWorld world, int x, int y, int z, int size) {
        super(null, size, Component.empty(), false);
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public InventoryHolder getHolder() {
        BlockState state = world.getBlockAt(x, y, z).getState();
        return state instanceof InventoryHolder holder ? holder : null;
    }

    @Override
    public Component title() {
        return Component.text(getTitle());
    }

    @Override
    public String getTitle() {
        StandInTile tile = world.tileAt(x, y, z);
        if (tile != null && tile.customName != null) {
            return tile.customName;
        }
        return StandInWorld.pretty(world.getBlockAt(x, y, z).getType().name());
    }
}
