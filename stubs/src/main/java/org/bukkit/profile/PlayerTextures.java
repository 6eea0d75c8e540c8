// Stand-in for the Paper API type org.bukkit.profile.PlayerTextures: only the members this project calls.
package org.bukkit.profile;

import java.net.URL;

/** The skin (and other textures) of a player profile. */
public interface PlayerTextures {
    /** Sets the skin to the texture at this Minecraft texture URL, or clears it with null. */
    void setSkin(URL skinUrl);
}
