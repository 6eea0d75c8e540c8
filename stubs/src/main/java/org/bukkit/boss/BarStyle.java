// Stand-in for the Paper API type org.bukkit.boss.BarStyle: only the members this project calls.
package org.bukkit.boss;

/** Boss bar styles: solid or cut in segments. */
public enum BarStyle {
    SOLID,
    SEGMENTED_6,
    SEGMENTED_10,
    SEGMENTED_12,
    SEGMENTED_20
}
