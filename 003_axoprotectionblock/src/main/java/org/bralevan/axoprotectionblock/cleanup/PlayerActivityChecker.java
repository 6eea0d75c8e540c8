/*
 * Works out a player's display name and last activity time from the server's offline player
 * record, and measures inactivity in whole days. Callers pass in a map that they own and reuse
 * across calls, so each UUID is looked up only once. The resulting ActivitySnapshot reports
 * whether any activity time exists and whether the player has been away for at least a given
 * number of days.
 */
package org.bralevan.axoprotectionblock.cleanup;

import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

public final class PlayerActivityChecker {

    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    public ActivitySnapshot resolve(UUID playerId, String fallbackName, Map<UUID, ActivitySnapshot> cache) {
        // The map must be mutable. Once a UUID is cached, later calls get the stored snapshot and
        // their fallbackName is ignored.
        return cache.computeIfAbsent(playerId, ignored -> lookup(playerId, fallbackName));
    }

    private ActivitySnapshot lookup(UUID playerId, String fallbackName) {
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
        long lastSeenAt = resolveLastSeen(offlinePlayer);
        String resolvedName = offlinePlayer.getName();

        if (resolvedName == null || resolvedName.isBlank()) {
            // The name is chosen in order: the server's name, then a non-blank fallbackName, then
            // the UUID string.
            resolvedName = fallbackName == null || fallbackName.isBlank() ? playerId.toString() : fallbackName;
        }

        return new ActivitySnapshot(playerId, resolvedName, lastSeenAt);
    }

    private long resolveLastSeen(OfflinePlayer offlinePlayer) {
        // The later of last seen and last login wins. If neither is positive, the first-played
        // time is used, and anything negative becomes 0, which means unknown.
        long lastSeenAt = Math.max(offlinePlayer.getLastSeen(), offlinePlayer.getLastLogin());
        if (lastSeenAt <= 0L) {
            lastSeenAt = offlinePlayer.getFirstPlayed();
        }
        return Math.max(0L, lastSeenAt);
    }

    public record ActivitySnapshot(UUID playerId, String playerName, long lastSeenAt) {

        public boolean known() {
            return lastSeenAt > 0L;
        }

        public long inactiveDays(long nowMillis) {
            if (!known()) {
                return -1L;
            }
            // A clock behind lastSeenAt gives 0 rather than a negative value. Division rounds
            // down, so 2.5 days away counts as 2.
            long elapsedMillis = Math.max(0L, nowMillis - lastSeenAt);
            return elapsedMillis / MILLIS_PER_DAY;
        }

        public boolean isInactiveFor(long minimumDays, long nowMillis, boolean unknownPlayerInactive) {
            if (!known()) {
                // With no activity time, the caller's flag decides the result instead of a day
                // count.
                return unknownPlayerInactive;
            }
            return inactiveDays(nowMillis) >= minimumDays;
        }
    }
}
