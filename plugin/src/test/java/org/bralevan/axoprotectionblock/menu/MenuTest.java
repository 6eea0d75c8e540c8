/*
 * Tests the chest menus that are read from YAML files in plugins/AxoProtectionBlock/menu. A
 * customised main menu has to lead through the manage menu to a confirmed removal, and old menu
 * files have to be upgraded with a backup kept. Files that have bad slots, unknown materials or
 * broken YAML have to be logged. The test also checks the replies of /apb menu when no menu can
 * open. Each test writes its files into the temp folder before StandInHarness.start, so the plugin
 * reads them on enable. The static menu helper, which AdminProtectionsMenuTest also uses, turns
 * the open view into plain lines for the assertions to match.
 */
package org.bralevan.axoprotectionblock.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.Output;
import standin.server.StandInHarness;
import standin.server.inventory.AbstractStandInInventory;
import standin.server.inventory.StandInInventoryView;

class MenuTest {
	@TempDir
	Path folder;

	/** The open menu of a player: its title, then "slot: MATERIAL name" for each filled slot; "" if none is open. */
	static List<String> menu(StandInHarness server, String player) {
		StandInInventoryView view = server.server().players().get(player).openView();
		List<String> lines = new ArrayList<>();
		if (view == null) {
			return lines;
		}
		// Output.plain strips colour codes, so titles compare as bare text such as "Homes".
		lines.add(Output.plain(view.getTitle()));
		Inventory top = view.getTopInventory();
		// Only the top inventory is walked, so the player's own items never appear. Empty slots
		// are skipped, but the printed numbers stay the true slot indices.
		for (int slot = 0; slot < top.getSize(); slot++) {
			ItemStack item = top.getItem(slot);
			if (item != null) {
				lines.add(slot + ": " + AbstractStandInInventory.describe(item));
			}
		}
		return lines;
	}

	@Test
	void mainMenuFromItsFileLeadsToManageAndConfirmedRemoval() throws Exception {
		Path menus = Files.createDirectories(folder.resolve("plugins/AxoProtectionBlock/menu"));
		// Starts from the bundled main.yml and changes only the title and one material. The menu
		// showing "Menú del servidor" and a BARREL therefore proves that the file on disk is the
		// one being read.
		String main = new String(MenuTest.class.getResourceAsStream("/menu/main.yml").readAllBytes())
				.replace("&8AxoProtectionBlock", "&8Menú del servidor").replace("material: CHEST", "material: BARREL");
		Files.writeString(menus.resolve("main.yml"), main);
		try (StandInHarness server = StandInHarness.start(folder)) {
			server.run("join Steve", "/apb give Steve iron 1").tick(1);
			server.run("place Steve 0 65 0", "Steve: /apb").tick(3);
			List<String> shown = menu(server, "Steve");
			assertEquals("Menú del servidor", shown.getFirst(), shown.toString());
			assertTrue(shown.contains("10: BARREL Mis protecciones"), shown.toString());
			// Steve has no operator flag, so the admin entry must be missing for him.
			assertFalse(shown.stream().anyMatch(line -> line.contains("Administración")), "no admin button for a player: " + shown);

			server.run("click Steve 10").tick(2);
			assertTrue(menu(server, "Steve").contains("0: IRON_BLOCK Protección de Steve"), menu(server, "Steve").toString());
			// Slot 0 of the protections list opens the manage menu, where TNT in slot 16 starts
			// the removal.
			server.run("click Steve 0").tick(2);
			assertTrue(menu(server, "Steve").contains("16: TNT Eliminar protección"), menu(server, "Steve").toString());
			server.run("click Steve 16").tick(2);
			assertEquals("Confirmar eliminación", menu(server, "Steve").getFirst());
			// Slot 14 of the confirmation cancels and slot 12 confirms.
			server.run("click Steve 14").tick(2);
			assertEquals("Protección de Steve", menu(server, "Steve").getFirst(), "cancel goes back to the protection");
			// The confirmation is reopened and confirmed in one run; the extra tick gives the
			// removal time to finish.
			server.run("click Steve 16", "click Steve 12").tick(3);

			assertTrue(server.sentTo("Steve").stream().anyMatch(line -> line.contains("Protection removed.")), server.sentTo("Steve").toString());
			// The protected block at 0,65,0 becomes air and the iron block returns to Steve's
			// first inventory slot.
			assertEquals("AIR", server.server().getWorld("world").getBlockAt(0, 65, 0).getType().name());
			assertEquals("IRON_BLOCK", server.server().players().get("Steve").getInventory().getItem(0).getType().name(), "the block comes back");
			assertTrue(menu(server, "Steve").stream().noneMatch(line -> line.contains("Protección de Steve")), menu(server, "Steve").toString());

			// None of these subzone files were written by the test, so their presence shows the
			// plugin copies its default menus out at start.
			for (String subzoneMenu : new String[] {"subzones", "subzone-manage", "subzone-flags", "subzone-members", "subzone-member", "subzone-delete"}) {
				assertTrue(Files.isRegularFile(menus.resolve(subzoneMenu + ".yml")), subzoneMenu + ".yml is copied out");
			}
		}
	}

