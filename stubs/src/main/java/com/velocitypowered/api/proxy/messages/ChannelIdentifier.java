// Stand-in for the Velocity API type com.velocitypowered.api.proxy.messages.ChannelIdentifier: the name of a plugin message channel.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
	String getId();
}
