// Stand-in for the Velocity API type com.velocitypowered.api.proxy.messages.ChannelMessageSource: where a plugin message came from.
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSource {
}
