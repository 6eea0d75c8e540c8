// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.flags.Flag: a named, typed region setting.
package com.sk89q.worldguard.protection.flags;

public abstract class Flag<T> {
	private final String name;
	private final RegionGroupFlag regionGroup;

	protected Flag(String name, RegionGroup defaultGroup) {
		this.name = name;
		this.regionGroup = defaultGroup == null ? null : new RegionGroupFlag(name + "-group", defaultGroup);
	}

	protected Flag(String name) {
		this(name, RegionGroup.ALL);
	}

	public final String getName() {
		return name;
	}

	/** The value the flag has where no region sets it. */
	public T getDefault() {
		return null;
	}

	/** The flag that says to whom this one applies in a region; null for the group flags themselves. */
	public RegionGroupFlag getRegionGroupFlag() {
		return regionGroup;
	}

	/** Reads a value as stored (in YAML or a configuration); null if it is not one of this flag's values. */
	public abstract T unmarshal(Object value);

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{name='" + name + "'}";
	}
}
