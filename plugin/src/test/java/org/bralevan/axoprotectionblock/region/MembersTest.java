/*
 * Exercises the member commands and menus on one server shared by all tests. Each test places its
 * iron protection far from the others, at 10, 1000, 2000 or 3000. The run helper performs each
 * line followed by two ticks and returns only the messages one player received during those lines,
 * so assertions ignore earlier output. regionAt and id read the plugin's live state for checks
 * that do not depend on message text.
 */
package org.bralevan.axoprotectionblock.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** Members, co-owners, guests, kick, ban, leave, transfer and the members menus. */
class MembersTest {
	@TempDir
	static Path folder;
	static StandInHarness server;

	@BeforeAll
	static void start() throws Exception {
		server = StandInHarness.start(folder);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	private static List<String> run(String who, String... lines) {
		// The size taken before running marks where the new messages start; the copy returned
		// stays valid as later output grows.
		int before = server.sentTo(who).size();
		for (String line : lines) {
			server.run(line);
			// Two ticks after each line let work the plugin schedules for later ticks finish
			// before the next line runs.
			server.tick(2);
		}
		List<String> sent = server.sentTo(who);
		return new ArrayList<>(sent.subList(before, sent.size()));
	}

	private static boolean has(List<String> lines, String text) {
		return lines.stream().anyMatch(line -> line.contains(text));
	}

	private static ProtectionRegion regionAt(int x, int z) {
		// Looks at y 65 in the world named "world", where every test places its block; orElseThrow
		// fails the test when no region covers the point.
		return AxoProtectionBlock.getInstance().regionManager().getRegionAt(new Location(Bukkit.getWorld("world"), x, 65, z)).orElseThrow();
	}

	private static UUID id(String name) {
		return Bukkit.getPlayerExact(name).getUniqueId();
	}

	@Test
	void ownerManagesMembersCoOwnersAndTransfersTheProtection() throws IOException {
		// The moves put all three players inside Owen's region around 10,65,10, where the region
		// commands act.
		run("Owen", "join Owen", "join Mia", "join Ned", "/apb give Owen iron", "place Owen 10 65 10",
				"move Owen 11 65 11", "move Mia 12 65 12", "move Ned 13 65 13");

		assertTrue(has(run("Owen", "Owen: /apb addmember Mia"), "Mia is now a member of the protection."));
		assertTrue(has(run("Owen", "Owen: /apb addowner Ned"), "Ned is now a co-owner of the protection."));
		ProtectionRegion region = regionAt(10, 10);
		assertTrue(region.isMember(id("Mia")));
		assertTrue(region.isCoOwner(id("Ned")));
		List<String> menu = run("Owen", "Owen: /apb members");
		assertTrue(has(menu, "PLAYER_HEAD Mia") && has(menu, "PLAYER_HEAD Ned"), menu.toString());
		run("Owen", "close Owen");

		assertTrue(has(run("Mia", "Mia: /apb leave"), "You left the protection"));
		assertFalse(regionAt(10, 10).isMember(id("Mia")));
		assertTrue(has(run("Owen", "Owen: /apb removeowner Ned"), "Ned is no longer a co-owner of the protection."));
		assertFalse(regionAt(10, 10).isCoOwner(id("Ned")));

		// Members menu: add Mia back through the player selector
		menu = run("Owen", "Owen: /apb members", "click Owen 7");
		assertTrue(has(menu, "10: PLAYER_HEAD Mia"), menu.toString());
		assertTrue(has(run("Owen", "click Owen 10"), "Mia is now a member of the protection."));
		run("Owen", "close Owen");

		// Transfer: Owen confirms, Mia accepts in her menu
		run("Owen", "Owen: /apb transfer Mia", "click Owen 12");
		List<String> toMia = run("Mia", "click Mia 12");
		assertTrue(has(toMia, "You are now the owner of"), toMia.toString());
		assertTrue(has(server.sentTo("Owen"), "Mia accepted the protection"), server.sentTo("Owen").toString());
		assertEquals(id("Mia"), regionAt(10, 10).getOwnerUuid());
		// Checks that the new owner reached the YAML file named after the region id, not just the
		// region in memory.
		Path saved = server.plugin().getDataFolder().toPath().resolve("protecciones/region-" + regionAt(10, 10).getId() + ".yml");
		assertTrue(Files.readString(saved).contains("owner-name: Mia"), Files.readString(saved));
	}

	@Test
	void aProtectionOverlappingAnotherOfItsOwnerIsNotTransferred() {
		// The two blocks are 10 apart with radius 20, so their regions overlap; giving Wes one of
		// them would leave two overlapping protections with different owners.
		run("Val", "join Val", "join Wes", "/apb give Val iron 2", "move Val 3000 65 3000", "place Val 3000 65 3000",
				"place Val 3010 65 3010", "move Val 3005 65 3005", "Val: /apb transfer Wes", "click Val 12");
		assertTrue(has(run("Wes", "click Wes 12"), "The protection could not be transferred to Wes."));
		assertEquals(id("Val"), regionAt(3000, 3000).getOwnerUuid());
		assertEquals(id("Val"), regionAt(3010, 3010).getOwnerUuid());
	}

	@Test
	void kickedPlayersLeaveAndBannedPlayersCannotComeBack() {
		run("Pam", "join Pam", "join Quin", "/apb give Pam iron", "move Pam 1000 65 1000", "place Pam 1000 65 1000", "move Quin 1003 65 1003");
		Player quin = Bukkit.getPlayerExact("Quin");

		assertTrue(has(run("Quin", "Pam: /apb kick Quin"), "You were kicked out of the protection"));
		// Quin's block position after the kick lies outside the region, so the kick moved him out.
		assertFalse(regionAt(1000, 1000).contains("world", quin.getLocation().getBlockX(), quin.getLocation().getBlockY(), quin.getLocation().getBlockZ()));

		assertTrue(has(run("Pam", "Pam: /apb ban Quin"), "You banned Quin from the protection."));
		List<String> sent = run("Quin", "move Quin 1003 65 1003");
		assertTrue(has(sent, "You are banned from this protection."), sent.toString());
		// The refused move is reported on the Server channel, which shows the ban cancelled the
		// movement itself and did not just send a message.
		assertTrue(has(server.sentTo("Server"), "Quin could not move to 1003.0 65.0 1003.0"));

		assertTrue(has(run("Pam", "Pam: /apb unban Quin"), "Quin is no longer banned from the protection."));
		run("Quin", "move Quin 1003 65 1003");
		// After the unban the same move succeeds, and Quin ends at x 1003.
		assertEquals(1003, quin.getLocation().getBlockX());
	}

	@Test
	void refusesWrongTargetsAndRoles() {
		// Zed joins and then quits, so the name is known while the player is offline, which the
		// transfer and kick checks below use.
		run("Rex", "join Rex", "join Sue", "join Tom", "join Zed", "quit Zed", "/apb give Rex iron", "move Rex 2000 65 2000", "place Rex 2000 65 2000",
				"move Sue 2002 65 2002", "move Tom 2004 65 2004", "Rex: /apb addmember Sue", "Rex: /apb addowner Tom");

		assertTrue(has(run("Rex", "Rex: /apb addmember Sue"), "Sue is already a member of the protection."));
		assertTrue(has(run("Rex", "Rex: /apb addmember Nobody"), "Player Nobody was not found."));
		assertTrue(has(run("Rex", "Rex: /apb addmember"), "Usage: /apb addmember <player>"));
		assertTrue(has(run("Rex", "Rex: /apb removemember Tom"), "Tom is not a member of the protection."));
		assertTrue(has(run("Sue", "Sue: /apb addmember Zed"), "You are not an owner of this protection."));
		assertTrue(has(run("Tom", "Tom: /apb removeowner Tom"), "You are not an owner of this protection."), "co-owners cannot remove co-owners");
		assertTrue(has(run("Tom", "Tom: /apb ban Rex"), "You do not have permission to do this."), "nobody bans the owner");
		assertFalse(regionAt(2000, 2000).isBanned(id("Rex")));
		assertTrue(has(run("Rex", "Rex: /apb leave"), "The owner cannot leave their own protection."));
		assertTrue(has(run("Rex", "Rex: /apb transfer Rex"), "Rex already owns this protection."));
		assertTrue(has(run("Rex", "Rex: /apb transfer Zed"), "Zed must be online to receive the protection."));
		assertTrue(has(run("Rex", "Rex: /apb kick Zed"), "Player Zed was not found."));
		// Moving Rex to 2500, outside his radius-20 region at 2000, makes the command fail for
		// lack of a protection.
		assertTrue(has(run("Rex", "move Rex 2500 65 2500", "Rex: /apb addmember Zed"), "No protection was found here."));
		// None of the refused commands changed the owner.
		assertEquals(id("Rex"), regionAt(2000, 2000).getOwnerUuid());
	}
}
