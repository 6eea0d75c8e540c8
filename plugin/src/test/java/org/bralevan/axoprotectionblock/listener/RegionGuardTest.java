/*
 * Checks what others are stopped from doing inside Steve's iron protection, which reaches 20
 * blocks around 0 65 0. One server is set up once with a chest, a door, an armor stand and a stone
 * just outside the edge, with Alex standing inside. Results are read from block types, the
 * inventory and the harness notes sent to "Server", where a cancelled event ends in "(cancelled)".
 */
package org.bralevan.axoprotectionblock.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** Inside Steve's protection (iron, radius 20 around 0 65 0) others cannot change or hurt anything. */
class RegionGuardTest {
	@TempDir
	static Path folder;
	static StandInHarness server;
	static World world;

	@BeforeAll
	static void start() throws Exception {
		// The class's two tests share this server and touch different blocks: the first uses the
		// centre, the second uses the border at x 20 to 23.
		server = StandInHarness.start(folder);
		world = Bukkit.getWorld("world");
		server.run("join Steve", "join Alex", "/apb give Steve iron 1").tick(2);
		// The stone at 21 65 0 is one block past the reach of 20, which the piston test needs.
		// Alex stands at 2 65 2, inside.
		server.run("place Steve 0 65 0", "give Steve CHEST", "place Steve 3 65 3", "give Steve OAK_DOOR", "place Steve 5 65 5",
				"give Steve STONE 3", "place Steve 21 65 0", "spawn ARMOR_STAND 4 65 4", "move Alex 2 65 2").tick(2);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/**
	 * The harness reports each player action here, with "(cancelled)" appended when a listener
	 * stopped it.
	 */
	private static List<String> serverNotes() {
		return server.sentTo("Server");
	}

	@Test
	void othersCannotBreakPlaceOpenUseHurtIgniteOrPourInside() {
		String stand = world.getEntitiesByClass(ArmorStand.class).iterator().next().getUniqueId().toString();
		// Alex tries a block break, a dirt placement, opening the chest and the door, and hitting
		// the armor stand and Steve. Each must be stopped.
		server.run("break Alex 1 64 1", "give Alex DIRT", "place Alex 1 65 1", "interact Alex 3 65 3", "interact Alex 5 65 5",
				"hit Alex " + stand, "hit Alex Steve");
		assertEquals(Material.GRASS_BLOCK, world.getBlockAt(1, 64, 1).getType());
		// The dirt was not placed, so the spot stays air.
		assertEquals(Material.AIR, world.getBlockAt(1, 65, 1).getType());
		Player alex = Bukkit.getPlayerExact("Alex");
		assertTrue(serverNotes().contains("Alex right-clicked CHEST at 3 65 3 (cancelled)"), serverNotes().toString());
		assertTrue(serverNotes().contains("Alex right-clicked OAK_DOOR at 5 65 5 (cancelled)"), serverNotes().toString());
		assertTrue(serverNotes().stream().anyMatch(line -> line.startsWith("Alex hit ARMOR_STAND") && line.endsWith("(cancelled)")));
		assertTrue(serverNotes().contains("Alex hit Steve at 0.5 65.0 0.5 (cancelled)"), serverNotes().toString());
		assertTrue(server.sentTo("Alex").stream().anyMatch(line -> line.contains("You cannot do that in this protection.")));

		// Alex lights the grass at 1 64 1 and then empties lava on it. Both are refused, so the
		// block above stays air.
		server.run("hold Alex 1", "give Alex FLINT_AND_STEEL", "interact Alex 1 64 1", "hold Alex 2", "give Alex LAVA_BUCKET",
				"interact Alex 1 64 1");
		assertEquals(Material.AIR, world.getBlockAt(1, 65, 1).getType(), "no fire and no lava");
		// The bucket is still full, so refusing the pour did not use it up.
		assertEquals(Material.LAVA_BUCKET, alex.getInventory().getItemInMainHand().getType());

		// Steve is the owner, so the same fire-starting succeeds and his break of 1 64 2 goes
		// through.
		server.run("hold Steve 1", "give Steve FLINT_AND_STEEL", "interact Steve 1 64 1", "break Steve 1 64 2");
		assertEquals(Material.FIRE, world.getBlockAt(1, 65, 1).getType(), "the owner may");
		assertEquals(Material.AIR, world.getBlockAt(1, 64, 2).getType());
	}

	@Test
	void pistonsAndExplosionsStopAtTheBorder() {
		// A piston at x 22 facing west would push the stone at 21 into x 20, inside the
		// protection, so nothing moves.
		server.run("hold Alex 3", "give Alex PISTON 2", "place Alex 22 65 0", "piston 22 65 0 west");
		assertEquals(Material.STONE, world.getBlockAt(21, 65, 0).getType(), "no push into the protection");
		assertEquals(Material.AIR, world.getBlockAt(20, 65, 0).getType());
		// Facing east the push goes away from the protection, so the piston extends and its head
		// appears at 23.
		server.run("place Alex 22 65 5", "piston 22 65 5 east");
		assertEquals(Material.PISTON_HEAD, world.getBlockAt(23, 65, 5).getType(), "a push outside goes on");

		server.run("explode 8 64 8");
		assertEquals(Material.GRASS_BLOCK, world.getBlockAt(8, 64, 8).getType());
		// This blast at x 22 reaches both sides of the edge. It is expected to spare x 20, which
		// is inside, and clear x 21, which is outside.
		server.run("explode 22 64 -10");
		assertEquals(Material.GRASS_BLOCK, world.getBlockAt(20, 64, -10).getType(), "the blocks inside are spared");
		assertEquals(Material.AIR, world.getBlockAt(21, 64, -10).getType(), "the blocks outside are not");
	}
}
