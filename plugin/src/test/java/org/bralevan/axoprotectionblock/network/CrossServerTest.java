/*
 * Checks cross-server homes in two server lifetimes that share one temp folder, so both read the
 * same plugin data folder and SQLite store. A first run configured as survival_2 places Steve's
 * protection at 300,65,300. A second run as survival_1 lists that home and moves Steve to it
 * through the proxy. A second test confirms that a home on the local server teleports directly,
 * with no plugin message sent. Before each start, write replaces config.yml, so the server id
 * changes between runs while network and SQL stay enabled.
 */
package org.bralevan.axoprotectionblock.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/**
 * A home on another server of the network: the plug-in sends the pending teleport through the proxy's relay
 * (velocity/AxoProtectionBlockVelocity on the proxy stand-in) and asks the proxy to move the player; on the other
 * server the player lands at the home. One stand-in server stands for both servers, survival_1 and survival_2.
 */
class CrossServerTest {
	@TempDir
	Path folder;

	@Test
	void homeOnAnotherServerTeleportsThroughTheProxy() throws Exception {
		// The config has to be on disk before StandInHarness.start, since this is the only place
		// the server id is set.
		write("survival_2");
		try (StandInHarness server = StandInHarness.start(folder)) {
			server.run("join Steve", "/apb give Steve diamond", "tick 2", "place Steve 300 65 300", "tick 2");
		}
		// Same folder with a new id: the survival_1 run reads the region saved by the survival_2
		// run from the shared SQLite database.
		write("survival_1");
		try (StandInHarness server = StandInHarness.start(folder)) {
			server.run("proxy survival_1 survival_2", "join Steve", "join Alex", "server Alex survival_2", "tick 1",
					"move Steve 0 66 0", "Steve: /apb homes", "tick 2");
			assertTrue(server.sentTo("Steve").contains("  0: ENDER_PEARL Protección de Steve"), "the home of survival_2 is listed: " + server.sentTo("Steve"));
			server.run("click Steve 0", "tick 1");
			assertTrue(server.sentTo("Server").contains("Steve changes to the server survival_2 through the proxy"), server.sentTo("Server").toString());
			server.run("tick 20");
			assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] Teleported to server survival_1."), server.sentTo("Steve").toString());
			Location at = Bukkit.getPlayer("Steve").getLocation();
			assertEquals(300, at.getBlockX());
			assertEquals(300, at.getBlockZ());
		}
	}

	@Test
	void homeOnThisServerNeedsNoProxy() throws Exception {
		write("survival_1");
		try (StandInHarness server = StandInHarness.start(folder)) {
			server.run("proxy survival_1 survival_2", "join Steve", "/apb give Steve diamond", "tick 2", "place Steve 300 65 300", "tick 2",
					"move Steve 0 66 0", "Steve: /apb homes", "tick 2", "click Steve 0", "tick 100");
			// No Server line starting with "plugin message", even after 100 ticks, shows that the
			// proxy channel was never used for a local home.
			assertFalse(server.sentTo("Server").stream().anyMatch(line -> line.startsWith("plugin message")), server.sentTo("Server").toString());
			assertEquals(300, Bukkit.getPlayer("Steve").getLocation().getBlockX());
		}
	}

	private void write(String serverId) throws Exception {
		Path data = folder.resolve("plugins/AxoProtectionBlock");
		Files.createDirectories(data);
		// Replaces the whole config.yml each call, so only the network and sqlite settings are
		// present; SQL stays on so homes outlive the first server run.
		Files.writeString(data.resolve("config.yml"), "network:\n  enabled: true\n  server-id: " + serverId + "\nsql:\n  enabled: true\n  type: sqlite\n");
	}
}
