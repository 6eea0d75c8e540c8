// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.flags.registry.FlagRegistry: the flags known by name.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;

public interface FlagRegistry {
	/** Adds a flag (other plug-ins add theirs); fails if its name is taken. */
	void register(Flag<?> flag);

	/** The flag of that name, in any case; null if none. */
	Flag<?> get(String name);
}
