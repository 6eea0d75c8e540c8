/*
 * Relays plugin messages on the axopb:cross_server channel between backend servers through a
 * Velocity proxy. The channel is registered when the proxy starts. Every message on it is marked
 * handled, so Velocity does not pass it on, and only messages from a backend server connection are
 * parsed. The payload starts with a UTF subchannel name: ForwardToServer re-sends a
 * length-prefixed byte block to a named server, and Connect or ConnectOther sends a player, given
 * by UUID string, to a named server. Read errors are logged rather than thrown.
 */
package org.bralevan.axoprotectionblock.velocity;

import com.google.inject.Inject;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

@Plugin(
        id = "axoprotectionblock",
        name = "AxoProtectionBlock",
        version = "5.0.0",
        description = "AxoProtectionBlock Velocity Cross-Server Relay",
        authors = {"ExampleDev"}
)
public final class AxoVelocityPlugin {

    // Backend servers must use the same namespace and path, axopb and cross_server, or their
    // messages never reach the relay.
    public static final ChannelIdentifier IDENTIFIER = MinecraftChannelIdentifier.create("axopb", "cross_server");

    private final ProxyServer server;
    private final Logger logger;

    @Inject
    public AxoVelocityPlugin(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Velocity only exchanges plugin messages on channels registered with its channel
        // registrar, so this must run before any relay can happen.
        server.getChannelRegistrar().register(IDENTIFIER);
        logger.info("AxoProtectionBlock Velocity Cross-Server Relay cargado exitosamente.");
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!event.getIdentifier().equals(IDENTIFIER)) {
            return;
        }

        // The result is set before the source check, so messages a player sends on this channel
        // are also swallowed rather than forwarded.
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        // Only a backend server connection may trigger forwarding or player moves; data from any
        // other source stops here.
        if (!(event.getSource() instanceof ServerConnection)) {
            return;
        }

        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(event.getData()))) {
            String subchannel = in.readUTF();

            if ("ForwardToServer".equalsIgnoreCase(subchannel)) {
                String targetServerName = in.readUTF();
                // The length prefix sets the array size; a negative value makes the allocation
                // throw, and a value larger than the remaining data makes readFully hit end of
                // stream, and both land in the catch below.
                int length = in.readInt();
                byte[] payload = new byte[length];
                in.readFully(payload);

                Optional<RegisteredServer> targetServer = server.getServer(targetServerName);
                // An unknown server name drops the payload without logging.
                if (targetServer.isPresent()) {
                    targetServer.get().sendPluginMessage(IDENTIFIER, payload);
                }
            } else if ("Connect".equalsIgnoreCase(subchannel) || "ConnectOther".equalsIgnoreCase(subchannel)) {
                String playerUuidStr = in.readUTF();
                String targetServerName = in.readUTF();

                // A malformed UUID string throws IllegalArgumentException, which the catch below
                // logs.
                Optional<Player> optionalPlayer = server.getPlayer(UUID.fromString(playerUuidStr));
                Optional<RegisteredServer> optionalTarget = server.getServer(targetServerName);

                if (optionalPlayer.isPresent() && optionalTarget.isPresent()) {
                    // fireAndForget starts the switch without waiting for it or reporting whether
                    // it succeeded.
                    optionalPlayer.get().createConnectionRequest(optionalTarget.get()).fireAndForget();
                }
            }
        } catch (Exception e) {
            logger.warning("Error procesando mensaje PluginMessage en Velocity: " + e.getMessage());
        }
    }
}
