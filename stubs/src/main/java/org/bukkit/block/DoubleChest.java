// Stand-in for the Paper API type org.bukkit.block.DoubleChest: only the members this project calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * The holder of a double chest's inventory: its two chests. (Bukkit builds it from a
 * DoubleChestInventory; the stand-in server hands the two sides and the joined inventory.)
 */
public class DoubleChest implements InventoryHolder {
    private final InventoryHolder leftSide;
    private final InventoryHolder rightSide;
    private final Inventory inventory;

    public DoubleChest(InventoryHolder leftSide, InventoryHolder rightSide, Inventory inventory) {
        this.leftSide = leftSide;
        this.rightSide = rightSide;
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public InventoryHolder getLeftSide() {
        return leftSide;
    }

    public InventoryHolder getRightSide() {
        return rightSide;
    }

    /** The point halfway between the two chests' block positions. */
    public Location getLocation() {
        Location left = ((BlockState) leftSide).getLocation();
        Location right = ((BlockState) rightSide).getLocation();
        World world = left.getWorld();
        return new Location(world,
                (left.getX() + right.getX()) / 2.0,
                (left.getY() + right.getY()) / 2.0,
                (left.getZ() + right.getZ()) / 2.0);
    }
}
