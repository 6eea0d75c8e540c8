/*
 * One harness is shared by both tests through BeforeAll and AfterAll. Each test therefore uses its
 * own players and distant coordinates (near 10 for Hal, near 1000 for Ida and Jon) so that their
 * protections stay apart. The run helper sends each line followed by two ticks and returns only
 * the messages the named player got during that call, so assertions never match output from
 * earlier steps. Teleports are delayed: the tests run "tick 80" before checking a position, and
 * moving during that wait cancels the teleport.
 */
package org.bralevan.axoprotectionblock.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** /apb sethome, home [protection], homes and the teleport behind them. */
class HomesTest {
	/**
	 * The field is static so the folder stays in place for the server shared across both tests.
	 */
	@TempDir
	static Path folder;
	static StandInHarness server;

	@BeforeAll
	static void start() throws Exception {
		server = StandInHarness.start(folder);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	/**
	 * Counts the player's messages before sending anything, then copies the tail once all lines
	 * have run. The copy keeps the result fixed even as sentTo grows, and the result is empty if
	 * nothing new arrived.
	 */
	private static List<String> run(String who, String... lines) {
		int before = server.sentTo(who).size();
		for (String line : lines) {
			server.run(line);
			server.tick(2);
		}
		List<String> sent = server.sentTo(who);
		return new ArrayList<>(sent.subList(before, sent.size()));
	}

	private static boolean has(List<String> lines, String text) {
		return lines.stream().anyMatch(line -> line.contains(text));
	}

	/**
	 * Looks up the protection covering the given column at y 65 in "world", and throws if there is
	 * none.
	 */
	private static ProtectionRegion regionAt(int x, int z) {
		return AxoProtectionBlock.getInstance().regionManager().getRegionAt(new Location(Bukkit.getWorld("world"), x, 65, z)).orElseThrow();
	}

	/**
	 * Compares "x,z" as one string so that a failure shows both coordinates along with the full
	 * location.
	 */
	private static void assertAt(String name, int x, int z) {
		Location location = Bukkit.getPlayerExact(name).getLocation();
		assertEquals(x + "," + z, location.getBlockX() + "," + location.getBlockZ(), name + " is at " + location);
	}

	@Test
	void ownerSetsTheHomeAndTeleportsThereByCommandAndMenu() {
		// Hal places the block at 10,10 but calls sethome from 12,14, so the later checks tell a
		// set home apart from the block position.
		run("Hal", "join Hal", "/apb give Hal iron", "place Hal 10 65 10", "move Hal 12 65 14");
		assertTrue(has(run("Hal", "Hal: /apb sethome"), "Protection home set."));

		run("Hal", "move Hal 3 65 3", "Hal: /apb home");
		List<String> sent = run("Hal", "tick 80");
		assertTrue(has(sent, "Teleported to the home of Protección de Hal"), sent.toString());
		assertAt("Hal", 12, 14);

		// From 300,300, the homes menu must list Hal's protection in slot 0 as an ender pearl, and
		// clicking it teleports like the command does.
		sent = run("Hal", "move Hal 300 65 300", "Hal: /apb homes");
		assertTrue(has(sent, "[Menu] Homes") && has(sent, "0: ENDER_PEARL Protección de Hal"), sent.toString());
		run("Hal", "click Hal 0", "tick 80");
		assertAt("Hal", 12, 14);

		// Naming the protection by its short ID works from 400,400, away from where Hal is
		// standing.
		run("Hal", "move Hal 400 65 400", "Hal: /apb home " + regionAt(10, 10).getShortId(), "tick 80");
		assertAt("Hal", 12, 14);
	}

	@Test
	void onlyTrustedPlayersTeleportAndMovingCancels() {
		// Jon stands five blocks from Ida's block. The replies he gets show he is inside her
		// protection while still untrusted.
		run("Ida", "join Ida", "join Jon", "/apb give Ida iron", "move Ida 1000 65 1000", "place Ida 1000 65 1000", "move Jon 1005 65 1005");
		Player jon = Bukkit.getPlayerExact("Jon");

		assertTrue(has(run("Jon", "Jon: /apb home"), "You have no access to this protection's home."));
		assertTrue(has(run("Jon", "Jon: /apb sethome"), "You are not an owner of this protection."));
		// An unknown protection ID gets the same reply as standing outside every protection.
		assertTrue(has(run("Jon", "Jon: /apb home nothing-here"), "No protection was found here."));

		run("Ida", "Ida: /apb addmember Jon");
		// Jon moves one block two ticks after asking, well within the 80-tick wait, so the
		// teleport is cancelled and he stays at 1006,1006.
		List<String> sent = run("Jon", "Jon: /apb home", "tick 2", "move Jon 1006 65 1006", "tick 80");
		assertTrue(has(sent, "Teleport cancelled."), sent.toString());
		assertAt("Jon", 1006, 1006);
		run("Jon", "Jon: /apb home", "tick 80");
		// No home was set, so the default lands at x 1000, y 66: one above the protection block
		// placed at y 65.
		assertEquals(1000, jon.getLocation().getBlockX(), "the default home stands on the protection block");
		assertEquals(66, jon.getLocation().getBlockY());

		// At 1500,1500 Ida is outside every protection, so sethome finds nothing.
		assertTrue(has(run("Ida", "move Ida 1500 65 1500", "Ida: /apb sethome"), "No protection was found here."));
	}
}
