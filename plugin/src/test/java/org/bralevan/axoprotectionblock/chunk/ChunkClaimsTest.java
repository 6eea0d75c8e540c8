/*
 * Turns on chunk claims in a config copied from the bundled defaults, then leads one player
 * through a chunk-claim protection: buying a two-chunk selection, adding a third chunk from the
 * manage menu, being refused past the limit of three, for a chunk that does not touch and for a
 * removal that would split the claim. Chunks are then removed until the last removal deletes the
 * protection and its base block. Finally the server is stopped in the middle of a new selection.
 * Chunk coordinates are the block coordinates divided by 16 and rounded down.
 */
package org.bralevan.axoprotectionblock.chunk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** /apb chunk claims chunks for a protection, adds and removes them, in commands and in the chunks menu. */
class ChunkClaimsTest {
    @TempDir
    Path folder;

    @Test
    void claimAddLimitAndRemove() throws Exception {
        Path config = folder.resolve("plugins/AxoProtectionBlock/config.yml");
        Files.createDirectories(config.getParent());
        // The replace needs the exact two-line text from the defaults; if it differs, chunk claims
        // stay off and the first assertion fails.
        try (InputStream defaults = ChunkClaimsTest.class.getClassLoader().getResourceAsStream("config.yml")) {
            Files.writeString(config, new String(Objects.requireNonNull(defaults).readAllBytes(), StandardCharsets.UTF_8)
                    .replace("chunk-claims:\n  enabled: false", "chunk-claims:\n  enabled: true"));
        }
        try (StandInHarness server = StandInHarness.start(folder)) {
            AxoProtectionBlock plugin = (AxoProtectionBlock) server.plugin();
            World world = Bukkit.getWorlds().getFirst();
            // The limit permission sets the cap of 3 reached later. The selection runs from 8 65 8
            // in chunk 0,0 to 20 64 8 in chunk 1,0.
            server.run("join Steve", "perm Steve axoprotectionblock.chunks.use", "perm Steve axoprotectionblock.chunks.limit.3",
                    "perm Steve axoprotectionblock.menu", "move Steve 8 65 8",
                    "Steve: /apb chunk claim", "tick 2", "place Steve 8 65 8", "hold Steve 1",
                    "interact Steve 20 64 8 right", "Steve: /apb chunk confirm", "tick 2");
            // Two chunks, 0,0 and 1,0, bought for $0.
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] Selection bought: 2 chunks for $0."), server.sentTo("Steve").toString());
            // 20 65 8 is in chunk 1,0, so the region must already cover the second chunk.
            ProtectionRegion region = plugin.regionManager().getRegionAt(new Location(world, 20, 65, 8)).orElseThrow();
            assertTrue(region.isChunkClaim() && region.getClaimedChunkCount() == 2);
            assertEquals(Material.COPPER_BLOCK, world.getBlockAt(8, 65, 8).getType());

            // The chunks menu of the manage menu adds the chunk the player stands in.
            server.run("Steve: /apb", "tick 2", "click Steve 12", "click Steve 32", "move Steve 8 65 24", "click Steve 11",
                    "Steve: /apb chunk info", "tick 2");
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] Chunk added to Protección de Steve. Chunks: 3/3."), server.sentTo("Steve").toString());
            assertTrue(server.sentTo("Steve").contains("List: 0,0 0,1 1,0"), server.sentTo("Steve").toString());

            // 40 65 8 is chunk 2,0, which touches 1,0 but would be a fourth chunk; 40 65 40 is
            // chunk 2,2 and touches none; 0,0 is the only link between 0,1 and 1,0.
            server.run("move Steve 40 65 8", "Steve: /apb chunk add", "tick 2",
                    "move Steve 40 65 40", "Steve: /apb chunk add", "tick 2",
                    "move Steve 8 65 8", "Steve: /apb chunk remove", "tick 2");
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] You have reached your chunk limit (3/3)."));
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] The chunk must touch the protection."));
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] Removing this chunk would split the protection."));

            // Removing 1,0, then 0,1, then 0,0 empties the claim, and the last removal deletes the
            // protection.
            server.run("move Steve 20 65 8", "Steve: /apb chunk remove", "tick 1", "move Steve 8 65 24", "Steve: /apb chunk remove", "tick 1",
                    "move Steve 8 65 8", "Steve: /apb chunk remove", "tick 2");
            assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] The last chunk was removed; the protection was deleted."));
            assertTrue(plugin.regionManager().getRegionById(region.getId()).isEmpty());
            // Deleting the protection also takes away its copper base block.
            assertEquals(Material.AIR, world.getBlockAt(8, 65, 8).getType());

            // A new selection is begun and its base block placed, then the server is stopped
            // before it is bought.
            server.run("Steve: /apb chunk claim", "tick 2", "hold Steve 0", "place Steve 8 65 8", "tick 1").stop();
            assertTrue(server.sentTo("Server").stream().noneMatch(line -> line.contains("SEVERE")), "no error when the server stops during a selection");
            assertEquals(Material.AIR, world.getBlockAt(8, 65, 8).getType(), "the base block of the cancelled selection is taken away");
        }
    }
}
