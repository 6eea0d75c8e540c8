// Stand-in for the Velocity proxy itself (the real one is com.velocitypowered.proxy.VelocityServer), in memory.
package com.velocitypowered.proxy;

import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.proxy.ConnectionRequestBuilder;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelRegistrar;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads a Velocity plug-in class, dispatches events to its @Subscribe methods and relays plugin messages and player
 * connections between the backend servers registered with it.
 */
public final class StandInProxyServer implements ProxyServer {

	/** The end of a backend server: what the proxy hands it. */
	public interface Backend {
		/** A plugin message the proxy sends to this server. */
		void pluginMessage(ChannelIdentifier channel, byte[] data);

		/** A player the proxy has just moved onto this server. */
		void playerConnected(Player player);
	}

	private final Logger logger;
	private final Map<String, Server> servers = new LinkedHashMap<>();
	private final Map<UUID, ConnectedPlayer> players = new ConcurrentHashMap<>();
	private final Set<ChannelIdentifier> channels = ConcurrentHashMap.newKeySet();
	private final List<Object> listeners = new CopyOnWriteArrayList<>();
	private final ChannelRegistrar registrar = new ChannelRegistrar() {
		@Override
		public void register(ChannelIdentifier... identifiers) {
			channels.addAll(List.of(identifiers));
		}
	};

	public StandInProxyServer(Logger logger) {
		this.logger = logger;
	}

	// ----- what the plug-ins see -----

	@Override
	public Optional<Player> getPlayer(UUID uuid) {
		return Optional.ofNullable(players.get(uuid));
	}

	@Override
	public synchronized Optional<RegisteredServer> getServer(String name) {
		return Optional.ofNullable(servers.get(name.toLowerCase(Locale.ROOT)));
	}

	@Override
	public synchronized Collection<RegisteredServer> getAllServers() {
		return List.copyOf(servers.values());
	}

	@Override
	public ChannelRegistrar getChannelRegistrar() {
		return registrar;
	}

	// ----- what the stand-in server drives -----

	public synchronized RegisteredServer registerServer(String name, Backend backend) {
		Server server = new Server(name, backend);
		servers.put(name.toLowerCase(Locale.ROOT), server);
		return server;
	}

	/**
	 * Builds a Velocity plug-in the way the proxy does: its constructor marked with @Inject gets this proxy and a
	 * logger, then the instance listens for events.
	 */
	public Object loadPlugin(Class<?> pluginClass) throws ReflectiveOperationException {
		Constructor<?> constructor = null;
		for (Constructor<?> candidate : pluginClass.getDeclaredConstructors()) {
			if (candidate.isAnnotationPresent(com.google.inject.Inject.class)
					|| (constructor == null && candidate.getParameterCount() == 0)) {
				constructor = candidate;
			}
		}
		if (constructor == null) {
			throw new NoSuchMethodException(pluginClass.getName() + " has no @Inject constructor");
		}
		Class<?>[] types = constructor.getParameterTypes();
		Object[] arguments = new Object[types.length];
		for (int index = 0; index < types.length; index++) {
			if (types[index] == ProxyServer.class) {
				arguments[index] = this;
			} else if (types[index] == Logger.class) {
				arguments[index] = Logger.getLogger(pluginClass.getSimpleName());
			} else {
				throw new IllegalArgumentException("cannot inject " + types[index].getName());
			}
		}
		constructor.setAccessible(true);
		Object plugin = constructor.newInstance(arguments);
		listeners.add(plugin);
		return plugin;
	}

	/** The proxy has started: every plug-in gets its ProxyInitializeEvent. */
	public void initialize() {
		fire(new ProxyInitializeEvent());
	}

