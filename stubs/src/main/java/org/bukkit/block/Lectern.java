// Stand-in for the Paper API type org.bukkit.block.Lectern: only the members this project calls.
package org.bukkit.block;

/** The state of a lectern block. */
public interface Lectern extends BlockState {
}
