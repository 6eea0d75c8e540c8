/*
 * Covers paid flag upgrades with mejoras turned on in config.yml and Vault loaded. In the flags
 * menu, slot 10 holds the locked Explosions flag, priced at $500. The test tries to unlock it
 * without money, then with 600. After that it checks the CREEPER_EXPLOSION rules through `/apb
 * flag` and the admin bypass. Finally it stops the server and reads the saved protection file to
 * confirm both unlocks were stored.
 */
package org.bralevan.axoprotectionblock.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.Output;
import standin.server.StandInHarness;

class UpgradeTest {
	@TempDir
	Path folder;

	/**
	 * Drops menu dump lines, which start with "[Menu]" or two spaces, and returns the newest
	 * remaining line, or an empty string.
	 */
	private static String last(StandInHarness server, String player) {
		List<String> sent = server.sentTo(player).stream().filter(line -> !line.startsWith("[Menu]") && !line.startsWith("  ")).toList();
		return sent.isEmpty() ? "" : sent.getLast();
	}

	/**
	 * Builds one string from the plain display name and lore of a slot in the open top inventory.
	 * This lets the checks match the name and the "Costo" price line without formatting codes.
	 */
	private static String slot(StandInHarness server, String player, int slot) {
		ItemStack item = server.server().players().get(player).openView().getTopInventory().getItem(slot);
		return Output.plain(item.getItemMeta().getDisplayName()) + " " + String.join(" ", item.getItemMeta().getLore().stream().map(Output::plain).toList());
	}

	/** A copy of the protection as it is now (the region manager hands out copies). */
	private static ProtectionRegion region() {
		return AxoProtectionBlock.getInstance().regionManager().getAllRegions().getFirst();
	}

	@Test
	void ownerPaysOnceToUnlockALockedFlag() throws Exception {
		Path data = Files.createDirectories(folder.resolve("plugins/AxoProtectionBlock"));
		Files.writeString(data.resolve("config.yml"), "mejoras:\n  enabled: true\n");
		try (StandInHarness server = StandInHarness.start(folder, "Vault")) {
			server.run("join Steve", "/apb give Steve iron 1").tick(1);
			server.run("place Steve 0 65 0", "Steve: /apb flags gui").tick(2);
			Economy bank = Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();

			assertTrue(slot(server, "Steve", 10).startsWith("Explosions - Locked"), slot(server, "Steve", 10));
			assertTrue(slot(server, "Steve", 10).contains("Costo: $500"), slot(server, "Steve", 10));
			// With a balance of 0, the click is refused and the flag stays locked.
			server.run("click Steve 10").tick(2);
			assertTrue(last(server, "Steve").contains("You need $500 to unlock Explosions"), last(server, "Steve"));
			assertFalse(region().isFlagUpgradeUnlocked(ProtectionFlag.EXPLOSIONS));

			// After the unlock, 600 - 500 = 100 is left.
			server.run("money Steve 600", "click Steve 10").tick(2);
			assertTrue(server.sentTo("Steve").stream().anyMatch(line -> line.contains("Upgrade Explosions unlocked for $500")), server.sentTo("Steve").toString());
			assertEquals(100.0, bank.getBalance(Bukkit.getOfflinePlayer("Steve")));
			assertTrue(region().isFlagUpgradeUnlocked(ProtectionFlag.EXPLOSIONS));
			// Unlocking only buys the right to change the flag. The flag is left denied, and a
			// second click is needed to allow it.
			assertFalse(region().isFlagAllowed(ProtectionFlag.EXPLOSIONS), "unlocking sets the protective value");
			server.run("click Steve 10").tick(2);
			assertTrue(region().isFlagAllowed(ProtectionFlag.EXPLOSIONS));
			assertEquals(100.0, bank.getBalance(Bukkit.getOfflinePlayer("Steve")), "an unlocked flag is not paid again");

			// Allowing CREEPER_EXPLOSION needs no unlock because it already has that value while
			// locked. Denying it costs $250, which Steve cannot pay with 100.
			server.run("Steve: /apb flag CREEPER_EXPLOSION allow").tick(2);
			assertTrue(last(server, "Steve").contains("updated"), "the value it has while locked needs no unlock: " + last(server, "Steve"));
			server.run("Steve: /apb flag CREEPER_EXPLOSION deny").tick(2);
			assertTrue(last(server, "Steve").contains("You need $250"), last(server, "Steve"));
			assertFalse(region().isFlagUpgradeUnlocked(ProtectionFlag.CREEPER_EXPLOSION));

			// As op, the same command unlocks the flag and charges nothing, so the balance stays
			// at 100.
			server.run("op Steve", "Steve: /apb flag CREEPER_EXPLOSION deny").tick(2);
			assertTrue(region().isFlagUpgradeUnlocked(ProtectionFlag.CREEPER_EXPLOSION), "an admin unlocks without paying");
			assertEquals(100.0, bank.getBalance(Bukkit.getOfflinePlayer("Steve")));

			// The server is stopped first so the protection is saved to the protecciones folder.
			// Only one file is expected there.
			server.stop();
			Path saved;
			try (var files = Files.list(data.resolve("protecciones"))) {
				saved = files.findFirst().orElseThrow();
			}
			String file = Files.readString(saved);
			// Both unlock orders are accepted because the test does not fix the order in which the
			// list is saved.
			assertTrue(file.contains("unlocked-flag-upgrades:\n- EXPLOSIONS\n- CREEPER_EXPLOSION") || file.contains("- CREEPER_EXPLOSION\n- EXPLOSIONS"), file);
		}
	}
}
