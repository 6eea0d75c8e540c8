// Stand-in for the Velocity API type com.velocitypowered.api.proxy.messages.ChannelMessageSink: something that can be sent plugin messages.
package com.velocitypowered.api.proxy.messages;

public interface ChannelMessageSink {
	boolean sendPluginMessage(ChannelIdentifier identifier, byte[] data);
}
