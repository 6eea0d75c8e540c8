/*
 * Applies custom or player-owned heads to item stacks, placed skull blocks and skull meta. Each
 * entry point first tries a texture-based profile from createProfile and falls back to an owner
 * name, after placeholder substitution, only when no profile can be built. createProfile
 * substitutes placeholders, normalizes the texture through HeadTexture, derives a stable profile
 * UUID, decodes the Base64 texture JSON, pulls out the skin url and builds a Bukkit PlayerProfile.
 * Any failure along that path yields null.
 */
package org.bralevan.axoprotectionblock.util;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axoprotectionblock.platform.MaterialCompatibility;
import org.bukkit.Bukkit;
import org.bukkit.block.Skull;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;

public final class HeadUtil {
    private HeadUtil() {
    }

    /**
     * Always returns the same stack it was given; null, air and non-skull items come back
     * unchanged, and the meta is written back only when applyToMeta reports a change.
     */
    public static ItemStack applyToItem(ItemStack itemStack, String owner, String texture, String profileKey, Map<String, String> placeholders) {
        if (itemStack == null || MaterialCompatibility.isAir(itemStack.getType())) {
            return itemStack;
        }
        ItemMeta meta = itemStack.getItemMeta();
        if (!(meta instanceof SkullMeta skullMeta)) {
            return itemStack;
        }
        if (applyToMeta(skullMeta, owner, texture, profileKey, placeholders)) {
            itemStack.setItemMeta(skullMeta);
        }
        return itemStack;
    }

    public static boolean applyToSkull(Skull skull, String owner, String texture, String profileKey, Map<String, String> placeholders) {
        if (skull == null) {
            return false;
        }
        PlayerProfile profile = createProfile(texture, profileKey, placeholders);
        if (profile != null) {
            skull.setOwnerProfile(profile);
            return true;
        }
        // An owner that is blank after substitution and trimming leaves the head untouched and
        // returns false.
        String resolvedOwner = applyPlaceholders(owner, placeholders).trim();
        if (resolvedOwner.isBlank()) {
            return false;
        }
        skull.setOwningPlayer(Bukkit.getOfflinePlayer(resolvedOwner));
        return true;
    }

    public static boolean applyToMeta(SkullMeta skullMeta, String owner, String texture, String profileKey, Map<String, String> placeholders) {
        if (skullMeta == null) {
            return false;
        }
        PlayerProfile profile = createProfile(texture, profileKey, placeholders);
        if (profile != null) {
            skullMeta.setOwnerProfile(profile);
            return true;
        }
        String resolvedOwner = applyPlaceholders(owner, placeholders).trim();
        if (resolvedOwner.isBlank()) {
            return false;
        }
        skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(resolvedOwner));
        return true;
    }

    /**
     * Returns null when normalize rejects the texture, when the result is blank, when the JSON has
     * no url or when the url is malformed.
     */
    public static PlayerProfile createProfile(String texture, String profileKey, Map<String, String> placeholders) {
        String resolvedTexture;
        try {
            resolvedTexture = HeadTexture.normalize(applyPlaceholders(texture, placeholders));
        } catch (IllegalArgumentException exception) {
            return null;
        }
        if (resolvedTexture.isBlank()) {
            return null;
        }
        // A null or blank key falls back to "head".
        String key = profileKey == null || profileKey.isBlank() ? "head" : profileKey.trim();
        // A name-based UUID means the same key and texture always produce the same profile id,
        // while different keys give different ids for the same texture.
        UUID profileId = UUID.nameUUIDFromBytes(("axoprotectionblock:" + key + ":" + resolvedTexture)
                .getBytes(StandardCharsets.UTF_8));
        try {
            String json = new String(Base64.getDecoder().decode(resolvedTexture), StandardCharsets.UTF_8);
            // Takes the first "url" string value in the decoded JSON, allowing whitespace around
            // the colon.
            Matcher matcher = Pattern.compile("\\\"url\\\"\\s*:\\s*\\\"([^\\\"]+)\\\"").matcher(json);
            if (!matcher.find()) {
                return null;
            }
            // A malformed URI or a relative url throws IllegalArgumentException or
            // MalformedURLException, and both are caught below.
            URL skinUrl = URI.create(matcher.group(1)).toURL();
            PlayerProfile profile = Bukkit.createPlayerProfile(profileId);
            profile.getTextures().setSkin(skinUrl);
            return profile;
        } catch (IOException | IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * Null input becomes "", each key is wrapped in percent signs and null values are replaced by
     * "". For example, {player: Steve} turns "%player%" into "Steve". Entries are applied in map
     * iteration order, so a value containing another %key% may be replaced again by a later entry.
     */
    public static String applyPlaceholders(String input, Map<String, String> placeholders) {
        String text = input == null ? "" : input;
        if (placeholders == null || placeholders.isEmpty()) {
            return text;
        }
        for (Map.Entry<String, String> entry : placeholders.entrySet()) {
            text = text.replace("%" + entry.getKey() + "%", entry.getValue() == null ? "" : entry.getValue());
        }
        return text;
    }
}
