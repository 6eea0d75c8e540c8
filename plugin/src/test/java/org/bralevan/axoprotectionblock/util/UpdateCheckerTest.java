/*
 * Covers the update checker against a local HTTP server that takes the place of Modrinth's version
 * endpoint. The server's handler returns whatever `body` and `status` hold at the moment and
 * records the query string it received. The test changes those fields between calls to checkNow.
 * It checks the console line for a newer version, an up-to-date version, no compatible version and
 * an HTTP error, and checks that only an op who joins gets the notice.
 */
package org.bralevan.axoprotectionblock.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

import com.sun.net.httpserver.HttpServer;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class UpdateCheckerTest {
    /**
     * Three listed versions are given. Only the paper ones are compatible, so 6.1.0 is the newest
     * usable one and the fabric 7.0.0 must be ignored.
     */
    private static final String NEWER = "[{\"id\":\"old1\",\"version_number\":\"6.0.7\",\"status\":\"listed\","
            + "\"date_published\":\"2025-01-01T00:00:00Z\",\"loaders\":[\"paper\"],\"game_versions\":[\"1.21.4\"],\"files\":[{}]},"
            + "{\"id\":\"new1\",\"version_number\":\"6.1.0\",\"status\":\"listed\",\"date_published\":\"2025-03-01T00:00:00Z\","
            + "\"loaders\":[\"paper\"],\"game_versions\":[\"1.21.4\"],\"files\":[{}]},"
            + "{\"id\":\"fab1\",\"version_number\":\"7.0.0\",\"status\":\"listed\",\"date_published\":\"2025-04-01T00:00:00Z\","
            + "\"loaders\":[\"fabric\"],\"game_versions\":[\"1.21.4\"],\"files\":[{}]}]";
    /**
     * Version 6.0.8 is the plugin's own version in this run, so this body means the plugin is up
     * to date.
     */
    private static final String SAME = "[{\"id\":\"cur\",\"version_number\":\"6.0.8\",\"loaders\":[\"spigot\"],"
            + "\"game_versions\":[\"1.21.4\"],\"files\":[{}]}]";
    /**
     * This version's game version does not match the 1.21.4 the checker asks for, so no compatible
     * version is found.
     */
    private static final String OTHER_GAME = "[{\"id\":\"x\",\"version_number\":\"9.0\",\"loaders\":[\"paper\"],"
            + "\"game_versions\":[\"1.20.1\"],\"files\":[{}]}]";

    @TempDir
    Path folder;

    /**
     * These fields are volatile because the HttpServer handler reads and writes them on its own
     * thread while the test thread changes them.
     */
    private volatile int status = 200;
    private volatile String body = NEWER;
    private volatile String query = "";

    @Test
    void aNewerVersionIsToldToTheConsoleAndToAdminsThatJoin() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress for
        // LocalClient.
        HttpServer modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler replies with the current body and status and closes the exchange each time.
        // It stores the raw query so the test can check the loaders and game_versions filters.
        modrinth.createContext("/v2/project/nmfnHRS1/version", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] answer = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        modrinth.start();
        try (StandInHarness server = StandInHarness.start(folder)) {
            AxoProtectionBlock plugin = (AxoProtectionBlock) server.plugin();
            // The checker is built directly with LocalClient and a predicate that returns true for
            // every name. It is also registered as an event listener so it can react to joins.
            UpdateChecker checker = new UpdateChecker(plugin, plugin.schedulerAdapter(), plugin.messagesManager(),
                    new LocalClient(modrinth.getAddress().getPort()), name -> true);
            Bukkit.getPluginManager().registerEvents(checker, plugin);

            checker.checkNow();
            // Two ticks are enough for the request to finish and its result to be posted back.
            server.tick(2);
            // The request must filter by the paper, spigot and bukkit loaders and by game version
            // 1.21.4.
            assertTrue(query.contains("loaders=[\"paper\",\"spigot\",\"bukkit\"]") && query.contains("game_versions=[\"1.21.4\"]"), query);
            assertTrue(checker.isUpdateAvailable());
            assertEquals("6.1.0", checker.getLatestVersion());
            assertTrue(server.sentTo("Console").stream().anyMatch(line -> line.contains("6.1.0")), server.sentTo("Console").toString());
            // Forty-five ticks pass after the joins. Admin is op and gets exactly one notice; Alex
            // gets nothing.
            server.run("join Admin op", "join Alex").tick(45);
            assertEquals(List.of("[AxoProtectionBlock] New version available: 6.1.0 (current: 6.0.8). "
                    + "https://modrinth.com/plugin/axoprotectionblock"), server.sentTo("Admin"));
            assertEquals(List.of(), server.sentTo("Alex"));

            body = SAME;
            checker.checkNow();
            server.tick(2);
            assertTrue(!checker.isUpdateAvailable() && server.sentTo("Console").getLast().contains("está actualizado (6.0.8)"),
                    server.sentTo("Console").toString());
            // Admin rejoins after the checker found the current version. The message count stays
            // at 1, so no new notice was sent.
            server.run("quit Admin", "join Admin").tick(45);
            assertEquals(1, server.sentTo("Admin").size(), "no notice once up to date");

            body = OTHER_GAME;
            checker.checkNow();
            server.tick(2);
            assertTrue(server.sentTo("Console").getLast().contains("No hay versiones compatibles con paper 1.21.4"),
                    server.sentTo("Console").toString());

            // With HTTP 503, the checker must clear the update flag and log a single warning that
            // includes the status code.
            status = 503;
            checker.checkNow();
            server.tick(2);
            assertTrue(!checker.isUpdateAvailable() && server.log().getLast().equals("WARN UpdateChecker no pudo consultar Modrinth. HTTP 503"),
                    server.log().toString());
        } finally {
            // The local server is stopped even if an assertion fails, and stop(0) does not wait
            // for exchanges in progress.
            modrinth.stop(0);
        }
    }

    /** A client that sends every request to the local server, keeping its path and query. */
    private static final class LocalClient extends HttpClient {
        /**
         * Every operation is handed to this real client. LocalClient only changes where requests
         * go.
         */
        private final HttpClient client = HttpClient.newHttpClient();
        private final int port;

        LocalClient(int port) {
            this.port = port;
        }

        /**
         * Keeps the raw path and query and swaps only the scheme, host and port. The filter that
         * returns true copies every header of the original request into the new one.
         */
        private HttpRequest local(HttpRequest request) {
            URI uri = request.uri();
            URI target = URI.create("http://127.0.0.1:" + port + uri.getRawPath() + "?" + uri.getRawQuery());
            return HttpRequest.newBuilder(request, (name, value) -> true).uri(target).build();
        }

        @Override
        public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> handler)
                throws IOException, InterruptedException {
            return client.send(local(request), handler);
        }

        @Override
        public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, HttpResponse.BodyHandler<T> handler) {
            return client.sendAsync(local(request), handler);
        }

        @Override
        public <T> CompletableFuture<HttpResponse<T>> sendAsync(HttpRequest request, HttpResponse.BodyHandler<T> handler,
                HttpResponse.PushPromiseHandler<T> push) {
            return client.sendAsync(local(request), handler, push);
        }

        /**
         * This getter and the ones after it return the wrapped client's settings unchanged.
         */
        @Override
        public Optional<CookieHandler> cookieHandler() {
            return client.cookieHandler();
        }

        @Override
        public Optional<Duration> connectTimeout() {
            return client.connectTimeout();
        }

        @Override
        public Redirect followRedirects() {
            return client.followRedirects();
        }

        @Override
        public Optional<ProxySelector> proxy() {
            return client.proxy();
        }

        @Override
        public SSLContext sslContext() {
            return client.sslContext();
        }

        @Override
        public SSLParameters sslParameters() {
            return client.sslParameters();
        }

        @Override
        public Optional<Authenticator> authenticator() {
            return client.authenticator();
        }

        @Override
        public Version version() {
            return client.version();
        }

        @Override
        public Optional<Executor> executor() {
            return client.executor();
        }
    }
}
