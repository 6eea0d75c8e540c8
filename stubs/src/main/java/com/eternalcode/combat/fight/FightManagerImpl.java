// Stand-in for EternalCombat's own com.eternalcode.combat.fight.FightManagerImpl: combat tags with an end time, in memory.
package com.eternalcode.combat.fight;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class FightManagerImpl implements FightManager {
	private final Clock clock;
	private final Map<UUID, Instant> tags = new ConcurrentHashMap<>();

	public FightManagerImpl(Clock clock) {
		this.clock = clock;
	}

	@Override
	public boolean isInCombat(UUID player) {
		Instant end = tags.get(player);
		if (end == null) {
			return false;
		}
		if (!clock.instant().isBefore(end)) {
			tags.remove(player, end);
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
