/*
 * Checks the Discord webhook posts by pointing discord.webhook-url at a small HTTP server on
 * 127.0.0.1. A fresh webhook server starts before each test. Its handler parses every request body
 * into JSON and puts it on a queue. The tests poll that queue with timeouts and read the embed
 * titles and fields. A shared status value sets the HTTP code of each reply, so one test can make
 * the webhook fail and then look for the plugin's log line about it.
 */
package org.bralevan.axoprotectionblock.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** Protection events are posted to the Discord webhook of discord.webhook-url (here a server on 127.0.0.1). */
class DiscordTest {
	@TempDir
	Path folder;

	/**
	 * Created anew for each test, so a port and a set of posts never carry over from one test to
	 * the next.
	 */
	private HttpServer webhook;
	/**
	 * Filled on the HTTP server's thread and drained on the test thread. The blocking queue lets
	 * poll wait for a post that arrives later.
	 */
	private final BlockingQueue<JsonObject> posts = new LinkedBlockingQueue<>();
	/**
	 * Written by the test and read by the handler thread on each request. It starts at 204, a
	 * success with no content.
	 */
	private final AtomicInteger status = new AtomicInteger(204);

	@BeforeEach
	void startWebhook() throws Exception {
		// Port 0 asks the system for any free port, which the config string later reads back
		// through getAddress. A backlog of 0 leaves the queue length to the system default.
		webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The path must match the one written into webhook-url, or requests would get no handler.
		webhook.createContext("/api/webhooks/1/token", exchange -> {
			// The body is expected to be one JSON object. The parsed object is queued before any
			// reply is sent, so a post still reaches the queue when the status is an error.
			posts.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
			// A length of -1 sends the status with no response body.
			exchange.sendResponseHeaders(status.get(), -1);
			exchange.close();
		});
		webhook.start();
	}

	@AfterEach
	void stopWebhook() {
		webhook.stop(0);
	}

	@Test
	void protectionEventsArePosted() throws Exception {
		// The config is written before the server starts, because the plugin reads
		// discord.webhook-url at startup.
		write("discord:\n  enabled: true\n  webhook-url: http://127.0.0.1:" + webhook.getAddress().getPort() + "/api/webhooks/1/token\n");
		try (StandInHarness server = StandInHarness.start(folder)) {
			server.run("join Steve", "join Alex", "/apb give Steve diamond", "tick 2", "place Steve 100 65 100", "tick 2");
			// Waits up to 10 seconds, since the post arrives on another thread. On a timeout poll
			// returns null.
			JsonObject created = posts.poll(10, TimeUnit.SECONDS);
			JsonObject embed = created.getAsJsonArray("embeds").get(0).getAsJsonObject();
			assertEquals("Protección creada", embed.get("title").getAsString());
			// The coordinates field is matched as raw JSON text, name then value, so a change in
			// field order or spacing would fail this check.
			assertTrue(embed.get("fields").toString().contains("\"Coordenadas\",\"value\":\"100, 65, 100\""), embed.toString());

			// Both players stand inside the protection at 100 65 100 so the ban applies there.
			server.run("move Alex 100 66 110", "move Steve 100 66 101", "Steve: /apb ban Alex", "tick 2");
			assertEquals("Jugador baneado", posts.poll(10, TimeUnit.SECONDS).getAsJsonArray("embeds").get(0).getAsJsonObject().get("title").getAsString());
			server.run("Steve: /apb unban Alex", "tick 2");
			JsonObject unbanned = posts.poll(10, TimeUnit.SECONDS).getAsJsonArray("embeds").get(0).getAsJsonObject();
			assertEquals("Jugador desbaneado", unbanned.get("title").getAsString());
			assertTrue(unbanned.get("fields").toString().contains("\"Desbaneado por\",\"value\":\"Steve\""), unbanned.toString());

			// From here every reply is a 500, so the removal post below is still received and
			// queued but answered as a failure.
			status.set(500);
			server.run("break Steve 100 65 100", "tick 2");
			assertEquals("Protección eliminada", posts.poll(10, TimeUnit.SECONDS).getAsJsonArray("embeds").get(0).getAsJsonObject().get("title").getAsString());
			// The failure is logged only after the reply comes back, which can be later than the
			// queued post. The loop rechecks the log every 20 ms for up to 10 seconds before the
			// assertion below.
			long deadline = System.currentTimeMillis() + 10_000;
			while (System.currentTimeMillis() < deadline && server.log().stream().noneMatch(line -> line.contains("código 500 al aviso \"Protección eliminada\""))) {
				Thread.sleep(20);
			}
			assertTrue(server.log().stream().anyMatch(line -> line.contains("[Discord] El webhook respondió con el código 500 al aviso \"Protección eliminada\"")), server.log().toString());
		}
	}

	@Test
	void aBadWebhookAddressIsReportedAndNothingIsSent() throws Exception {
		// The value has no http or https scheme, so the plugin is expected to report it and post
		// nothing.
		write("discord:\n  enabled: true\n  webhook-url: discord-webhook\n");
		try (StandInHarness server = StandInHarness.start(folder)) {
			server.run("join Steve", "/apb give Steve diamond", "tick 2", "place Steve 100 65 100", "tick 2");
			List<String> log = server.log();
			assertTrue(log.stream().anyMatch(line -> line.contains("discord.webhook-url no es una dirección http(s) válida")), log.toString());
			// Nothing may reach the webhook within 300 ms after the placement, the event that
			// would otherwise be posted.
			assertEquals(null, posts.poll(300, TimeUnit.MILLISECONDS));
		}
	}

	/**
	 * Creates the plugin's data folder when needed and replaces config.yml with the given text
	 * only.
	 */
	private void write(String config) throws Exception {
		Path data = folder.resolve("plugins/AxoProtectionBlock");
		Files.createDirectories(data);
		Files.writeString(data.resolve("config.yml"), config);
	}
}
