/*
 * Covers subzones inside one protection over two server runs that share the same folder. The first
 * run places a carbon protection at 0 65 0 and selects corners 1 and 5 with the wand to create
 * Casa. It then checks the marker block and its text label, trust and flag rules for Alex's block
 * breaks, and four refused commands. The second run starts fresh from the saved files and opens
 * the subzone list menu to show that Casa was kept.
 */
package org.bralevan.axoprotectionblock.subzone;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;
import standin.server.entity.StandInTextDisplay;

/** /apb subzone makes zones inside a protection with their own flags and trust, kept across a restart. */
class SubzonesTest {
    /**
     * This is the exact refusal line a player gets when a break is denied. Alex's denials are
     * counted against it.
     */
    private static final String DENIED = "[AxoProtectionBlock] You cannot do that in this protection.";

    @TempDir
    Path folder;

    @Test
    void subzoneFlagsTrustMenusAndRefusals() throws Exception {
        try (StandInHarness server = StandInHarness.start(folder)) {
            World world = Bukkit.getWorlds().getFirst();
            // Steve is op. The left and right clicks at 1 64 1 and 5 64 5 pick the subzone's
            // corners. Placing the held item at 4 65 4 must put down the subzone's marker.
            server.run("join Steve op", "join Alex", "/apb give Steve carbon", "tick 2", "place Steve 0 65 0",
                    "move Steve 3 65 3", "Steve: /apb subzone wand", "tick 1",
                    "interact Steve 1 64 1 left", "interact Steve 5 64 5 right", "Steve: /apb subzone create Casa", "tick 1",
                    "hold Steve 1", "place Steve 4 65 4", "tick 2");
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] Subzone Casa created."), server.sentTo("Steve").toString());
            assertEquals(Material.LODESTONE, world.getBlockAt(4, 65, 4).getType());
            assertTrue(world.getEntitiesByClass(TextDisplay.class).stream().anyMatch(display -> ((StandInTextDisplay) display).getText().contains("Casa")));

            // The breaks run in order: untrusted inside (denied), trusted inside, trusted outside
            // at 8 64 8 (denied), untrusted again (denied), and then inside with the block_break
            // flag set to allow. Three of these five are refusals, which gives the count of 3
            // below.
            server.run("move Alex 3 65 3", "break Alex 2 64 2",
                    "Steve: /apb subzone trust Casa Alex", "tick 1", "break Alex 2 64 3", "break Alex 8 64 8",
                    "Steve: /apb subzone untrust Casa Alex", "tick 1", "break Alex 2 64 4",
                    "Steve: /apb subzone flag Casa block_break allow", "tick 1", "break Alex 2 64 5");
            assertEquals(Material.GRASS_BLOCK, world.getBlockAt(2, 64, 2).getType());
            assertEquals(Material.AIR, world.getBlockAt(2, 64, 3).getType(), "a trusted player builds in the subzone");
            assertEquals(Material.GRASS_BLOCK, world.getBlockAt(8, 64, 8).getType(), "but not outside it");
            assertEquals(Material.GRASS_BLOCK, world.getBlockAt(2, 64, 4).getType());
            assertEquals(Material.AIR, world.getBlockAt(2, 64, 5).getType(), "the subzone's own flag lets anyone break");
            assertEquals(3, server.sentTo("Alex").stream().filter(DENIED::equals).count(), server.sentTo("Alex").toString());

            // Refusals: another zone overlapping, a zone outside the protection, a player who does not manage it.
            server.run("hold Steve 0", "interact Steve 3 64 3 left", "interact Steve 7 64 7 right", "Steve: /apb subzone create Otra", "tick 1",
                    "interact Steve 15 64 15 right", "Steve: /apb subzone create Otra", "tick 1",
                    "perm Alex axoprotectionblock.subzone.create", "Alex: /apb subzone create Alex", "tick 1",
                    "Steve: /apb subzone trust Casa Nobody", "tick 1");
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] The subzone overlaps another one."));
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] The subzone must be inside the protection."));
            assertTrue(server.sentTo("Alex").contains("[AxoProtectionBlock] You do not have permission to do this."), server.sentTo("Alex").toString());
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] Player Nobody was not found."), server.sentTo("Steve").toString());
            // The first run must also write the subzone management menu file into the data folder.
            assertTrue(Files.isRegularFile(server.plugin().getDataFolder().toPath().resolve("menu/subzone-manage.yml")));
        }
        // This is a new server on the same folder, so Casa must have been saved and loaded again.
        try (StandInHarness server = StandInHarness.start(folder)) {
            server.run("join Steve op", "move Steve 3 65 3", "Steve: /apb subzone list", "tick 2");
            // The list menu has 54 slots. Casa is in slot 0 with a lodestone icon, and the back
            // button is in slot 49.
            assertTrue(server.sentTo("Steve").contains("[Menu] Subzonas: Protección de Steve (54 slots)"), server.sentTo("Steve").toString());
            assertTrue(server.sentTo("Steve").contains("  0: LODESTONE Casa"));
            assertTrue(server.sentTo("Steve").contains("  49: BARRIER Volver"));
        }
    }
}
