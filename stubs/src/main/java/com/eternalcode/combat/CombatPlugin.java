// Stand-in for the EternalCombat plug-in class com.eternalcode.combat.CombatPlugin.
package com.eternalcode.combat;

import com.eternalcode.combat.fight.FightManagerImpl;

import java.time.Clock;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loaded by the stand-in server when EternalCombat is enabled by name; while enabled, EternalCombatProvider hands out its
 * in-memory fight manager.
 */
public final class CombatPlugin extends JavaPlugin implements EternalCombatApi {
	private final FightManagerImpl fightManager = new FightManagerImpl(Clock.systemUTC());

	@Override
	public void onEnable() {
		EternalCombatProvider.initialize(this);
	}

	@Override
	public void onDisable() {
		EternalCombatProvider.initialize(null);
	}

	@Override
	public FightManagerImpl getFightManager() {
		return fightManager;
	}
}
