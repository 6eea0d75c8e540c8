package org.bralevan.axoprotectionblock.creator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class CreatorTest {
	@TempDir
	Path folder;

	/** The last chat line the player got (menus shown are not chat). */
	private static String last(StandInHarness server, String player) {
		// Menu titles ("[Menu]") and their indented slot lines are skipped, leaving chat only.
		List<String> sent = server.sentTo(player).stream().filter(line -> !line.startsWith("[Menu]") && !line.startsWith("  ")).toList();
		return sent.isEmpty() ? "" : sent.getLast();
	}

	@Test
	void adminDesignsANewBlockTypeThatIsSavedAndUsable() throws Exception {
		try (StandInHarness server = StandInHarness.start(folder)) {
			Path blocks = server.plugin().getDataFolder().toPath().resolve("blocks");
			// Op is needed for /apb admin creator; the obsidian in hotbar 0 is what gets picked as
			// the block.
			server.run("join Steve op", "give Steve OBSIDIAN 1", "Steve: /apb admin creator").tick(2);
			server.run("click Steve 47").tick(2);
			// A click that asks for text takes the next chat line as the answer; here slot 10 sets
			// the id.
			server.run("click Steve 10", "Steve: obsidiana").tick(2);
			// Slot 13 sets the radius, stored below as region.x_radius.
			server.run("click Steve 13", "Steve: 12").tick(2);
			// The block: the menu closes and the player clicks the item in its own inventory (hotbar 0 is slot 32).
			server.run("click Steve 14", "click Steve 32").tick(2);
			server.run("click Steve 25", "Steve: 250").tick(2);
			// The flags editor: the toggle shows up in the saved file as BLOCK_BREAK.
			server.run("click Steve 28", "click Steve 10", "click Steve 49").tick(2);
			// Slot 32 of the editor saves; five ticks allow the file to be written.
			server.run("click Steve 32").tick(5);

			assertTrue(server.sentTo("Steve").stream().anyMatch(line -> line.contains("Protection obsidiana saved.")), server.sentTo("Steve").toString());
			YamlConfiguration saved = YamlConfiguration.loadConfiguration(blocks.resolve("obsidiana.yml").toFile());
			assertEquals("OBSIDIAN", saved.getString("type"));
			assertEquals(12, saved.getInt("region.x_radius"));
			assertEquals(250.0, saved.getDouble("shop.price"), "the price set in the editor is the shop's price");
			assertTrue(saved.getBoolean("region.flags.BLOCK_BREAK"), "the flag toggled in the flags editor");

			server.run("Steve: /apb give Steve obsidiana").tick(2);
			// The given block lands in hotbar 1, after the obsidian in 0.
			server.run("hold Steve 1", "place Steve 5 65 5").tick(2);
			// This server holds only this protection, so the first region is it.
			ProtectionRegion region = AxoProtectionBlock.getInstance().regionManager().getAllRegions().getFirst();
			assertEquals(12, region.getXRadius());
			assertEquals("OBSIDIAN", server.server().getWorld("world").getBlockAt(5, 65, 5).getType().name());

			server.run("Steve: /apb admin creator open obsidiana").tick(2);
			// An invalid id is refused at save and writes no file, as checked below.
			server.run("click Steve 10", "Steve: bad id!").tick(2);
			server.run("click Steve 32").tick(3);
			assertTrue(last(server, "Steve").contains("Invalid ID"), last(server, "Steve"));
			// Renaming to an existing type's id is refused too.
			server.run("click Steve 10", "Steve: iron").tick(2);
			server.run("click Steve 32").tick(3);
			assertTrue(last(server, "Steve").contains("iron already exists"), last(server, "Steve"));
			assertFalse(Files.exists(blocks.resolve("bad_id.yml")));

			server.run("Steve: /apb admin creator delete nope").tick(5);
			assertTrue(last(server, "Steve").contains("nope does not exist"), last(server, "Steve"));
			server.run("Steve: /apb admin creator delete obsidiana").tick(5);
			assertFalse(Files.exists(blocks.resolve("obsidiana.yml")));
			assertTrue(AxoProtectionBlock.getInstance().protectionBlockManager().findTypeById("obsidiana").isEmpty());

			server.run("join Alex", "Alex: /apb admin creator").tick(2);
			assertTrue(last(server, "Alex").contains("permission"), last(server, "Alex"));
		}
	}
}
