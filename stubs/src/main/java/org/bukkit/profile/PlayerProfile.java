// Stand-in for the Paper API type org.bukkit.profile.PlayerProfile: only the members this project calls.
package org.bukkit.profile;

/** A player's profile: id, name and skin textures. */
public interface PlayerProfile {
    /** The textures of this profile; changes to them change the profile. */
    PlayerTextures getTextures();
}
