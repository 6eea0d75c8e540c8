// Stand-in for the Velocity API type com.velocitypowered.api.proxy.ConnectionRequestBuilder: a pending move of a player to a server.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

public interface ConnectionRequestBuilder {
	RegisteredServer getServer();

	/** Connects the player and ignores the outcome. */
	void fireAndForget();
}
