/*
 * Covers the tax system with Vault loaded and config.yml written before start so the system is on.
 * An iron protection is placed at 10 65 10. A forced charge that Steve cannot pay turns into debt.
 * Only the owner can pay it, and a paid debt takes the money. The test then rewrites tax-data.yml
 * with an old debt so the periodic charge disables the protection. Paying from the tax menu makes
 * it active again.
 */
package org.bralevan.axoprotectionblock.tax;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.milkbowl.vault.economy.Economy;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class TaxTest {
	@TempDir
	Path folder;

	@Test
	void debtIsChargedPaidAndUnpaidProtectionsAreDisabledUntilPaid() throws Exception {
		// The data folder is created ahead of the server so the config file is there when the
		// plugin first loads.
		Path data = folder.resolve("plugins/AxoProtectionBlock");
		Files.createDirectories(data);
		Files.writeString(data.resolve("config.yml"), "tax-system:\n  enabled: true\n");
		try (StandInHarness server = StandInHarness.start(folder, "Vault")) {
			server.run("join Steve", "join Alex", "/apb give Steve iron").tick(1).run("place Steve 10 65 10").tick(2);
			// Only one protection exists, so the first region is the one Steve placed. Its short
			// id is what `/apb tax pay` takes.
			ProtectionRegion region = AxoProtectionBlock.getInstance().regionManager().getAllRegions().getFirst();
			String id = region.getShortId();

			// A forced charge the owner cannot pay becomes debt; paying clears it and takes the money.
			server.run("/apb tax admin force Steve Protección_de_Steve").tick(2);
			assertTrue(last(server, "Steve").contains("could not pay"), server.sentTo("Steve").toString());
			server.run("Steve: /apb tax info").tick(2);
			// Steve has no money yet, so the forced charge stays as a debt of 1781 and the status
			// shows DEBT.
			assertTrue(last(server, "Steve").contains("debt $1781") && last(server, "Steve").contains("DEBT"), last(server, "Steve"));
			server.run("Steve: /apb tax pay " + id).tick(2);
			assertTrue(last(server, "Steve").contains("do not have the money"), last(server, "Steve"));
			// Alex is not the owner, and the same short id finds no protection for him.
			server.run("Alex: /apb tax pay " + id).tick(2);
			assertTrue(last(server, "Alex").contains("No protection was found"), "only the owner pays: " + last(server, "Alex"));
			server.run("money Steve 2000", "Steve: /apb tax pay " + id).tick(2);
			assertTrue(last(server, "Steve").contains("You paid the debt"), last(server, "Steve"));
			// Steve's balance after paying is 2000 - 1781 = 219.
			assertEquals(219.0, economy().getBalance(Bukkit.getOfflinePlayer("Steve")), 0.001);

			// The periodic charge: a debt older than max-debt-days disables the protection.
			long now = System.currentTimeMillis();
			Files.writeString(data.resolve("tax-data.yml"), "regions:\n  " + region.getId() + ":\n"
					+ "    owner: " + region.getOwnerUuid() + "\n    owner-name: Steve\n    debt: 100.0\n"
					+ "    last-charge-at: " + (now - 2L * 86_400_000L) + "\n"
					+ "    debt-started-at: " + (now - 10L * 86_400_000L) + "\n    status: DEBT\n");
			// Taking away 219 leaves Steve at 0, so no new charge can be paid. The reload loads
			// the rewritten file, and 1210 ticks give the periodic charge time to run.
			server.run("money Steve -219", "/apb reload").tick(1210);
			assertTrue(server.sentTo("Steve").stream().anyMatch(line -> line.contains("was disabled for unpaid taxes")), server.sentTo("Steve").toString());
			assertFalse(AxoProtectionBlock.getInstance().regionManager().getRegionById(region.getId()).orElseThrow().isActive());
			assertTrue(Files.readString(data.resolve("tax-data.yml")).contains("status: DISABLED"));

			// The owner pays the disabled protection from the tax menu: it is active again.
			server.run("money Steve 5000", "Steve: /apb tax menu").tick(2);
			// Slot 0 of the tax menu holds Steve's only protection, and clicking it pays its debt.
			server.run("click Steve 0").tick(2);
			assertTrue(server.sentTo("Steve").stream().anyMatch(line -> line.contains("You paid the debt")), server.sentTo("Steve").toString());
			assertTrue(AxoProtectionBlock.getInstance().regionManager().getRegionById(region.getId()).orElseThrow().isActive());
			// The menu payment takes 1881, so the balance is 5000 - 1881 = 3119.
			assertEquals(5000.0 - 1881.0, economy().getBalance(Bukkit.getOfflinePlayer("Steve")), 0.001);

			// An unknown tax subcommand from the console must answer with the usage line.
			server.run("/apb tax bar");
			assertTrue(last(server, "Console").contains("/apb tax <menu|info|pay|admin>"), last(server, "Console"));
		}
	}

	private static Economy economy() {
		return Bukkit.getServicesManager().getRegistration(Economy.class).getProvider();
	}

	/**
	 * Unlike the shop test's helper, menu lines are not filtered out here.
	 */
	private static String last(StandInHarness server, String name) {
		List<String> lines = server.sentTo(name);
		return lines.isEmpty() ? "" : lines.getLast();
	}
}
