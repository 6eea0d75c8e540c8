/*
 * Answers combat queries from JustCombat through reflection alone, with no compile-time dependency
 * on it. On each query, resolve finds the enabled plugin. It calls its getCombatManager method and
 * looks up isInCombat(Player) on the returned object, caching both while the same plugin instance
 * stays in place. The cached method is then invoked for the player. Anything that is not a
 * Boolean, or any exception, yields an empty answer, and an exception also clears the cache.
 * Warnings are shown once until a successful resolve.
 */
package org.bralevan.axoprotectionblock.combat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

final class JustCombatHook implements CombatStateProvider {

    private static final String PLUGIN_NAME = "JustCombat";

    private final Logger logger;
    private Plugin plugin;
    /**
     * Reflective target and method, kept only together with the plugin instance they were resolved
     * from.
     */
    private Object combatManager;
    private Method isInCombatMethod;
    private boolean announced;
    private boolean warnedFailure;

    JustCombatHook(Logger logger) {
        this.logger = logger;
    }

    @Override
    public String name() {
        return PLUGIN_NAME;
    }

    @Override
    public Optional<Boolean> isInCombat(Player player) {
        if (player == null || !resolve()) {
            return Optional.empty();
        }

        try {
            Object result = isInCombatMethod.invoke(combatManager, player);
            // A null or non-Boolean return counts as unknown rather than false.
            return result instanceof Boolean inCombat ? Optional.of(inCombat) : Optional.empty();
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            warnOnce("No se pudo consultar JustCombat: " + describe(exception));
            reset();
            return Optional.empty();
        }
    }

    private boolean resolve() {
        Plugin current = Bukkit.getPluginManager().getPlugin(PLUGIN_NAME);
        if (current == null || !current.isEnabled()) {
            reset();
            return false;
        }
        if (current == plugin && combatManager != null && isInCombatMethod != null) {
            return true;
        }

        try {
            // getMethod finds only public methods, including inherited ones, on the plugin's
            // runtime class.
            Method getCombatManager = current.getClass().getMethod("getCombatManager");
            Object manager = getCombatManager.invoke(current);
            if (manager == null) {
                warnOnce("JustCombat está instalado, pero no devolvió CombatManager.");
                reset();
                return false;
            }

            // The lookup needs an exact single Player parameter. setAccessible lets invoke work
            // even when the manager's class itself is not public. If it throws a runtime
            // exception, the catch below handles it.
            Method method = manager.getClass().getMethod("isInCombat", Player.class);
            method.setAccessible(true);
            plugin = current;
            combatManager = manager;
            isInCombatMethod = method;
            warnedFailure = false;
            if (!announced) {
                logger.info("Hook de combate activo: JustCombat tiene prioridad para detectar jugadores en combate.");
                announced = true;
            }
            return true;
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException | RuntimeException exception) {
            warnOnce("JustCombat está instalado, pero su API no es compatible: " + describe(exception));
            reset();
            return false;
        }
    }

    private void reset() {
        plugin = null;
        combatManager = null;
        isInCombatMethod = null;
    }

    private void warnOnce(String message) {
        if (warnedFailure) {
            return;
        }
        logger.warning(message);
        warnedFailure = true;
    }

    /**
     * An InvocationTargetException is unwrapped, so the log shows the exception thrown inside
     * JustCombat rather than the reflective wrapper.
     */
    private String describe(Exception exception) {
        Throwable cause = exception instanceof InvocationTargetException invocation && invocation.getCause() != null
            ? invocation.getCause()
            : exception;
        String message = cause.getMessage();
        return message == null || message.isBlank() ? cause.getClass().getSimpleName() : message;
    }
}
