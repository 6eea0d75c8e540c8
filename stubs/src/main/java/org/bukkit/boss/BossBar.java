// Stand-in for the Paper API type org.bukkit.boss.BossBar: only the members this project calls.
package org.bukkit.boss;

import org.bukkit.entity.Player;

/** A boss bar shown to the players added to it. */
public interface BossBar {
    void setTitle(String title);

    void setColor(BarColor color);

    void setStyle(BarStyle style);

    /** Sets the filled part, from 0.0 to 1.0. */
    void setProgress(double progress);

    void setVisible(boolean visible);

    void addPlayer(Player player);

    void removePlayer(Player player);

    void removeAll();
}
