// Stand-in for the Velocity API type com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier: a namespace:name channel.
package com.velocitypowered.api.proxy.messages;

import java.util.Objects;
import java.util.regex.Pattern;

public final class MinecraftChannelIdentifier implements ChannelIdentifier {
	private static final Pattern VALID = Pattern.compile("[a-z0-9/._-]+");

	private final String namespace;
	private final String name;

	private MinecraftChannelIdentifier(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public static MinecraftChannelIdentifier create(String namespace, String name) {
		if (namespace == null || namespace.isEmpty() || !VALID.matcher(namespace).matches()) {
			throw new IllegalArgumentException("namespace is not valid: " + namespace);
		}
		if (name == null || name.isEmpty() || !VALID.matcher(name).matches()) {
			throw new IllegalArgumentException("name is not valid: " + name);
		}
		return new MinecraftChannelIdentifier(namespace, name);
	}

	/** Parses "namespace:name", the form channels travel in. */
	public static MinecraftChannelIdentifier from(String identifier) {
		int colon = identifier.indexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("identifier does not contain a colon: " + identifier);
		}
		return create(identifier.substring(0, colon), identifier.substring(colon + 1));
	}

	@Override
	public String getId() {
		return namespace + ":" + name;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof MinecraftChannelIdentifier that
				&& namespace.equals(that.namespace) && name.equals(that.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespace, name);
	}

	@Override
	public String toString() {
		// Gives the bare namespace:name; Velocity's toString appends " (modern)" to it.
		return getId();
	}
}
