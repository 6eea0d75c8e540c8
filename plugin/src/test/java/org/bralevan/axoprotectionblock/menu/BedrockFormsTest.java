/*
 * Checks that a player who joins as Bedrock under the "floodgate" harness option gets Cumulus
 * forms instead of chest menus, while a Java player keeps the chest view. The form helper fetches
 * the open FormImpl through BedrockClients and flattens its description to plain lines. The "form
 * <player> <answer>" line answers a button by index, fills a text field with free text, or closes
 * the form. The test walks from the main form to the manage form, through a rename and back, then
 * checks that a bad index, a close and a quit each leave no form open.
 */
package org.bralevan.axoprotectionblock.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.geysermc.cumulus.form.impl.BedrockClients;
import org.geysermc.cumulus.form.impl.FormImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.Output;
import standin.server.StandInHarness;

class BedrockFormsTest {
	@TempDir
	Path folder;

	/** The form the player has open, as read on screen (title, content, numbered buttons), without colours. */
	private static String form(StandInHarness server, String player) {
		// BedrockClients.open is keyed by the player's UUID and gives null when nothing is open,
		// so the assertion fails with the player's name instead of a later NullPointerException.
		FormImpl<?> open = BedrockClients.open(server.server().players().get(player).getUniqueId());
		assertNotNull(open, player + " has no form open");
		return String.join("\n", open.describe().stream().map(Output::plain).toList());
	}

	private static String regionName() {
		// Only Bob places a protection in this test, so the first region is always his.
		return AxoProtectionBlock.getInstance().regionManager().getAllRegions().getFirst().getName();
	}

	@Test
	void floodgatePlayerGetsFormsAndAnswersThem() throws Exception {
		try (StandInHarness server = StandInHarness.start(folder, "floodgate")) {
			server.run("join Bob bedrock", "join Steve", "/apb give Bob iron 1").tick(1);
			server.run("place Bob 0 65 0", "Bob: /apb", "Steve: /apb").tick(3);

			assertNull(server.server().players().get("Bob").openView(), "no chest menu for a Bedrock player");
			// Both players ran the same /apb, so the difference in what opens comes only from the
			// Bedrock join flag.
			assertNotNull(server.server().players().get("Steve").openView(), "a Java player keeps the chest menu");
			assertNull(BedrockClients.open(server.server().players().get("Steve").getUniqueId()));
			String main = form(server, "Bob");
			assertTrue(main.startsWith("[Form] AxoProtectionBlock"), main);
			assertTrue(main.contains("0) Mis protecciones") && main.contains("1) Protección actual"), main);

			server.run("form Bob 1").tick(3);
			String manage = form(server, "Bob");
			assertTrue(manage.startsWith("[Form] Protección de Bob"), manage);
			// The rename index is looked up by its label rather than fixed: the line ending ")
			// Renombrar" is trimmed and the digits before ')' are parsed, so "  4) Renombrar"
			// gives 4.
			int rename = List.of(manage.split("\n")).stream().filter(line -> line.endsWith(") Renombrar")).findFirst()
					.map(line -> line.trim().substring(0, line.trim().indexOf(')'))).map(Integer::parseInt).orElseThrow();

			server.run("form Bob " + rename).tick(3);
			// After rename, the shown form has a component numbered 0, which is the text field the
			// next answer fills.
			assertTrue(form(server, "Bob").contains("0) "), "a text field: " + form(server, "Bob"));
			// A non-numeric answer goes into the text field; the region's name changes and the
			// manage form reopens under that new title.
			server.run("form Bob Casa de Bob").tick(3);
			assertEquals("Casa de Bob", regionName());
			assertTrue(form(server, "Bob").startsWith("[Form] Casa de Bob"), "the form comes back after the answer: " + form(server, "Bob"));

			// 99 is past every button, and the test requires that to close the form rather than
			// leave it open.
			server.run("form Bob 99").tick(3);
			assertNull(BedrockClients.open(server.server().players().get("Bob").getUniqueId()), "a wrong answer closes the form");

			server.run("Bob: /apb").tick(3);
			// An explicit close has to clear the open form, and the next /apb has to open a fresh
			// one.
			server.run("form Bob close").tick(3);
			assertNull(BedrockClients.open(server.server().players().get("Bob").getUniqueId()));
			server.run("Bob: /apb").tick(3);
			assertTrue(form(server, "Bob").startsWith("[Form] AxoProtectionBlock"), "a closed form opens again");
			server.run("quit Bob");
			assertNull(BedrockClients.open(server.server().players().get("Bob").getUniqueId()), "the form leaves with the player");
			// No log line may report falling back to the Java menu, which shows the forms path
			// held for the whole run.
			assertFalse(server.log().stream().anyMatch(line -> line.contains("se usará el menú Java")), server.log().toString());
		}
	}
}
