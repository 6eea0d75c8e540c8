// Stand-in for the Paper API type org.bukkit.OfflinePlayer: only the members this project calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

/** A player the server knows, online or not. */
public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    boolean isOnline();

    /** The online player, or null when offline. */
    Player getPlayer();

    boolean hasPlayedBefore();

    /** Milliseconds since the epoch of the first join, 0 if never played. */
    long getFirstPlayed();

    /** Milliseconds since the epoch of the last time seen, 0 if never played. */
    long getLastPlayed();
}
