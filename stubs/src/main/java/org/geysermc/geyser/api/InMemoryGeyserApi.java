// Stand-in for Geyser's own implementation of GeyserApi, in memory.
package org.geysermc.geyser.api;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.geysermc.cumulus.form.Form;
import org.geysermc.cumulus.form.impl.BedrockClients;

/**
 * The Bedrock players the stand-in server says joined; forms are passed on to their clients (BedrockClients), where they
 * wait for a console line.
 */
public final class InMemoryGeyserApi implements GeyserApi {
	private final Set<UUID> players = ConcurrentHashMap.newKeySet();

	/** A Bedrock player joined through Geyser. */
	public void addPlayer(UUID uuid) {
		players.add(uuid);
	}

	/** The player left: an open form goes with them. */
	public void removePlayer(UUID uuid) {
		if (players.remove(uuid)) {
			BedrockClients.close(uuid);
		}
	}

	@Override
	public boolean isBedrockPlayer(UUID uuid) {
		return players.contains(uuid);
	}

	@Override
	public boolean sendForm(UUID uuid, Form form) {
		return players.contains(uuid) && BedrockClients.show(uuid, form);
	}
}
