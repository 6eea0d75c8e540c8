// Stand-in for the Paper API type org.bukkit.plugin.messaging.PluginMessageRecipient: only the members this project calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface PluginMessageRecipient {
	void sendPluginMessage(Plugin source, String channel, byte[] message);
}
