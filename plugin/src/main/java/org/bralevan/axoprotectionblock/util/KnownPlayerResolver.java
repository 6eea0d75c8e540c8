/*
 * Looks up a player by name or UUID text among the server's known offline and online players. A
 * looser second pass handles Bedrock players who carry a Floodgate username prefix. resolve
 * gathers the candidates and reads the prefix. find does the matching and can also be called
 * directly with any player collection and prefix.
 */
package org.bralevan.axoprotectionblock.util;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class KnownPlayerResolver {
    private KnownPlayerResolver() {
    }

    public static OfflinePlayer resolve(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }
        // Keyed by UUID so each player appears once. Online entries are added second and replace
        // the offline object for the same UUID, while the LinkedHashMap keeps that UUID's first
        // position.
        Map<UUID, OfflinePlayer> players = new LinkedHashMap<>();
        for (OfflinePlayer player : Bukkit.getOfflinePlayers()) {
            players.put(player.getUniqueId(), player);
        }
        for (OfflinePlayer player : Bukkit.getOnlinePlayers()) {
            players.put(player.getUniqueId(), player);
        }
        // Defaults to a dot; when a plugin named floodgate is loaded as a JavaPlugin, its
        // username-prefix setting replaces the default.
        String prefix = ".";
        Plugin floodgate = Bukkit.getPluginManager().getPlugin("floodgate");
        if (floodgate instanceof JavaPlugin plugin) {
            prefix = plugin.getConfig().getString("username-prefix", ".");
        }
        return find(input, players.values(), prefix);
    }

    static OfflinePlayer find(String input, Collection<? extends OfflinePlayer> players, String prefix) {
        if (input == null || input.isBlank()) {
            return null;
        }
        String requested = input.trim();
        // Exact pass compares case-insensitively against the name or the full UUID string, and the
        // first match in iteration order wins.
        for (OfflinePlayer player : players) {
            if (requested.equalsIgnoreCase(player.getName()) || requested.equalsIgnoreCase(player.getUniqueId().toString())) {
                return player;
            }
        }
        // Fall back to Bedrock (Floodgate) players, ignoring the username prefix; ambiguous matches yield null
        OfflinePlayer match = null;
        for (OfflinePlayer player : players) {
            String name = player.getName();
            if (name == null) {
                continue;
            }
            // A candidate takes part only if its name starts with the prefix or the high 64 bits
            // of its UUID are zero.
            boolean prefixed = prefix != null && !prefix.isEmpty() && name.startsWith(prefix);
            boolean bedrockUuid = player.getUniqueId().getMostSignificantBits() == 0L;
            if (!prefixed && !bedrockUuid) {
                continue;
            }
            // The prefix is stripped from both sides, and spaces count as underscores with case
            // ignored; for example, with prefix "." the stored name ".Steve Two" and the query
            // "steve_two" both normalize to "steve_two".
            String alias = prefixed ? name.substring(prefix.length()) : name;
            String query = prefix != null && !prefix.isEmpty() && requested.startsWith(prefix)
                    ? requested.substring(prefix.length())
                    : requested;
            if (!normalize(alias).equals(normalize(query))) {
                continue;
            }
            // The same UUID matching twice is not treated as ambiguous; only a second, distinct
            // player makes the lookup return null.
            if (match != null && !match.getUniqueId().equals(player.getUniqueId())) {
                return null;
            }
            match = player;
        }
        return match;
    }

    private static String normalize(String value) {
        return value.replace(' ', '_').toLowerCase(Locale.ROOT);
    }
}
