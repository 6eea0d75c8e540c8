package org.bralevan.axoprotectionblock.flag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** /apb flag, /apb flags gui, the member, member-permission and public flag menus, global flags. */
class FlagsTest {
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

	/** Runs the lines, two ticks after each, and gives back what {@code who} was sent meanwhile. */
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

	private static ProtectionRegion regionAt(int x, int z) {
		// Y is fixed at 65, the placing height, and orElseThrow fails the test when no protection
		// covers the point.
		return AxoProtectionBlock.getInstance().regionManager().getRegionAt(new org.bukkit.Location(Bukkit.getWorld("world"), x, 65, z)).orElseThrow();
	}

	private static void saveConfig() throws IOException {
		// Writes the in-memory config to config.yml, so the next /apb reload reads the test's
		// values back.
		server.plugin().getConfig().save(new java.io.File(server.plugin().getDataFolder(), "config.yml"));
	}

	@Test
	void flagCommandAndMenuChangeTheProtection() throws IOException {
		// Steve's iron protection is centred at 10,65,10, and both players stand inside it.
		run("Steve", "join Steve", "join Bob", "/apb give Steve iron", "place Steve 10 65 10", "move Steve 11 65 11", "move Bob 12 65 12");
		// The harness marks a blocked hit with "(cancelled)" on the Server channel, so its
		// presence means PvP is off.
		assertTrue(has(run("Server", "hit Bob Steve"), "(cancelled)"), "PvP is off by default");

		List<String> sent = run("Steve", "Steve: /apb flag pvp allow");
		assertTrue(has(sent, "Flag PvP updated: Enabled."), sent.toString());
		assertFalse(has(run("Server", "hit Bob Steve"), "(cancelled)"), "PvP allowed now");

		sent = run("Steve", "Steve: /apb flags gui");
		// Menu contents arrive as lines of slot, material, label and state, and slot 24 holds
		// Trade.
		assertTrue(has(sent, "24: EMERALD Trade - Disabled"), sent.toString());
		// Slot 22 still holds a flag and slot 31 the barrier, so the back button sits clear of the
		// flag slots.
		assertTrue(has(sent, "22: FIRE_CHARGE Ghast fireballs"), "the back button leaves the flags alone: " + sent);
		assertTrue(has(sent, "31: BARRIER"), sent.toString());
		sent = run("Steve", "click Steve 24");
		assertTrue(has(sent, "Flag Trade updated: Enabled."), sent.toString());
		// Clicking a disabled flag stores ALLOW, not INHERIT.
		assertEquals(FlagState.ALLOW, regionAt(10, 10).flagState(ProtectionFlag.TRADE));
		// A label missing from the language file would show up in the log under the flag-label
		// key.
		assertFalse(server.log().stream().anyMatch(line -> line.contains("flag-label")), "every flag has a label");

		String saved;
		// Saved regions live under protecciones. The file whose path holds the region id is read
		// to confirm the change reached disk.
		try (Stream<Path> files = Files.list(server.plugin().getDataFolder().toPath().resolve("protecciones"))) {
			Path file = files.filter(path -> path.toString().contains(regionAt(10, 10).getId().toString())).findFirst().orElseThrow();
			saved = Files.readString(file);
		}
		// ALLOW is stored as true.
		assertTrue(saved.contains("PVP: true") && saved.contains("TRADE: true"), saved);
	}

