// Stand-in for the Paper API type org.bukkit.entity.BlockDisplay: only the members this project calls.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public interface BlockDisplay extends Display {
	void setBlock(BlockData block);
}
