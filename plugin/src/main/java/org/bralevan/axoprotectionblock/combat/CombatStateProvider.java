package org.bralevan.axoprotectionblock.combat;

import java.util.Optional;

import org.bukkit.entity.Player;

/**
 * Proveedor externo de combate. Devuelve un valor definitivo cuando conoce al jugador
 * o un estado vacio para que el gestor interno aplique su temporizador.
 */
interface CombatStateProvider {

    String name();

    /**
     * A present value, even false, is final for the caller. Only an empty value lets the internal
     * timer decide.
     */
    Optional<Boolean> isInCombat(Player player);
}
