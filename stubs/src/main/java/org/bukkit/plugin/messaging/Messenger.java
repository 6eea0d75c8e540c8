// Stand-in for the Paper API type org.bukkit.plugin.messaging.Messenger: only the members this project calls.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** The plugin-message channels plug-ins send on and listen to. */
public interface Messenger {
    void registerOutgoingPluginChannel(Plugin plugin, String channel);

    /** Removes every outgoing channel of the plug-in. */
    void unregisterOutgoingPluginChannel(Plugin plugin);

    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);

    /** Removes every incoming channel listener of the plug-in. */
    void unregisterIncomingPluginChannel(Plugin plugin);
}
