// Stand-in for the Paper API type org.bukkit.event.block.Action: only the members this project calls.
package org.bukkit.event.block;

/** What a player did in a {@link org.bukkit.event.player.PlayerInteractEvent}. */
public enum Action {
    /**
     * Bukkit also has LEFT_CLICK_AIR and RIGHT_CLICK_AIR, which this stub lacks.
     */
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_BLOCK,
    PHYSICAL
}
