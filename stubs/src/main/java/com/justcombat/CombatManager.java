// Stand-in for JustCombat's combat manager (JustCombatHook finds it by reflection: isInCombat(Player)): tags in memory.
package com.justcombat;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class CombatManager {
	private final Clock clock;
	private final Map<UUID, Instant> tags = new ConcurrentHashMap<>();

	public CombatManager(Clock clock) {
		this.clock = clock;
	}

	public boolean isInCombat(Player player) {
		Instant end = tags.get(player.getUniqueId());
		if (end == null) {
			return false;
		}
		if (!clock.instant().isBefore(end)) {
			tags.remove(player.getUniqueId(), end);
			return false;
		}
		return true;
	}

	/** Puts the player in combat for the duration (from now), as a hit does. */
	public void tag(UUID player, Duration duration) {
		tags.put(player, clock.instant().plus(duration));
	}

	public void untag(UUID player) {
		tags.remove(player);
	}
}
