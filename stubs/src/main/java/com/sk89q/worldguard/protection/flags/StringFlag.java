// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.flags.StringFlag: a text flag.
package com.sk89q.worldguard.protection.flags;

public class StringFlag extends Flag<String> {
	public StringFlag(String name) {
		super(name);
	}

	@Override
	public String unmarshal(Object value) {
		return value instanceof String text ? text : null;
	}
}
