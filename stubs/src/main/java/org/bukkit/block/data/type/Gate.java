// Stand-in for the Paper API type org.bukkit.block.data.type.Gate: only the members this project calls.
package org.bukkit.block.data.type;

import org.bukkit.block.data.Openable;
import org.bukkit.block.data.Powerable;

/** Block data of this kind of block; the project only tests for it. */
public interface Gate extends Openable, Powerable {
}
