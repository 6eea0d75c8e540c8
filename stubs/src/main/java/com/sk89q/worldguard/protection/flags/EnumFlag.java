// Stand-in for the WorldGuard type com.sk89q.worldguard.protection.flags.EnumFlag: a flag whose value is an enum constant.
package com.sk89q.worldguard.protection.flags;

import java.util.Locale;

public class EnumFlag<T extends Enum<T>> extends Flag<T> {
	private final Class<T> enumClass;

	public EnumFlag(String name, Class<T> enumClass, RegionGroup defaultGroup) {
		super(name, defaultGroup);
		this.enumClass = enumClass;
	}

	@Override
	public T unmarshal(Object value) {
		if (value == null) {
			return null;
		}
		try {
			return Enum.valueOf(enumClass, String.valueOf(value).trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException exception) {
			return null;
		}
	}
}
