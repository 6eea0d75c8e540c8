/*
 * Works out how long players have been away from the server, using Bukkit's offline-player data.
 * resolve fills the caller's map once per player, so later calls for the same UUID reuse the
 * stored snapshot. The cleanup checks then ask the snapshot whether the player has been inactive
 * long enough, with a caller-chosen answer for players who have no recorded time.
 */
package org.bralevan.axoprotectionblock.cleanup;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Resolves cached last-seen data for players.
 */
public final class PlayerActivityChecker {

    private static final long MILLIS_PER_DAY = 86_400_000L;

    public ActivitySnapshot resolve(UUID playerId, String fallbackName, Map<UUID, ActivitySnapshot> cache) {
        // The lookup runs only when the map has no entry for this UUID. The caller owns the map
        // and decides how long the cached snapshots stay valid.
        return cache.computeIfAbsent(playerId, ignored -> lookup(playerId, fallbackName));
    }

    private ActivitySnapshot lookup(UUID playerId, String fallbackName) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(playerId);
        long lastSeenAt = resolveLastSeen(player);
        String name = player.getName();
        // The display name falls back from the server's stored name to the given fallback name,
        // and then to the UUID string.
        if (name == null || name.isBlank()) {
            name = fallbackName == null || fallbackName.isBlank() ? playerId.toString() : fallbackName;
        }
        return new ActivitySnapshot(playerId, name, lastSeenAt);
    }

    private long resolveLastSeen(OfflinePlayer player) {
        long lastPlayed = player.getLastPlayed();
        // A value of zero or less means no last-played time, so the first-played time is used
        // instead. A result below zero is clamped to 0, which then counts as unknown.
        if (lastPlayed <= 0L) {
            lastPlayed = player.getFirstPlayed();
        }
        return Math.max(0L, lastPlayed);
    }

    public record ActivitySnapshot(UUID playerId, String playerName, long lastSeenAt) {

        public boolean known() {
            return lastSeenAt > 0L;
        }

        public long inactiveDays(long nowMillis) {
            if (!known()) {
                return -1L;
            }
            // A lastSeenAt after nowMillis gives 0 days, not a negative count. Whole days are
            // rounded down, so 2.5 days gives 2.
            long elapsed = Math.max(0L, nowMillis - lastSeenAt);
            return elapsed / MILLIS_PER_DAY;
        }

        public boolean isInactiveFor(long minimumDays, long nowMillis, boolean unknownPlayersInactive) {
            if (!known()) {
                // With no recorded time, the caller's flag decides the result, because no day
                // count exists to compare.
                return unknownPlayersInactive;
            }
            return inactiveDays(nowMillis) >= minimumDays;
        }
    }
}
