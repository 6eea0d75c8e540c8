// Stand-in for a Paper server's item display entity (CraftItemDisplay): a floating item.
package standin.server.entity;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.inventory.ItemStack;

/** A floating item. */
public final class StandInItemDisplay extends StandInDisplay implements ItemDisplay {
    private volatile ItemStack item;

    public StandInItemDisplay(Location location) {
        super(EntityType.ITEM_DISPLAY, location);
    }

    public ItemStack getItemStack() {
        return item == null ? null : item.clone();
    }

    @Override
    public void setItemStack(ItemStack item) {
        this.item = item == null ? null : item.clone();
    }
}
