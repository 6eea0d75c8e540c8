// Stand-in for the Velocity API type com.velocitypowered.api.proxy.server.RegisteredServer: a backend server the proxy knows.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.messages.ChannelMessageSink;

public interface RegisteredServer extends ChannelMessageSink {
	/** The name the server is registered under (the real API keeps it in ServerInfo). */
	String getName();
}
