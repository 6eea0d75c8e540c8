// Stand-in for the Paper API type org.bukkit.block.Container: only the members this project calls.
package org.bukkit.block;

import org.bukkit.Nameable;
import org.bukkit.inventory.InventoryHolder;

/** A block state with an inventory (getInventory comes from InventoryHolder). */
public interface Container extends BlockState, InventoryHolder, Lockable, Nameable {
}
