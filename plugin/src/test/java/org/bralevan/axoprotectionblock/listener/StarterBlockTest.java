/*
 * Checks the starter protection block on first join. The bundled config is copied with the starter
 * block enabled and its amount set to 2. The test then ticks past the join delay, checks the given
 * stack, and rejoins to show that nothing more is given.
 */
package org.bralevan.axoprotectionblock.listener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.block.ProtectionBlockManager;
import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** With starter-block enabled, a player joining for the first time gets the starter protection block. */
class StarterBlockTest {
	@TempDir
	Path folder;

	@Test
	void aNewPlayerGetsTheStarterBlockOnceAfterTheDelay() throws Exception {
		Path data = folder.resolve("plugins/AxoProtectionBlock");
		Files.createDirectories(data);
		try (InputStream defaults = StarterBlockTest.class.getResourceAsStream("/config.yml")) {
			String config = new String(defaults.readAllBytes(), StandardCharsets.UTF_8);
			// Both replacements need the exact text of the bundled config, indentation and next
			// key included. If either misses, the starter block stays off or the amount stays at
			// 1.
			Files.writeString(data.resolve("config.yml"), config.replace("starter-block:\n  enabled: false", "starter-block:\n  enabled: true")
					.replace("  amount: 1\n  only-first-join", "  amount: 2\n  only-first-join"));
		}
		try (StandInHarness server = StandInHarness.start(folder)) {
			ProtectionBlockManager blocks = ((AxoProtectionBlock) server.plugin()).protectionBlockManager();
			server.run("join Steve").tick(10);
			// After 10 ticks slot 0 is still empty, which shows the give waits out the delay.
			assertNull(Bukkit.getPlayerExact("Steve").getInventory().getItem(0), "not before the 20 ticks of delay");
			// 10 plus 11 gives 21 ticks, one past the 20-tick delay.
			server.tick(11);
			ItemStack starter = Bukkit.getPlayerExact("Steve").getInventory().getItem(0);
			// The stack is checked as a protection item of type beacon_64, not only by its
			// material.
			assertEquals("beacon_64", blocks.getProtectionBlockData(starter).orElseThrow().type().id());
			assertEquals(2, starter.getAmount());

			// Rejoining and waiting 25 ticks, past the delay again, must leave the total amount at
			// the 2 from the first join.
			server.run("quit Steve", "join Steve").tick(25);
			int items = Arrays.stream(Bukkit.getPlayerExact("Steve").getInventory().getContents()).filter(Objects::nonNull)
					.mapToInt(ItemStack::getAmount).sum();
			assertEquals(2, items, "only on the first join");
		}
	}
}
