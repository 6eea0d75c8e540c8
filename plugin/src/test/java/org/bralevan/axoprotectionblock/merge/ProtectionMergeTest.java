/*
 * One scripted session builds three protections along x: Steve's at 0 and 21, and Bob's at 42. It
 * then checks automatic merging, member access across the group, and the /apb merge request flow
 * with deny and accept. A second harness on the same folder unlinks the group, which only works if
 * the group was loaded back from storage. The region helper finds a protection by its x at y 66, z
 * 2.
 */
package org.bralevan.axoprotectionblock.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** Adjoining protections of one owner merge and share their members; owners merge by request; merges survive a restart. */
class ProtectionMergeTest {
    @TempDir
    Path folder;

    @Test
    void adjoiningProtectionsMergeAndStayMerged() throws Exception {
        try (StandInHarness server = StandInHarness.start(folder)) {
            // Alex becomes a member of Steve's first protection only, before the second is placed.
            // Alex breaking a block at 25,64,2 inside the second one therefore shows that
            // membership is shared through the group.
            server.run("join Steve op", "join Alex", "join Bob", "/apb give Steve carbon 2", "/apb give Bob carbon", "tick 2",
                    "place Steve 0 65 0", "Steve: /apb addmember Alex", "tick 2", "place Steve 21 65 0",
                    "move Alex 25 66 2", "break Alex 25 64 2", "place Bob 42 65 0", "tick 2");
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] The protection joined its group automatically (2 protections)."),
                    server.sentTo("Steve").toString());
            assertEquals(Material.AIR, Bukkit.getWorlds().getFirst().getBlockAt(25, 64, 2).getType(), "the member of the first protection builds in the second");
            AxoProtectionBlock plugin = (AxoProtectionBlock) server.plugin();
            ProtectionRegion second = region(plugin, 25);
            assertNotNull(second.getMergeGroupId());
            assertEquals(second.getMergeGroupId(), region(plugin, 0).getMergeGroupId());
            // Bob's protection at 42 has a different owner, so it must stay out of any group until
            // a request is accepted.
            assertNull(region(plugin, 45).getMergeGroupId(), "another owner's protection is not merged by itself");

            // The request from 0,66,5 fails because the protection at 0 does not touch Bob's. The
            // one from 21 reaches Bob, who refuses it. His later accept then finds nothing
            // pending, so his protection stays unmerged.
            server.run("move Steve 0 66 5", "Steve: /apb merge Bob", "tick 2",
                    "move Steve 21 66 5", "Steve: /apb merge Bob", "tick 2", "Bob: /apb merge deny", "tick 2",
                    "Bob: /apb merge accept", "tick 2");
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] Your protection does not touch Bob's."));
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] Bob refused the merge."), server.sentTo("Steve").toString());
            assertTrue(server.sentTo("Bob").contains("[AxoProtectionBlock] You have no pending merge requests."));
            assertNull(region(plugin, 45).getMergeGroupId());
        }
        try (StandInHarness server = StandInHarness.start(folder)) {
            // Only Steve rejoins. Unlinking the protection at 21 reports a split, which needs the
            // group saved in the first session.
            server.run("join Steve op", "move Steve 21 66 5", "Steve: /apb merge unlink", "tick 2");
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] Protección de Steve was split from its group."),
                    server.sentTo("Steve").toString());
        }
    }

    /**
     * Looks up the protection covering x at y 66, z 2 in the first world, and throws if there is
     * none.
     */
    private static ProtectionRegion region(AxoProtectionBlock plugin, int x) {
        return plugin.regionManager().getRegionAt(new Location(Bukkit.getWorlds().getFirst(), x, 66, 2)).orElseThrow();
    }
}