	/**
	 * Listeners run at once on the calling thread and the event comes back as it is, where
	 * Velocity's EventManager.fire returns a CompletableFuture.
	 */
	public <E> E fire(E event) {
		for (Object listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (!method.isAnnotationPresent(Subscribe.class) || method.getParameterCount() != 1
						|| !method.getParameterTypes()[0].isInstance(event)) {
					continue;
				}
				try {
					method.invoke(listener, event);
				} catch (InvocationTargetException exception) {
					logger.log(Level.WARNING, "Listener " + method + " failed", exception.getCause());
				} catch (IllegalAccessException exception) {
					logger.log(Level.WARNING, "Listener " + method + " is not accessible", exception);
				}
			}
		}
		return event;
	}

	/** A player logs in to the proxy and lands on the named server. */
	public Player connectPlayer(UUID uuid, String username, String serverName) {
		ConnectedPlayer player = new ConnectedPlayer(uuid, username);
		players.put(uuid, player);
		getServer(serverName).ifPresent(server -> player.createConnectionRequest(server).fireAndForget());
		return player;
	}

	public void disconnectPlayer(UUID uuid) {
		// Fires no DisconnectEvent, unlike Velocity.
		players.remove(uuid);
	}

	/** The name of the server the player is on, if the player is on the proxy and on a server. */
	public Optional<String> serverOf(UUID uuid) {
		ConnectedPlayer player = players.get(uuid);
		Server server = player == null ? null : player.server;
		return Optional.ofNullable(server == null ? null : server.name);
	}

	/**
	 * A backend server sends a plugin message through one of its players' connections. Messages on channels no
	 * plug-in registered go on to the player's client untouched; the others pass through the plug-ins first, and
	 * only reach the client if none handled them. The BungeeCord channel the proxy answers itself, as Velocity does
	 * (its bungee-plugin-message-channel): "Connect" moves the player to the named server; then null is returned.
	 */
	public PluginMessageEvent pluginMessageFromServer(String serverName, UUID viaPlayer, String channel, byte[] data) {
		Server source = (Server) getServer(serverName)
				.orElseThrow(() -> new IllegalArgumentException("unknown server " + serverName));
		ConnectedPlayer player = players.get(viaPlayer);
		if (player == null) {
			throw new IllegalArgumentException("no player " + viaPlayer + " on the proxy");
		}
		if (channel.equals("BungeeCord") || channel.equals("bungeecord:main")) {
			try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
				// Only Connect is acted on; other subchannels are dropped without a reply, where
				// Velocity also answers ones such as PlayerCount, GetServers and Forward.
				if (in.readUTF().equals("Connect")) {
					getServer(in.readUTF()).ifPresent(target -> player.createConnectionRequest(target).fireAndForget());
				}
			} catch (IOException exception) {
				logger.log(Level.WARNING, "Bad BungeeCord message from " + player.username, exception);
			}
			return null;
		}
		ChannelIdentifier identifier = MinecraftChannelIdentifier.from(channel);
		PluginMessageEvent event = new PluginMessageEvent(new Connection(player, source), player, identifier, data);
		if (channels.contains(identifier)) {
			fire(event);
		}
		if (event.getResult().isAllowed()) {
			player.sendPluginMessage(identifier, data);
		}
		return event;
	}

	private final class Server implements RegisteredServer {
		private final String name;
		private final Backend backend;

		private Server(String name, Backend backend) {
			this.name = name;
			this.backend = backend;
		}

		@Override
		public String getName() {
			return name;
		}

		@Override
		public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
			// Like Velocity, a server with nobody on it has no connection to carry the message.
			boolean occupied = players.values().stream().anyMatch(player -> player.server == this);
			if (!occupied) {
				return false;
			}
			backend.pluginMessage(identifier, data.clone());
			return true;
		}

		@Override
		public String toString() {
			return "RegisteredServer{" + name + "}";
		}
	}

	/** A player's connection to a backend server: what a message that server sends comes from. */
	private record Connection(ConnectedPlayer player, Server server) implements ServerConnection {
	}

	private final class ConnectedPlayer implements Player {
		private final UUID uuid;
		private final String username;
		private final List<String> clientMessages = new CopyOnWriteArrayList<>();
		private volatile Server server;

		private ConnectedPlayer(UUID uuid, String username) {
			this.uuid = uuid;
			this.username = username;
		}

		@Override
		public UUID getUniqueId() {
			return uuid;
		}

		@Override
		public String getUsername() {
			return username;
		}

		@Override
		public ConnectionRequestBuilder createConnectionRequest(RegisteredServer target) {
			Server destination = (Server) target;
			return new ConnectionRequestBuilder() {
				@Override
				public RegisteredServer getServer() {
					return destination;
				}

				@Override
				public void fireAndForget() {
					// No ServerPreConnectEvent or ServerConnectedEvent is fired, unlike Velocity,
					// so listeners cannot stop or redirect the move.
					if (server == destination || !players.containsKey(uuid)) {
						return;
					}
					server = destination;
					logger.info(username + " -> " + destination.getName());
					destination.backend.playerConnected(ConnectedPlayer.this);
				}
			};
		}

		/** Plugin messages reach the player's client: the stand-in keeps the channel names it got. */
		@Override
		public boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data) {
			clientMessages.add(identifier.getId());
			return true;
		}

		@Override
		public String toString() {
			return "Player{" + username + ", " + uuid + ", server=" + (server == null ? "-" : server.getName())
					+ ", client messages=" + new ArrayList<>(clientMessages) + "}";
		}
	}
}
