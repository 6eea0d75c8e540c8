package org.bralevan.axoprotectionblock.flight;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** /apb fly inside an own protection, for the protection types that offer flight. */
class FlightTest {
	@TempDir
	static Path folder;
	static StandInHarness server;

	@BeforeAll
	static void start() throws Exception {
		server = StandInHarness.start(folder);
		// The iron type offers the flight flag; the others keep the default (no flight)
		Path iron = server.plugin().getDataFolder().toPath().resolve("blocks/iron.yml");
		String text = Files.readString(iron);
		// Guards the replace below: if the exact default lines change, setup fails here instead of
		// leaving the tests running without flight.
		assertTrue(text.contains("  fly-flag:\n    enabled: false"), text);
		Files.writeString(iron, text.replace("  fly-flag:\n    enabled: false", "  fly-flag:\n    enabled: true"));
		// The reload makes the edited iron type take effect.
		run("Console", "/apb reload");
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	private static List<String> run(String who, String... lines) {
		int before = server.sentTo(who).size();
		for (String line : lines) {
			server.run(line);
			server.tick(2);
		}
		List<String> sent = server.sentTo(who);
		return new ArrayList<>(sent.subList(before, sent.size()));
	}

	private static boolean has(List<String> lines, String text) {
		return lines.stream().anyMatch(line -> line.contains(text));
	}

	private static boolean flies(String name) {
		// Reads allow-flight, not whether the player is airborne.
		return Bukkit.getPlayerExact(name).getAllowFlight();
	}

	@Test
	void ownerTurnsFlightOnForTheProtection() {
		// Kai owns the protection, Mo is a member and Lea a visitor, and all three stand inside
		// it.
		run("Kai", "join Kai", "join Lea", "join Mo", "/apb give Kai iron", "place Kai 10 65 10", "move Kai 11 65 11",
				"move Lea 12 65 12", "move Mo 13 65 13", "Kai: /apb addmember Mo");
		assertFalse(flies("Kai"));

		assertTrue(has(run("Kai", "Kai: /apb fly"), "Flight enabled in the protection."));
		assertTrue(flies("Kai"), "the owner flies");
		assertTrue(flies("Mo"), "members fly by default");
		assertFalse(flies("Lea"), "visitors do not");

		// Leaving removes flight and coming back restores it, so the state follows the player's
		// position.
		run("Kai", "move Kai 200 65 200");
		assertFalse(flies("Kai"), "no flight outside");
		run("Kai", "move Kai 11 65 12");
		assertTrue(flies("Kai"), "flight again inside");

		// The word on is accepted as a value, the same as allow.
		assertTrue(has(run("Kai", "Kai: /apb guest flag flight on"), "Public permission Flight: Enabled."));
		assertTrue(flies("Lea"), "visitors fly with the public permission");

		// Members menu -> Mo -> his own flight permission off
		assertTrue(has(run("Kai", "Kai: /apb members", "click Kai 9", "click Kai 25"), "Permission Flight for Mo: Disabled."));
		assertFalse(flies("Mo"), "Mo lost his flight");
		run("Kai", "close Kai");

		assertTrue(has(run("Kai", "Kai: /apb fly off"), "Flight disabled in the protection."));
		// Turning flight off for the protection clears it for owner, member and visitor alike.
		assertFalse(flies("Kai") || flies("Mo") || flies("Lea"), "nobody flies once it is off");
	}

	@Test
	void flightOnlyWhereTheTypeOffersItAndForTheRightPeople() {
		// Ned gets a diamond block and then an iron block, and the diamond one is placed first at
		// 1000.
		run("Ned", "join Ned", "join Ola", "/apb give Ned diamond", "/apb give Ned iron", "move Ned 1000 65 1000", "place Ned 1000 65 1000",
				"move Ola 1002 65 1002");
		assertTrue(has(run("Ned", "Ned: /apb fly"), "Flight cannot be changed in this protection."), "the diamond type has no flight");
		assertTrue(has(run("Ola", "Ola: /apb fly"), "You are not an owner of this protection."));

		// hold Ned 1 selects the iron block in the second slot before placing.
		run("Ned", "move Ned 2000 65 2000", "hold Ned 1", "place Ned 2000 65 2000", "Ned: /apb fly on");
		assertTrue(flies("Ned"), "the iron type has flight");

		// Flight given by another plug-in is taken inside a protection where the player may not fly
		Player ola = Bukkit.getPlayerExact("Ola");
		run("Ola", "move Ola 3000 65 3000");
		// Flight is granted directly, the way another plug-in might, while Ola stands outside
		// every protection.
		ola.setAllowFlight(true);
		// 1003 lies inside Ned's diamond protection, where there is no flight and Ola is only a
		// visitor.
		run("Ola", "move Ola 1003 65 1003");
		assertFalse(flies("Ola"), "the protection's rule wins over other flight");
		ola.setAllowFlight(true);
		run("Ola", "move Ola 3000 65 3000");
		// Flight granted again and then carried outside stays on, so the plugin clears flight only
		// inside protections.
		assertTrue(flies("Ola"), "flight given elsewhere stays outside protections");
	}
}
