// Stand-in for the WorldEdit type com.sk89q.worldedit.extent.Extent: a space that holds blocks (here only a marker).
package com.sk89q.worldedit.extent;

public interface Extent {
}
