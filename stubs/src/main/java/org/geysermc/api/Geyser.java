// Stand-in for the Geyser type org.geysermc.api.Geyser: holds the loaded Geyser.
package org.geysermc.api;

import org.geysermc.geyser.api.GeyserApi;

public final class Geyser {
	private static volatile GeyserApi api;

	private Geyser() {
	}

	public static GeyserApi api() {
		return api;
	}

	/** Set when Geyser is enabled, null when it is disabled. */
	public static void set(GeyserApi loaded) {
		api = loaded;
	}
}
