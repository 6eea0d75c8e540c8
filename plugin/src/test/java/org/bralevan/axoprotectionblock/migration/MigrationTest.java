/*
 * Covers storage migration and imports from other protection plugins. The first test places a
 * protection under YAML storage, turns on sql.enabled in config.yml, and restarts on the same
 * folder. It checks the automatic move to SQLite and that a manual rerun skips rows that already
 * exist. The second test builds RoyaleProtectionBlocks and MaxProtections databases and config
 * files with plain JDBC before start. It also defines a WorldGuard region in the ProtectionStones
 * naming, then runs a scan and an import for each source. The static helpers read regions from the
 * running plugin instance and the latest console reply.
 */
package org.bralevan.axoprotectionblock.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.UUID;

import org.bralevan.axoprotectionblock.AxoProtectionBlock;
import org.bralevan.axoprotectionblock.region.ProtectionRegion;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class MigrationTest {
	/**
	 * Fixed UUIDs written into both fixture databases, so that imported owners and members can be
	 * matched afterwards.
	 */
	private static final String OWNER = "11111111-1111-1111-1111-111111111111";
	private static final String MEMBER = "22222222-2222-2222-2222-222222222222";

	@TempDir
	Path folder;

	@Test
	void aChangedStorageIsMigratedOnStartAndYamlToSqlSkipsWhatIsThere() throws Exception {
		// Declared outside the try so that the data folder path is still known after the first
		// server closes.
		Path data;
		try (StandInHarness server = StandInHarness.start(folder)) {
			data = server.plugin().getDataFolder().toPath();
			server.run("join Steve", "/apb give Steve iron").tick(1).run("place Steve 10 65 10").tick(2);
		}
		// replaceFirst must match the two-line sql block exactly; if the layout differed, nothing
		// would change and the migration log check below would fail.
		Files.writeString(data.resolve("config.yml"), Files.readString(data.resolve("config.yml"))
				.replaceFirst("sql:\n  enabled: false", "sql:\n  enabled: true"));

		try (StandInHarness server = StandInHarness.start(folder)) {
			assertTrue(server.log().contains("INFO Migración de almacenamiento YAML -> SQLite finalizada. Leídas=1, insertadas=1, existentes=0, errores=0."), server.log().toString());
			assertEquals("Steve", regions().getFirst().getOwnerName());
			assertTrue(Files.readString(data.resolve("storage/backend.yml")).contains("storage: SQLite"));
			// Running it again by hand finds the one region already stored and skips it.
			server.run("/apb migrate yaml-to-sql").tick(2);
			assertTrue(last(server).contains("Migración completa: 0 insertadas, 1 omitidas, 0 errores."), last(server));
			// An unknown source gets the usage line that lists the accepted sources.
			server.run("/apb migrate sqlite");
			assertTrue(last(server).contains("/apb migrate <yaml-to-sql|protectionstones|royale>"), last(server));
		}
	}

	@Test
	void protectionStonesRoyaleAndMaxProtectionsProtectionsAreImported() throws Exception {
		Path plugins = folder.resolve("plugins");
		royaleDatabase(plugins.resolve("RoyaleProtectionBlocks"));
		maxProtectionsDatabase(plugins.resolve("MaxProtections"));
		try (StandInHarness server = StandInHarness.start(folder, "WorldGuard", "ProtectionStones")) {
			// Pat joins and quits so that the server knows Pat as an offline player with a UUID
			// for the owner check.
			server.run("join Pat", "quit Pat");
			UUID pat = Bukkit.getOfflinePlayer("Pat").getUniqueId();
			// The region spans 95 to 105 on x and z, and carries a flag naming the block material
			// to import.
			server.run("/rg define ps100x65y100z 95 60 95 105 70 105 Pat", "/rg flag ps100x65y100z ps-block-material EMERALD_ORE");

			// Without "start" the command only reports counts of found, importable and conflicting
			// regions.
			server.run("/apb migrate protectionstones").tick(2);
			assertTrue(last(server).contains("1 encontradas, 1 importables, 0 conflictos"), last(server));
			assertTrue(regions().isEmpty(), "a scan imports nothing");
			server.run("/apb migrate protectionstones start").tick(2);
			ProtectionRegion imported = regions().getFirst();
			assertEquals(pat, imported.getOwnerUuid());
			assertEquals(Material.EMERALD_ORE, imported.getProtectionBlockMaterial());
			// 100 lies inside and 106 is one past the region's max of 105.
			assertTrue(imported.contains("world", 100, 65, 100) && !imported.contains("world", 106, 65, 100));

			// Of the two Royale protections only r1 comes in, because r2 has Blocked set to 1.
			server.run("/apb migrate royale start").tick(2);
			assertTrue(last(server).contains("RoyaleProtectionBlocks: 1 importadas, 0 omitidas, 0 errores"), "the blocked one stays out: " + last(server));
			ProtectionRegion royale = regionOf(OWNER, 200);
			// The import reaches 5 blocks from 200,200 on x and z (205 inside, 206 outside),
			// includes y 0, and carries the fixture member.
			assertTrue(royale.isMember(UUID.fromString(MEMBER)) && royale.contains("world", 205, 0, 195) && !royale.contains("world", 206, 0, 200));
			// A second import of the same source has to skip r1 instead of duplicating it.
			server.run("/apb migrate royale start").tick(2);
			assertTrue(last(server).contains("0 importadas, 1 omitidas"), "imported once only: " + last(server));

			server.run("/apb migrate maxprotections").tick(2);
			assertTrue(last(server).contains("1 encontradas, 1 importables"), last(server));
			server.run("/apb migrate maxprotections start").tick(2);
			assertTrue(last(server).contains("MaxProtections: 1 importadas"), last(server));
			ProtectionRegion max = regionOf(OWNER, 400);
			// The fixture bounds are 392 to 408, so 408 is inside and 409 is not.
			assertTrue(max.isMember(UUID.fromString(MEMBER)) && max.contains("world", 408, 65, 392) && !max.contains("world", 409, 65, 400));
			// Three regions: one each from ProtectionStones, Royale and MaxProtections.
			assertEquals(3, regions().size());
			// A block config named after the MaxProtections protection id is written, carrying
			// that block's material.
			assertTrue(Files.readString(plugins.resolve("AxoProtectionBlock/blocks/maxprotections-gold.yml")).contains("GOLD_BLOCK"));

			// A database path that does not exist is reported by name.
			server.run("/apb migrate royale start " + folder.resolve("nothing.sqlite"));
			assertTrue(last(server).contains("No se encontró " + folder.resolve("nothing.sqlite")), last(server));
			// With WorldGuard disabled, the ProtectionStones scan refuses to run.
			server.run("plugin disable WorldGuard", "/apb migrate protectionstones");
			assertTrue(last(server).contains("WorldGuard es necesario"), last(server));
		}
	}

	/**
	 * One block type, emerald, spans 5 on x and z. Two protections share OWNER at 200 and 300; the
	 * one at 300 is blocked, and only r1 has a member. blocks.yml gives the item material for the
	 * id.
	 */
	private static void royaleDatabase(Path folder) throws Exception {
		Files.createDirectories(folder);
		sql(folder.resolve("DB.sqlite"),
				"CREATE TABLE ProtectionBlocks(Id TEXT, Item BLOB, BlocksX INT, BlocksY INT, BlocksZ INT, Permission TEXT, RecipePermission TEXT, Price NUMERIC)",
				"CREATE TABLE ProtectionBlockAllowedWorlds(ProtectionBlockId TEXT, WorldName TEXT)",
				"CREATE TABLE ProtectionMembers(RegionId TEXT, MemberUuid TEXT)",
				"CREATE TABLE ProtectionOwners(RegionId TEXT, OwnerUuid TEXT)",
				"CREATE TABLE ProtectionPermissions(RegionId TEXT, PermissionId TEXT, NonMembersValue INT, MembersValue INT, OwnersValue INT)",
				"CREATE TABLE ProtectionSettings(RegionId TEXT, SettingId TEXT, SettingGroup TEXT, SettingValue BLOB)",
				"CREATE TABLE Protections(RegionId TEXT, ParentRegionId TEXT, OwnerUuid TEXT, ProtectionBlockId TEXT, WorldName TEXT, DisplayName TEXT,"
						+ " CreatedDate INT, LocationX INT, LocationY INT, LocationZ INT, Blocked INT, BlockReason TEXT, PublicAccess INT, Price NUMERIC)",
				"INSERT INTO ProtectionBlocks VALUES('emerald', NULL, 5, -1, 5, NULL, NULL, 100)",
				"INSERT INTO Protections VALUES('r1', NULL, '" + OWNER + "', 'emerald', 'world', 'Casa', 1700000000000, 200, 65, 200, 0, NULL, 0, 0)",
				"INSERT INTO Protections VALUES('r2', NULL, '" + OWNER + "', 'emerald', 'world', 'Cerrada', 1700000000000, 300, 65, 300, 1, 'ban', 0, 0)",
				"INSERT INTO ProtectionMembers VALUES('r1', '" + MEMBER + "')");
		Files.writeString(folder.resolve("blocks.yml"), "emerald:\n  Item:\n    Type: EMERALD_BLOCK\n  Blocks-x: 5\n  Blocks-z: 5\n");
	}

	/**
	 * One protection, m1, has the id gold, its stone at 400, and bounds 392 to 408. That matches
	 * the radius of 8 in gold.yml: 400 − 8 and 400 + 8. There is one member, with rank member.
	 */
	private static void maxProtectionsDatabase(Path folder) throws Exception {
		Files.createDirectories(folder.resolve("protections"));
		sql(folder.resolve("protections.db"),
				"CREATE TABLE protections(region_id TEXT, protection_id TEXT, alias TEXT, owner_uuid TEXT, owner_name TEXT, world_name TEXT,"
						+ " stone_x INT, stone_y INT, stone_z INT, min_x INT, min_y INT, min_z INT, max_x INT, max_y INT, max_z INT, created_at INT,"
						+ " actionbar_enter TEXT, actionbar_exit TEXT, custom_home INT, home_x REAL, home_y REAL, home_z REAL, home_yaw REAL, home_pitch REAL)",
				"CREATE TABLE protection_members(region_id TEXT, member_uuid TEXT, member_name TEXT, rank TEXT)",
				"INSERT INTO protections VALUES('m1', 'gold', 'Oro', '" + OWNER + "', 'Carl', 'world', 400, 65, 400, 392, -64, 392, 408, 319, 408,"
						+ " 1700000000000, NULL, NULL, 0, 0, 0, 0, 0, 0)",
				"INSERT INTO protection_members VALUES('m1', '" + MEMBER + "', 'Dana', 'member')");
		Files.writeString(folder.resolve("protections/gold.yml"), "protection:\n  id: gold\n  radius: 8\nitem:\n  block:\n    id: GOLD_BLOCK\n");
	}

	/**
	 * The SQLite JDBC driver creates the file on connect. Statements run in the given order, and
	 * the connection and statement are closed even if one statement fails.
	 */
	private static void sql(Path database, String... statements) throws Exception {
		try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + database);
				Statement statement = connection.createStatement()) {
			for (String line : statements) {
				statement.execute(line);
			}
		}
	}

	private static List<ProtectionRegion> regions() {
		return AxoProtectionBlock.getInstance().regionManager().getAllRegions();
	}

	private static ProtectionRegion regionOf(String owner, int x) {
		// OWNER has both a Royale and a MaxProtections region, so the protector x (200 or 400) is
		// what tells them apart.
		return regions().stream().filter(region -> region.getOwnerUuid().toString().equals(owner) && region.getProtectorX() == x)
				.findFirst().orElseThrow();
	}

	/**
	 * The latest console reply, or an empty string if the console has received none yet.
	 */
	private static String last(StandInHarness server) {
		List<String> lines = server.sentTo("Console");
		return lines.isEmpty() ? "" : lines.getLast();
	}
}
