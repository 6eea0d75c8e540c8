package org.bralevan.axoprotectionblock.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;
import standin.server.player.StandInPlayer;

/** /apb distance shows where the next protection block may go. */
class DistanceHelperTest {
	/**
	 * Captures three signed integer coordinates, and find is used, so the text may sit inside a
	 * longer line.
	 */
	private static final Pattern CENTER = Pattern.compile("Suggested center: (-?\\d+), (-?\\d+), (-?\\d+)");

	@TempDir
	static Path folder;
	/**
	 * Shared by every test in the class, so the world and the players persist between tests.
	 */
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
		// The size is taken before the lines run, so the sublist holds only what this call
		// produced.
		int before = server.sentTo(who).size();
		for (String line : lines) {
			server.run(line);
			server.tick(2);
		}
		List<String> sent = server.sentTo(who);
		// Copied so the result does not stay a view onto the harness's list.
		return new ArrayList<>(sent.subList(before, sent.size()));
	}

	private static boolean has(List<String> lines, String text) {
		return lines.stream().anyMatch(line -> line.contains(text));
	}

	private static ProtectionRegion regionAt(int x, int z) {
		// Y is fixed at 65, the placing height used throughout, and orElseThrow fails the test
		// when no protection covers the point.
		return AxoProtectionBlock.getInstance().regionManager().getRegionAt(new Location(Bukkit.getWorld("world"), x, 65, z)).orElseThrow();
	}

	@Test
	void suggestsAFreeSpotWhereTheNextBlockFits() throws IOException {
		// The value is saved to config.yml and then reloaded, so the command reads it through the
		// plugin's normal load path.
		server.plugin().getConfig().set("distance-helper.minimum-gap-blocks", 5);
		server.plugin().getConfig().save(new File(server.plugin().getDataFolder(), "config.yml"));
		run("Console", "/apb reload");
		// Two iron blocks leave one in hand after the first is placed, and standing at 12,65,12
		// puts Gus inside that protection.
		run("Gus", "join Gus", "/apb give Gus iron 2", "place Gus 10 65 10", "move Gus 12 65 12");

		List<String> sent = run("Gus", "Gus: /apb distance");
		assertTrue(has(sent, "Showing where your next protection can go.") && has(sent, "Minimum gap: 5 blocks."), sent.toString());
		Matcher center = sent.stream().map(CENTER::matcher).filter(Matcher::find).findFirst().orElseThrow();
		int x = Integer.parseInt(center.group(1));
		int y = Integer.parseInt(center.group(2));
		int z = Integer.parseInt(center.group(3));
		// Worked sum: 30 is the first protection's edge (10 plus radius 20), plus the 5-block gap,
		// plus the next radius of 20, plus 1, which gives 56. That puts the next edge at Z 36, so
		// exactly five blocks lie between the two protections.
		assertEquals(30 + 5 + 20 + 1, z, "looking south, the next iron block (radius 20) goes past the gap");
		// Twenty ticks give the preview time to emit HAPPY_VILLAGER particles for the suggested
		// border.
		run("Gus", "tick 20");
		assertTrue(((StandInPlayer) Bukkit.getPlayerExact("Gus")).particles().getOrDefault(Particle.HAPPY_VILLAGER, 0) > 0, "the next border is drawn");

		sent = run("Gus", "move Gus " + x + " " + y + " " + z, "place Gus " + x + " " + y + " " + z);
		assertTrue(has(sent, "Protection created"), sent.toString());
		ProtectionRegion next = regionAt(x, z);
		assertNotEquals(regionAt(10, 10).getId(), next.getId());
		// 36 minus 30 is 6, the distance between the two edges, so five free blocks lie between
		// them.
		assertEquals(6, next.getMinZ() - regionAt(10, 10).getMaxZ(), "the gap is kept");
	}

	@Test
	void needsABlockInHandAnOwnProtectionNearbyAndOwnership() {
		// Hui places his only iron block, so his hand is empty for the first command. Ivo stands
		// inside Hui's protection holding stone.
		run("Hui", "join Hui", "join Ivo", "/apb give Hui iron", "move Hui 1000 65 1000", "place Hui 1000 65 1000", "move Ivo 1002 65 1002", "give Ivo STONE");

		assertTrue(has(run("Hui", "Hui: /apb distance"), "Hold a protection block in your hand."), "the placed block left the hand empty");
		assertTrue(has(run("Ivo", "Ivo: /apb distance"), "You are not an owner of this protection."));
		// Hui holds a fresh block again but stands 500 blocks away from his protection.
		assertTrue(has(run("Hui", "/apb give Hui iron", "move Hui 1500 65 1500", "Hui: /apb calc"), "You must be inside one of your protections."));
		// X 1050 lies 50 blocks from a centre whose radius is 20, yet a suggestion still comes, so
		// being near one's own protection is enough.
		assertTrue(has(run("Hui", "move Hui 1050 65 1000", "Hui: /apb calc"), "Suggested center:"), "a near protection of one's own is enough");
	}
}
