/*
 * Starts a server with Vault present, takes the plugin's ProtectionBlockManager and checks the
 * protection block types from the blocks folder as players see them: the /apb blocks listing, /apb
 * give handing out items the manager recognises as the iron type, and /apb get charging money. The
 * second test checks the command refusals, and that recognising an item takes more than its
 * material: a plain iron block is not a protection block, and a real one changed to another
 * material is rejected.
 */
package org.bralevan.axoprotectionblock.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** The protection block types of blocks/, listed, given and bought as signed items. */
class ProtectionBlockItemsTest {
	@TempDir
	static Path folder;
	static StandInHarness server;
	static ProtectionBlockManager blocks;

	@BeforeAll
	static void start() throws Exception {
		// Vault is loaded so that /apb get can charge the player.
		server = StandInHarness.start(folder, "Vault");
		blocks = ((AxoProtectionBlock) server.plugin()).protectionBlockManager();
		server.run("join Steve op", "join Alex").tick(1);
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	/**
	 * Matches any part of any message sent to that player since start, not only the latest one.
	 */
	private static boolean sent(String who, String text) {
		return server.sentTo(who).stream().anyMatch(line -> line.contains(text));
	}

	@Test
	void listsGivesAndSellsTheTypesOfTheBlocksFolder() {
		server.run("Alex: /apb blocks").tick(1);
		// The blocks folder yields four types; iron's entry shows its alias, material and 20x-1x20
		// size.
		assertTrue(sent("Alex", "Available protection blocks (4):"), server.sentTo("Alex").toString());
		assertTrue(sent("Alex", "- iron (iron, IRON_BLOCK) size 20x-1x20"), server.sentTo("Alex").toString());

		// Three iron blocks arrive as one stack in slot 0, and the manager reads the type back
		// from it.
		server.run("/apb give Steve iron 3").tick(2);
		ItemStack given = Bukkit.getPlayerExact("Steve").getInventory().getItem(0);
		assertEquals(Material.IRON_BLOCK, given.getType());
		assertEquals(3, given.getAmount());
		assertEquals("iron", blocks.getProtectionBlockData(given).orElseThrow().type().id());

		Player alex = Bukkit.getPlayerExact("Alex");
		// With $2000, diamond at $3000 is refused and iron at $1500 is bought; slot 1 stays empty,
		// so only one block was handed out.
		server.run("money Alex 2000", "Alex: /apb get diamond", "Alex: /apb get iron").tick(2);
		assertTrue(sent("Alex", "You need $3000 to buy diamond."), server.sentTo("Alex").toString());
		assertTrue(sent("Alex", "You bought iron for $1500."), server.sentTo("Alex").toString());
		assertEquals("iron", blocks.getProtectionBlockData(alex.getInventory().getItem(0)).orElseThrow().type().id());
		assertNull(alex.getInventory().getItem(1));
	}

	@Test
	void refusesBadTypesAmountsPlayersAndForgedItems() {
		server.run("Steve: /apb give Steve nope", "Steve: /apb give Steve iron many", "Steve: /apb give Nobody iron",
				"Steve: /apb give Steve", "Alex: /apb give Alex iron").tick(2);
		List<String> steve = server.sentTo("Steve");
		assertTrue(sent("Steve", "There is no protection block with alias nope."), steve.toString());
		assertTrue(sent("Steve", "Player Nobody was not found."), steve.toString());
		// "iron many" and the bare "/apb give Steve" both get the usage line, so it must appear
		// exactly twice.
		assertEquals(2, steve.stream().filter(line -> line.contains("Usage: /apb give <player> <type> [amount]")).count(),
				"a word for the amount and a missing type are answered with the syntax: " + steve);
		// Alex is not op and may not use give.
		assertTrue(sent("Alex", "You do not have permission to do this."), server.sentTo("Alex").toString());

		// A genuine iron protection item, signed for Steve, whose material is then swapped to
		// DIAMOND_BLOCK.
		ItemStack forged = blocks.createProtectionBlock("Steve", blocks.findTypeById("iron").orElseThrow());
		forged.setType(Material.DIAMOND_BLOCK);
		assertTrue(blocks.getProtectionBlockData(forged).isEmpty(), "an item of another material than its type is no protection block");
		assertTrue(blocks.getProtectionBlockData(new ItemStack(Material.IRON_BLOCK)).isEmpty());
	}
}
