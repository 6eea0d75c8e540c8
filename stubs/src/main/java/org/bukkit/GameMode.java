// Stand-in for the Paper API type org.bukkit.GameMode: only the members this project calls.
package org.bukkit;

/** The game modes of a player. */
public enum GameMode {
    SURVIVAL,
    CREATIVE,
    ADVENTURE,
    SPECTATOR
}
