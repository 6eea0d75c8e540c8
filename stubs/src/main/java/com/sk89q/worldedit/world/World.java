// Stand-in for the WorldEdit type com.sk89q.worldedit.world.World: a world as WorldEdit and WorldGuard see it.
package com.sk89q.worldedit.world;

import com.sk89q.worldedit.extent.Extent;

public interface World extends Extent {
	String getName();
}
