/*
 * Runs the same restart scenario against each storage backend. restartKeepsProtections writes
 * config.yml and plays a first server lifetime that creates, changes and removes protections. It
 * then starts a second lifetime on the same folder and checks what was reloaded. An empty config
 * is used for the YAML test, and the sqlite and mysql tests add an sql section. The MySQL test is
 * skipped unless APB_MYSQL_HOST is set, and first drops the apb_ tables so rows from earlier runs
 * cannot satisfy the checks.
 */
package org.bralevan.axoprotectionblock.region;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

/**
 * Protections, their members, flags and logs are kept by the configured storage across a restart: YAML files,
 * SQLite, and MySQL (MariaDB; .ci/run starts it and hands the connection over in APB_MYSQL_* variables).
 */
class StorageTest {
	@TempDir
	Path folder;

	@Test
	void yamlKeepsProtectionsAcrossRestart() throws Exception {
		restartKeepsProtections(folder, "");
		// Files.list counts every entry, so a file left behind for the removed region at 300 would
		// make the count 2.
		assertEquals(1, Files.list(folder.resolve("plugins/AxoProtectionBlock/protecciones")).count(), "one file per protection, the removed one deleted");
	}

	@Test
	void yamlKeepsARegionFileItCannotRead() throws Exception {
		Path unreadable = folder.resolve("plugins/AxoProtectionBlock/protecciones/region-unreadable.yml");
		Files.createDirectories(unreadable.getParent());
		// A file holding only a world key cannot be loaded as a region, and the later save must
		// leave it untouched.
		Files.writeString(unreadable, "world: world\n");
		try (StandInHarness server = StandInHarness.start(folder)) {
			server.run("join Steve", "/apb give Steve iron", "tick 2", "place Steve 10 65 10", "tick 2");
		}
		assertTrue(Files.isRegularFile(unreadable), "a protection the load could not read is not deleted by the save");
	}

	@Test
	void sqliteKeepsProtectionsAndLogsAcrossRestart() throws Exception {
		restartKeepsProtections(folder, "sql:\n  enabled: true\n  type: sqlite\n");
		assertTrue(Files.isRegularFile(folder.resolve("plugins/AxoProtectionBlock/storage/protections.db")));
	}

	@Test
	void mysqlKeepsProtectionsAndLogsAcrossRestart() throws Exception {
		String host = System.getenv("APB_MYSQL_HOST");
		assumeTrue(host != null, "APB_MYSQL_HOST not set: no MySQL/MariaDB to try (.ci/run starts one)");
		// The port falls back to 3306, MySQL's default, when unset; the other variables are used
		// as given.
		String port = System.getenv().getOrDefault("APB_MYSQL_PORT", "3306");
		String database = System.getenv("APB_MYSQL_DATABASE");
		String user = System.getenv("APB_MYSQL_USER");
		String password = System.getenv("APB_MYSQL_PASSWORD");
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/" + database, user, password);
				Statement statement = connection.createStatement()) {
			List<String> tables = new ArrayList<>();
			// In LIKE, \_ matches a literal underscore, so only tables whose names start with apb_
			// are listed.
			try (ResultSet result = statement.executeQuery("SHOW TABLES LIKE 'apb\\_%'")) {
				while (result.next()) {
					tables.add(result.getString(1));
				}
			}
			// Foreign key checks are off while dropping so tables that reference each other can go
			// in any order; they are turned back on before the plugin connects.
			statement.execute("SET FOREIGN_KEY_CHECKS = 0");
			for (String table : tables) {
				statement.execute("DROP TABLE " + table);
			}
			statement.execute("SET FOREIGN_KEY_CHECKS = 1");
		}
		restartKeepsProtections(folder, "sql:\n  enabled: true\n  type: mysql\n  host: " + host + "\n  port: " + port
				+ "\n  database: " + database + "\n  username: " + user + "\n  password: '" + password + "'\n");
	}

	@Test
	void unreachableMysqlStopsTheStartWithAnError() throws Exception {
		// Port 1 on the local address is used as one no database answers on, and the one-second
		// pool timeout keeps the failed start short.
		write(folder, "sql:\n  enabled: true\n  type: mysql\n  host: 127.0.0.1\n  port: 1\n  pool:\n    connection-timeout-ms: 1000\n");
		try (StandInHarness server = StandInHarness.start(folder)) {
			// The harness still returns the server, so the failure is read from isEnabled and the
			// error line rather than from an exception.
			assertFalse(server.plugin().isEnabled());
			assertTrue(server.sentTo("Server").stream().anyMatch(line -> line.contains("Error occurred while enabling AxoProtectionBlock")), server.sentTo("Server").toString());
		}
	}

	/** Two protections, a member, a flag and a logged block; one protection removed; all as it was after a restart. */
	private static void restartKeepsProtections(Path folder, String config) throws Exception {
		write(folder, config);
		try (StandInHarness server = StandInHarness.start(folder)) {
			// Steve's two diamond blocks at 100 and 300 make two protections; Alex, made a member,
			// places stone at 102 to leave a log entry, and the protection at 300 is removed.
			server.run("join Steve", "join Alex", "/apb give Steve diamond 2", "tick 2",
					"place Steve 100 65 100", "place Steve 300 65 300", "tick 2",
					"move Steve 100 66 101", "Steve: /apb addmember Alex", "tick 2", "Steve: /apb flag pvp true", "tick 2",
					"move Alex 102 66 102", "give Alex STONE 1", "place Alex 102 65 102",
					"move Steve 300 66 301", "Steve: /apb remove", "tick 2");
			assertTrue(server.sentTo("Steve").stream().anyMatch(line -> line.contains("Protection removed.")), server.sentTo("Steve").toString());
		}
		try (StandInHarness server = StandInHarness.start(folder)) {
			server.run("join Steve", "join Bob", "Steve: /apb list", "tick 2", "move Steve 100 66 101", "Steve: /apb members", "tick 2");
			List<String> steve = server.sentTo("Steve");
			assertTrue(steve.stream().anyMatch(line -> line.contains("(1/")), steve.toString());
			assertTrue(steve.stream().anyMatch(line -> line.contains("(world 100, 65, 100)")), steve.toString());
			assertFalse(steve.stream().anyMatch(line -> line.contains("(world 300, 65, 300)")), steve.toString());
			assertTrue(steve.stream().anyMatch(line -> line.contains("PLAYER_HEAD Alex")), steve.toString());
			server.run("close Steve");
			// Bob is not a member, so the hit passes uncancelled only if the pvp flag was
			// reloaded.
			server.run("move Bob 101 66 100", "move Steve 100 66 100", "hit Bob Steve");
			// The last Server line must be the hit itself and must carry no cancelled note.
			assertTrue(server.sentTo("Server").getLast().startsWith("Bob hit Steve") && !server.sentTo("Server").getLast().contains("cancelled"),
					"the pvp flag was kept: " + server.sentTo("Server"));
			server.run("Steve: /apb logs", "tick 5");
			assertTrue(server.sentTo("Steve").stream().anyMatch(line -> line.contains("Block placed")), server.sentTo("Steve").toString());
		}
	}

	private static void write(Path folder, String config) throws Exception {
		Path data = folder.resolve("plugins/AxoProtectionBlock");
		Files.createDirectories(data);
		// Overwrites config.yml with exactly the given text.
		Files.writeString(data.resolve("config.yml"), config);
	}
}
