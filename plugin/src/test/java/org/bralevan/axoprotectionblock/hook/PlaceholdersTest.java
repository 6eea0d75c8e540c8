/*
 * Checks PlaceholderAPI answers for a player inside and outside a protection, and the empty answer
 * for an unknown placeholder. The server starts with PlaceholderAPI, and /papi parse sends each
 * result to the console, whose last line is compared.
 */
package org.bralevan.axoprotectionblock.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** PlaceholderAPI answers %axoprotectionblock_...% for a player: counts and limits, and the protection the player stands in. */
class PlaceholdersTest {
	@TempDir
	Path folder;

	@Test
	void placeholdersAnswerForThePlayer() throws Exception {
		try (StandInHarness server = StandInHarness.start(folder, "PlaceholderAPI")) {
			server.run("join Steve", "/apb give Steve diamond", "tick 2", "place Steve 100 65 100", "tick 2",
					"move Steve 100 66 101",
					"/papi parse Steve %axoprotectionblock_regions%/%axoprotectionblock_regions_limit% %axoprotectionblock_region_owner% "
							+ "%axoprotectionblock_in_region% %axoprotectionblock_regions_remaining% %axoprotectionblock_unknown%");
			// Steve owns 1 of a limit of 3, so 2 remain. The unknown placeholder becomes empty,
			// which leaves the trailing space.
			assertEquals("1/3 Steve true 2 ", server.sentTo("Console").getLast());

			server.run("move Steve 300 66 300",
					"/papi parse Steve %axoprotectionblock_in_region% %axoprotectionblock_region_or_none% [%axoprotectionblock_region_owner%]");
			// At 300 66 300 Steve is outside his protection, so the owner placeholder gives
			// nothing between the brackets.
			assertEquals("false Ninguna []", server.sentTo("Console").getLast());
		}
	}
}
