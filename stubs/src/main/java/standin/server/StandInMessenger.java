// Stand-in for a Paper server's plugin messenger (org.bukkit.plugin.messaging.Messenger): channels and their listeners.
package standin.server;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

/**
 * The channels plug-ins registered: outgoing ones they may send on through a player, incoming
 * ones whose messages reach their listeners. What is sent goes to the {@link PluginMessageRelay}
 * a proxy stand-in connected (and is noted on the output either way).
 */
public final class StandInMessenger implements Messenger {
    private final Logger logger;
    private final Output output;
    private final Map<Plugin, Set<String>> outgoing = new ConcurrentHashMap<>();
    private final List<Incoming> incoming = new CopyOnWriteArrayList<>();
    private volatile PluginMessageRelay relay;

    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    public StandInMessenger(Logger logger, Output output) {
        this.logger = logger;
        this.output = output;
    }

    /** Connects the proxy side (null disconnects it). */
    public void setRelay(PluginMessageRelay relay) {
        this.relay = relay;
    }

    public PluginMessageRelay getRelay() {
        return relay;
    }

    @Override
    public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        validate(plugin, channel);
        outgoing.computeIfAbsent(plugin, key -> ConcurrentHashMap.newKeySet()).add(channel);
    }

    @Override
    public void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.remove(plugin);
    }

    @Override
    public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        validate(plugin, channel);
        if (listener == null) {
            throw new IllegalArgumentException("Listener cannot be null");
        }
        incoming.add(new Incoming(plugin, channel, listener));
    }

    @Override
    public void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(registration -> registration.plugin() == plugin);
    }

    /** Whether the plug-in registered this outgoing channel. */
    public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<String> channels = outgoing.get(plugin);
        return channels != null && channels.contains(channel);
    }

    /**
     * Sends a plugin message through a player (what {@code Player.sendPluginMessage} does): the
     * plug-in must have registered the outgoing channel.
     */
    public void send(Player source, Plugin plugin, String channel, byte[] message) {
        validate(plugin, channel);
        if (message == null) {
            throw new IllegalArgumentException("Message cannot be null");
        }
        if (!isOutgoingChannelRegistered(plugin, channel)) {
            throw new IllegalArgumentException("Plugin " + plugin.getName() + " is not registered to send on channel " + channel);
        }
        output.server("plugin message " + channel + " through " + (source == null ? "nobody" : source.getName())
                + " (" + message.length + " bytes)");
        PluginMessageRelay current = relay;
        if (current != null) {
            current.relay(source, channel, message.clone());
        }
    }

    /** Hands a message that came from the proxy to the listeners of its channel. */
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        for (Incoming registration : incoming) {
            if (!registration.channel().equals(channel) || !registration.plugin().isEnabled()) {
                continue;
            }
            try {
                registration.listener().onPluginMessageReceived(channel, source, message.clone());
            } catch (Throwable exception) {
                logger.log(Level.SEVERE, "Could not pass incoming plugin message on " + channel + " to "
                        + registration.plugin().getName(), exception);
            }
        }
    }

    /** The listened channels. */
    public Set<String> getIncomingChannels() {
        Set<String> channels = ConcurrentHashMap.newKeySet();
        for (Incoming registration : incoming) {
            channels.add(registration.channel());
        }
        return channels;
    }

    private static void validate(Plugin plugin, String channel) {
        if (plugin == null) {
            throw new IllegalArgumentException("Plugin cannot be null");
        }
        if (channel == null || channel.isEmpty()) {
            throw new IllegalArgumentException("Channel cannot be empty");
        }
        if (!channel.equals("BungeeCord") && channel.indexOf(':') <= 0) {
            throw new IllegalArgumentException("Channel must be namespaced (namespace:name): " + channel);
        }
    }
}
