/*
 * Starts a local JDK HTTP server that serves one protection type as YAML, points the plugin's
 * web-import endpoint at it, and runs /apb import from the console. The served YAML is the bundled
 * iron type with an id line added and its material and alias changed, so the import can be told
 * apart from the built-in types. The test checks the saved file and that the new type can be
 * given. It also checks the answers to a repeat import, an unknown code and a malformed argument.
 * The web server is stopped in finally even when the harness fails.
 */
package org.bralevan.axoprotectionblock.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class WebImportTest {
	/**
	 * The only path the local server answers with a body; any other path gets 404.
	 */
	private static final String CODE = "web-0123456789abcdef";

	@TempDir
	Path folder;

	@Test
	void aProtectionTypeIsImportedFromTheWebAndCanBeGiven() throws Exception {
		String yaml;
		try (InputStream in = WebImportTest.class.getClassLoader().getResourceAsStream("protection-blocks/iron.yml")) {
			// Prepending the id line names the new type, and the two replacements rely on those
			// exact lines in iron.yml.
			yaml = "id: copper_web\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8)
					.replace("type: IRON_BLOCK", "type: COPPER_BLOCK").replace("alias: \"iron\"", "alias: \"copper\"");
		}
		// Port 0 lets the system pick a free port, which is read back below to build the endpoint.
		HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			byte[] body = yaml.getBytes(StandardCharsets.UTF_8);
			if (!exchange.getRequestURI().getPath().equals("/" + CODE)) {
				// A length of -1 sends headers with no body.
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/yaml");
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			// Closing the exchange ends the response in both branches.
			exchange.close();
		});
		web.start();
		try {
			Path data = folder.resolve("plugins/AxoProtectionBlock");
			Files.createDirectories(data);
			// Written before the harness starts, so the first load of the plugin reads these
			// settings.
			Files.writeString(data.resolve("config.yml"), "web-import:\n  enabled: true\n  endpoint: http://127.0.0.1:" + web.getAddress().getPort() + "/\n");
			try (StandInHarness server = StandInHarness.start(folder)) {
				// Three ticks give the import time to answer.
				server.run("/apb import " + CODE).tick(3);
				assertTrue(last(server).contains("Protección copper_web importada. Entrégala con /apb give <jugador> copper_web."), last(server));
				assertTrue(Files.isRegularFile(data.resolve("blocks/copper_web.yml")));
				server.run("join Steve", "/apb give Steve copper_web").tick(2);
				assertEquals(Material.COPPER_BLOCK, Bukkit.getPlayerExact("Steve").getInventory().getItemInMainHand().getType());

				// The same code is refused the second time because copper_web now exists.
				server.run("/apb import " + CODE).tick(3);
				assertTrue(last(server).contains("Ya existe una protección con ese ID o alias"), last(server));
				server.run("/apb import web-ffffffffffffffff").tick(3);
				assertTrue(last(server).contains("ID no encontrado"), last(server));
				// An argument not in the web- form gets the usage line right away, without waiting
				// for ticks.
				server.run("/apb import copper");
				assertTrue(last(server).contains("/apb import <web-xxxxxxxxxxxxxxxx>"), last(server));
			}
		} finally {
			web.stop(0);
		}
	}

	private static String last(StandInHarness server) {
		List<String> lines = server.sentTo("Console");
		// Returns the empty string instead of throwing when the console has no messages yet.
		return lines.isEmpty() ? "" : lines.getLast();
	}
}
