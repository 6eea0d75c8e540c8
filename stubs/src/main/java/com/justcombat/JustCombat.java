// Stand-in for the JustCombat plug-in class, which JustCombatHook reaches by reflection only.
package com.justcombat;

import java.time.Clock;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The hook looks up the plug-in named "JustCombat" and calls its public getCombatManager(); the stand-in server loads this
 * class when JustCombat is enabled by name.
 */
public final class JustCombat extends JavaPlugin {
	private final CombatManager combatManager = new CombatManager(Clock.systemUTC());

	public CombatManager getCombatManager() {
		return combatManager;
	}
}
