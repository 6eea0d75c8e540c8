/*
 * Converts the accepted head-texture notations into one canonical form: a Base64 string of JSON
 * shaped as textures.SKIN.url. Input may be a 64-character hex hash, an http or https URL, raw
 * JSON, or Base64 of that JSON. Every non-empty result must point at a textures.minecraft.net
 * texture path.
 */
package org.bralevan.axoprotectionblock.util;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public final class HeadTexture {
    private HeadTexture() {
    }

    /**
     * Null or blank input returns an empty string; every other failure surfaces as
     * IllegalArgumentException.
     */
    public static String normalize(String input) {
        if (input == null || input.isBlank()) {
            return "";
        }
        String value = input.trim();
        // Exactly 64 hex characters are treated as a bare texture hash and expanded to the full
        // texture URL, which the URL branch below then wraps in JSON.
        if (value.matches("[a-fA-F0-9]{64}")) {
            value = "https://textures.minecraft.net/texture/" + value;
        }
        try {
            JsonObject root;
            if (value.startsWith("http://") || value.startsWith("https://")) {
                JsonObject skin = new JsonObject();
                skin.addProperty("url", value);
                JsonObject textures = new JsonObject();
                textures.add("SKIN", skin);
                root = new JsonObject();
                root.add("textures", textures);
            } else {
                // Text starting with { is parsed as JSON directly; anything else is Base64-decoded
                // after all whitespace is stripped, so Base64 wrapped across lines still decodes.
                String json = value.startsWith("{") ? value : new String(Base64.getDecoder().decode(value.replaceAll("\\s+", "")), StandardCharsets.UTF_8);
                root = JsonParser.parseString(json).getAsJsonObject();
            }
            // A missing textures, SKIN or url member makes one of these calls throw, and the catch
            // below turns that into the generic error.
            String url = root.getAsJsonObject("textures").getAsJsonObject("SKIN").get("url").getAsString();
            URI uri = URI.create(url);
            if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))
                    || !"textures.minecraft.net".equalsIgnoreCase(uri.getHost())
                    || !uri.getPath().matches("/texture/[a-fA-F0-9]+")
                    || uri.getRawUserInfo() != null) {
                throw new IllegalArgumentException("La textura debe apuntar a textures.minecraft.net/texture/<hash>");
            }
            // The JSON is re-serialized before encoding, so Base64 input comes back in compact
            // form rather than byte-for-byte as given.
            return Base64.getEncoder().encodeToString(root.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException exception) {
            throw new IllegalArgumentException("Textura de cabeza inválida: usa Base64 de textures.SKIN.url, URL o hash de Minecraft.", exception);
        }
    }
}
