// Stand-in for a Paper server behind a Velocity proxy: the proxy stand-in, with this server as its backends, joined to the messenger.
package standin.server;

import com.google.gson.JsonParser;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.proxy.StandInProxyServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

import standin.server.player.StandInPlayer;

/**
 * Started by the console line {@code proxy <server> [other servers...]}: a {@link StandInProxyServer} that knows this
 * stand-in server under each of those names (one server stands for every end), runs the plug-in's Velocity class (the
 * {@code main} of its velocity-plugin.json), and gets what the plug-in sends through players. Players land on the first
 * server when they join; when the proxy moves a player to another of the names, the player leaves and joins again on
 * the next tick, as a player does who changes servers.
 */
public final class StandInProxyLink {
    private final StandInServer server;
    private final StandInProxyServer proxy;
    private final String first;
    private final Map<UUID, String> serverOf = new ConcurrentHashMap<>();
    private final Set<UUID> moving = ConcurrentHashMap.newKeySet();
    private final Queue<Runnable> nextTick = new ConcurrentLinkedQueue<>();

    StandInProxyLink(StandInServer server, List<String> names) throws IOException, ReflectiveOperationException {
        if (names.isEmpty()) {
            throw new IllegalArgumentException("name at least one server");
        }
        this.server = server;
        this.proxy = new StandInProxyServer(server.getLogger());
        this.first = names.getFirst();
        for (String name : names) {
            proxy.registerServer(name, backend(name));
        }
        JavaPlugin plugin = server.getLoadedPlugin();
        URL description = plugin == null ? null : plugin.getClass().getClassLoader().getResource("velocity-plugin.json");
        if (description != null) {
            try (InputStream in = description.openStream()) {
                String main = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject().get("main").getAsString();
                proxy.loadPlugin(plugin.getClass().getClassLoader().loadClass(main));
            }
        }
        proxy.initialize();
        server.getMessenger().setRelay(this::relay);
        for (Player player : server.getOnlinePlayers()) {
            joined(player);
        }
        server.output().server("proxy started with the servers " + String.join(", ", names));
    }

    public StandInProxyServer proxy() {
        return proxy;
    }

    /** A player joined the stand-in server: on the proxy it lands on the first server (unless it is changing servers). */
    public void joined(Player player) {
        if (!moving.contains(player.getUniqueId()) && proxy.getPlayer(player.getUniqueId()).isEmpty()) {
            proxy.connectPlayer(player.getUniqueId(), player.getName(), first);
        }
    }

    /** A player left the stand-in server: it leaves the proxy (unless it is changing servers). */
    public void quit(Player player) {
        if (!moving.contains(player.getUniqueId())) {
            proxy.disconnectPlayer(player.getUniqueId());
            serverOf.remove(player.getUniqueId());
        }
    }

    /** The proxy moves the player to the named server (Velocity's /server command). */
    public void connect(Player player, String name) {
        com.velocitypowered.api.proxy.Player onProxy = proxy.getPlayer(player.getUniqueId())
                .orElseThrow(() -> new IllegalArgumentException(player.getName() + " is not on the proxy"));
        onProxy.createConnectionRequest(proxy.getServer(name)
                .orElseThrow(() -> new IllegalArgumentException("the proxy has no server " + name))).fireAndForget();
    }

    /** Runs the server changes the proxy started since the last tick. */
    void tick() {
        Runnable task;
        while ((task = nextTick.poll()) != null) {
            task.run();
        }
    }

    private void relay(Player source, String channel, byte[] message) {
        if (source != null) {
            proxy.serverOf(source.getUniqueId()).ifPresent(name ->
                    proxy.pluginMessageFromServer(name, source.getUniqueId(), channel, message));
        }
    }

    private StandInProxyServer.Backend backend(String name) {
        return new StandInProxyServer.Backend() {
            @Override
            public void pluginMessage(ChannelIdentifier channel, byte[] data) {
                // It comes in through the connection of a player the proxy has on this server.
                for (Player player : server.getOnlinePlayers()) {
                    if (name.equals(serverOf.get(player.getUniqueId()))) {
                        server.getMessenger().dispatchIncomingMessage(player, channel.getId(), data);
                        return;
                    }
                }
            }

            @Override
            public void playerConnected(com.velocitypowered.api.proxy.Player player) {
                String previous = serverOf.put(player.getUniqueId(), name);
                if (previous != null && !previous.equals(name)) {
                    nextTick.add(() -> move(player.getUniqueId(), name));
                }
            }
        };
    }

    private void move(UUID uuid, String name) {
        if (!(server.getPlayer(uuid) instanceof StandInPlayer player)) {
            return;
        }
        moving.add(uuid);
        try {
            server.output().server(player.getName() + " changes to the server " + name + " through the proxy");
            server.players().quit(player);
            server.players().join(player.getName(), false, null);
        } finally {
            moving.remove(uuid);
        }
    }
}
