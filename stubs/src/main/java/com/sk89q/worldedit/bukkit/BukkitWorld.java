// Stand-in for the WorldEdit type com.sk89q.worldedit.bukkit.BukkitWorld: a Bukkit world seen as a WorldEdit world.
package com.sk89q.worldedit.bukkit;

import com.sk89q.worldedit.world.World;

import java.util.Objects;

public final class BukkitWorld implements World {
	private final org.bukkit.World world;

	public BukkitWorld(org.bukkit.World world) {
		this.world = Objects.requireNonNull(world, "world");
	}

	@Override
	public String getName() {
		return world.getName();
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof BukkitWorld that && getName().equals(that.getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public String toString() {
		return getName();
	}
}
