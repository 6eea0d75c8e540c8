/*
 * Tracks combat tags as an expiry timestamp per player UUID in a concurrent map. tag() gives both
 * fighters the same deadline, isTagged() checks it and drops expired entries as it goes, and the
 * quit and death handlers clear the tag. Those handlers only fire once the class is registered as
 * a Bukkit listener.
 */
package org.bralevan.axoprotectionblock.combat;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class CombatTagManager implements Listener {

    private final ConfigManager configManager;
    private final Map<UUID, Long> taggedPlayers = new ConcurrentHashMap<>();

    public CombatTagManager(ConfigManager configManager) {
        this.configManager = configManager;
    }

    public void tag(Player first, Player second) {
        // Null players and self-damage never create a tag.
        if (first == null || second == null || first.getUniqueId().equals(second.getUniqueId())) {
            return;
        }

        // For example, a 15-second setting gives now plus 15000 ms. Tagging again overwrites the
        // old value, which extends the deadline.
        long expiresAt = System.currentTimeMillis() + configManager.combatTagSeconds() * 1000L;
        this.taggedPlayers.put(first.getUniqueId(), expiresAt);
        this.taggedPlayers.put(second.getUniqueId(), expiresAt);
    }

    public boolean isTagged(Player player) {
        if (player == null) {
            return false;
        }

        Long expiresAt = this.taggedPlayers.get(player.getUniqueId());
        if (expiresAt == null) {
            return false;
        }

        // An expiry equal to the current time already counts as expired.
        if (expiresAt <= System.currentTimeMillis()) {
            // The two-argument remove deletes the entry only if it still holds this expiry, so a
            // fresh tag written in between survives.
            this.taggedPlayers.remove(player.getUniqueId(), expiresAt);
            return false;
        }

        return true;
    }

    public void clear(Player player) {
        if (player != null) {
            this.taggedPlayers.remove(player.getUniqueId());
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        clear(event.getPlayer());
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        clear(event.getEntity());
    }
}
