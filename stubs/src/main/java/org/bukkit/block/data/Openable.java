// Stand-in for the Paper API type org.bukkit.block.data.Openable: only the members this project calls.
package org.bukkit.block.data;

/** Block data of a block that opens and closes (doors, trapdoors, gates). */
public interface Openable extends BlockData {
}
