/*
 * Checks the rent system with Vault, on a server whose config.yml enables only rent-system plus
 * any extra settings passed to start. The first test lists a protection for rent and has a second
 * player rent it from the menu and renew it. The renter then loses it when the stored expiry is
 * pushed into the past and the plugin is reloaded. The second test checks that a cancel with
 * refund-on-cancel moves the payment back. Balances are read through the registered Economy
 * service.
 */
package org.bralevan.axoprotectionblock.rent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class RentTest {
	@TempDir
	Path folder;

	@Test
	void aListedProtectionIsRentedFromTheMenuRenewedAndExpires() throws Exception {
		Path data = folder.resolve("plugins/AxoProtectionBlock");
		try (StandInHarness server = start("")) {
			server.run("join Steve", "join Alex", "/apb give Steve iron").tick(1)
					.run("place Steve 10 65 10", "give Steve STONE 2", "place Steve 15 65 15").tick(2);
			// The stone at 15 is not a protection, so the only region is Steve's; its short id is
			// used by the commands that take an id.
			String id = AxoProtectionBlock.getInstance().regionManager().getAllRegions().getFirst().getShortId();

			server.run("Steve: /apb rent set " + id + " 5 2h").tick(2);
			// A price of 5 is below the allowed range, so the reply names both bounds, $100 and
			// $100000.
			assertTrue(last(server, "Steve").contains("$100") && last(server, "Steve").contains("$100000"), "price out of range: " + last(server, "Steve"));
			// The region is named with underscores in place of the spaces of "Protección de
			// Steve", and the command still matches it.
			server.run("Steve: /apb rent set Protección_de_Steve 200 2h").tick(2);
			assertTrue(last(server, "Steve").contains("is for rent for $200 for 2h"), last(server, "Steve"));
			server.run("Steve: /apb rent buy " + id).tick(2);
			assertTrue(last(server, "Steve").contains("cannot rent"), "the owner does not rent his own: " + last(server, "Steve"));

			// Alex finds the listing in the rent menu and rents it with a click; without money he cannot.
			server.run("Alex: /apb rent menu").tick(2);
			// Slot 41 of the rent menu opens the listings, where Steve's protection appears at
			// slot 0 as a CHEST.
			server.run("click Alex 41").tick(2);
			assertEquals(Material.CHEST, Bukkit.getPlayerExact("Alex").getOpenInventory().getTopInventory().getItem(0).getType());
			server.run("click Alex 0").tick(2);
			assertTrue(last(server, "Alex").contains("You need $200"), last(server, "Alex"));
			// After the failed click Alex gets 1000 and clicks again: 1000 minus 200 leaves 800,
			// and Steve, who started with nothing, holds 200.
			server.run("money Alex 1000", "click Alex 0").tick(2);
			assertTrue(server.sentTo("Alex").stream().anyMatch(line -> line.contains("You rented")), server.sentTo("Alex").toString());
			assertEquals(800.0, economy().getBalance(Bukkit.getOfflinePlayer("Alex")), 0.001);
			assertEquals(200.0, economy().getBalance(Bukkit.getOfflinePlayer("Steve")), 0.001);
			server.run("Steve: /apb rent set Protección_de_Steve 300 2h").tick(2);
			assertTrue(last(server, "Steve").contains("cannot be rented now"), "a rented protection is not listed again: " + last(server, "Steve"));
			server.run("break Alex 15 65 15");
			assertTrue(last(server, "Server").contains("Alex broke STONE"), "the renter builds as a member: " + last(server, "Server"));

			server.run("Alex: /apb rent renew Protección_de_Steve").tick(2);
			assertTrue(last(server, "Alex").contains("3h left"), last(server, "Alex"));
			assertTrue(Files.readString(data.resolve("rent-data.yml")).contains("renter-name: Alex"));

			// The rent runs out: the renter loses his access.
			String rents = Files.readString(data.resolve("rent-data.yml"));
			// Every expires-at value is set to one second ago, so the reload treats the rent as
			// over without waiting two hours.
			Files.writeString(data.resolve("rent-data.yml"), rents.replaceAll("expires-at: \\d+", "expires-at: " + (System.currentTimeMillis() - 1000L)));
			// The reload is what reads the edited file back; the three ticks let the expiry notice
			// reach Alex.
			server.run("/apb reload").tick(3);
			assertTrue(server.sentTo("Alex").stream().anyMatch(line -> line.contains("has ended")), server.sentTo("Alex").toString());
			// Steve places the stone again because Alex broke it while renting.
			server.run("place Steve 15 65 15", "break Alex 15 65 15");
			assertTrue(last(server, "Server").contains("could not break"), last(server, "Server"));
			server.run("Alex: /apb rent cancel " + id).tick(2);
			// After expiry the rent record is gone, so the cancel finds nothing.
			assertTrue(last(server, "Alex").contains("rent was not found"), last(server, "Alex"));
		}
	}

	@Test
	void aRefundOnCancelTakesBackWhatTheOwnerWasPaid() throws Exception {
		// The two-space indent puts refund-on-cancel under rent-system in the YAML written by
		// start.
		try (StandInHarness server = start("  refund-on-cancel: true\n")) {
			server.run("join Steve", "join Alex", "/apb give Steve iron", "money Alex 1000").tick(1)
					.run("place Steve 10 65 10", "Steve: /apb rent set Protección_de_Steve 200 2h", "Alex: /apb rent buy Protección_de_Steve").tick(2);
			assertEquals(200.0, economy().getBalance(Bukkit.getOfflinePlayer("Steve")), 0.001);
			server.run("Alex: /apb rent cancel Protección_de_Steve").tick(2);
			assertEquals(1000.0, economy().getBalance(Bukkit.getOfflinePlayer("Alex")), 0.001);
			// The cancel returns the 200 to Alex and takes it from Steve, bringing them back to
			// 1000 and 0.
			assertEquals(0.0, economy().getBalance(Bukkit.getOfflinePlayer("Steve")), 0.001);
		}
	}

	/** The server with Vault and the rent system enabled, plus the given rent-system settings. */
	private StandInHarness start(String rentSettings) throws Exception {
		Path data = folder.resolve("plugins/AxoProtectionBlock");
		Files.createDirectories(data);
		Files.writeString(data.resolve("config.yml"), "rent-system:\n  enabled: true\n" + rentSettings);
		// The Vault argument is what lets economy() find a registered Economy provider in these
		// tests.
		return StandInHarness.start(folder, "Vault");
	}

	private static Economy economy() {
		// getRegistration returns null when no Economy is registered, so this only works on
		// servers started with Vault.
		return Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
	}

	private static String last(StandInHarness server, String name) {
		List<String> lines = server.sentTo(name);
		return lines.isEmpty() ? "" : lines.getLast();
	}
}
