/*
 * Writes a config that turns cleanup on and automatic cleanup off, gives three players a
 * protection each, makes Alex a member of Bob's protection and marks Steve and Bob as last seen 40
 * days ago. A 30-day preview must report only Steve's protection, write a report file and remove
 * nothing. A removal filtered to the diamond type removes nothing, while an unfiltered one removes
 * Steve's protection and its block. The test also checks the answers to bad arguments, and that
 * after a restart no inactive protection is reported.
 */
package org.bralevan.axoprotectionblock.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class CleanupTest {
	@TempDir
	Path folder;

	@Test
	void previewAndRemoveTakeOnlyProtectionsOfInactivePlayers() throws Exception {
		Path data = folder.resolve("plugins/AxoProtectionBlock");
		Files.createDirectories(data);
		// Only the cleanup keys are written; the test removes protections solely through the
		// commands below.
		Files.writeString(data.resolve("config.yml"), "cleanup:\n  enabled: true\n  automatic:\n    enabled: false\n");
		try (StandInHarness server = StandInHarness.start(folder)) {
			server.run("join Steve", "join Alex", "join Bob", "/apb give Steve iron", "/apb give Alex iron", "/apb give Bob iron").tick(1)
					.run("place Steve 10 65 10", "place Alex 200 65 200", "place Bob 400 65 400", "move Bob 401 65 401", "Bob: /apb addmember Alex").tick(2)
					.run("quit Steve", "quit Bob", "seen Steve 40", "seen Bob 40");

			// Steve is away 40 days; Bob too, but his member Alex plays: only Steve's protection is a candidate.
			server.run("/apb admin cleanup preview 30 world").tick(2);
			// The count is read from the last console line, which is the command's own reply.
			assertTrue(last(server).contains("Protecciones inactivas: 1"), last(server));
			// Only one preview has run, so the first file in cleanup-previews is its report.
			try (Stream<Path> reports = Files.list(data.resolve("cleanup-previews"))) {
				String report = Files.readString(reports.findFirst().orElseThrow());
				assertTrue(report.contains("Steve") && !report.contains("Bob") && !report.contains("Alex"), report);
			}
			assertEquals(3, regions().size(), "a preview removes nothing");

			server.run("/apb admin cleanup remove -t diamond 30 world").tick(2);
			// All three protections are iron, so a diamond type filter matches none.
			assertTrue(last(server).contains("Protecciones eliminadas: 0"), "the type filter: " + last(server));
			server.run("/apb admin cleanup remove 30 world").tick(2);
			assertTrue(last(server).contains("Protecciones eliminadas: 1"), last(server));
			assertEquals(Set.of("Alex", "Bob"), regions().stream().map(ProtectionRegion::getOwnerName).collect(Collectors.toSet()));
			// Removing Steve's protection also clears its block at 10 65 10, while Alex's block
			// stays.
			assertEquals(Material.AIR, Bukkit.getWorld("world").getBlockAt(10, 65, 10).getType());
			assertEquals(Material.IRON_BLOCK, Bukkit.getWorld("world").getBlockAt(200, 65, 200).getType());

			server.run("/apb admin cleanup preview 30");
			// preview without a world is refused and asks for the world.
			assertTrue(last(server).contains("debes indicar el mundo"), last(server));
			server.run("/apb admin cleanup preview -t");
			// A bare -t flag with no value is answered with the command's usage.
			assertTrue(last(server).contains("/apb admin cleanup preview"), last(server));
		}
		try (StandInHarness server = StandInHarness.start(folder)) {
			// After a restart the server still knows when Alex and Bob last played.
			server.run("/apb admin cleanup preview 30 world").tick(2);
			// Steve's protection is already gone, and Bob's is kept because his member Alex plays.
			assertTrue(last(server).contains("Protecciones inactivas: 0"), last(server));
		}
	}

	private static List<ProtectionRegion> regions() {
		return AxoProtectionBlock.getInstance().regionManager().getAllRegions();
	}

	private static String last(StandInHarness server) {
		List<String> lines = server.sentTo("Console");
		// Returns an empty string when the console got nothing, so the assertions fail with a
		// message instead of an exception.
		return lines.isEmpty() ? "" : lines.getLast();
	}
}
