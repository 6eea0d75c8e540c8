// Stand-in for the Paper API type org.bukkit.block.data.BlockData: only the members this project calls.
package org.bukkit.block.data;

import org.bukkit.Material;

/** The material and state properties of a block. */
public interface BlockData {
    Material getMaterial();

    /** The data as text, e.g. {@code minecraft:oak_door[facing=north,open=false]}; {@code Bukkit.createBlockData} reads it back. */
    String getAsString();
}
