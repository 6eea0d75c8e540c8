// Stand-in for a Paper server's offline player (CraftOfflinePlayer): a player known by id and name, not online.
package standin.server.player;

import java.util.Objects;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/** A player the server knows (or not) while it is offline: its name and first and last times played. */
public final class StandInOfflinePlayer implements OfflinePlayer {
    private final UUID uniqueId;
    private final String name;
    private final long firstPlayed;
    private final long lastPlayed;

    /** A player that has never played here (name may be null when only the id is known). */
    public StandInOfflinePlayer(UUID uniqueId, String name) {
        this(uniqueId, name, 0L, 0L);
    }

    public StandInOfflinePlayer(UUID uniqueId, String name, long firstPlayed, long lastPlayed) {
        this.uniqueId = Objects.requireNonNull(uniqueId, "uniqueId");
        this.name = name;
        this.firstPlayed = firstPlayed;
        this.lastPlayed = lastPlayed;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public boolean isOnline() {
        return getPlayer() != null;
    }

    @Override
    public Player getPlayer() {
        return Bukkit.getServer() == null ? null : Bukkit.getPlayer(uniqueId);
    }

    @Override
    public boolean hasPlayedBefore() {
        // Here only a first-played time above zero counts as played before; Paper looks for the
        // player's saved data.
        return firstPlayed > 0L;
    }

    @Override
    public long getFirstPlayed() {
        return firstPlayed;
    }

    @Override
    public long getLastPlayed() {
        return lastPlayed;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof OfflinePlayer player && uniqueId.equals(player.getUniqueId());
    }

    @Override
    public int hashCode() {
        return uniqueId.hashCode();
    }

    @Override
    public String toString() {
        return "StandInOfflinePlayer{" + name + ", " + uniqueId + "}";
    }
}
