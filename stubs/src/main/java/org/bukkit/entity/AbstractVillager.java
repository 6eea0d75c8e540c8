// Stand-in for the Paper API type org.bukkit.entity.AbstractVillager: only the members this project calls.
package org.bukkit.entity;

import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.Merchant;

public interface AbstractVillager extends Mob, InventoryHolder, Merchant {
}
