// Stand-in for the connection of a Paper server to its proxy: where the plugin messages players send go.
package standin.server;

import org.bukkit.entity.Player;

/**
 * Takes the plugin messages a plug-in sends through a player (what a Paper server writes to the
 * player's connection, which the proxy reads). A proxy stand-in connects itself with
 * {@link StandInMessenger#setRelay}, and hands messages back to the server with
 * {@link StandInMessenger#dispatchIncomingMessage}.
 */
@FunctionalInterface
public interface PluginMessageRelay {
    void relay(Player source, String channel, byte[] message);
}
