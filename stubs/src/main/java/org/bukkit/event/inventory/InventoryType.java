// Stand-in for the Paper API type org.bukkit.event.inventory.InventoryType: only the members this project calls.
package org.bukkit.event.inventory;

/** Kinds of inventory; this project only names the kinds of slot. */
public enum InventoryType {
    ;

    /** The kind of a clicked slot. */
    public enum SlotType {
        /** A slot of a container (any slot of the top inventory). */
        CONTAINER,
        /** Outside the window. */
        OUTSIDE
    }
}