	@Test
	void refusesUnknownFlagsBadValuesOthersAndServerLockedFlags() throws IOException {
		// Ann's protection is centred at 1000,65,1000, and Carl stands inside it as a visitor.
		run("Ann", "join Ann", "join Carl", "/apb give Ann iron", "move Ann 1000 65 1000", "place Ann 1000 65 1000", "move Carl 1002 65 1002");
		assertTrue(has(run("Ann", "Ann: /apb flag nosuch allow"), "That flag does not exist."));
		assertTrue(has(run("Ann", "Ann: /apb flag pvp maybe"), "Usage: /apb flag <flag> <allow|deny|inherit>"));
		assertTrue(has(run("Carl", "Carl: /apb flag pvp allow"), "You are not an owner of this protection."));
		// With Carl outside any protection, the answer becomes "no protection" instead of an
		// ownership refusal.
		assertTrue(has(run("Carl", "move Carl 1500 65 1500", "Carl: /apb flag pvp allow"), "No protection was found here."));
		// None of the refused commands changed the stored flag.
		assertEquals(FlagState.INHERIT, regionAt(1000, 1000).flagState(ProtectionFlag.PVP));

		// Global flags: config.yml default-flags and locked-flags
		server.plugin().getConfig().set("default-flags.PVP", true);
		// A true default together with a lock means the region's INHERIT follows the server, and
		// owners cannot override it.
		server.plugin().getConfig().set("locked-flags", List.of("PVP"));
		saveConfig();
		run("Console", "/apb reload");
		try {
			assertTrue(has(run("Ann", "Ann: /apb flag pvp deny"), "This flag is locked by the server."));
			assertEquals(FlagState.INHERIT, regionAt(1000, 1000).flagState(ProtectionFlag.PVP));
			// Carl is moved back beside Ann before the hit. No "(cancelled)" means the server's
			// true default applies.
			assertFalse(has(run("Server", "move Carl 1002 65 1002", "hit Carl Ann"), "(cancelled)"), "the server's PvP default holds");
			// The flags menu shows the lock in place of a state.
			assertTrue(has(run("Ann", "Ann: /apb flags gui"), "PvP - Locked"));
		} finally {
			server.plugin().getConfig().set("default-flags.PVP", false);
			server.plugin().getConfig().set("locked-flags", List.of());
			saveConfig();
			// Ann's menu is closed before the reload, and the config restore keeps later tests on
			// the normal defaults.
			run("Console", "close Ann", "/apb reload");
		}
	}

	@Test
	void memberAndPublicPermissionsDecideWhoMayBuild() {
		// Dora owns the protection at 2000, Eve is made a member and Finn stays a visitor, and
		// both get dirt to place.
		run("Dora", "join Dora", "join Eve", "join Finn", "/apb give Dora iron", "move Dora 2000 65 2000", "place Dora 2000 65 2000",
				"move Eve 2002 65 2002", "move Finn 2004 65 2004", "Dora: /apb addmember Eve", "give Eve DIRT 4", "give Finn DIRT 4");

		// Breaks are aimed one layer down at Y 64, inside the protection.
		assertTrue(has(run("Finn", "break Finn 2004 64 2005"), "You cannot do that in this protection."), "visitors may not break");
		assertTrue(has(run("Dora", "Dora: /apb guest flag block_break allow"), "Public permission Break blocks: Enabled."));
		// No refusal line on the Server channel means the break happened.
		assertFalse(has(run("Server", "break Finn 2004 64 2005"), "could not break"), "the public permission lets visitors break");

		// Each break uses a fresh block position, so no break lands on air left by an earlier one.
		assertFalse(has(run("Server", "break Eve 2002 64 2006"), "could not break"), "members break by default");
		// Manage menu -> flags -> member flags: break blocks off for all members
		List<String> sent = run("Dora", "Dora: /apb", "click Dora 12", "click Dora 13", "click Dora 11", "click Dora 0");
		assertTrue(has(sent, "Member permission Break blocks: Disabled."), sent.toString());
		// The member-wide flag now overrides the default that let members break.
		assertTrue(has(run("Server", "break Eve 2002 64 2007"), "could not break"), "members lost the right to break");

		// Members menu -> Eve -> her own permissions: place blocks off
		sent = run("Dora", "close Dora", "Dora: /apb members", "click Dora 9", "click Dora 1");
		assertTrue(has(sent, "Permission Place blocks for Eve: Disabled."), sent.toString());
		assertTrue(has(run("Server", "place Eve 2003 65 2008"), "could not place"), "Eve may not place any more");
		// The per-member value is stored as false, and orElse(true) makes a missing value fail the
		// check as well.
		assertFalse(regionAt(2000, 2000).memberFlagValue(Bukkit.getPlayerExact("Eve").getUniqueId(), ProtectionFlag.BLOCK_PLACE).orElse(true));
		// Closes Dora's menu, so the shared server keeps no open inventory.
		run("Dora", "close Dora");
	}
}
