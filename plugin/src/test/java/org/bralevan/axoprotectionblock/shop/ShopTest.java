/*
 * Tests the protection-block shop end to end by driving a StandInHarness with scripted commands,
 * clicks and ticks, then checking the chat messages, balances, inventories, regions and world
 * blocks that result. The two helpers read shared state: last gives a player's most recent chat
 * line that is not menu text, and balance reads the Vault economy. Each test edits block YAML
 * files before "/apb reload", so the changes only apply after that reload.
 */
package org.bralevan.axoprotectionblock.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.milkbowl.vault.economy.Economy;
import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class ShopTest {
	@TempDir
	Path folder;

	/**
	 * Drops menu lines and two-space indented lines, then returns the last line left, or an empty
	 * string when none remain, so a failed contains check shows a message rather than throwing.
	 */
	private static String last(StandInHarness server, String player) {
		List<String> sent = server.sentTo(player).stream().filter(line -> !line.startsWith("[Menu]") && !line.startsWith("  ")).toList();
		return sent.isEmpty() ? "" : sent.getLast();
	}

	/**
	 * Goes through the Economy provider registered with Bukkit, so it only fits tests started with
	 * "Vault".
	 */
	private static double balance(String player) {
		OfflinePlayer who = Bukkit.getOfflinePlayer(player);
		return Bukkit.getServicesManager().getRegistration(Economy.class).getProvider().getBalance(who);
	}

	@Test
	void playerBuysAndRefundsProtectionBlocksWithVaultMoney() throws Exception {
		try (StandInHarness server = StandInHarness.start(folder, "Vault")) {
			Path iron = server.plugin().getDataFolder().toPath().resolve("blocks/iron.yml");
			// Refund is turned on by plain text replacement; if the YAML text differs, replace
			// changes nothing and the refund checks below fail.
			Files.writeString(iron, Files.readString(iron).replace("  refund:\n    enabled: false", "  refund:\n    enabled: true"));
			server.run("/apb reload").tick(5);

			server.run("join Steve", "money Steve 2000", "Steve: /apb shop").tick(2);
			ItemStack ironOffer = server.server().players().get("Steve").openView().getTopInventory().getItem(14);
			assertEquals("IRON_BLOCK", ironOffer.getType().name());
			// The offer's lore must show the price of 1500 that the purchase below charges.
			assertTrue(String.join("\n", ironOffer.getItemMeta().getLore()).contains("1500"), ironOffer.getItemMeta().getLore().toString());

			server.run("click Steve 14").tick(2);
			assertTrue(last(server, "Steve").contains("You bought iron for $1500"), last(server, "Steve"));
			// 2000 starting money minus the 1500 price leaves 500.
			assertEquals(500.0, balance("Steve"));
			ItemStack bought = server.server().players().get("Steve").getInventory().getItem(0);
			assertEquals("IRON_BLOCK", bought.getType().name());
			assertTrue(AxoProtectionBlock.getInstance().protectionBlockManager().isProtectionItem(bought), "a protection block, not a plain block");

			server.run("click Steve 14").tick(2);
			// With only 500 left, a second 1500 purchase is refused and the balance stays at 500.
			assertTrue(last(server, "Steve").contains("You need $1500 to buy iron"), last(server, "Steve"));
			assertEquals(500.0, balance("Steve"));

			// Places the bought block at 0 65 0 so that a region exists to be refunded through the
			// shop clicks below.
			server.run("place Steve 0 65 0", "Steve: /apb shop").tick(2);
			server.run("click Steve 46").tick(2);
			server.run("click Steve 0").tick(2);
			server.run("click Steve 11").tick(3);
			assertTrue(last(server, "Steve").contains("received $750 (50%)"), last(server, "Steve"));
			// 50% of the 1500 price is 750, and 500 + 750 = 1250.
			assertEquals(1250.0, balance("Steve"));
			assertTrue(AxoProtectionBlock.getInstance().regionManager().getAllRegions().isEmpty(), "the refunded protection is removed");
			assertEquals("AIR", server.server().getWorld("world").getBlockAt(0, 65, 0).getType().name());

			// Both commands come from the console, which has no player; the admin command must
			// name the unknown player in its reply.
			server.run("/apb shop", "/apb admin shop open Nobody");
			assertTrue(server.sentTo("Console").getLast().contains("Nobody"), server.sentTo("Console").toString());
		}
	}

	@Test
	void aShopTurnedToAnotherPageIsStillClosedByAReload() throws Exception {
		try (StandInHarness server = StandInHarness.start(folder, "Vault")) {
			// Both carbon and iron get the same slot 12, and the test expects iron in that slot
			// only after click 50.
			for (String type : List.of("carbon", "iron")) {
				Path file = server.plugin().getDataFolder().toPath().resolve("blocks/" + type + ".yml");
				Files.writeString(file, Files.readString(file).replace("  slot: auto", "  slot: 12"));
			}
			server.run("/apb reload").tick(5);
			server.run("join Steve", "Steve: /apb shop").tick(2);
			server.run("click Steve 50").tick(2);
			assertEquals("IRON_BLOCK", server.server().players().get("Steve").openView().getTopInventory().getItem(12).getType().name());
			server.run("/apb admin shop reload").tick(5);
			// A null open view means the reload closed the shop that was turned to page 2.
			assertNull(server.server().players().get("Steve").openView(), "the shop of page 2 is closed like any open shop");
		}
	}

	@Test
	void withoutVaultNothingIsSold() throws Exception {
		try (StandInHarness server = StandInHarness.start(folder)) {
			server.run("join Steve", "Steve: /apb shop").tick(2);
			server.run("click Steve 12", "Steve: /apb get carbon").tick(2);
			// Both the shop click and "/apb get carbon" must each give one "economy is not
			// available" line, so exactly 2, and no item is given.
			assertEquals(2, server.sentTo("Steve").stream().filter(line -> line.contains("economy is not available")).count(), server.sentTo("Steve").toString());
			assertNull(server.server().players().get("Steve").getInventory().getItem(0));
			// Stops the server while the shop is still open, then checks the server output has no
			// SEVERE line.
			server.stop();
			assertTrue(server.sentTo("Server").stream().noneMatch(line -> line.contains("SEVERE")), "no error when the server stops with the shop open");
		}
	}
}
