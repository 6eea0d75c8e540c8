// Stand-in for the CraftEngine type net.momirealms.craftengine.core.util.Key: a namespace:value id ("minecraft" if none given).
package net.momirealms.craftengine.core.util;

public record Key(String namespace, String value) {
	public static final String DEFAULT_NAMESPACE = "minecraft";

	public static Key of(String namespace, String value) {
		return new Key(namespace, value);
	}

	public static Key of(String id) {
		int colon = id.indexOf(':');
		return colon < 0 ? new Key(DEFAULT_NAMESPACE, id) : new Key(id.substring(0, colon), id.substring(colon + 1));
	}

	public String asString() {
		return namespace + ":" + value;
	}

	/** Without the namespace when it is the default one. */
	public String asMinimalString() {
		return DEFAULT_NAMESPACE.equals(namespace) ? value : asString();
	}

	@Override
	public String toString() {
		return asString();
	}
}
