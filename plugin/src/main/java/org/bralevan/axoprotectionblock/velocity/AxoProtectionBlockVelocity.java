/*
 * Relays messages on one custom plugin channel between the backend servers behind a Velocity
 * proxy. The channel is registered when the proxy starts. Each message on it is then claimed by
 * this plugin, accepted only from a backend server, and decoded by a leading subchannel string.
 * That string selects one of four actions: forward a payload to one named server, move a player to
 * a server, broadcast a payload, or resend unknown messages unchanged to every server.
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
import java.io.EOFException;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;

@Plugin(
    id = "axoprotectionblock",
    name = "AxoProtectionBlock",
    version = "6.0.8",
    description = "AxoProtectionBlock Velocity Cross-Server Relay & Synchronization",
    authors = {"BraleVan"}
)
public final class AxoProtectionBlockVelocity {

    private final ProxyServer server;
    private final Logger logger;
    private static final ChannelIdentifier LEGACY_IDENTIFIER = MinecraftChannelIdentifier.create("axopb", "cross_server");

    @Inject
    public AxoProtectionBlockVelocity(ProxyServer server, Logger logger) {
        this.server = server;
        this.logger = logger;
    }

    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        server.getChannelRegistrar().register(LEGACY_IDENTIFIER);
        logger.info("[AxoProtectionBlock] Velocity Cross-Server Relay & Network Sync inicializado con éxito.");
    }

    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        ChannelIdentifier id = event.getIdentifier();
        if (!LEGACY_IDENTIFIER.equals(id)) {
            return;
        }

        // Marked handled before the source check, so the proxy never passes this channel's traffic
        // on by itself, even when the message is dropped below.
        event.setResult(PluginMessageEvent.ForwardResult.handled());

        // Only backend server connections may issue relay commands; messages arriving from a
        // player's client stop here.
        if (!(event.getSource() instanceof ServerConnection)) {
            return;
        }

        // Strings are read with readUTF, so senders must write each one with a two-byte length
        // prefix, as DataOutputStream.writeUTF does.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(event.getData()))) {
            String subchannel = in.readUTF();

            if (subchannel.equalsIgnoreCase("ForwardToServer")) {
                String targetServerName = in.readUTF();
                int length = in.readInt();
                // A ByteArrayInputStream reports exactly the bytes left, so a declared length of
                // 10 with 6 bytes remaining throws here before any array is allocated.
                if (length < 0 || length > in.available()) {
                    throw new EOFException("Longitud de payload inválida: " + length);
                }
                byte[] payload = new byte[length];
                in.readFully(payload);

                // An unknown server name drops the message silently; only the inner payload is
                // sent, not the envelope.
                server.getServer(targetServerName).ifPresent(targetServer -> {
                    targetServer.sendPluginMessage(id, payload);
                });
            } else if (subchannel.equalsIgnoreCase("Connect") || subchannel.equalsIgnoreCase("ConnectOther")) {
                String playerUuidStr = in.readUTF();
                String targetServerName = in.readUTF();

                // A malformed UUID string throws IllegalArgumentException, which the catch below
                // logs.
                UUID playerUuid = UUID.fromString(playerUuidStr);
                Optional<Player> player = server.getPlayer(playerUuid);
                Optional<RegisteredServer> targetServer = server.getServer(targetServerName);

                if (player.isPresent() && targetServer.isPresent()) {
                    // fireAndForget reports no result, so a failed connection attempt goes
                    // unnoticed here.
                    player.get().createConnectionRequest(targetServer.get()).fireAndForget();
                }
            } else if (subchannel.equalsIgnoreCase("Broadcast")) {
                int length = in.readInt();
                if (length < 0 || length > in.available()) {
                    throw new EOFException("Longitud de payload inválida: " + length);
                }
                byte[] payload = new byte[length];
                in.readFully(payload);

                // Every registered server receives the payload, including the one that sent it.
                server.getAllServers().forEach(targetServer -> {
                    targetServer.sendPluginMessage(id, payload);
                });
            } else {
                // Reenviar el mensaje crudo a todos los servidores si es de otro subcanal
                server.getAllServers().forEach(targetServer -> {
                    // The whole original message, subchannel string included, is resent.
                    targetServer.sendPluginMessage(id, event.getData());
                });
            }
        } catch (Exception e) {
            // Any decoding failure only logs the exception message; the message stays handled and
            // is not relayed.
            logger.warning("[AxoProtectionBlock] Error procesando PluginMessage en Velocity: " + e.getMessage());
        }
    }
}
