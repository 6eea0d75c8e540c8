/*
 * Decides whether a player is in combat by combining external combat plugins with its own timer.
 * Hitting tags both players with the same expiry time. A query asks each external provider in list
 * order and accepts the first definite answer. Only when every provider returns empty does it
 * check the internal timer, and an expired entry is dropped lazily during that check. The quit and
 * death handlers clear the internal tag, and they fire only once the instance is registered as a
 * Bukkit listener.
 */
package org.bralevan.axoprotectionblock.combat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class CombatTagManager implements Listener {

    private final ConfigManager configManager;
    private final List<CombatStateProvider> externalProviders;
    /**
     * Maps a player UUID to the epoch millisecond at which that player's internal tag ends.
     */
    private final Map<UUID, Long> taggedPlayers = new ConcurrentHashMap<>();

    public CombatTagManager(JavaPlugin plugin, ConfigManager configManager) {
        this.configManager = configManager;
        this.externalProviders = createExternalProviders(plugin);
    }

    public void tag(Player first, Player second) {
        if (!configManager.combatEnabled()) {
            return;
        }
        // Nulls and self-hits are ignored. Tagging again overwrites the stored expiry, so each new
        // hit restarts both timers.
        if (first == null || second == null || first.getUniqueId().equals(second.getUniqueId())) {
            return;
        }
        // With combatTagSeconds 15 and now = 1,000,000 ms, expiresAt = 1,015,000. The long literal
        // keeps the product in long arithmetic.
        long expiresAt = System.currentTimeMillis() + configManager.combatTagSeconds() * 1000L;
        taggedPlayers.put(first.getUniqueId(), expiresAt);
        taggedPlayers.put(second.getUniqueId(), expiresAt);
    }

    public boolean isTagged(Player player) {
        if (!configManager.combatEnabled()) {
            return false;
        }
        if (player == null) {
            return false;
        }
        // A definite false from a provider also ends the search, so the internal timer is then
        // ignored even if it has not expired.
        for (CombatStateProvider provider : externalProviders) {
            Optional<Boolean> externalState = provider.isInCombat(player);
            if (externalState.isPresent()) {
                return externalState.get();
            }
        }

        return isInternallyTagged(player);
    }

    private boolean isInternallyTagged(Player player) {
        Long expiresAt = taggedPlayers.get(player.getUniqueId());
        if (expiresAt == null) {
            return false;
        }
        // An expiry equal to the current millisecond already counts as expired. The two-argument
        // remove deletes the entry only if it still holds this value, so a tag renewed in the
        // meantime survives.
        if (expiresAt <= System.currentTimeMillis()) {
            taggedPlayers.remove(player.getUniqueId(), expiresAt);
            return false;
        }
        return true;
    }

    /**
     * Clears only the internal timer; tags held by external plugins stay as they are.
     */
    public void clear(Player player) {
        if (player != null) {
            taggedPlayers.remove(player.getUniqueId());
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

    /**
     * The JustCombat hook is always added and looks for its plugin on each query. EternalCombat is
     * added only if it is installed when this manager is built. List.copyOf makes the list
     * unmodifiable.
     */
    private List<CombatStateProvider> createExternalProviders(JavaPlugin plugin) {
        List<CombatStateProvider> providers = new ArrayList<>();
        providers.add(new JustCombatHook(plugin.getLogger()));

        CombatStateProvider eternalCombatProvider = createEternalCombatProvider(plugin.getLogger());
        if (eternalCombatProvider != null) {
            providers.add(eternalCombatProvider);
        }

        return List.copyOf(providers);
    }

    private CombatStateProvider createEternalCombatProvider(Logger logger) {
        if (Bukkit.getPluginManager().getPlugin(EternalCombatHook.PLUGIN_NAME) == null) {
            return null;
        }

        // Building the hook is where EternalCombat's API classes first have to load, so a
        // LinkageError there is caught, logged, and the provider is left out.
        try {
            return new EternalCombatHook(logger);
        } catch (LinkageError | RuntimeException exception) {
            logger.warning("EternalCombat esta instalado, pero no se pudo cargar su API: " + describe(exception));
            return null;
        }
    }

    private String describe(Throwable throwable) {
        String message = throwable.getMessage();
        // Falls back to the exception's simple class name when the message is null or blank.
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }
}
