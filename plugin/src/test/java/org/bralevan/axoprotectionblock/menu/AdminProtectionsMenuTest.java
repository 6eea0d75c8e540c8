/*
 * Drives a StandInHarness server through the admin protections menu: an operator sees every
 * player's protection, narrows the list with a chat search, opens one protection and comes back,
 * and reaches the protection creator by command, while a non-operator is turned away. Each step
 * issues scripted lines with server.run and then advances ticks so the menu work has run. It then
 * reads the open chest view through MenuTest.menu as a title plus "slot: MATERIAL name" lines.
 */
package org.bralevan.axoprotectionblock.menu;

import static org.bralevan.axoprotectionblock.menu.MenuTest.menu;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class AdminProtectionsMenuTest {
	@TempDir
	Path folder;

	@Test
	void adminListsSearchesAndManagesEveryonesProtections() throws Exception {
		try (StandInHarness server = StandInHarness.start(folder)) {
			// Steve and Alex each get one protection block of a different type, so the admin list
			// has two owners to show.
			server.run("join Admin op", "join Steve", "join Alex", "/apb give Steve iron 1", "/apb give Alex carbon 1").tick(1);
			server.run("place Steve 0 65 0", "place Alex 100 65 100", "Admin: /apb admin").tick(3);
			List<String> shown = menu(server, "Admin");
			assertEquals("Administrar protecciones", shown.getFirst());
			// The list must hold Alex in slot 0 and Steve in slot 1, even though Steve placed
			// first.
			assertTrue(shown.contains("0: MAP Protección de Alex") && shown.contains("1: MAP Protección de Steve"), shown.toString());

			// Slot 20 starts the search, which closes the view so that Admin's next chat line is
			// read as the query.
			server.run("click Admin 20").tick(2);
			assertTrue(menu(server, "Admin").isEmpty(), "the menu closes for the chat search");
			// The lowercase query still has to match Steve's protection and leave Alex's out.
			server.run("Admin: ste").tick(3);
			shown = menu(server, "Admin");
			assertTrue(shown.contains("0: MAP Protección de Steve"), shown.toString());
			assertTrue(shown.stream().noneMatch(line -> line.contains("Alex")), shown.toString());
			assertTrue(shown.contains("24: MILK_BUCKET Limpiar búsqueda"), shown.toString());

			server.run("click Admin 0").tick(2);
			shown = menu(server, "Admin");
			assertEquals("Protección de Steve", shown.getFirst());
			assertTrue(shown.contains("30: BOOKSHELF Backups"), "the admin view shows the backups: " + shown);
			// Slot 49 goes back. Alex shows again afterwards, so going back also drops the search
			// filter.
			server.run("click Admin 49").tick(2);
			shown = menu(server, "Admin");
			assertEquals("Administrar protecciones", shown.getFirst(), "back to the admin list");
			assertTrue(shown.contains("0: MAP Protección de Alex"), shown.toString());

			server.run("Admin: /apb admin protection create").tick(2);
			assertTrue(menu(server, "Admin").getFirst().startsWith("Creador de protecciones"), menu(server, "Admin").toString());
			// Without a subcommand, the reply has to name the create form as its usage.
			server.run("Admin: /apb admin protection").tick(2);
			assertTrue(server.sentTo("Admin").getLast().contains("/apb admin protection create"), server.sentTo("Admin").toString());

			// Steve is not an operator. No view may open, and the checks read his last two
			// messages in order: the administrators-only reply and then the permission reply.
			server.run("Steve: /apb admin", "Steve: /apb admin protection create").tick(2);
			assertNull(server.server().players().get("Steve").openView());
			List<String> steve = server.sentTo("Steve");
			assertTrue(steve.get(steve.size() - 2).contains("Only administrators"), steve.toString());
			assertTrue(steve.getLast().contains("permission"), steve.toString());
		}
	}
}
