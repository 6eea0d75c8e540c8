// Stand-in for the Paper server's head item meta (CraftMetaSkull): implements org.bukkit.inventory.meta.SkullMeta in memory.
package standin.inventory;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

/** The meta of a player head: the general meta plus the profile whose skin the head shows. */
public class StandInSkullMeta extends StandInItemMeta implements SkullMeta {
	private PlayerProfile ownerProfile;

	@Override
	public boolean setOwningPlayer(OfflinePlayer owner) {
		ownerProfile = owner == null ? null : Bukkit.createPlayerProfile(owner.getUniqueId());
		return true;
	}

	@Override
	public PlayerProfile getOwnerProfile() {
		return ownerProfile;
	}

	@Override
	public void setOwnerProfile(PlayerProfile profile) {
		ownerProfile = profile;
	}

	@Override
	public boolean isEmpty() {
		return super.isEmpty() && ownerProfile == null;
	}

	@Override
	public StandInSkullMeta clone() {
		return (StandInSkullMeta) super.clone();
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other) && Objects.equals(ownerProfile, ((StandInSkullMeta) other).ownerProfile);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(ownerProfile);
	}
}
