// Stand-in for the PlaceholderAPI type me.clip.placeholderapi.PlaceholderAPI: registered expansions and setPlaceholders.
package me.clip.placeholderapi;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * Keeps the registered expansions and replaces %identifier_params% in texts by what they answer.
 */
public final class PlaceholderAPI {
	private static final Pattern PLACEHOLDER = Pattern.compile("%([^%_\\s]+)_([^%]*)%");
	private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

	private PlaceholderAPI() {
	}

	public static boolean registerExpansion(PlaceholderExpansion expansion) {
		String identifier = expansion.getIdentifier();
		if (identifier == null || identifier.isBlank()) {
			return false;
		}
		return EXPANSIONS.putIfAbsent(identifier.toLowerCase(Locale.ROOT), expansion) == null;
	}

	public static boolean unregisterExpansion(PlaceholderExpansion expansion) {
		String identifier = expansion.getIdentifier();
		return identifier != null && EXPANSIONS.remove(identifier.toLowerCase(Locale.ROOT), expansion);
	}

	/** Replaces every %identifier_params% whose expansion is registered and answers; the others stay. */
	public static String setPlaceholders(OfflinePlayer player, String text) {
		if (text == null || text.indexOf('%') < 0) {
			return text;
		}
		Matcher matcher = PLACEHOLDER.matcher(text);
		StringBuilder out = new StringBuilder();
		while (matcher.find()) {
			PlaceholderExpansion expansion = EXPANSIONS.get(matcher.group(1).toLowerCase(Locale.ROOT));
			String value = expansion == null ? null : expansion.onRequest(player, matcher.group(2));
			matcher.appendReplacement(out, Matcher.quoteReplacement(value == null ? matcher.group() : value));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	public static String setPlaceholders(Player player, String text) {
		return setPlaceholders((OfflinePlayer) player, text);
	}
}
