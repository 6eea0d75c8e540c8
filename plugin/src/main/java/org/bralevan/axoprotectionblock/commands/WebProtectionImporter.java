/*
 * Imports a protection block definition from a web service, given a code of the form web- plus 16
 * hex digits. handle checks that the feature is enabled and the code is well formed, and lets only
 * one import run at a time through the importing flag. The download runs on an async task, and the
 * YAML is parsed on the global scheduler. The flag is cleared on every path that ends the import,
 * whether it fails or succeeds.
 */
package org.bralevan.axoprotectionblock.commands;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.block.ProtectionBlockType;
import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.config.MessagesManager;
import org.bralevan.axoprotectionblock.recipe.ProtectionRecipeManager;
import org.bralevan.axoprotectionblock.scheduler.SchedulerAdapter;
import org.bralevan.axoprotectionblock.shop.ShopManager;
import org.bukkit.command.CommandSender;

public final class WebProtectionImporter {

    private final ConfigManager config;
    private final MessagesManager messages;
    private final ProtectionBlockManager blocks;
    private final SchedulerAdapter scheduler;
    private final ProtectionRecipeManager recipes;
    private final ShopManager shop;
    /**
     * This flag is true while an import is running, from the busy check until the download fails
     * or the global task finishes.
     */
    private final AtomicBoolean importing = new AtomicBoolean();

    public WebProtectionImporter(
            ConfigManager config, MessagesManager messages, ProtectionBlockManager blocks,
            SchedulerAdapter scheduler, ProtectionRecipeManager recipes, ShopManager shop
    ) {
        this.config = config;
        this.messages = messages;
        this.blocks = blocks;
        this.scheduler = scheduler;
        this.recipes = recipes;
        this.shop = shop;
    }

    public void handle(CommandSender sender, String[] args) {
        if (!config.webImportEnabled()) {
            send(sender, "web-import-disabled", Map.of());
            return;
        }
        // Any argument count other than two leaves the code empty, which fails the pattern and
        // shows the usage message.
        String code = args.length == 2 ? args[1].toLowerCase(Locale.ROOT) : "";
        if (!code.matches("web-[a-f0-9]{16}")) {
            send(sender, "web-import-usage", Map.of());
            return;
        }
        // compareAndSet lets only one concurrent caller through. Every later return path must
        // reset the flag, or imports stay blocked.
        if (!importing.compareAndSet(false, true)) {
            send(sender, "web-import-busy", Map.of());
            return;
        }
        URI endpoint;
        try {
            endpoint = endpoint(config.webImportEndpoint(), code);
        } catch (IllegalArgumentException exception) {
            importing.set(false);
            send(sender, "web-import-failed", Map.of("reason", "web-import.endpoint inválido en config.yml"));
            return;
        }
        send(sender, "web-import-started", Map.of("code", code));
        scheduler.runAsync(() -> {
            String yaml;
            try {
                yaml = download(endpoint);
            } catch (IOException | RuntimeException exception) {
                importing.set(false);
                send(sender, "web-import-failed", Map.of(
                        "reason", exception.getMessage() == null ? "Error de conexión" : exception.getMessage()));
                return;
            }
            // Parsing and registering the definition move to the global scheduler, off the
            // download thread.
            scheduler.runGlobal(() -> {
                try {
                    ProtectionBlockType type = blocks.importDefinition(yaml);
                    try {
                        if (recipes != null) recipes.reload();
                        if (shop != null) shop.reload();
                    } catch (RuntimeException refreshException) {
                        send(sender, "web-import-refresh-warning", Map.of());
                    }
                    send(sender, "web-import-success", Map.of(
                            "protection_id", type.id(),
                            "alias", type.alias()));
                } catch (IOException | RuntimeException exception) {
                    send(sender, "web-import-failed", Map.of(
                            "reason", exception.getMessage() == null ? "YAML inválido" : exception.getMessage()));
                } finally {
                    importing.set(false);
                }
            });
        });
    }

    static URI endpoint(String base, String code) {
        // The code is checked again because this static method can be called without going through
        // handle.
        if (!code.matches("web-[a-f0-9]{16}")) throw new IllegalArgumentException("Invalid code");
        // A trailing slash makes resolve append the code to the base path. Without it, resolve
        // would replace the last path segment, so a base ending in /api would lose that segment.
        URI uri = URI.create(base.endsWith("/") ? base : base + "/");
        // Only http or https with a host is accepted, and user info, a query or a fragment is
        // refused.
        if ((!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme()))
                || uri.getHost() == null || uri.getUserInfo() != null
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("Invalid endpoint");
        }
        return uri.resolve(code);
    }

    static String download(URI endpoint) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) endpoint.toURL().openConnection();
        connection.setConnectTimeout(8000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx reply fails the status check instead of being
        // chased.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Accept", "application/yaml");
        connection.setRequestProperty("User-Agent", "AxoProtectionBlock-WebImport");
        try {
            int status = connection.getResponseCode();
            if (status == 404) throw new IOException("ID no encontrado. Genera primero el ID en la web.");
            if (status != 200) throw new IOException("La web respondió HTTP " + status + ".");
            // The declared length is checked first. Servers that send no length (-1) are still
            // caught by the read limit below.
            if (connection.getContentLengthLong() > 64 * 1024) throw new IOException("El YAML supera 64 KB.");
            String type = connection.getContentType();
            // && binds tighter than ||, so a missing type fails, and so does one that neither
            // contains yaml nor starts with text/plain.
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("yaml")
                    && !type.toLowerCase(Locale.ROOT).startsWith("text/plain")) {
                throw new IOException("La web no devolvió un archivo YAML.");
            }
            try (InputStream stream = connection.getInputStream()) {
                // Reading one byte past the limit shows whether the body is too big without
                // buffering more than 64 KB + 1.
                byte[] bytes = stream.readNBytes(64 * 1024 + 1);
                if (bytes.length > 64 * 1024) throw new IOException("El YAML supera 64 KB.");
                return new String(bytes, StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }

    private void send(CommandSender sender, String key, Map<String, String> placeholders) {
        // Messages go out through the sender's scheduler because send is called from both the
        // async download task and the global task.
        scheduler.runAtSender(sender, () -> messages.send(sender, key, placeholders));
    }
}
