// Stand-in for Modrinth's API (api.modrinth.com): its version list endpoint, over HTTPS on this machine.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Answers {@code GET /v2/project/<id>/version} on 127.0.0.1:443, where {@code stubs/hosts} sends
 * api.modrinth.com, with the versions in {@code <folder>/<id>.json} (a JSON array of Modrinth's version
 * objects: id, version_number, status, date_published, loaders, game_versions, files), read at each
 * request. As Modrinth does, it keeps the versions with one of the {@code loaders} and one of the
 * {@code game_versions} asked (JSON arrays in the query; a missing one filters nothing), and answers 404
 * for a project it does not hold. {@link #start} makes the certificate for api.modrinth.com with the
 * JDK's keytool and sets the JVM's default SSLContext to trust it, so an HttpClient built afterwards
 * reaches the stand-in unchanged.
 */
public final class ModrinthStandIn {
    private ModrinthStandIn() {
    }

    /** Listens on 127.0.0.1:443 and trusts its certificate; throws (trusting nothing new) when it cannot. */
    public static HttpsServer start(File folder) throws Exception {
        char[] password = "standin".toCharArray();
        KeyStore keys = keyPair(password);
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext serverContext = SSLContext.getInstance("TLS");
        serverContext.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
        server.createContext("/v2/project/", exchange -> {
            try (exchange) {
                answer(exchange, folder.toPath());
            } catch (RuntimeException exception) {
                System.err.println("Modrinth stand-in: " + exception);
            }
        });

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        Certificate certificate = keys.getCertificate("api.modrinth.com");
        trusted.setCertificateEntry("api.modrinth.com", certificate);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext clientContext = SSLContext.getInstance("TLS");
        clientContext.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(clientContext);
        server.start();
        return server;
    }

    /** A fresh key pair and self-signed certificate for api.modrinth.com, made by the JDK's keytool. */
    private static KeyStore keyPair(char[] password) throws Exception {
        Path file = Files.createTempFile("modrinth", ".p12");
        Files.delete(file);
        try {
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "api.modrinth.com",
                    "-keyalg", "EC", "-dname", "CN=api.modrinth.com", "-ext", "SAN=dns:api.modrinth.com",
                    "-validity", "2", "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", new String(password)).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output.strip());
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                keys.load(in, password);
            }
            return keys;
        } finally {
            Files.deleteIfExists(file);
        }
    }

    private static void answer(HttpExchange exchange, Path folder) throws IOException {
        String[] route = exchange.getRequestURI().getPath().split("/");
        Path file = folder.resolve(route[route.length - 2] + ".json");
        if (route.length != 5 || !route[4].equals("version") || !Files.isRegularFile(file)) {
            send(exchange, 404, "");
            return;
        }
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        JsonArray loaders = asked(query.get("loaders"));
        JsonArray gameVersions = asked(query.get("game_versions"));
        JsonArray kept = new JsonArray();
        for (JsonElement version : JsonParser.parseString(Files.readString(file)).getAsJsonArray()) {
            if (matches(version, "loaders", loaders) && matches(version, "game_versions", gameVersions)) {
                kept.add(version);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, kept.toString());
    }

    private static JsonArray asked(String value) {
        return value == null ? null : JsonParser.parseString(value).getAsJsonArray();
    }

    private static boolean matches(JsonElement version, String field, JsonArray asked) {
        if (asked == null) {
            return true;
        }
        JsonElement has = version.getAsJsonObject().get(field);
        if (has == null || !has.isJsonArray()) {
            return false;
        }
        for (JsonElement value : has.getAsJsonArray()) {
            if (asked.contains(value)) {
                return true;
            }
        }
        return false;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
    }
}
