/*
 * Checks protection types whose block is a custom block from ItemsAdder, CraftEngine or Nexo.
 * writeTypes derives three type files from the bundled iron type before each server start. One
 * test starts with all three plug-ins, registers their custom blocks and follows the item, the
 * placed block and the region through a refused break and an owner's break. The other test starts
 * with no plug-ins and checks that a type falls back to its plain NOTE_BLOCK.
 */
package org.bralevan.axoprotectionblock.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import com.nexomc.nexo.api.NexoBlocks;
import dev.lone.itemsadder.api.CustomBlock;
import net.momirealms.craftengine.bukkit.api.CraftEngineBlocks;
import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bralevan.axoprotectionblock.region.RegionManager;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** Protection types whose block is an ItemsAdder, CraftEngine or Nexo block; with the plug-ins and without. */
class CustomBlocksTest {
	/**
	 * Each test gets a fresh folder, so the type files written by writeTypes belong to that test
	 * alone.
	 */
	@TempDir
	Path folder;

	/**
	 * Writes ia.yml, ce.yml and nx.yml into the plugin's blocks folder, each a copy of the bundled
	 * iron.yml with two text replacements. For {"ia", "itemsadder", "axo:guard"} the line type:
	 * IRON_BLOCK becomes type: NOTE_BLOCK followed by a line itemsadder: "axo:guard", and alias
	 * "iron" becomes alias "ia". The replacements depend on those exact strings in the resource.
	 * If either string changes there, the copy keeps the iron values without any error.
	 */
	private void writeTypes() throws Exception {
		String iron;
		try (InputStream in = CustomBlocksTest.class.getResourceAsStream("/protection-blocks/iron.yml")) {
			iron = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Path types = folder.resolve("plugins/AxoProtectionBlock/blocks");
		// The directories must exist before the server starts, because the plugin reads its types
		// at startup.
		Files.createDirectories(types);
		String[][] kinds = {{"ia", "itemsadder", "axo:guard"}, {"ce", "craftengine", "axo:ce_guard"}, {"nx", "nexo", "nx_guard"}};
		for (String[] kind : kinds) {
			Files.writeString(types.resolve(kind[0] + ".yml"), iron.replace("type: IRON_BLOCK", "type: NOTE_BLOCK\n" + kind[1] + ": \"" + kind[2] + "\"")
					.replace("alias: \"iron\"", "alias: \"" + kind[0] + "\""));
		}
	}

	@Test
	void theCustomBlocksOfThePluginsAreProtectionBlocks() throws Exception {
		writeTypes();
		// The extra names make the harness load those three plug-ins next to AxoProtectionBlock.
		try (StandInHarness server = StandInHarness.start(folder, "ItemsAdder", "CraftEngine", "Nexo")) {
			RegionManager regions = ((AxoProtectionBlock) server.plugin()).regionManager();
			World world = Bukkit.getWorld("world");
			// Each custom id matches the one written into a type file, with PAPER as the item and
			// NOTE_BLOCK as the placed block. The three gives fill Steve's slots 0, 1 and 2 in
			// that order.
			server.run("custom ItemsAdder axo:guard PAPER NOTE_BLOCK", "custom CraftEngine axo:ce_guard PAPER NOTE_BLOCK",
					"custom Nexo nx_guard PAPER NOTE_BLOCK", "join Steve", "join Alex",
					"/apb give Steve ia", "/apb give Steve ce", "/apb give Steve nx").tick(2);
			PlayerInventory inventory = Bukkit.getPlayerExact("Steve").getInventory();
			assertEquals(Material.PAPER, inventory.getItem(0).getType(), "the item is the plug-in's custom item");
			// The given item must resolve through ItemsAdder's own API to the id from ia.yml, not
			// merely look like paper.
			assertEquals("axo:guard", CustomBlock.byItemStack(inventory.getItem(0)).getNamespacedID());

			// Slot 0 is held on join, so the first place uses the ItemsAdder item, and hold
			// selects slots 1 and 2 for the CraftEngine and Nexo ones.
			server.run("place Steve 0 65 0", "hold Steve 1", "place Steve 100 65 0", "hold Steve 2", "place Steve 200 65 0").tick(2);
			Block ia = world.getBlockAt(0, 65, 0);
			Block ce = world.getBlockAt(100, 65, 0);
			Block nx = world.getBlockAt(200, 65, 0);
			// Each block is checked through its own plug-in's API, which shows the placement went
			// through the plug-in and not as a plain note block.
			assertNotNull(CustomBlock.byAlreadyPlaced(ia));
			assertTrue(CraftEngineBlocks.isCustomBlock(ce));
			assertTrue(NexoBlocks.isCustomBlock(nx));
			for (Block protector : new Block[] {ia, ce, nx}) {
				assertTrue(regions.getRegionByProtector(protector).isPresent(), protector.toString());
			}

			server.run("break Alex 0 65 0", "break Alex 100 65 0", "break Alex 200 65 0").tick(2);
			// All three refusals must reach Alex, one per plug-in, and the blocks must still be
			// the plug-ins' custom blocks afterwards.
			assertEquals(3, server.sentTo("Alex").stream().filter(line -> line.contains("You are not an owner of this protection.")).count());
			assertNotNull(CustomBlock.byAlreadyPlaced(ia));
			assertTrue(CraftEngineBlocks.isCustomBlock(ce));
			assertTrue(NexoBlocks.isCustomBlock(nx));

			// One tick more than the other steps is given here so the removals and item returns
			// have settled before checking.
			server.run("break Steve 0 65 0", "break Steve 100 65 0", "break Steve 200 65 0").tick(3);
			for (Block protector : new Block[] {ia, ce, nx}) {
				assertTrue(regions.getRegionByProtector(protector).isEmpty(), protector.toString());
				assertEquals(Material.AIR, protector.getType());
			}
			ProtectionBlockManager blocks = ((AxoProtectionBlock) server.plugin()).protectionBlockManager();
			// Counts stacks that the plugin recognises as protection blocks, not item amounts, so
			// three separate custom items give 3.
			long back = java.util.Arrays.stream(inventory.getContents()).filter(item -> item != null
					&& blocks.getProtectionBlockData(item).isPresent()).count();
			assertEquals(3, back, "the three custom protection blocks are back");
			// With no item entities in the world, breaking a custom protection block returns only
			// the protection item and drops nothing from the block itself.
			assertTrue(world.getEntitiesByClass(org.bukkit.entity.Item.class).isEmpty(), "and nothing else dropped");
		}
	}

	/**
	 * The same type files work with no plug-ins loaded. Both the given item and the placed block
	 * are the NOTE_BLOCK from the type line, and a region is still created.
	 */
	@Test
	void withoutThePluginsTheTypesUseTheirPlainBlock() throws Exception {
		writeTypes();
		try (StandInHarness server = StandInHarness.start(folder)) {
			RegionManager regions = ((AxoProtectionBlock) server.plugin()).regionManager();
			server.run("join Steve", "/apb give Steve ia").tick(2);
			ItemStack item = Bukkit.getPlayerExact("Steve").getInventory().getItem(0);
			assertEquals(Material.NOTE_BLOCK, item.getType());
			server.run("place Steve 0 65 0").tick(2);
			Block protector = Bukkit.getWorld("world").getBlockAt(0, 65, 0);
			assertEquals(Material.NOTE_BLOCK, protector.getType());
			assertTrue(regions.getRegionByProtector(protector).isPresent());
		}
	}
}
