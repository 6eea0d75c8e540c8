// Stand-in for the JustCombat plug-in class, which JustCombatHook reaches by reflection only.
package com.justcombat;

import java.time.Clock;
import java.time.Duration;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The hook looks up the plug-in named "JustCombat" and calls its public getCombatManager(); the stand-in server loads this
 * class when JustCombat is enabled by name. As JustCombat does, a player hitting a player puts both in combat (15 s).
 */
public final class JustCombat extends JavaPlugin implements Listener {
	private final CombatManager combatManager = new CombatManager(Clock.systemUTC());

	@Override
	public void onEnable() {
		getServer().getPluginManager().registerEvents(this, this);
	}

	@EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
	public void onHit(EntityDamageByEntityEvent event) {
		if (event.getDamager() instanceof Player attacker && event.getEntity() instanceof Player victim) {
			combatManager.tag(attacker.getUniqueId(), Duration.ofSeconds(15));
			combatManager.tag(victim.getUniqueId(), Duration.ofSeconds(15));
		}
	}

	public CombatManager getCombatManager() {
		return combatManager;
	}
}
