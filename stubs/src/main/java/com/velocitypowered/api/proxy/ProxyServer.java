// Stand-in for the Velocity API type com.velocitypowered.api.proxy.ProxyServer: what the proxy hands its plug-ins.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Collection;
import java.util.Optional;
import java.util.UUID;

public interface ProxyServer {
	Optional<Player> getPlayer(UUID uuid);

	Optional<RegisteredServer> getServer(String name);

	Collection<RegisteredServer> getAllServers();

	ChannelRegistrar getChannelRegistrar();
}
