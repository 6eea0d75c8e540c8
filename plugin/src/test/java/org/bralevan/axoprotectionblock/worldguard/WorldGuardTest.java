/*
 * Covers the WorldGuard integration. write() enables it in config.yml with a given resolution mode
 * before each server start. The first test places a diamond protection and reads its mirrored
 * region through `/rg` commands: owners, members, bounds and flags, then a member leaving and the
 * protection being removed. The second test runs once per mode, with a higher-priority WorldGuard
 * region that denies pvp. The third test checks that no region is made when the integration is
 * off.
 */
package org.bralevan.axoprotectionblock.worldguard;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** Protections are mirrored as WorldGuard regions, and WorldGuard's flags take part in the decisions by the resolution mode. */
class WorldGuardTest {
	@TempDir
	Path folder;

	@Test
	void protectionsAreMirroredAsWorldGuardRegions() throws Exception {
		write(folder, "STRICT");
		try (StandInHarness server = StandInHarness.start(folder, "WorldGuard")) {
			server.run("join Steve", "join Alex", "/apb give Steve diamond", "tick 2", "place Steve 100 65 100", "tick 2",
					"move Steve 100 66 101", "Steve: /apb addmember Alex", "tick 2", "Steve: /apb flag pvp true", "tick 2", "/rg list");
			// The last console line from `/rg list` ends in the region id, and everything up to
			// the final ": " is removed. The id must be "apb_" followed by 32 hex digits.
			String id = server.sentTo("Console").getLast().replaceAll(".*: ", "");
			assertTrue(id.matches("apb_[0-9a-f]{32}"), server.sentTo("Console").toString());
			server.run("/rg info " + id);
			List<String> info = server.sentTo("Console");
			assertTrue(info.contains("Owners: Steve") && info.contains("Members: Alex"), info.toString());
			// The diamond protection at 100 65 100 reaches 30 blocks each way, from 70 to 130. Its
			// height covers -64 to 319.
			assertTrue(info.contains("Bounds: (70, -64, 70) -> (130, 319, 130)"), info.toString());
			// One flag line must show pvp set to allow by `/apb flag` and block-break denied.
			assertTrue(info.stream().anyMatch(line -> line.contains("pvp: ALLOW") && line.contains("block-break: DENY")), info.toString());
			server.run("move Alex 100 66 102", "Alex: /apb leave", "tick 2", "/rg info " + id);
			// After Alex leaves, the Members line is empty.
			assertTrue(server.sentTo("Console").contains("Members: "), "who left is no member in WorldGuard either: " + server.sentTo("Console"));

			server.run("Steve: /apb remove", "tick 2", "/rg list");
			// Once the protection is removed, the world's region list is empty.
			assertTrue(server.sentTo("Console").getLast().equals("Regions in world: "), server.sentTo("Console").toString());
		}
	}

	@Test
	void worldGuardFlagsTakePartByResolutionMode() throws Exception {
		for (String mode : new String[] {"STRICT", "NATIVE_FIRST"}) {
			// Each mode gets its own subfolder, so the second server starts without the first
			// one's protection or arena.
			Path data = folder.resolve(mode);
			write(data, mode);
			try (StandInHarness server = StandInHarness.start(data, "WorldGuard")) {
				// The arena from 90 to 95 lies inside the protection and denies pvp with priority
				// 10. Alex and Bob stand in it, and Bob hits Alex.
				server.run("join Steve", "join Alex", "join Bob", "/apb give Steve diamond", "tick 2", "place Steve 100 65 100", "tick 2",
						"move Steve 100 66 101", "Steve: /apb flag pvp true", "tick 2",
						"/rg define arena 90 0 90 95 200 95", "/rg flag arena pvp deny", "/rg setpriority arena 10",
						"move Alex 93 66 93", "move Bob 93 66 94", "hit Bob Alex");
				String hit = server.sentTo("Server").getLast();
				// STRICT: WorldGuard's deny wins; NATIVE_FIRST: the protection's own pvp flag decides.
				assertTrue(hit.startsWith("Bob hit Alex") && hit.endsWith("(cancelled)") == mode.equals("STRICT"), mode + ": " + hit);
			}
		}
	}

	@Test
	void withoutTheIntegrationNoRegionIsMade() throws Exception {
		// No config is written here, so the integration stays off even though WorldGuard is
		// loaded.
		try (StandInHarness server = StandInHarness.start(folder, "WorldGuard")) {
			server.run("join Steve", "/apb give Steve diamond", "tick 2", "place Steve 100 65 100", "tick 2", "/rg list");
			assertFalse(server.sentTo("Console").getLast().contains("apb_"), server.sentTo("Console").toString());
		}
	}

	/**
	 * Creates the plugin's data folder under the given root and writes a config.yml that enables
	 * the integration with the given resolution mode.
	 */
	private static void write(Path folder, String mode) throws Exception {
		Path data = folder.resolve("plugins/AxoProtectionBlock");
		Files.createDirectories(data);
		Files.writeString(data.resolve("config.yml"), "worldguard-integration:\n  enabled: true\n  resolution-mode: " + mode + "\n");
	}
}
