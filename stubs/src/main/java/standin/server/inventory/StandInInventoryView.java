// Stand-in for a Paper server's open inventory window (CraftInventoryView): the top inventory over the player's own.
package standin.server.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * A window a player has open: the top inventory and below it the player's inventory. Raw slots
 * count the top inventory first; after it come the player's slots 9-35, then the hotbar 0-8.
 */
public final class StandInInventoryView implements InventoryView {
    /** The raw slot of a click outside the window. */
    public static final int OUTSIDE = -999;

    private final HumanEntity player;
    private final Inventory top;
    private final StandInPlayerInventory bottom;
    private final String title;

    public StandInInventoryView(HumanEntity player, Inventory top, StandInPlayerInventory bottom, String title) {
        this.player = player;
        this.top = top;
        this.bottom = bottom;
        this.title = title == null ? "" : title;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    public StandInPlayerInventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public String getTitle() {
        return title;
    }

    /** How many raw slots the window has. */
    public int countSlots() {
        return top.getSize() + StandInPlayerInventory.STORAGE;
    }

    /** The inventory a raw slot is in, or null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    /** The slot of its own inventory a raw slot stands for. */
    public int convertSlot(int rawSlot) {
        if (rawSlot < top.getSize()) {
            return rawSlot;
        }
        int index = rawSlot - top.getSize();
        return index < 27 ? index + 9 : index - 27;
    }

    @Override
    public ItemStack getItem(int slot) {
        Inventory inventory = getInventory(slot);
        return inventory == null ? null : inventory.getItem(convertSlot(slot));
    }

    public void setItem(int slot, ItemStack item) {
        Inventory inventory = getInventory(slot);
        // A raw slot outside the window is ignored here; Paper's view drops the given item at the
        // player instead.
        if (inventory != null) {
            inventory.setItem(convertSlot(slot), item);
        }
    }

    @Override
    public ItemStack getCursor() {
        return player.getItemOnCursor();
    }
}
