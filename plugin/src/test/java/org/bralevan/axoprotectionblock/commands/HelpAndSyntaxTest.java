package org.bralevan.axoprotectionblock.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class HelpAndSyntaxTest {
    /**
     * Plugin answers start with this text, while help lines do not, and the help checks rely on
     * that difference.
     */
    private static final String PREFIX = "[AxoProtectionBlock] ";

    @TempDir
    static Path folder;

    private static StandInHarness server;

    @BeforeAll
    static void start() throws Exception {
        server = StandInHarness.start(folder);
        // op on the join line makes Admin an operator, so Admin passes the permission checks that
        // Alex fails.
        server.run("join Admin op", "join Alex").tick(1);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** What {@code who} is sent for the lines (a tick passes for the players' commands). */
    private List<String> answer(String who, String... lines) {
        int before = server.sentTo(who).size();
        server.run(lines).tick(3);
        List<String> sent = server.sentTo(who);
        // Returns a view, not a copy, which the callers use at once.
        return sent.subList(before, sent.size());
    }

    private List<String> tab(String line) {
        server.run(line);
        // The harness answers a tab line on the Server channel as "tab:" followed by the options,
        // so the last message is taken.
        String offered = server.sentTo("Server").getLast();
        assertTrue(offered.startsWith("tab:"), offered);
        // Removes the four-character marker, then splits on commas along with any spaces after
        // them.
        return List.of(offered.substring(4).trim().split(",\\s*"));
    }

    @Test
    void helpVersionAndReloadFollowThePermissions() {
        List<String> alex = answer("Alex", "Alex: /apb help", "Alex: /apb version", "Alex: /apb reload");
        // The help header must come first, with nothing sent ahead of it.
        assertEquals("------ AxoProtectionBlock ------", alex.getFirst());
        assertTrue(alex.contains("/apb info - information on the current protection"), alex.toString());
        // Alex must see no help entries for subcommands he lacks permission for.
        assertFalse(alex.stream().anyMatch(line -> line.startsWith("/apb reload") || line.startsWith("/apb give")), alex.toString());
        // The last two lines answer version and reload, both of which are refused for Alex.
        assertEquals(List.of(PREFIX + "You do not have permission to do this.", PREFIX + "You do not have permission to do this."),
                alex.subList(alex.size() - 2, alex.size()));

        // the console sees the lines it may run, none of the players' own
        List<String> console = answer("Console", "/apb help");
        // The console sees the reload line but no info line, which only players can use.
        assertTrue(console.contains("/apb reload - recarga la configuración"), console.toString());
        assertFalse(console.stream().anyMatch(line -> line.startsWith("/apb info")), console.toString());

        // Admin gets the version with its number, then a start message and an end message for the
        // reload.
        assertEquals(List.of(PREFIX + "AxoProtectionBlock version 6.0.8.", PREFIX + "Reloading the configuration...",
                PREFIX + "Configuration reloaded."), answer("Admin", "Admin: /apb version", "Admin: /apb reload"));
    }

    @Test
    void badArgumentsAreAnsweredWithTheSyntaxOfTheLabelTyped() {
        // Each usage line names the label as typed: /p for the alias and /apb otherwise. An
        // unknown subcommand gets the help usage.
        assertEquals(List.of(PREFIX + "Usage: /apb addmember <player>", PREFIX + "Usage: /p flag <flag> <allow|deny|inherit>",
                PREFIX + "Usage: /apb help"), answer("Alex", "Alex: /apb addmember", "Alex: /p flag PVP maybe", "Alex: /apb nonsense"));
        // a bad line the sender may not run anyway: the reason, not the syntax
        assertEquals(List.of(PREFIX + "Este comando solo puede usarlo un jugador."), answer("Console", "/apb flag PVP"));
        // An extra argument does not turn a permission refusal into a usage message.
        assertEquals(List.of(PREFIX + "You do not have permission to do this."), answer("Alex", "Alex: /apb reload now"));
        // subzones answer for themselves
        assertEquals(List.of(PREFIX + "No protection was found here."), answer("Alex", "Alex: /apb subzone"));
    }

    @Test
    void tabCompletionOffersWhatTheSenderMayRun() {
        List<String> alex = tab("tab Alex /apb ");
        assertTrue(alex.containsAll(List.of("info", "language", "flag", "help")), alex.toString());
        assertFalse(alex.contains("reload") || alex.contains("give") || alex.contains("version"), alex.toString());
        assertTrue(tab("tab Admin /apb ").containsAll(List.of("reload", "give", "version", "admin")));
        // Completion also works through the /ap alias and lists three locales plus auto, in this
        // order.
        assertEquals(List.of("en_US", "es_ES", "ru_RU", "auto"), tab("tab Alex /ap language "));
        // The partial word ir matches only the iron alias.
        assertEquals(List.of("iron"), tab("tab /apb give Alex ir"));
    }

    @Test
    void aSubcommandDisabledInTheConfigurationIsRefusedAfterAReload() throws Exception {
        Path config = server.plugin().getDataFolder().toPath().resolve("config.yml");
        // Kept so the finally block can restore the file exactly.
        String original = Files.readString(config);
        try {
            // The exact empty-list line must be present for this replace to take effect.
            Files.writeString(config, original.replace("disabled-subcommands: []", "disabled-subcommands: [language]"));
            answer("Console", "/apb reload");
            assertEquals(List.of(PREFIX + "This subcommand is disabled on this server."), answer("Alex", "Alex: /apb language es_ES"));
            // A disabled subcommand also disappears from completion.
            assertFalse(tab("tab Alex /apb la").contains("language"));
        } finally {
            Files.writeString(config, original);
            // Reloading after the restore brings language back for the later tests.
            answer("Console", "/apb reload");
        }
    }
}
