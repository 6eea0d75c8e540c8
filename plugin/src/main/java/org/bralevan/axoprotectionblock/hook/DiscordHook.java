/*
 * Posts protection events (creation, removal, kick, ban and unban) to a Discord webhook, one embed
 * per event. reload() parses the config into an immutable Settings pair held in a volatile field.
 * Each public event method reads that field once and passes the same snapshot to send(), so a
 * concurrent reload cannot change the URL in the middle of a send. send() builds the JSON payload
 * with Gson, posts it through a shared HttpClient created on first use, and only logs failures
 * from the completion callback.
 */
package org.bralevan.axoprotectionblock.hook;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Avisos de eventos de protecciones a un webhook de Discord.
 *
 * <p>Se configura en la seccion "discord" del config: {@code enabled} y {@code webhook-url}. Los envios son
 * asincronos (java.net.http) y un fallo solo se registra en la consola.</p>
 */
public final class DiscordHook {

    /**
     * Serves both as the timeout of each request and as the client's connect timeout.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(10);
    /**
     * The colours are plain RGB integers, written unchanged as the embed's color property.
     */
    private static final int COLOR_CREATED = 0x2ECC71;
    private static final int COLOR_REMOVED = 0xE74C3C;
    private static final int COLOR_KICKED = 0xE67E22;
    private static final int COLOR_BANNED = 0x992D22;
    private static final int COLOR_UNBANNED = 0x3498DB;

    private final JavaPlugin plugin;
    /**
     * The whole Settings value is replaced on reload. volatile makes the new snapshot visible to
     * every thread that calls the event methods.
     */
    private volatile Settings settings;
    private volatile HttpClient httpClient;

    private record Settings(boolean enabled, URI webhookUri) {
    }

    public DiscordHook(JavaPlugin plugin) {
        this.plugin = plugin;
        // Settings is filled in the constructor, so the event methods never read a null field.
        reload();
    }

    /** Vuelve a leer la seccion "discord" del config. */
    public void reload() {
        FileConfiguration config = plugin.getConfig();
        boolean enabled = config.getBoolean("discord.enabled", false);
        String rawUrl = config.getString("discord.webhook-url", "");
        URI uri = null;
        if (enabled) {
            uri = parseWebhook(rawUrl);
            if (uri == null) {
                plugin.getLogger().warning("[Discord] El webhook está activado pero discord.webhook-url no es una dirección http(s) válida; no se enviarán avisos.");
            }
        }
        // Sending is switched on only when the flag is set and the URL parsed. When the flag is
        // off, the URL is neither parsed nor warned about.
        this.settings = new Settings(enabled && uri != null, uri);
    }

    public void regionCreated(String playerName, ProtectionRegion region) {
        Settings current = settings;
        if (!current.enabled() || region == null) {
            return;
        }
        send(current, "Protección creada", COLOR_CREATED, region,
                field("Jugador", playerName),
                field("Dueño", region.getOwnerName()));
    }

    public void regionRemoved(String actorName, ProtectionRegion region) {
        Settings current = settings;
        if (!current.enabled() || region == null) {
            return;
        }
        send(current, "Protección eliminada", COLOR_REMOVED, region,
                field("Eliminada por", actorName),
                field("Dueño", region.getOwnerName()));
    }

    public void playerKicked(String actorName, String targetName, ProtectionRegion region) {
        Settings current = settings;
        if (!current.enabled() || region == null) {
            return;
        }
        send(current, "Jugador expulsado", COLOR_KICKED, region,
                field("Jugador", targetName),
                field("Expulsado por", actorName));
    }

    public void playerBanned(String actorName, String targetName, ProtectionRegion region) {
        Settings current = settings;
        if (!current.enabled() || region == null) {
            return;
        }
        send(current, "Jugador baneado", COLOR_BANNED, region,
                field("Jugador", targetName),
                field("Baneado por", actorName));
    }

    public void playerUnbanned(String actorName, String targetName, ProtectionRegion region) {
        Settings current = settings;
        if (!current.enabled() || region == null) {
            return;
        }
        send(current, "Jugador desbaneado", COLOR_UNBANNED, region,
                field("Jugador", targetName),
                field("Desbaneado por", actorName));
    }

    private void send(Settings current, String title, int color, ProtectionRegion region, JsonObject... extraFields) {
        JsonArray fields = new JsonArray();
        for (JsonObject extra : extraFields) {
            fields.add(extra);
        }
        // The event's own fields come first, followed by the region name, the world and the
        // protector coordinates, formatted like "10, 64, -5".
        fields.add(field("Protección", region.getName()));
        fields.add(field("Mundo", region.getWorldName()));
        fields.add(field("Coordenadas", region.getProtectorX() + ", " + region.getProtectorY() + ", " + region.getProtectorZ()));

        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("color", color);
        embed.add("fields", fields);
        // Instant.toString gives an ISO-8601 UTC timestamp, which is the form this property is
        // sent in.
        embed.addProperty("timestamp", Instant.now().toString());

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject payload = new JsonObject();
        payload.add("embeds", embeds);

        HttpRequest request = HttpRequest.newBuilder(current.webhookUri())
                .timeout(TIMEOUT)
                .header("Content-Type", "application/json")
                .header("User-Agent", "AxoProtectionBlock")
                .POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8))
                .build();
        // sendAsync returns at once, so the calling thread never waits on the network. The
        // response body is discarded, and the callback, which may run on an HTTP client thread,
        // only writes to the log.
        client().sendAsync(request, HttpResponse.BodyHandlers.discarding()).whenComplete((response, error) -> {
            if (error != null) {
                plugin.getLogger().warning("[Discord] No se pudo enviar el aviso \"" + title + "\": " + error.getMessage());
            } else if (response.statusCode() / 100 != 2) {
                plugin.getLogger().warning("[Discord] El webhook respondió con el código " + response.statusCode() + " al aviso \"" + title + "\".");
            }
        });
    }

    /**
     * Uses double-checked locking. The volatile read skips the lock once the client exists, and
     * the second read inside the lock stops two threads from each building a client. A reload
     * keeps the existing client.
     */
    private HttpClient client() {
        HttpClient client = httpClient;
        if (client == null) {
            synchronized (this) {
                client = httpClient;
                if (client == null) {
                    client = HttpClient.newBuilder().connectTimeout(TIMEOUT).build();
                    httpClient = client;
                }
            }
        }
        return client;
    }

    private static JsonObject field(String name, String value) {
        JsonObject field = new JsonObject();
        field.addProperty("name", name);
        // A null or blank value is shown as "-", so every field carries visible text.
        field.addProperty("value", value == null || value.isBlank() ? "-" : value);
        field.addProperty("inline", true);
        return field;
    }

    private static URI parseWebhook(String rawUrl) {
        if (rawUrl == null || rawUrl.isBlank()) {
            return null;
        }
        try {
            URI uri = URI.create(rawUrl.trim());
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null
                    || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return null;
            }
            return uri;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
