/*
 * Checks the protection logs and their menu on one server shared by two ordered tests. Startup
 * builds a history: a protection is created, a chest placed, diamonds stored in it and a grass
 * block broken. The first test opens the menu with no filter and then with action, player and date
 * filters. The second uses the type button, refusals and a rollback. Menus are read back from the
 * lines the harness sends to the player through lastMenu.
 */
package org.bralevan.axoprotectionblock.log;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/** What happens in a protection is logged and shown in the logs menu, with filters. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProtectionLogsTest {
    @TempDir
    static Path folder;
    static StandInHarness server;

    @BeforeAll
    static void start() throws Exception {
        server = StandInHarness.start(folder);
        // The protection must exist before the chest and the break, so that each later action is
        // logged for it. The shift-click stores diamonds, which gives the "Item stored" entry.
        server.run("join Steve op", "join Alex", "/apb give Steve carbon", "tick 5",
                "place Steve 0 65 0",
                "give Steve CHEST", "place Steve 2 65 2",
                "give Steve DIAMOND 5", "interact Steve 2 65 2", "click Steve 54 shift", "close Steve",
                "break Steve 3 64 3", "tick 5");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    @Order(1)
    void actionsAreLoggedAndFiltered() {
        server.run("Steve: /apb logs", "tick 5");
        // Newest first: the broken grass is entry 0 and the creation is entry 3. Only these four
        // lines are compared.
        assertEquals(List.of("0: PAPER Block broken", "1: PAPER Item stored", "2: PAPER Block placed", "3: PAPER Protection created"),
                lastMenu("Steve").subList(0, 4));

        server.run("Steve: /apb logs action containers", "tick 5");
        assertEquals("0: PAPER Item stored", lastMenu("Steve").getFirst());
        assertFalse(lastMenu("Steve").stream().anyMatch(line -> line.contains("Block")), lastMenu("Steve").toString());

        // The date filter takes dd/MM/yyyy, and today's date matches every entry made at startup.
        String today = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        server.run("Steve: /apb logs player Steve date " + today, "tick 5");
        assertTrue(lastMenu("Steve").contains("0: PAPER Block broken"), lastMenu("Steve").toString());

        // Lines sent before this point are skipped, so only replies to the two empty filters are
        // counted.
        int before = server.sentTo("Steve").size();
        // Alex did nothing here and nothing happened on 01/01/2000, so both filters answer with
        // "no logs".
        server.run("Steve: /apb logs player Alex", "tick 5", "Steve: /apb logs date 01/01/2000", "tick 5");
        List<String> sent = server.sentTo("Steve").subList(before, server.sentTo("Steve").size());
        assertEquals(2, sent.stream().filter(line -> line.contains("This protection has no logs.")).count(), sent.toString());
        // The last menu seen has no entry lines, so no empty filter showed an older result.
        assertFalse(lastMenu("Steve").stream().anyMatch(line -> line.contains("PAPER")), lastMenu("Steve").toString());
    }

    @Test
    @Order(2)
    void typeButtonStrangersBadFiltersAndRollback() {
        // Clicking slot 47 of a fresh unfiltered menu switches to block entries only.
        server.run("Steve: /apb logs", "tick 5", "click Steve 47", "tick 5");
        List<String> blocksOnly = lastMenu("Steve");
        assertTrue(blocksOnly.contains("0: PAPER Block broken") && blocksOnly.contains("1: PAPER Block placed"), blocksOnly.toString());
        assertFalse(blocksOnly.stream().anyMatch(line -> line.contains("Item stored") || line.contains("Protection created")));

        // Alex holds axoprotectionblock.logs and stands inside Steve's protection, yet is refused
        // with the permission message. An unknown filter word gives Steve the usage line.
        server.run("perm Alex axoprotectionblock.logs", "move Alex 1 65 1", "Alex: /apb logs", "tick 5",
                "Steve: /apb logs bogus", "tick 5");
        assertTrue(server.sentTo("Alex").getLast().contains("You do not have permission"), server.sentTo("Alex").toString());
        assertTrue(server.sentTo("Steve").getLast().contains("Usage: /apb logs"), server.sentTo("Steve").toString());

        // Entry 0 is still the broken grass, so right-clicking it and then clicking slot 12 puts
        // the grass back at 3 64 3.
        server.run("Steve: /apb logs", "tick 5", "click Steve 0 right", "tick 5", "click Steve 12", "tick 5");
        assertEquals(Material.GRASS_BLOCK, Bukkit.getWorlds().getFirst().getBlockAt(3, 64, 3).getType());
        assertTrue(server.sentTo("Steve").contains("[AxoProtectionBlock] Action rolled back."), server.sentTo("Steve").toString());
    }

    /**
     * Finds the last line starting with "[Menu]", then collects the lines after it that start with
     * two spaces, trimmed. For "[Menu] Logs", "  0: PAPER Block broken", "Done" it returns ["0:
     * PAPER Block broken"]. With no menu line, start stays -1 and the list is empty.
     */
    private static List<String> lastMenu(String player) {
        List<String> sent = server.sentTo(player);
        int start = -1;
        for (int index = sent.size() - 1; index >= 0 && start < 0; index--) {
            if (sent.get(index).startsWith("[Menu]")) {
                start = index;
            }
        }
        List<String> items = new ArrayList<>();
        for (int index = start + 1; start >= 0 && index < sent.size() && sent.get(index).startsWith("  "); index++) {
            items.add(sent.get(index).trim());
        }
        return items;
    }
}
