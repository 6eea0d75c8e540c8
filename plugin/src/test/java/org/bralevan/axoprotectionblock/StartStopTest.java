package org.bralevan.axoprotectionblock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bralevan.axoprotectionblock.api.AxoProtectionBlockApi;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class StartStopTest {
	@TempDir
	Path folder;

	@Test
	void startsAnswersAndSavesOnStop() throws Exception {
		Path data;
		try (StandInHarness server = StandInHarness.start(folder)) {
			assertTrue(server.log().stream().anyMatch(line -> line.contains("AxoProtectionBlock habilitado.")), server.log().toString());
			assertFalse(server.log().stream().anyMatch(line -> line.contains("SEVERE")), server.log().toString());
			assertNotNull(Bukkit.getServicesManager().getRegistration(AxoProtectionBlockApi.class));
			server.run("/apb version");
			assertTrue(server.sentTo("Console").stream().anyMatch(line -> line.contains("6.0.8")), server.sentTo("Console").toString());
			data = server.plugin().getDataFolder().toPath();
			server.stop();
			assertTrue(server.log().stream().anyMatch(line -> line.contains("Disabling AxoProtectionBlock")));
		}
		assertTrue(Files.isRegularFile(data.resolve("config.yml")));
		for (String language : new String[] {"es_ES", "en_US", "ru_RU"}) {
			assertTrue(Files.isRegularFile(data.resolve("lang/" + language + ".yml")), language);
		}
		assertTrue(Files.readString(data.resolve("storage/backend.yml")).contains("storage: YAML"), "the storage in use is saved");
	}
}
