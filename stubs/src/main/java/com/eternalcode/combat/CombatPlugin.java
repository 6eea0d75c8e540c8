// Stand-in for the EternalCombat plug-in class com.eternalcode.combat.CombatPlugin.
package com.eternalcode.combat;

import com.eternalcode.combat.fight.FightManagerImpl;

import java.time.Clock;
import java.time.Duration;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loaded by the stand-in server when EternalCombat is enabled by name; while enabled, EternalCombatProvider hands out its
 * in-memory fight manager. As EternalCombat does, a player hitting a player puts both in combat (20 s, its default).
 */
public final class CombatPlugin extends JavaPlugin implements EternalCombatApi, Listener {
	private final FightManagerImpl fightManager = new FightManagerImpl(Clock.systemUTC());

	@Override
	public void onEnable() {
		EternalCombatProvider.initialize(this);
		getServer().getPluginManager().registerEvents(this, this);
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onHit(EntityDamageByEntityEvent event) {
		if (event.getDamager() instanceof Player attacker && event.getEntity() instanceof Player victim) {
			fightManager.tag(attacker.getUniqueId(), Duration.ofSeconds(20));
			fightManager.tag(victim.getUniqueId(), Duration.ofSeconds(20));
		}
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
