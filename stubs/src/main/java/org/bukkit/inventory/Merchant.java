// Stand-in for the Paper API type org.bukkit.inventory.Merchant: only the members this project calls.
package org.bukkit.inventory;

public interface Merchant {
}
