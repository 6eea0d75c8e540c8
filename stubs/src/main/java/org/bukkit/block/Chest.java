// Stand-in for the Paper API type org.bukkit.block.Chest: only the members this project calls.
package org.bukkit.block;

import org.bukkit.inventory.Inventory;

/** A chest; its inventory may be a double chest's, its block inventory is its own half. */
public interface Chest extends Container {
    Inventory getBlockInventory();
}
