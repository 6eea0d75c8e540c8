// Stand-in for the Paper API type org.bukkit.plugin.messaging.PluginMessageListener: only the members this project calls.
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Receives plugin messages of the channels it is registered for. */
public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
