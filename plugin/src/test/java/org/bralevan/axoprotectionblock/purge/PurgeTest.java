/*
 * Runs one purge through two server lifetimes on the same folder. First a protection refuses a
 * stranger's break; a started purge then opens it, blocks the owner's edits and is written to
 * purge-data.yml. A second start resumes the purge; once it is stopped, protections guard again.
 * Assertions read only the latest message sent to each target, through last.
 */
package org.bralevan.axoprotectionblock.purge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class PurgeTest {
	@TempDir
	Path folder;

	@Test
	void aPurgeOpensProtectionsLocksEditsAndSurvivesARestart() throws Exception {
		Path data;
		try (StandInHarness server = StandInHarness.start(folder)) {
			data = server.plugin().getDataFolder().toPath();
			// Steve's iron block at 10,65,10 covers the stone at 15,65,15, so Alex's break is the
			// probe for whether protection holds.
			server.run("join Steve", "join Alex", "/apb give Steve iron").tick(1)
					.run("place Steve 10 65 10", "give Steve STONE 2", "place Steve 15 65 15", "move Steve 11 65 11").tick(2)
					.run("break Alex 15 65 15");
			assertTrue(last(server, "Server").contains("could not break"), last(server, "Server"));

			server.run("/apb admin purge start 5").tick(2);
			assertTrue(server.sentTo("Alex").stream().anyMatch(line -> line.startsWith("[BossBar]")), server.sentTo("Alex").toString());
			assertTrue(last(server, "Alex").contains("The purge has begun! It lasts 5 minutes."), last(server, "Alex"));
			server.run("break Alex 15 65 15");
			assertTrue(last(server, "Server").contains("Alex broke STONE"), "protections are open: " + last(server, "Server"));
			server.run("Steve: /apb flag pvp allow").tick(2);
			assertTrue(last(server, "Steve").contains("cannot change protections during the purge"), last(server, "Steve"));
			server.run("/apb admin purge info");
			// Five minutes started two ticks earlier leave a remaining time in the 04m range.
			assertTrue(last(server, "Console").contains("Purga activa. Tiempo restante: 04m"), last(server, "Console"));
		}
		assertTrue(Files.readString(data.resolve("purge-data.yml")).contains("active: true"));

		try (StandInHarness server = StandInHarness.start(folder)) {
			server.run("/apb admin purge info");
			assertTrue(last(server, "Console").contains("Purga activa"), "the purge goes on after a restart: " + last(server, "Console"));
			// The stone is placed again because Alex broke it during the purge.
			server.run("/apb admin purge stop", "join Steve", "join Alex", "give Steve STONE 1", "place Steve 15 65 15", "move Steve 11 65 11", "break Alex 15 65 15");
			assertTrue(last(server, "Server").contains("could not break"), "protections guard again: " + last(server, "Server"));
			server.run("Steve: /apb flag pvp allow").tick(2);
			assertTrue(last(server, "Steve").contains("updated"), last(server, "Steve"));
			server.run("/apb admin purge stop");
			assertTrue(last(server, "Console").contains("No hay ninguna purga activa"), last(server, "Console"));
			// "begin" is not a subcommand, so the usage text is the expected reply.
			server.run("/apb admin purge begin");
			assertTrue(last(server, "Console").contains("/apb admin purge <start|stop|info>"), last(server, "Console"));
		}
		assertTrue(Files.readString(data.resolve("purge-data.yml")).contains("active: false"));
	}

	private static String last(StandInHarness server, String name) {
		List<String> lines = server.sentTo(name);
		// Returns an empty string when nothing was sent, so the contains checks fail with a
		// message instead of throwing.
		return lines.isEmpty() ? "" : lines.getLast();
	}
}
