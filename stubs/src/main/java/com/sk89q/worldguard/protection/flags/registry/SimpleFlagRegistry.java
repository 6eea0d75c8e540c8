// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.flags.registry.SimpleFlagRegistry: flags in a map by name.
package com.sk89q.worldguard.protection.flags.registry;

import com.sk89q.worldguard.protection.flags.Flag;
import com.sk89q.worldguard.protection.flags.Flags;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SimpleFlagRegistry implements FlagRegistry {
	private final Map<String, Flag<?>> flags = new ConcurrentHashMap<>();

	public SimpleFlagRegistry() {
		Flags.INBUILT_FLAGS.forEach(this::register);
	}

	@Override
	public void register(Flag<?> flag) {
		String key = flag.getName().toLowerCase(Locale.ROOT);
		// A taken name throws IllegalStateException here; WorldGuard throws FlagConflictException
		// and also refuses new flags once started.
		if (flags.putIfAbsent(key, flag) != null) {
			throw new IllegalStateException("A flag already exists by the name " + flag.getName());
		}
	}

	@Override
	public Flag<?> get(String name) {
		return name == null ? null : flags.get(name.trim().toLowerCase(Locale.ROOT));
	}
}
