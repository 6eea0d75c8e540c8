/*
 * Drives the owner commands that read and change a protection on one shared server: info, list,
 * view, hide, edit and the protections menu. It then checks refusals for overlaps, bad input and
 * non-owners. The run helper follows each line with two ticks and returns only the messages one
 * player got during those lines. The two tests place their blocks at 10 and 1000, so their regions
 * stay apart.
 */
package org.bralevan.axoprotectionblock.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;
import standin.server.player.StandInPlayer;

/** /apb info, list, view, hide, entry and leave messages, edit size/message/block, the protections menu. */
class RegionInfoTest {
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

	private static ProtectionRegion regionAt(int x, int z) {
		return AxoProtectionBlock.getInstance().regionManager().getRegionAt(new Location(Bukkit.getWorld("world"), x, 65, z)).orElseThrow();
	}

	@Test
	void ownerReadsShowsHidesAndEditsTheProtection() {
		World world = Bukkit.getWorld("world");
		run("Uma", "join Uma", "join Val", "/apb give Uma iron", "place Uma 10 65 10", "move Uma 11 65 11", "move Val 100 65 100");

		List<String> sent = run("Uma", "Uma: /apb info");
		// A new iron protection reports radius 20 in x and z, with -1 shown between them for the
		// height.
		assertTrue(has(sent, "Protection Protección de Uma") && has(sent, "Owner: Uma") && has(sent, "Size: 20x-1x20 (radius 20)"), sent.toString());
		sent = run("Uma", "Uma: /apb list");
		assertTrue(has(sent, "Your protections (1/") && has(sent, "- Protección de Uma (world 10, 65, 10) radius 20"), sent.toString());

		assertTrue(has(run("Uma", "Uma: /apb view"), "Showing the borders of Protección de Uma."));
		// Twenty ticks give the border display time to send END_ROD particles, which StandInPlayer
		// counts per player.
		server.tick(20);
		assertTrue(((StandInPlayer) Bukkit.getPlayerExact("Uma")).particles().getOrDefault(Particle.END_ROD, 0) > 0, "the borders are drawn");
		// A second view turns the borders off again.
		assertTrue(has(run("Uma", "Uma: /apb view"), "Borders hidden."));

		assertTrue(has(run("Uma", "Uma: /apb hide"), "Protection block hidden."));
		assertEquals(Material.AIR, world.getBlockAt(10, 65, 10).getType());
		assertTrue(has(run("Uma", "Uma: /apb hide off"), "Protection block visible."));
		assertEquals(Material.IRON_BLOCK, world.getBlockAt(10, 65, 10).getType());

		// The three numbers set x, y and z separately; info then reports the largest, 7, as the
		// radius.
		assertTrue(has(run("Uma", "Uma: /apb edit size 5 3 7"), "Size updated to 5x3x7."));
		assertTrue(has(run("Uma", "Uma: /apb info"), "Size: 5x3x7 (radius 7)"));
		// With the block at 10,10, an x size of 5 gives maxX 15 and a z size of 7 gives maxZ 17.
		assertEquals(15, regionAt(10, 10).getMaxX());
		assertEquals(17, regionAt(10, 10).getMaxZ());

		run("Uma", "Uma: /apb edit message enter Hola vecino", "Uma: /apb edit message leave Hasta luego");
		assertTrue(has(run("Val", "move Val 12 65 12"), "Hola vecino"));
		assertTrue(has(run("Val", "move Val 100 65 100"), "Hasta luego"));
		// "enabled false" after enter switches the message off instead of setting it to that text.
		assertTrue(has(run("Uma", "Uma: /apb edit message enter enabled false"), "Enter message: Disabled."));
		assertFalse(has(run("Val", "move Val 12 65 12"), "Hola vecino"), "the enter message is off");

		assertTrue(has(run("Uma", "Uma: /apb edit block DIAMOND_BLOCK"), "Protection block changed to DIAMOND_BLOCK."));
		assertEquals(Material.DIAMOND_BLOCK, world.getBlockAt(10, 65, 10).getType());

		// Main menu -> my protections -> the protection's manage menu
		sent = run("Uma", "Uma: /apb", "click Uma 10");
		// From the main menu, slot 10 opens the player's protections; this one is at slot 0 and is
		// shown as its new DIAMOND_BLOCK.
		assertTrue(has(sent, "Mis protecciones") && has(sent, "0: DIAMOND_BLOCK Protección de Uma"), sent.toString());
		assertTrue(has(run("Uma", "click Uma 0"), "[Menu] Protección de Uma (54 slots)"));
		run("Uma", "close Uma");
	}

	@Test
	void refusesOverlapsBadInputAndOthers() {
		// Wes at 1000 and Xia at 1050 are 50 apart, clear of two radius-20 regions, and Xia then
		// steps inside Wes's region.
		run("Wes", "join Wes", "join Xia", "/apb give Wes iron", "/apb give Xia iron", "move Wes 1000 65 1000", "place Wes 1000 65 1000",
				"move Xia 1050 65 1050", "place Xia 1050 65 1050", "move Xia 1002 65 1002");

		// A radius of 35 from 1000 reaches 1035, past 1030 where Xia's region starts, so the edit
		// is refused and maxX stays at 1020.
		assertTrue(has(run("Wes", "Wes: /apb edit size 35"), "This protection would overlap another one."));
		assertEquals(1020, regionAt(1000, 1000).getMaxX());
		assertTrue(has(run("Wes", "Wes: /apb edit size abc"), "Usage: /apb edit size"));
		assertTrue(has(run("Wes", "Wes: /apb edit block NOTHING"), "That material is not a valid block."));
		assertTrue(has(run("Xia", "Xia: /apb edit size 4"), "You are not an owner of this protection."));
		assertTrue(has(run("Xia", "Xia: /apb hide"), "You are not an owner of this protection."));
		// Xia's refused hide left Wes's block in place.
		assertEquals(Material.IRON_BLOCK, Bukkit.getWorld("world").getBlockAt(1000, 65, 1000).getType());
		assertTrue(has(run("Xia", "Xia: /apb view"), "You do not have permission to do this."), "strangers do not see the borders");
		assertTrue(has(run("Wes", "move Wes 3000 65 3000", "Wes: /apb info"), "No protection was found here."));
		// Val2 is a new player who has placed no block.
		assertTrue(has(run("Val2", "join Val2", "Val2: /apb list"), "You have no protections."));
	}
}
