// Stand-in for the Paper API type org.bukkit.block.Skull: only the members this project calls.
package org.bukkit.block;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

/** A placed head, with the player or profile it shows. */
public interface Skull extends BlockState {
    OfflinePlayer getOwningPlayer();

    void setOwningPlayer(OfflinePlayer player);

    void setOwnerProfile(PlayerProfile profile);
}
