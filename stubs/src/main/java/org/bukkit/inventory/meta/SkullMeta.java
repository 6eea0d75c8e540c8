// Stand-in for the Paper API type org.bukkit.inventory.meta.SkullMeta: only the members this project calls.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;
import org.bukkit.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {
	boolean setOwningPlayer(OfflinePlayer owner);

	PlayerProfile getOwnerProfile();

	void setOwnerProfile(PlayerProfile profile);

	@Override
	SkullMeta clone();
}
