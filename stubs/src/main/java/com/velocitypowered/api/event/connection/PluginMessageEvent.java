// Stand-in for the Velocity API event com.velocitypowered.api.event.connection.PluginMessageEvent: a plugin message passing through the proxy.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.ChannelMessageSink;
import com.velocitypowered.api.proxy.messages.ChannelMessageSource;

import java.util.Arrays;
import java.util.Objects;

public final class PluginMessageEvent {
	private final ChannelMessageSource source;
	private final ChannelMessageSink target;
	private final ChannelIdentifier identifier;
	private final byte[] data;
	private ForwardResult result = ForwardResult.forward();

	public PluginMessageEvent(ChannelMessageSource source, ChannelMessageSink target,
			ChannelIdentifier identifier, byte[] data) {
		this.source = source;
		this.target = target;
		this.identifier = Objects.requireNonNull(identifier, "identifier");
		this.data = Objects.requireNonNull(data, "data").clone();
	}

	public ChannelMessageSource getSource() {
		return source;
	}

	public ChannelMessageSink getTarget() {
		return target;
	}

	public ChannelIdentifier getIdentifier() {
		return identifier;
	}

	/**
	 * Velocity's event also offers the data as streams (dataAsInputStream, dataAsDataStream); this
	 * stub gives only a copy of the byte array.
	 */
	public byte[] getData() {
		return data.clone();
	}

	public ForwardResult getResult() {
		return result;
	}

	public void setResult(ForwardResult result) {
		this.result = Objects.requireNonNull(result, "result");
	}

	@Override
	public String toString() {
		return "PluginMessageEvent{identifier=" + identifier + ", data=" + Arrays.toString(data)
				+ ", result=" + result + "}";
	}

	/** Whether the proxy still passes the message on to its target after the listeners ran. */
	public static final class ForwardResult {
		private static final ForwardResult ALLOWED = new ForwardResult(true);
		private static final ForwardResult DENIED = new ForwardResult(false);

		private final boolean allowed;

		private ForwardResult(boolean allowed) {
			this.allowed = allowed;
		}

		public boolean isAllowed() {
			return allowed;
		}

		public static ForwardResult forward() {
			return ALLOWED;
		}

		public static ForwardResult handled() {
			return DENIED;
		}

		@Override
		public String toString() {
			return allowed ? "forward to sink" : "handled message at proxy";
		}
	}
}
