// Stand-in for the Velocity API type com.velocitypowered.api.proxy.ServerConnection: a player's connection to a backend server, the source of the plugin messages that server sends.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

public interface ServerConnection extends ChannelMessageSource {
}
