/*
 * Starts a server built directly from StandInServer.Options with the platform name Pumpkin. It
 * checks that the plugin installs PumpkinCommandMapAdapter and that tab completion still works
 * through it. It also checks that menu commands fall back to a text notice and that stopping the
 * server puts the original command map back. The server is started and stopped by hand in
 * try/finally because the test needs the raw StandInServer rather than StandInHarness.
 */
package org.bralevan.axoprotectionblock.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;
import standin.server.StandInServer;

class PumpkinPlatformTest {
    @TempDir
    Path folder;

    @Test
    void onPumpkinTheCommandMapIsAdaptedAndMenusFallBackToText() throws Exception {
        StandInServer server = new StandInServer(new StandInServer.Options(StandInHarness.pluginOnClassPath(),
                folder.toFile(), List.of(), true, "Pumpkin", null));
        try {
            server.start();
            List<String> log = server.output().of("AxoProtectionBlock");
            assertTrue(log.contains("INFO Adaptador de autocompletado Pumpkin instalado."), log.toString());
            assertTrue(server.commandMap instanceof PumpkinCommandMapAdapter);

            server.runLine("join Steve op");
            server.runLine("tab Steve /apb language ");
            server.runLine("tab /p la");
            // Only Server lines starting with "tab:" are compared, in order: first the completion
            // of the language argument, then that of the /p la prefix.
            assertEquals(List.of("tab: en_US, es_ES, ru_RU, auto", "tab: language"),
                    server.output().of("Server").stream().filter(line -> line.startsWith("tab:")).toList());
            server.runLine("Steve: /apb");
            server.runLine("Steve: /apb language");
            server.passTicks(1);
            assertEquals(List.of("Los menús de APB no están disponibles en esta versión de Pumpkin/PatchBukkit.",
                    "[AxoProtectionBlock] Your current language is en_US."), server.output().of("Steve"));
        } finally {
            // The stop runs in finally so the adapter is removed even when an assertion fails, and
            // the check after the block depends on that.
            server.stop();
        }
        assertFalse(server.commandMap instanceof PumpkinCommandMapAdapter, "the server's own map is back after the stop");
    }
}
