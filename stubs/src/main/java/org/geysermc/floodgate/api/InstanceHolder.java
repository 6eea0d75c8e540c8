// Stand-in for the Floodgate type org.geysermc.floodgate.api.InstanceHolder: holds the loaded Floodgate.
package org.geysermc.floodgate.api;

public final class InstanceHolder {
	private static volatile FloodgateApi api;

	private InstanceHolder() {
	}

	public static FloodgateApi getApi() {
		return api;
	}

	/** Set when Floodgate is enabled, null when it is disabled. */
	public static void set(FloodgateApi loaded) {
		api = loaded;
	}
}
