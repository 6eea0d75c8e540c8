/*
 * Checks /apb language and the language files across two server starts on one folder. The first
 * run shows the client locale, a player's choice and the console's default language, and that the
 * choice is saved. The second run shows the saved choice beats the client locale. It also adds a
 * file that is loaded on reload, and returns to the client locale with auto.
 */
package org.bralevan.axoprotectionblock.lang;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class LanguageCommandTest {
    /**
     * Every plugin message starts with this, so expected lines are built from it.
     */
    private static final String PREFIX = "[AxoProtectionBlock] ";

    @TempDir
    Path folder;

    @Test
    void playersReadTheirOwnLanguageAndKeepTheirChoice() throws Exception {
        // Lang files live here. The second run writes a new one only after the server has started,
        // so it stays unknown until the reload.
        Path lang = folder.resolve("plugins/AxoProtectionBlock/lang");
        try (StandInHarness server = StandInHarness.start(folder)) {
            // the client's language first, then the chosen one; the console reads the server's default
            server.run("join Ivan ru_ru", "Ivan: /apb language", "Ivan: /apb language es_ES", "Ivan: /apb info",
                    "/apb language en_US").tick(1);
            // The lowercase client locale ru_ru comes back as ru_RU. The reply to /apb info
            // already follows the es_ES choice made before it.
            assertEquals(List.of(PREFIX + "Ваш язык: ru_RU.", PREFIX + "Idioma cambiado a es_ES.",
                    PREFIX + "No se encontró ninguna protección aquí."), server.sentTo("Ivan"));
            // Changing language is for players only, and the console's refusal is in the server
            // default.
            assertTrue(server.sentTo("Console").contains(PREFIX + "Este comando solo puede usarlo un jugador."),
                    server.sentTo("Console").toString());
            // The choice is written to player-languages.yml, which the second run reads back.
            assertTrue(Files.readString(folder.resolve("plugins/AxoProtectionBlock/player-languages.yml")).contains("es_ES"));
        }

        try (StandInHarness server = StandInHarness.start(folder)) {
            // a language file the owner adds is read on /apb admin lang reload; its missing keys come from the default
            Files.writeString(lang.resolve("de_DE.yml"), "language-changed: \"%prefix%Sprache: %language%\"\n");
            // Ivan joins with ru_ru again, yet /apb info answers in the es_ES saved last run.
            // xx_XX has no file, so it is refused.
            server.run("join Ivan ru_ru", "Ivan: /apb info", "Ivan: /apb language xx_XX").tick(1);
            server.run("/apb admin lang reload").tick(1);
            // Under de_DE, /apb info answers with the same text as before, because the file lacks
            // that key. Auto then goes back to the client's ru_RU, and that reply is in Russian.
            server.run("Ivan: /apb language de_DE", "Ivan: /apb info", "Ivan: /apb language auto").tick(1);
            assertEquals(List.of(PREFIX + "No se encontró ninguna protección aquí.", PREFIX + "El idioma xx_XX no existe.",
                    PREFIX + "Sprache: de_DE", PREFIX + "No se encontró ninguna protección aquí.",
                    PREFIX + "Язык изменён на ru_RU."), server.sentTo("Ivan"));
            assertTrue(server.sentTo("Console").contains(PREFIX + "Idiomas recargados."), server.sentTo("Console").toString());
            // The missing key is logged with both the key name and the language.
            assertTrue(server.log().stream().anyMatch(line -> line.contains("'region-not-found' en de_DE")), server.log().toString());
        }
    }
}
