/*
 * Shares one server across both tests. Before start, the iron block type is copied from the test
 * resources with its recipe switched on, and carbon is copied unchanged, so exactly one recipe
 * loads. The first test views and crafts the iron recipe and checks a double click in the recipe
 * menu. It then confirms that carbon has no recipe and that a non-op cannot open the editor. The
 * second test lets the op Steve build a carbon recipe in the editor, reload recipes and craft it.
 */
package org.bralevan.axoprotectionblock.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** Protection blocks crafted by their recipes, shown by /apb recipes and made in the admin editor (read back from recipes/). */
class ProtectionRecipeTest {
	@TempDir
	static Path folder;
	static StandInHarness server;
	static ProtectionBlockManager blocks;

	@BeforeAll
	static void start() throws Exception {
		Path types = folder.resolve("plugins/AxoProtectionBlock/blocks");
		Files.createDirectories(types);
		// The replace only takes effect when the resource holds exactly that indentation and text;
		// otherwise iron keeps its recipe disabled and the load count check in the first test
		// fails.
		Files.writeString(types.resolve("iron.yml"), resource("iron.yml").replace("  recipe:\n    enabled: false", "  recipe:\n    enabled: true"));
		Files.writeString(types.resolve("carbon.yml"), resource("carbon.yml"));
		server = StandInHarness.start(folder);
		// Kept so the tests can turn crafted items back into their protection type through
		// getProtectionBlockData.
		blocks = ((AxoProtectionBlock) server.plugin()).protectionBlockManager();
		server.run("join Steve op", "join Alex").tick(1);
	}

	private static String resource(String name) throws Exception {
		// getResourceAsStream returns null for a missing resource, and readAllBytes would then
		// throw a NullPointerException.
		try (InputStream in = ProtectionRecipeTest.class.getResourceAsStream("/protection-blocks/" + name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	private static boolean sent(String who, String text) {
		// Matches a substring in any line ever sent to that name, so messages from earlier steps
		// also count.
		return server.sentTo(who).stream().anyMatch(line -> line.contains(text));
	}

	@Test
	void theRecipeOfABlockFileCraftsItsProtectionBlockAndIsShown() {
		assertTrue(server.log().contains("INFO Recetas de protecciones cargadas: 1"), server.log().toString());
		server.run("Alex: /apb recipes iron").tick(2);
		assertTrue(sent("Alex", "[Menu] Receta: iron (27 slots)"), server.sentTo("Alex").toString());
		assertEquals(Material.IRON_BLOCK, Bukkit.getPlayerExact("Alex").getOpenInventory().getTopInventory().getItem(11).getType());

		server.run("close Alex", "give Alex IRON_INGOT 5", "give Alex IRON_BLOCK",
				"craft Alex - IRON_INGOT - IRON_INGOT IRON_BLOCK IRON_INGOT - IRON_INGOT IRON_INGOT");
		assertTrue(server.sentTo("Server").contains("the crafting grid of Alex shows no result"), "a grid off the shape makes nothing");
		server.run("craft Alex - IRON_INGOT - IRON_INGOT IRON_BLOCK IRON_INGOT - IRON_INGOT -");
		PlayerInventory inventory = Bukkit.getPlayerExact("Alex").getInventory();
		// The leftover ingot stays in slot 0, the block result lands in slot 1 and slot 2 stays
		// empty.
		assertEquals(1, inventory.getItem(0).getAmount(), "four of the five ingots are used up");
		assertEquals("iron", blocks.getProtectionBlockData(inventory.getItem(1)).orElseThrow().type().id(), "the block is the result");
		assertNull(inventory.getItem(2));

		// With the recipe open, a double click that collects ingots to the cursor takes none of the ones shown.
		server.run("Alex: /apb recipes iron").tick(2).run("click Alex 54", "click Alex 56 double").tick(2);
		assertEquals(1, Bukkit.getPlayerExact("Alex").getItemOnCursor().getAmount());
		assertEquals(Material.IRON_INGOT, Bukkit.getPlayerExact("Alex").getOpenInventory().getTopInventory().getItem(2).getType());
		server.run("close Alex");

		server.run("Alex: /apb recipes carbon", "Alex: /apb admin recipes").tick(2);
		assertTrue(sent("Alex", "carbon has no recipe."), server.sentTo("Alex").toString());
		assertTrue(sent("Alex", "You do not have permission to do this."), server.sentTo("Alex").toString());
	}

	@Test
	void anAdminMakesARecipeInTheEditor() throws Exception {
		server.run("hold Steve 0", "give Steve COAL", "Steve: /apb admin recipes").tick(2);
		assertTrue(sent("Steve", "[Menu] Recetas - Pág. 1 (54 slots)"), server.sentTo("Steve").toString());
		assertTrue(sent("Steve", "10: COAL_BLOCK carbon (carbon)"), server.sentTo("Steve").toString());
		// Slot 10 is the carbon entry listed above; the later clicks target fixed editor slots, so
		// a change to the editor layout changes these numbers.
		server.run("click Steve 10", "click Steve 81", "click Steve 20", "click Steve 43").tick(3);
		assertTrue(sent("Steve", "Recipe of carbon saved and registered."), server.sentTo("Steve").toString());
		assertTrue(Files.readString(server.plugin().getDataFolder().toPath().resolve("recipes/carbon.yml")).contains("block: carbon"));

		server.run("close Steve", "Steve: /apb admin recipes reload").tick(3);
		assertTrue(sent("Steve", "Recipes reloaded."), server.sentTo("Steve").toString());
		server.run("give Steve COAL 3", "craft Steve COAL");
		PlayerInventory inventory = Bukkit.getPlayerExact("Steve").getInventory();
		// Steve got one coal before and three now; four minus the one the recipe uses leaves 3.
		assertEquals(3, inventory.getItem(0).getAmount(), "the coal of the cursor came back on close, one is used");
		assertEquals("carbon", blocks.getProtectionBlockData(inventory.getItem(1)).orElseThrow().type().id());
	}
}
