// Stand-in for the Paper API type org.bukkit.boss.BarColor: only the members this project calls.
package org.bukkit.boss;

/** Boss bar colours. */
public enum BarColor {
    PINK,
    BLUE,
    RED,
    GREEN,
    YELLOW,
    PURPLE,
    WHITE
}
