// Stand-in for the Paper API type org.bukkit.event.inventory.InventoryDragEvent: only the members this project calls.
package org.bukkit.event.inventory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/** A player drags items across the slots of an inventory view. */
public class InventoryDragEvent extends InventoryInteractEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Map<Integer, ItemStack> addedItems;

    /** @param slots the items the drag puts, by raw slot */
    public InventoryDragEvent(InventoryView what, Map<Integer, ItemStack> slots) {
        super(what);
        this.addedItems = Collections.unmodifiableMap(new HashMap<>(slots));
    }

    /** The items the drag puts, by raw slot. */
    public Map<Integer, ItemStack> getNewItems() {
        return addedItems;
    }

    /** The raw slots the drag puts items in. */
    public Set<Integer> getRawSlots() {
        return addedItems.keySet();
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