	@Test
	void oldMenuFilesAreMigratedAndBadOnesReported() throws Exception {
		Path menus = Files.createDirectories(folder.resolve("plugins/AxoProtectionBlock/menu"));
		// An old 27-slot manage menu with its own names for hide and back, placed where the
		// migration has to find it.
		Files.writeString(menus.resolve("manage.yml"), """
				size: 27
				title: '&8Mi protección'
				items:
				  hide:
				    slot: 19
				    material: ENDER_EYE
				    name: '&bOcultar'
				  back:
				    slot: 22
				    material: BARRIER
				    name: '&cAtrás'
				""");
		// Slot 50 is past a 27-slot menu and the material name is unknown, giving two separate
		// problems to report.
		Files.writeString(menus.resolve("custom.yml"), """
				size: 27
				items:
				  foo:
				    slot: 50
				    material: NOT_A_MATERIAL
				""");
		// Unparsable YAML: an unclosed flow sequence.
		Files.writeString(menus.resolve("homes.yml"), "title: [broken\n");
		try (StandInHarness server = StandInHarness.start(folder)) {
			YamlConfiguration manage = YamlConfiguration.loadConfiguration(menus.resolve("manage.yml").toFile());
			// The upgrade turns 27 slots into 54, moves hide from 19 to 22 and back from 22 to 49,
			// keeps the player's names, and adds missing items such as delete.
			assertEquals(54, manage.getInt("size"));
			assertEquals(22, manage.getInt("items.hide.slot"), "the old hide slot moves");
			assertEquals(49, manage.getInt("items.back.slot"), "the old back slot moves to the last row");
			assertEquals("&bOcultar", manage.getString("items.hide.name"), "own texts are kept");
			assertTrue(manage.contains("items.delete.slot"), "new items are added");
			assertTrue(Files.readString(menus.resolve("manage.yml.bak")).contains("size: 27"), "the old file is backed up");

			// Warnings carry the file name in brackets along with the bad slot value.
			assertTrue(server.log().stream().anyMatch(line -> line.contains("[custom.yml]") && line.contains("slot fuera de rango: 50")), server.log().toString());
			assertTrue(server.log().stream().anyMatch(line -> line.contains("'NOT_A_MATERIAL'")), server.log().toString());
			// A file that cannot be parsed is logged at SEVERE level and left byte-for-byte
			// unchanged.
			assertTrue(server.log().stream().anyMatch(line -> line.contains("SEVERE") && line.contains("homes.yml")), server.log().toString());
			assertEquals("title: [broken\n", Files.readString(menus.resolve("homes.yml")), "a broken file is left as it is");

			server.run("join Steve", "Steve: /apb homes").tick(2);
			// The homes menu still opens, showing the default title.
			assertEquals("Homes", menu(server, "Steve").getFirst(), "a broken file falls back to the defaults");
		}
	}

	@Test
	void menuCommandAnswersWhoCannotOpenIt() throws Exception {
		Path menus = Files.createDirectories(folder.resolve("plugins/AxoProtectionBlock/menu"));
		// The bundled main.yml with its "enabled: true" switched to false.
		Files.writeString(menus.resolve("main.yml"), new String(MenuTest.class.getResourceAsStream("/menu/main.yml").readAllBytes())
				.replace("enabled: true", "enabled: false"));
		try (StandInHarness server = StandInHarness.start(folder)) {
			// The console is not a player, so /apb menu replies that only a player can use it.
			server.run("/apb menu");
			assertTrue(server.sentTo("Console").getLast().contains("solo puede usarlo un jugador"), server.sentTo("Console").toString());
			server.run("join Steve", "Steve: /apb menu").tick(2);
			assertNull(server.server().players().get("Steve").openView());
			assertTrue(server.sentTo("Steve").getLast().contains("disabled"), server.sentTo("Steve").toString());
			server.run("Steve: /apb").tick(2);
			// With the main menu off, /apb sends the help instead, which is more than three lines.
			assertNull(server.server().players().get("Steve").openView(), "without the main menu /apb shows the help");
			assertTrue(server.sentTo("Steve").size() > 3, server.sentTo("Steve").toString());
			server.run("Steve: /apb admin").tick(2);
			// The admin command still refuses a non-operator, independent of whether the main menu
			// is disabled.
			assertTrue(server.sentTo("Steve").getLast().contains("Only administrators"), server.sentTo("Steve").toString());
		}
	}
}
