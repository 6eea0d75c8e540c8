/*
 * Runs every test against one server built once in @BeforeAll. Its config comes from the bundled
 * defaults with a few settings changed, and the world holds Steve's carbon protection at 0 65 0, a
 * chest at 2 65 2 holding five diamonds and an armor stand at 3 65 3. One test makes a backup,
 * breaks blocks, removes the stand, then lists, restores and confirms, and checks that all three
 * came back. The other checks the refusals. Because the server is shared, the message checks look
 * through everything each player received since start.
 */
package org.bralevan.axoprotectionblock.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Container;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** /apb backup, backups, restore and confirm save and bring back a protection's blocks and entities. */
class ProtectionBackupsTest {
    /**
     * The command form of the region name, with underscores; the plugin's messages show the same
     * name with spaces.
     */
    private static final String REGION = "Protección_de_Steve";

    @TempDir
    static Path folder;
    static StandInHarness server;

    @BeforeAll
    static void start() throws Exception {
        Path config = folder.resolve("plugins/AxoProtectionBlock/config.yml");
        Files.createDirectories(config.getParent());
        // Each replace only works if the bundled config holds exactly that text, otherwise it
        // changes nothing. With 169344 blocks, capture batches of 20000 make nine batches instead
        // of 83 of 2048, and restore batches of 10000 make 17.
        try (InputStream defaults = ProtectionBackupsTest.class.getClassLoader().getResourceAsStream("config.yml")) {
            String text = new String(Objects.requireNonNull(defaults).readAllBytes(), StandardCharsets.UTF_8)
                    .replace("create-on-claim: true", "create-on-claim: false")
                    .replace("    entities: false", "    entities: true")
                    .replace("capture-blocks-per-batch: 2048", "capture-blocks-per-batch: 20000")
                    .replace("restore-blocks-per-batch: 2048", "restore-blocks-per-batch: 10000");
            Files.writeString(config, text);
        }
        server = StandInHarness.start(folder);
        // Builds the fixtures: the protection, the chest, five diamonds shift-clicked into it and
        // the armor stand.
        server.run("join Steve op", "join Alex", "/apb give Steve carbon", "tick 2", "place Steve 0 65 0",
                "give Steve CHEST", "place Steve 2 65 2",
                "give Steve DIAMOND 5", "interact Steve 2 65 2", "click Steve 54 shift", "close Steve",
                "spawn ARMOR_STAND 3 65 3", "tick 2");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void backupThenRestoreBringsBackBlocksAndEntities() {
        World world = Bukkit.getWorlds().getFirst();
        server.run("Steve: /apb backup " + REGION, "tick 40");
        // The backup id is taken from the "created" message and reused for the listing and the
        // restore.
        String created = server.sentTo("Steve").stream().filter(line -> line.contains(" created (")).findFirst().orElse("");
        Matcher id = Pattern.compile("Backup (\\S+) of Protección de Steve created").matcher(created);
        assertTrue(id.find(), server.sentTo("Steve").toString());
        assertTrue(server.sentTo("Steve").stream().anyMatch(line -> line.startsWith("[BossBar] Copying Protección de Steve")));

        server.run("break Steve 2 65 2", "break Steve 1 64 1");
        world.getEntitiesByClass(Entity.class).stream().filter(entity -> entity.getType() == EntityType.ARMOR_STAND).forEach(Entity::remove);
        // The restore gets only the first 15 characters of the id, so an id prefix must be
        // accepted. It then waits for /apb confirm.
        server.run("Steve: /apb backups " + REGION, "tick 3",
                "Steve: /apb restore " + REGION + " " + id.group(1).substring(0, 15), "tick 3",
                "Steve: /apb confirm", "tick 40");
        // The listing line starts with the full id and ends with the kind "manual" and the block
        // count.
        assertTrue(server.sentTo("Steve").stream().anyMatch(line -> line.startsWith("- " + id.group(1) + " | ") && line.endsWith("| manual | 169344 blocks")),
                server.sentTo("Steve").toString());
        assertTrue(server.sentTo("Steve").stream().anyMatch(line -> line.startsWith("[BossBar] Restoring")), server.sentTo("Steve").toString());

        // 1 64 1 was broken after the backup and must be grass again.
        assertEquals(Material.GRASS_BLOCK, world.getBlockAt(1, 64, 1).getType());
        assertTrue(world.getBlockAt(2, 65, 2).getState() instanceof Container chest
                && Arrays.stream(chest.getInventory().getContents()).filter(Objects::nonNull)
                        .anyMatch(item -> item.getType() == Material.DIAMOND && item.getAmount() == 5));
        // Exactly one stand at x 3: the restore brings back the removed entity and does not add a
        // second one.
        assertEquals(1, world.getEntitiesByClass(Entity.class).stream()
                .filter(entity -> entity.getType() == EntityType.ARMOR_STAND && entity.getLocation().getBlockX() == 3).count());
    }

    @Test
    void refusals() {
        // Confirm with nothing pending, an unknown backup id, Alex backing up Steve's region, and
        // Steve backing up Alex's far larger iron protection.
        server.run("Steve: /apb confirm", "tick 2",
                "Steve: /apb restore " + REGION + " nope", "tick 3",
                "Alex: /apb backup " + REGION, "tick 2",
                "/apb give Alex iron", "tick 2", "place Alex 100 65 100",
                "Steve: /apb backup Protección_de_Alex", "tick 2");
        assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] There is no restore waiting for confirmation."));
        assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] Backup nope of Protección de Steve does not exist."));
        // Alex is not op, so he may not back up a region that is not his.
        assertTrue(server.sentTo("Alex").contains("[AxoProtectionBlock] You do not have permission to do this."), server.sentTo("Alex").toString());
        // Alex's protection is 645504 blocks, above the 500000 allowed for a backup.
        assertTrue(server.sentTo("Steve").stream().anyMatch(line -> line.contains("Protección de Alex is too large for a backup (645504/500000")),
                server.sentTo("Steve").toString());
    }
}
