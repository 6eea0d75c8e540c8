// Stand-in for the EternalCombat type com.eternalcode.combat.EternalCombatProvider: hands out the loaded EternalCombat.
package com.eternalcode.combat;

public final class EternalCombatProvider {
	private static volatile EternalCombatApi api;

	private EternalCombatProvider() {
	}

	public static EternalCombatApi provide() {
		EternalCombatApi current = api;
		if (current == null) {
			throw new IllegalStateException("EternalCombat is not loaded");
		}
		return current;
	}

	/** Set by EternalCombat when it enables, cleared (null) when it disables. */
	public static void initialize(EternalCombatApi loaded) {
		api = loaded;
	}
}
