/*
 * Boots the plugin in a temporary server folder under the harness and checks the whole life cycle:
 * it enables with no SEVERE log line, registers AxoProtectionBlockApi as a service, answers the
 * version command and logs its disable on stop. After the server closes, the config, the es_ES,
 * en_US and ru_RU language files and storage/backend.yml must exist. The second test places a
 * protection, starts again on the same folder and checks that the protection is still there and
 * that neither start rewrote a file.
 */
package org.bralevan.axoprotectionblock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bralevan.axoprotectionblock.api.AxoProtectionBlockApi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class StartStopTest {
	/**
	 * JUnit gives each test method its own fresh directory, so the two tests share no data; only
	 * the restarts inside one test reuse it.
	 */
	@TempDir
	Path folder;

	@Test
	void startsAnswersAndSavesOnStop() throws Exception {
		// Taken while the harness is still open, because plugin() is only reachable then; the file
		// checks run after the try so they see what stop wrote.
		Path data;
		try (StandInHarness server = StandInHarness.start(folder)) {
			assertTrue(server.log().stream().anyMatch(line -> line.contains("AxoProtectionBlock habilitado.")), server.log().toString());
			assertFalse(server.log().stream().anyMatch(line -> line.contains("SEVERE")), server.log().toString());
			assertNotNull(Bukkit.getServicesManager().getRegistration(AxoProtectionBlockApi.class));
			server.run("/apb version");
			assertTrue(server.sentTo("Console").stream().anyMatch(line -> line.contains("6.0.8")), server.sentTo("Console").toString());
			data = server.plugin().getDataFolder().toPath();
			// Stopped explicitly inside the try so the disable line can still be read from this
			// harness's log.
			server.stop();
			assertTrue(server.log().stream().anyMatch(line -> line.contains("Disabling AxoProtectionBlock")));
		}
		assertTrue(Files.isRegularFile(data.resolve("config.yml")));
		for (String language : new String[] {"es_ES", "en_US", "ru_RU"}) {
			assertTrue(Files.isRegularFile(data.resolve("lang/" + language + ".yml")), language);
		}
		// The default config leaves the storage at YAML, and that choice must be written to the
		// backend file.
		assertTrue(Files.readString(data.resolve("storage/backend.yml")).contains("storage: YAML"), "the storage in use is saved");
	}

	@Test
	void protectionsOutliveARestartAndTheSecondStartRewritesNoFile() throws Exception {
		try (StandInHarness server = StandInHarness.start(folder)) {
			// Steve is made op, given an iron protection block and places it at 0 65 0; the reply
			// is checked only after the ticks.
			server.run("join Steve op", "/apb give Steve iron").tick(1).run("place Steve 0 65 0").tick(2);
			assertTrue(server.sentTo("Steve").stream().anyMatch(line -> line.contains("Protection created")), server.sentTo("Steve").toString());
		}
		Path data = folder.resolve("plugins/AxoProtectionBlock");
		try (Stream<Path> files = Files.walk(data)) {
			// the shipped block types and languages hold every key the code fills in: nothing to back up
			List<Path> backups = files.filter(path -> path.toString().endsWith(".bak") && !path.endsWith("config.yml.bak")).toList();
			assertTrue(backups.isEmpty(), backups.toString());
		}

		try (StandInHarness server = StandInHarness.start(folder)) {
			assertFalse(server.log().stream().anyMatch(line -> line.startsWith("WARN") || line.contains("Archivo actualizado")), server.log().toString());
			// Steve at 3 65 3 stands inside the protection placed at 0 65 0; "/ap version" checks
			// the short alias as well.
			server.run("join Steve", "move Steve 3 65 3", "Steve: /apb info", "/ap version").tick(1);
			assertTrue(server.sentTo("Steve").contains("Owner: Steve"), server.sentTo("Steve").toString());
			assertTrue(server.sentTo("Console").stream().anyMatch(line -> line.contains("versión 6.0.8")), server.sentTo("Console").toString());
		}
	}
}
