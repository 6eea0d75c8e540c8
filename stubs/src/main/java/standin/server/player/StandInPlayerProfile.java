// Stand-in for a Paper server's player profile (CraftPlayerProfile) and its textures: id, name and skin.
package standin.server.player;

import java.net.URL;
import java.util.Objects;
import java.util.UUID;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/** A profile: an id and a name (either may be missing) and the skin texture it shows. */
public final class StandInPlayerProfile implements PlayerProfile {
    private final UUID uniqueId;
    private final String name;
    private final Textures textures = new Textures();

    public StandInPlayerProfile(UUID uniqueId, String name) {
        if (uniqueId == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Name and id cannot both be missing");
        }
        this.uniqueId = uniqueId;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    @Override
    public PlayerTextures getTextures() {
        return textures;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandInPlayerProfile that && Objects.equals(uniqueId, that.uniqueId)
                && Objects.equals(name, that.name) && Objects.equals(textures.skinText(), that.textures.skinText());
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, name, textures.skinText());
    }

    @Override
    public String toString() {
        return "StandInPlayerProfile{" + uniqueId + ", " + name + (textures.skin == null ? "" : ", skin " + textures.skin) + "}";
    }

    /** The profile's textures: only the skin. */
    public static final class Textures implements PlayerTextures {
        /**
         * Only a skin is held here; Paper's profile textures also hold a cape and a skin model.
         */
        private volatile URL skin;

        @Override
        public void setSkin(URL skinUrl) {
            this.skin = skinUrl;
        }

        public URL getSkin() {
            return skin;
        }

        private String skinText() {
            return skin == null ? null : skin.toExternalForm();
        }
    }
}
