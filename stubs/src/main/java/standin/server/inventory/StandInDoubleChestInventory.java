// Stand-in for a Paper server's double chest inventory (CraftInventoryDoubleChest): two chests' inventories as one.
package standin.server.inventory;

import org.bukkit.block.DoubleChest;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/** The 54 slots of two joined chests: the left chest's 27 first, then the right one's; its holder is a {@link DoubleChest}. */
public final class StandInDoubleChestInventory extends AbstractStandInInventory {
    private final StandInInventory left;
    private final StandInInventory right;
    private final DoubleChest holder;

    public StandInDoubleChestInventory(InventoryHolder leftSide, StandInInventory left, InventoryHolder rightSide,
            StandInInventory right) {
        this.left = left;
        this.right = right;
        this.holder = new DoubleChest(leftSide, rightSide, this);
    }

    public StandInInventory getLeftSide() {
        return left;
    }

    public StandInInventory getRightSide() {
        return right;
    }

    @Override
    public int getSize() {
        return left.getSize() + right.getSize();
    }

    @Override
    public ItemStack getItem(int index) {
        return index < left.getSize() ? left.getItem(index) : right.getItem(index - left.getSize());
    }

    @Override
    public void setItem(int index, ItemStack item) {
        if (index < left.getSize()) {
            left.setItem(index, item);
        } else {
            right.setItem(index - left.getSize(), item);
        }
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    /** The title of the joined window. */
    public String getTitle() {
        return "Large Chest";
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInDoubleChestInventory that && left == that.left && right == that.right;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(left) * 31 + System.identityHashCode(right);
    }
}
