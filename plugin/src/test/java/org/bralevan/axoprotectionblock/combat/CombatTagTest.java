package org.bralevan.axoprotectionblock.combat;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.eternalcode.combat.CombatPlugin;
import com.justcombat.JustCombat;

import org.bralevan.axoprotectionblock.api.event.ProtectionCombatBorderEvent;
import org.bukkit.Bukkit;
import org.bukkit.Particle;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;
import standin.server.player.StandInPlayer;

/** A player in combat cannot walk or teleport into a protection without PvP; the combat plug-ins' state decides. */
class CombatTagTest {
	/**
	 * Holds the message without its prefix, and the assertions prepend the bracketed prefix, so a
	 * change to either text breaks the matches.
	 */
	private static final String BLOCKED = "You cannot enter a safe zone while in combat.";

	@TempDir
	Path folder;

	@Test
	void combatBlocksEntryAndTeleportAndShowsTheBorder() throws Exception {
		try (StandInHarness server = StandInHarness.start(folder)) {
			// Filled by the anonymous listener below, which is registered under the test plugin.
			List<ProtectionCombatBorderEvent> borders = new ArrayList<>();
			Bukkit.getPluginManager().registerEvents(new Listener() {
				@EventHandler
				public void onBorder(ProtectionCombatBorderEvent event) {
					borders.add(event);
				}
			}, server.plugin());
			// Steve places a diamond block at 100,65,100, and the ticks let the placement settle.
			// Alex is untagged when he walks, so the first assertion shows that entry alone is not
			// refused.
			server.run("join Steve", "join Alex", "join Bob", "/apb give Steve diamond", "tick 2", "place Steve 100 65 100", "tick 2",
					"move Alex 60 66 60", "move Alex 71 66 71", "move Alex 50 66 50");
			assertFalse(server.sentTo("Alex").contains("[AxoProtectionBlock] " + BLOCKED), "no combat, no block");

			// Bob's hit tags Alex, then the same walk is repeated, and five ticks let the plugin
			// react and draw the border.
			server.run("move Bob 51 66 50", "hit Bob Alex", "move Alex 60 66 60", "move Alex 71 66 71", "tick 5");
			assertTrue(server.sentTo("Alex").contains("[AxoProtectionBlock] " + BLOCKED), server.sentTo("Alex").toString());
			// The harness reports a cancelled move on the Server channel with its target, which
			// shows that the move itself was stopped and not only answered with a message.
			assertTrue(server.sentTo("Server").contains("Alex could not move to 71.0 66.0 71.0 in world (cancelled)"));
			assertTrue(borders.stream().anyMatch(event -> event.player().getName().equals("Alex")));
			assertTrue(((StandInPlayer) Bukkit.getPlayer("Alex")).particles().containsKey(Particle.FLAME), "the combat border is drawn");

			// Steve is tagged by Bob, opens the homes menu, and clicks slot 0. The 100 ticks let
			// any teleport delay run out.
			server.run("move Steve 50 66 52", "hit Bob Steve", "Steve: /apb homes", "tick 2", "click Steve 0", "tick 100");
			assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] " + BLOCKED), server.sentTo("Steve").toString());
			// Steve stood at X 50 before the click, so he is still there only if the teleport
			// never ran.
			assertTrue(Bukkit.getPlayer("Steve").getLocation().getBlockX() == 50, "the teleport home was stopped");
		}
	}

	@Test
	void eternalCombatAndJustCombatDecideWhoIsInCombat() throws Exception {
		// Each name is passed to the harness as an extra plug-in to load, and is also used below
		// to look that plug-in up.
		for (String combat : new String[] {"EternalCombat", "JustCombat"}) {
			// A separate data folder per plug-in keeps the two server runs from sharing saved
			// state.
			Path data = folder.resolve(combat);
			try (StandInHarness server = StandInHarness.start(data, combat)) {
				server.run("join Steve", "join Alex", "join Bob", "/apb give Steve diamond", "tick 2", "place Steve 100 65 100", "tick 2",
						"move Alex 60 66 60", "move Bob 61 66 60", "hit Bob Alex", "move Alex 71 66 71");
				assertTrue(server.sentTo("Alex").contains("[AxoProtectionBlock] " + BLOCKED), combat + ": " + server.sentTo("Alex"));

				// The combat plug-in ends the fight: its word counts over the plug-in's own tag.
				if (server.server().getPluginManager().getPlugin(combat) instanceof CombatPlugin eternal) {
					eternal.getFightManager().untag(Bukkit.getPlayer("Alex").getUniqueId());
				} else if (server.server().getPluginManager().getPlugin(combat) instanceof JustCombat just) {
					just.getCombatManager().untag(Bukkit.getPlayer("Alex").getUniqueId());
				}
				server.run("move Alex 72 66 72");
				// getLast means the most recent message to Alex must be the entry notice for
				// Steve's protection, with no block message after it.
				assertTrue(server.sentTo("Alex").getLast().contains("Entrando a la protección de Steve"), combat + ": " + server.sentTo("Alex"));
			}
		}
	}
}
