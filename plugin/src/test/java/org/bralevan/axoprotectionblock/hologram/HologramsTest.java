/*
 * Checks the hologram of a protection block through two server starts on the same folder. The
 * first start places Steve's protection, then reads the hologram's height and text. Steve and Alex
 * click it, then /apb hologram is tried from outside a protection, by a non-owner and by the
 * owner. The second start shows the disabled state was saved. It then turns the hologram back on
 * and checks that removing one of two protections leaves only the other's hologram.
 */
package org.bralevan.axoprotectionblock.hologram;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.TextDisplay;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.Output;
import standin.server.StandInHarness;
import standin.server.entity.StandInTextDisplay;

/** A hologram floats above a protection block; /apb hologram turns it off and on, and clicking it opens the protection. */
class HologramsTest {
    /**
     * Both server starts share this folder, so whatever the first run saves is what the second run
     * loads.
     */
    @TempDir
    Path folder;

    @Test
    void hologramShownClickedToggledAndKept() throws Exception {
        try (StandInHarness server = StandInHarness.start(folder)) {
            // Steve joins as an operator so the console-style /apb give can hand him the carbon
            // block, and the ticks let the give and the placement settle before holograms are
            // counted.
            server.run("join Steve op", "join Alex", "/apb give Steve carbon", "tick 2", "place Steve 0 65 0", "tick 2");
            List<TextDisplay> holograms = holograms();
            assertEquals(1, holograms.size());
            // The block sits at y 65, so the hologram is expected two blocks higher, at 67.0.
            assertEquals(67.0, holograms.getFirst().getLocation().getY());
            assertTrue(Output.plain(((StandInTextDisplay) holograms.getFirst()).getText()).contains("Dueño: Steve"));

            // Players click a hologram by its entity id, so the id is taken from the single
            // display found above.
            String id = holograms.getFirst().getUniqueId().toString();
            server.run("use Steve " + id, "use Alex " + id, "tick 2");
            assertTrue(server.sentTo("Steve").contains("[Menu] Protección de Steve (54 slots)"), server.sentTo("Steve").toString());
            // A non-owner who clicks gets a refusal rather than the menu.
            assertTrue(server.sentTo("Alex").contains("[AxoProtectionBlock] You are not an owner of this protection."), server.sentTo("Alex").toString());

            // At 100 65 100 Alex is in no protection, so he gets the "must be inside" reply. At 2
            // 65 2 he is inside Steve's protection but not an owner, which gives his second "not
            // an owner" line. Only Steve's "off" takes effect.
            server.run("move Alex 100 65 100", "Alex: /apb hologram", "tick 1", "move Alex 2 65 2", "Alex: /apb hologram off", "tick 1",
                    "move Steve 2 65 2", "Steve: /apb hologram off", "tick 2");
            assertTrue(server.sentTo("Alex").contains("[AxoProtectionBlock] You must be inside a protection."));
            // One refusal comes from the click earlier and one from /apb hologram off, hence
            // exactly 2.
            assertEquals(2, server.sentTo("Alex").stream().filter("[AxoProtectionBlock] You are not an owner of this protection."::equals).count());
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] Hologram of Protección de Steve disabled."));
            assertEquals(0, holograms().size());
        }
        try (StandInHarness server = StandInHarness.start(folder)) {
            server.run("join Steve op", "tick 2");
            // Nothing in this second run turned the hologram off, so its absence can only come
            // from state saved by the first run.
            assertEquals(0, holograms().size(), "the hologram stays off after a restart");
            server.run("move Steve 2 65 2", "Steve: /apb hologram on", "tick 2");
            assertEquals(1, holograms().size());

            // Removed other than by breaking its block: its hologram goes, the other protection's stays.
            server.run("join Dave", "/apb give Dave carbon", "tick 2", "place Dave 30 65 0", "tick 2");
            // Dave's protection at x 30 adds a second hologram beside Steve's re-enabled one.
            assertEquals(2, holograms().size());
            server.run("Steve: /apb remove", "tick 2");
            assertEquals(1, holograms().size());
            // The hologram left must be Dave's, which shows /apb remove took Steve's own display
            // and not just any one.
            assertTrue(Output.plain(((StandInTextDisplay) holograms().getFirst()).getText()).contains("Dueño: Dave"));
        }
    }

    /**
     * Counts only text displays whose text is neither null nor empty. The cast to
     * StandInTextDisplay is what gives access to getText, both for the filter and for the callers.
     */
    private static List<TextDisplay> holograms() {
        return Bukkit.getWorlds().getFirst().getEntitiesByClass(TextDisplay.class).stream()
                .filter(display -> ((StandInTextDisplay) display).getText() != null && !((StandInTextDisplay) display).getText().isEmpty())
                .map(TextDisplay.class::cast).toList();
    }
}
