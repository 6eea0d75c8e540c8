// Stand-in for the Paper API type org.bukkit.event.inventory.InventoryAction: only the members this project calls.
package org.bukkit.event.inventory;

/** What a click does to the items of the clicked slot and the cursor. */
public enum InventoryAction {
    NOTHING,
    PICKUP_ALL,
    PICKUP_SOME,
    PICKUP_HALF,
    PICKUP_ONE,
    PLACE_ALL,
    PLACE_SOME,
    PLACE_ONE,
    SWAP_WITH_CURSOR,
    DROP_ALL_SLOT,
    DROP_ONE_SLOT,
    MOVE_TO_OTHER_INVENTORY,
    HOTBAR_MOVE_AND_READD,
    HOTBAR_SWAP,
    COLLECT_TO_CURSOR
}
