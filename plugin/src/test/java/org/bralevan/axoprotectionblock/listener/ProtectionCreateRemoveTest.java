/*
 * Checks creating and removing protections with one server shared by all tests in the class.
 * Startup writes a config that disables the world farm, then starts the server and brings in three
 * players and that world. The first test places, breaks, places again and uses /apb remove,
 * counting the iron protection items in Steve's inventory. The second test covers the refusals:
 * overlap, breaking another player's block, the per-player limit and the disabled world. Each test
 * uses its own players and coordinates, so the order they run in does not matter.
 */
package org.bralevan.axoprotectionblock.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** A placed protection block makes a region; breaking it (owner) or /apb remove takes it away and gives the block back. */
class ProtectionCreateRemoveTest {
	@TempDir
	static Path folder;
	static StandInHarness server;
	static RegionManager regions;
	static World world;

	@BeforeAll
	static void start() throws Exception {
		Path data = folder.resolve("plugins/AxoProtectionBlock");
		Files.createDirectories(data);
		try (InputStream defaults = ProtectionCreateRemoveTest.class.getResourceAsStream("/config.yml")) {
			String config = new String(defaults.readAllBytes(), StandardCharsets.UTF_8);
			// Starts from the bundled default config and changes only the disabled-worlds line. If
			// that exact text is missing from the resource, farm stays allowed and the
			// disabled-world check fails.
			Files.writeString(data.resolve("config.yml"), config.replace("disabled-worlds: []", "disabled-worlds: [farm]"));
		}
		server = StandInHarness.start(folder);
		regions = ((AxoProtectionBlock) server.plugin()).regionManager();
		world = Bukkit.getWorld("world");
		// Creates the world farm used by the disabled-world case.
		server.run("join Steve", "join Alex", "join Bob", "world farm").tick(1);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/**
	 * Matches a substring of any line ever sent to the player, so a message from an earlier step
	 * also counts.
	 */
	private static boolean sent(String who, String text) {
		return server.sentTo(who).stream().anyMatch(line -> line.contains(text));
	}

	/**
	 * Sums the amounts of all IRON_BLOCK stacks, the protection item of the iron type. Empty slots
	 * come back as null and are skipped.
	 */
	private static int protectionItems(String player) {
		return Arrays.stream(Bukkit.getPlayerExact(player).getInventory().getContents()).filter(Objects::nonNull)
				.filter(item -> item.getType() == Material.IRON_BLOCK).mapToInt(ItemStack::getAmount).sum();
	}

	@Test
	void placingMakesARegionAndBreakingOrRemoveTakesItAway() throws Exception {
		// Two items, so after one placement exactly 1 remains and a returned block brings the
		// count back to 2.
		server.run("/apb give Steve iron 2").tick(2);
		server.run("place Steve 0 65 0").tick(2);
		assertTrue(sent("Steve", "Protection created. Size: 20x-1x20."), server.sentTo("Steve").toString());
		// Point 15, 70, -15 lies within the iron reach of the block at 0 65 0, so the region found
		// there is the new one.
		ProtectionRegion region = regions.getRegionAt(world.getBlockAt(15, 70, -15)).orElseThrow();
		assertEquals("Steve", region.getOwnerName());
		// The reach ends at x 20, so x 21 is outside.
		assertTrue(regions.getRegionAt(world.getBlockAt(21, 65, 0)).isEmpty(), "the iron region reaches 20 blocks");
		assertEquals(1, protectionItems("Steve"));
		// Gives the save time to write protecciones/region-<id>.yml before the file is checked.
		server.tick(5);
		assertTrue(Files.isRegularFile(server.plugin().getDataFolder().toPath().resolve("protecciones/region-" + region.getId() + ".yml")),
				"the region is saved");

		server.run("break Steve 0 65 0").tick(3);
		assertTrue(regions.getRegionByProtector(world.getBlockAt(0, 65, 0)).isEmpty());
		assertEquals(Material.AIR, world.getBlockAt(0, 65, 0).getType());
		assertEquals(2, protectionItems("Steve"), "the block is back in the inventory");

		// Placed again, then removed with the command from inside at 3 66 3 rather than by
		// breaking. The block must still come back, leaving 2 items.
		server.run("place Steve 0 65 0", "move Steve 3 66 3", "Steve: /apb remove").tick(5);
		assertTrue(regions.getRegionAt(world.getBlockAt(3, 65, 3)).isEmpty());
		assertEquals(Material.AIR, world.getBlockAt(0, 65, 0).getType());
		assertEquals(2, protectionItems("Steve"));
	}

	@Test
	void refusesOverlapOtherOwnersLimitsAndDisabledWorlds() {
		server.run("/apb give Alex iron 2", "/apb give Bob iron 5").tick(2);
		// Alex's iron region spans x 980 to 1020 and Bob's would span 1010 to 1050, so 30 blocks
		// apart they overlap and Bob is refused.
		server.run("place Alex 1000 65 0", "place Bob 1030 65 0").tick(2);
		assertTrue(sent("Bob", "This protection would overlap another one."), server.sentTo("Bob").toString());
		assertEquals(Material.AIR, world.getBlockAt(1030, 65, 0).getType());

		// Bob is not an owner of Alex's protection, so both the block and its region stay.
		server.run("break Bob 1000 65 0").tick(2);
		assertTrue(sent("Bob", "You are not an owner of this protection."), server.sentTo("Bob").toString());
		assertEquals(Material.IRON_BLOCK, world.getBlockAt(1000, 65, 0).getType());
		assertTrue(regions.getRegionByProtector(world.getBlockAt(1000, 65, 0)).isPresent());

		// Bob's refused placement did not count, so the first three succeed and the fourth at 2300
		// reaches the 3/3 limit.
		server.run("place Bob 2000 65 0", "place Bob 2100 65 0", "place Bob 2200 65 0", "place Bob 2300 65 0").tick(2);
		assertTrue(sent("Bob", "You have reached your protection limit (3/3)."), server.sentTo("Bob").toString());
		assertEquals(3, regions.countOwnedRegions(Bukkit.getPlayerExact("Bob").getUniqueId()));
		assertEquals(Material.AIR, world.getBlockAt(2300, 65, 0).getType());

		// Alex moves to farm first, so the placement is in the world disabled at startup.
		server.run("move Alex 0 65 0 farm", "place Alex 0 65 0").tick(2);
		assertTrue(sent("Alex", "Protections cannot be created in this world."), server.sentTo("Alex").toString());
		assertFalse(regions.getRegionAt(Bukkit.getWorld("farm").getBlockAt(0, 65, 0)).isPresent());
	}
}
