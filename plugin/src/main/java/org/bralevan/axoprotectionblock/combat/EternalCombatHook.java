/*
 * Answers combat queries through EternalCombat's FightManager. Each query first calls resolve. It
 * looks up the plugin, and while the same enabled instance is still in place it reuses the cached
 * API and FightManager, fetching them again when it is not. Any absence or failure clears the
 * cache and yields an empty answer, so CombatTagManager moves on to the next source. Failure
 * warnings are logged once until a later successful resolve clears the flag. The activation
 * message is logged only once for the lifetime of this hook.
 */
package org.bralevan.axoprotectionblock.combat;

import com.eternalcode.combat.EternalCombatApi;
import com.eternalcode.combat.EternalCombatProvider;
import com.eternalcode.combat.fight.FightManager;

import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class EternalCombatHook implements CombatStateProvider {

    static final String PLUGIN_NAME = "EternalCombat";

    private final Logger logger;
    /**
     * Holds the plugin instance the cache was built from; it is compared by identity to spot a
     * reloaded or replaced plugin.
     */
    private Plugin plugin;
    private EternalCombatApi api;
    private FightManager fightManager;
    private boolean announced;
    private boolean warnedFailure;

    EternalCombatHook(Logger logger) {
        this.logger = logger;
    }

    @Override
    public String name() {
        return PLUGIN_NAME;
    }

    @Override
    public Optional<Boolean> isInCombat(Player player) {
        // An empty result means "unknown", not "not in combat".
        if (player == null || !resolve()) {
            return Optional.empty();
        }

        try {
            return Optional.of(fightManager.isInCombat(player.getUniqueId()));
        } catch (LinkageError | RuntimeException exception) {
            warnOnce("No se pudo consultar EternalCombat: " + describe(exception));
            // Clearing the cache forces the next query to resolve the API again instead of reusing
            // a broken reference.
            reset();
            return Optional.empty();
        }
    }

    private boolean resolve() {
        Plugin current = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
        if (current == null || !current.isEnabled()) {
            // Dropping the cached references here means a plugin that was disabled is never
            // queried through stale objects.
            reset();
            return false;
        }
        // A reload creates a new plugin instance, which fails this identity check and triggers a
        // fresh lookup.
        if (current == plugin && api != null && fightManager != null) {
            return true;
        }

        try {
            EternalCombatApi resolvedApi = EternalCombatProvider.provide();
            FightManager resolvedFightManager = resolvedApi.getFightManager();
            if (resolvedFightManager == null) {
                warnOnce("EternalCombat esta instalado, pero no devolvio FightManager.");
                reset();
                return false;
            }

            plugin = current;
            api = resolvedApi;
            fightManager = resolvedFightManager;
            // Resetting the flag lets a later failure be logged again after a period of working
            // normally.
            warnedFailure = false;
            if (!announced) {
                logger.info("Hook de combate activo: EternalCombat detecta jugadores en combate.");
                announced = true;
            }
            return true;
        } catch (LinkageError | RuntimeException exception) {
            warnOnce("EternalCombat esta instalado, pero su API no esta disponible: " + describe(exception));
            reset();
            return false;
        }
    }

    private void reset() {
        plugin = null;
        api = null;
        fightManager = null;
    }

    private void warnOnce(String message) {
        if (warnedFailure) {
            return;
        }
        logger.warning(message);
        warnedFailure = true;
    }

    private String describe(Throwable throwable) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? throwable.getClass().getSimpleName() : message;
    }
}
