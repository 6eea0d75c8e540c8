// Stand-in for the WorldGuard type com.sk89q.worldguard.domains.DefaultDomain: the players (by UUID or name) of a region.
package com.sk89q.worldguard.domains;

import com.sk89q.worldguard.LocalPlayer;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class DefaultDomain {
	private final Set<UUID> uniqueIds = new LinkedHashSet<>();
	private final Set<String> names = new LinkedHashSet<>();

	public void addPlayer(UUID uniqueId) {
		uniqueIds.add(uniqueId);
	}

	/** Names are kept in lower case, as WorldGuard does. */
	public void addPlayer(String name) {
		names.add(name.trim().toLowerCase(Locale.ROOT));
	}

	public Set<UUID> getUniqueIds() {
		return Collections.unmodifiableSet(uniqueIds);
	}

	public Set<String> getPlayers() {
		return Collections.unmodifiableSet(names);
	}

	public boolean contains(LocalPlayer player) {
		return uniqueIds.contains(player.getUniqueId())
				|| (player.getName() != null && names.contains(player.getName().toLowerCase(Locale.ROOT)));
	}

	@Override
	public String toString() {
		return "DefaultDomain{uuids=" + uniqueIds + ", names=" + names + "}";
	}
}
