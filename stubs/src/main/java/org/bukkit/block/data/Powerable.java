// Stand-in for the Paper API type org.bukkit.block.data.Powerable: only the members this project calls.
package org.bukkit.block.data;

/** Block data of a block that can be powered by redstone. */
public interface Powerable extends BlockData {
}
