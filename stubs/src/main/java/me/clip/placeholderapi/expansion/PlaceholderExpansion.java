// Stand-in for the PlaceholderAPI type me.clip.placeholderapi.expansion.PlaceholderExpansion: a hook that registers itself.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import me.clip.placeholderapi.PlaceholderHook;

public abstract class PlaceholderExpansion extends PlaceholderHook {
	public abstract String getIdentifier();

	public abstract String getAuthor();

	public abstract String getVersion();

	/** Whether the expansion stays registered across a PlaceholderAPI reload. */
	public boolean persist() {
		return false;
	}

	/** Registers the expansion; false if another one holds its identifier. */
	public boolean register() {
		return PlaceholderAPI.registerExpansion(this);
	}

	/** Unregisters the expansion; false if it was not registered. */
	public boolean unregister() {
		return PlaceholderAPI.unregisterExpansion(this);
	}
}
