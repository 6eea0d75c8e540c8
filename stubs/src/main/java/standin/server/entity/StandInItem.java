// Stand-in for a Paper server's dropped item entity (CraftItem): a stack lying in the world.
package standin.server.entity;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

/** A dropped stack of items. */
public final class StandInItem extends StandInEntity implements Item {
    private volatile ItemStack stack;

    public StandInItem(Location location, ItemStack stack) {
        super(EntityType.ITEM, location);
        this.stack = stack == null ? new ItemStack(Material.STONE) : stack;
    }

    @Override
    public ItemStack getItemStack() {
        return stack;
    }

    @Override
    public void setItemStack(ItemStack stack) {
        if (stack == null || stack.getType().isAir()) {
            throw new IllegalArgumentException("Cannot set an item entity's stack to air");
        }
        this.stack = stack.clone();
    }

    @Override
    public String getName() {
        return getCustomName() != null ? super.getName() : standin.server.world.StandInWorld.pretty(stack.getType().name());
    }
}
