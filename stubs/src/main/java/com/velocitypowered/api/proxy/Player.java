// Stand-in for the Velocity API type com.velocitypowered.api.proxy.Player: a player connected to the proxy.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.UUID;

public interface Player extends ChannelMessageSource, ChannelMessageSink {
	UUID getUniqueId();

	String getUsername();

	ConnectionRequestBuilder createConnectionRequest(RegisteredServer server);
}
