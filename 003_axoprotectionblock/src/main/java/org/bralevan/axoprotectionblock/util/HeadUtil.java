/*
 * Gives player heads a custom look, either as items through their SkullMeta or as placed Skull
 * blocks. Both apply methods try createProfile first, which builds a profile carrying the texture
 * string. They fall back to an owner name looked up as an offline player only when the resolved
 * texture is blank. Texture and owner go through applyPlaceholders first.
 */
package org.bralevan.axoprotectionblock.util;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.block.Skull;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public final class HeadUtil {
    private HeadUtil() {
    }

    /**
     * Edits the stack in place and returns the same reference. Null or air items, non-skull metas
     * and heads with neither texture nor owner come back unchanged.
     */
    public static ItemStack applyToItem(ItemStack item, String owner, String texture, String profileKey, Map<String, String> placeholders) {
        if (item == null || item.getType().isAir()) {
            return item;
        }
        ItemMeta meta = item.getItemMeta();
        // getItemMeta returns a copy, so the edited meta has to be written back with setItemMeta
        // for the change to stick.
        if (meta instanceof SkullMeta skullMeta && applyToMeta(skullMeta, owner, texture, profileKey, placeholders)) {
            item.setItemMeta(skullMeta);
        }
        return item;
    }

    public static boolean applyToSkull(Skull skull, String owner, String texture, String profileKey, Map<String, String> placeholders) {
        if (skull == null) {
            return false;
        }
        PlayerProfile profile = createProfile(texture, profileKey, placeholders);
        if (profile != null) {
            skull.setPlayerProfile(profile);
            return true;
        }
        // Reached only with a blank texture; trimming makes a whitespace-only owner count as
        // absent.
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
            skullMeta.setPlayerProfile(profile);
            return true;
        }
        String resolvedOwner = applyPlaceholders(owner, placeholders).trim();
        if (resolvedOwner.isBlank()) {
            return false;
        }
        skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(resolvedOwner));
        return true;
    }

    public static PlayerProfile createProfile(String texture, String profileKey, Map<String, String> placeholders) {
        String resolvedTexture = applyPlaceholders(texture, placeholders).trim();
        if (resolvedTexture.isBlank()) {
            return null;
        }
        String key = profileKey == null || profileKey.isBlank() ? "head" : profileKey.trim();
        // nameUUIDFromBytes gives a deterministic type 3 UUID, so the same key and texture always
        // map to the same profile id. Two keys sharing one texture get different ids, and a null
        // or blank key becomes head.
        UUID profileId = UUID.nameUUIDFromBytes(("axoprotectionblock:" + key + ":" + resolvedTexture).getBytes(StandardCharsets.UTF_8));
        PlayerProfile profile = Bukkit.createProfile(profileId);
        profile.setProperty(new ProfileProperty("textures", resolvedTexture));
        return profile;
    }

    /**
     * Null input yields an empty string, and a null value replaces its token with nothing; for
     * example, %player% with player=Steve becomes Steve. Replacements run in map iteration order,
     * so a value that itself holds a %token% may or may not be expanded.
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
