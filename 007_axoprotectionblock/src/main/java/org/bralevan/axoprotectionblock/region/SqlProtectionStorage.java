/*
 * Stores protection regions in a SQL database through a Hikari connection pool, using either a
 * local SQLite file or a MySQL server depending on a configured type string. Construction builds
 * the pool and then creates or extends the schema: one main row per region plus child tables for
 * co-owners, members, guests, guest flags, guest flight, bans, flags, unlocked flag upgrades and
 * homes, each keyed by the region id with cascading deletes. A full load reads every child table
 * into per-region maps first, then joins them in memory while scanning the active region rows.
 * Each save upserts the main row and then deletes and reinserts that region's child rows inside
 * one transaction. On SQLite every write passes through a shared write coordinator.
 */
package org.bralevan.axoprotectionblock.region;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.util.SqliteWriteCoordinator;
import org.bralevan.libs.hikari.HikariConfig;
import org.bralevan.libs.hikari.HikariDataSource;
import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Backend for the ProtectionStorage contract. The constructor and saveRegionStrict can throw; the
 * other public operations catch SQL failures, log them, and return an empty, null or partial
 * result instead of propagating.
 */
public final class SqlProtectionStorage implements ProtectionStorage {

    /**
     * These constants are concatenated into the DML queries, but initializeSchema spells the same
     * names out literally in its CREATE TABLE strings, so a rename must be made in both places.
     */
    private static final String TABLE_REGIONS = "apb_protections";
    private static final String TABLE_COOWNERS = "apb_protection_coowners";
    private static final String TABLE_MEMBERS = "apb_protection_members";
    private static final String TABLE_GUESTS = "apb_protection_guests";
    private static final String TABLE_GUEST_FLAGS = "apb_protection_guest_flags";
    private static final String TABLE_GUEST_FLIGHT = "apb_protection_guest_flight";
    private static final String TABLE_BANS = "apb_protection_bans";
    private static final String TABLE_FLAGS = "apb_protection_flags";
    private static final String TABLE_UNLOCKED_FLAGS = "apb_protection_unlocked_flags";
    private static final String TABLE_HOMES = "apb_protection_homes";

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    /**
     * Chooses the SQL dialect for upserts and index creation, the pool sizing, and whether writes
     * are serialized through SqliteWriteCoordinator.
     */
    private final DatabaseType databaseType;
    private final HikariDataSource dataSource;

    /**
     * Convenience constructor that takes the database type from the configuration.
     */
    public SqlProtectionStorage(JavaPlugin plugin, ConfigManager configManager) {
        this(plugin, configManager, configManager.sqlType());
    }

    /**
     * The order matters here: databaseType must be assigned before hikariConfig() reads it, and
     * the pool must exist before initializeSchema asks it for a connection. If the schema step
     * fails, its IllegalStateException escapes the constructor after the pool has already been
     * opened.
     */
    public SqlProtectionStorage(JavaPlugin plugin, ConfigManager configManager, String sqlType) {
        this.plugin = plugin;
        this.configManager = configManager;
        // Only "mysql", in any letter case, selects MySQL. Every other value, including null,
        // falls back to SQLite.
        this.databaseType = DatabaseType.from(sqlType);
        this.dataSource = new HikariDataSource(hikariConfig());
        initializeSchema();
        plugin.getLogger().info("Almacenamiento SQL inicializado con " + storageName() + ".");
    }

    @Override
    public List<ProtectionRegion> load() {
        // A single pooled connection serves every query in the load. All child tables are read in
        // full first, so each region row can be assembled without issuing a query per region.
        try (Connection connection = dataSource.getConnection()) {
            // Each child map is keyed first by region id and then by player UUID. The inner
            // LinkedHashMaps keep rows in the order the database returned them.
            Map<UUID, Map<UUID, String>> coOwners = loadAllNamedPlayers(connection, TABLE_COOWNERS, "coowner_uuid", "coowner_name");
            Map<UUID, Map<UUID, String>> members = loadAllMembers(connection);
            Map<UUID, Map<UUID, String>> guests = loadAllNamedPlayers(connection, TABLE_GUESTS, "guest_uuid", "guest_name");
            Map<UUID, Map<UUID, Map<ProtectionFlag, Boolean>>> guestFlags = loadAllGuestFlags(connection);
            Map<UUID, Map<UUID, Boolean>> guestFlight = loadAllGuestFlight(connection);
            Map<UUID, Map<UUID, String>> bannedPlayers = loadAllNamedPlayers(connection, TABLE_BANS, "banned_uuid", "banned_name");
            Map<UUID, Map<ProtectionFlag, Boolean>> flags = loadAllFlags(connection);
            Map<UUID, Set<ProtectionFlag>> unlockedFlagUpgrades = loadAllUnlockedFlagUpgrades(connection);
            Map<UUID, RegionLocation> homes = loadAllHomes(connection);

            // Only rows with active = true are loaded. Inactive rows stay in the table, and
            // regionIds still reports them.
            String sql = "SELECT id, owner_uuid, owner_name, name, world, protector_x, protector_y, protector_z,\n"
                + "       min_x, min_y, min_z, max_x, max_y, max_z, radius, x_radius, y_radius, z_radius, protection_block_material,\n"
                + "       protection_block_type, created_at, last_activity, active, hidden, flight_enabled,\n"
                + "       enter_message, leave_message, enter_message_enabled, leave_message_enabled, extra_data\n"
                + "  FROM " + TABLE_REGIONS + "\n"
                + " WHERE active = ?\n";
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                statement.setBoolean(1, true);
                try (ResultSet resultSet = statement.executeQuery()) {
                    List<ProtectionRegion> regions = new ArrayList<>();
                    while (resultSet.next()) {
                        // The id is parsed here as well as inside readRegion because it is needed
                        // to look up the pre-grouped children. A region with no child rows
                        // receives empty immutable collections and a null home.
                        UUID id = UUID.fromString(resultSet.getString("id"));
                        ProtectionRegion region = readRegion(
                            resultSet,
                            coOwners.getOrDefault(id, Map.of()),
                            members.getOrDefault(id, Map.of()),
                            guests.getOrDefault(id, Map.of()),
                            guestFlags.getOrDefault(id, Map.of()),
                            guestFlight.getOrDefault(id, Map.of()),
                            bannedPlayers.getOrDefault(id, Map.of()),
                            unlockedFlagUpgrades.getOrDefault(id, Set.of()),
                            flags.getOrDefault(id, Map.of()),
                            homes.get(id)
                        );
                        regions.add(region);
                    }
                    // The count covers only active regions that were built successfully.
                    plugin.getLogger().info("Protecciones cargadas desde SQL: " + regions.size());
                    return regions;
                }
            }
        } catch (SQLException | IllegalArgumentException exception) {
            // One malformed UUID in any table (IllegalArgumentException) or any SQL error aborts
            // the whole load. The method then returns an empty list, never a partial one.
            plugin.getLogger().severe("No se pudieron cargar las protecciones desde SQL: " + exception.getMessage());
            return List.of();
        }
    }

    @Override
    public void save(List<ProtectionRegion> regions) {
        // A null list is treated as empty, and the save then deletes every active region row
        // through deleteMissingRegions.
        List<ProtectionRegion> safeRegions = regions == null ? List.of() : regions;
        try {
            // The whole snapshot is written as one transaction, and on SQLite it also runs under
            // the write coordinator.
            executeWrite(() -> {
                try (Connection connection = dataSource.getConnection()) {
                    // With autocommit off, the upserts, the child replacements and the deletion of
                    // missing regions commit or roll back together.
                    connection.setAutoCommit(false);
                    try {
                        Set<UUID> expectedIds = new HashSet<>();
                        for (ProtectionRegion region : safeRegions) {
                            // A skipped region's id is never added to expectedIds. If an active
                            // row for it already exists, deleteMissingRegions removes that row at
                            // the end of this save.
                            if (!isValid(region)) {
                                plugin.getLogger().warning("Protección ignorada al guardar en SQL por datos inválidos.");
                                continue;
                            }
                            expectedIds.add(region.getId());
                            // The main row must be upserted before its children are written,
                            // because every child table has a foreign key on apb_protections(id).
                            upsertRegion(connection, region);
                            replaceNamedPlayers(connection, TABLE_COOWNERS, "coowner_uuid", "coowner_name", region.getId(), region.getCoOwners());
                            replaceMembers(connection, region.getId(), region.getMembers());
                            replaceNamedPlayers(connection, TABLE_GUESTS, "guest_uuid", "guest_name", region.getId(), region.getGuests());
                            replaceGuestFlags(connection, region.getId(), region.getGuestFlags());
                            replaceGuestFlight(connection, region.getId(), region.getGuestFlightAllowed());
                            replaceNamedPlayers(connection, TABLE_BANS, "banned_uuid", "banned_name", region.getId(), region.getBannedPlayers());
                            replaceFlags(connection, region.getId(), region.getConfiguredFlags());
                            replaceUnlockedFlagUpgrades(connection, region.getId(), region.getUnlockedFlagUpgrades());
                            replaceHome(connection, region.getId(), region.getHomeLocation());
                        }
                        deleteMissingRegions(connection, expectedIds);
                        connection.commit();
                    } catch (SQLException exception) {
                        // The transaction is rolled back before the exception is rethrown, so the
                        // outer catch only has to log it.
                        rollback(connection);
                        throw exception;
                    } finally {
                        // Autocommit is restored before the connection returns to the pool. Later
                        // single-call writes such as saveMembers rely on it to commit their
                        // statements.
                        connection.setAutoCommit(true);
                    }
                }
            });
            // The logged number is the size of the input list, including any regions that were
            // skipped as invalid.
            plugin.getLogger().fine("Protecciones guardadas en SQL: " + safeRegions.size());
        } catch (SQLException exception) {
            plugin.getLogger().severe("No se pudieron guardar las protecciones en SQL: " + exception.getMessage());
        }
    }

    @Override
    public void saveRegion(ProtectionRegion region) {
        // Same behaviour as updateRegion: a single-region upsert that logs any failure and does
        // not throw it.
        updateRegion(region);
    }

    @Override
    public void updateRegion(ProtectionRegion region) {
        // Catching RuntimeException covers both failures of saveRegionStrict:
        // IllegalArgumentException for an invalid region and IllegalStateException wrapping a SQL
        // error.
        try {
            saveRegionStrict(region);
        } catch (RuntimeException exception) {
            plugin.getLogger().severe("No se pudo actualizar la protección " + (region == null ? "null" : region.getId()) + " en SQL: " + exception.getMessage());
        }
    }

    /**
     * Throwing variant for callers that need to know whether the write happened. It runs the same
     * per-region steps as save, in the same order, but never deletes other regions.
     */
    public void saveRegionStrict(ProtectionRegion region) {
        // Validation happens before any connection is taken, so invalid data never opens a
        // transaction.
        if (!isValid(region)) {
            throw new IllegalArgumentException("datos inválidos");
        }
        try {
            executeWrite(() -> {
                try (Connection connection = dataSource.getConnection()) {
                    connection.setAutoCommit(false);
                    try {
                        upsertRegion(connection, region);
                        replaceNamedPlayers(connection, TABLE_COOWNERS, "coowner_uuid", "coowner_name", region.getId(), region.getCoOwners());
                        replaceMembers(connection, region.getId(), region.getMembers());
                        replaceNamedPlayers(connection, TABLE_GUESTS, "guest_uuid", "guest_name", region.getId(), region.getGuests());
                        replaceGuestFlags(connection, region.getId(), region.getGuestFlags());
                        replaceGuestFlight(connection, region.getId(), region.getGuestFlightAllowed());
                        replaceNamedPlayers(connection, TABLE_BANS, "banned_uuid", "banned_name", region.getId(), region.getBannedPlayers());
                        replaceFlags(connection, region.getId(), region.getConfiguredFlags());
                        replaceUnlockedFlagUpgrades(connection, region.getId(), region.getUnlockedFlagUpgrades());
                        replaceHome(connection, region.getId(), region.getHomeLocation());
                        connection.commit();
                    } catch (SQLException exception) {
                        rollback(connection);
                        throw exception;
                    } finally {
                        connection.setAutoCommit(true);
                    }
                }
            });
        } catch (SQLException exception) {
            // SqlRunnable propagates the checked SQLException; it is rewrapped as unchecked so
            // callers are not forced to handle SQLException.
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    @Override
    public void deleteRegion(UUID regionId) {
        // A null id is a silent no-op rather than a logged error.
        if (regionId == null) {
            return;
        }
        try {
            executeWrite(() -> {
                try (Connection connection = dataSource.getConnection();
                     PreparedStatement statement = connection.prepareStatement("DELETE FROM " + TABLE_REGIONS + " WHERE id = ?")) {
                    statement.setString(1, regionId.toString());
                    statement.executeUpdate();
                }
            });
        } catch (SQLException exception) {
            plugin.getLogger().severe("No se pudo eliminar la protección " + regionId + " de SQL: " + exception.getMessage());
        }
    }

    @Override
    public Set<UUID> regionIds() {
        Set<UUID> ids = new HashSet<>();
        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT id FROM " + TABLE_REGIONS);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                ids.add(UUID.fromString(resultSet.getString("id")));
            }
        } catch (SQLException | IllegalArgumentException exception) {
            // When an id is malformed, the ids collected before it are still returned, so the
            // result can be partial.
            plugin.getLogger().warning("No se pudieron leer los IDs de protecciones SQL: " + exception.getMessage());
        }
        return ids;
    }

    @Override
    public Map<UUID, String> loadMembers(UUID regionId) {
        // Reads only this region's member rows on a fresh connection. Returns an empty map on a
        // null id or a SQL error.
        if (regionId == null) {
            return Map.of();
        }
        try (Connection connection = dataSource.getConnection()) {
            return loadMembers(connection, regionId);
        } catch (SQLException exception) {
            plugin.getLogger().warning("No se pudieron cargar miembros de " + regionId + ": " + exception.getMessage());
            return Map.of();
        }
    }

    @Override
    public void saveMembers(UUID regionId, Map<UUID, String> members) {
        try {
            executeWrite(() -> {
                try (Connection connection = dataSource.getConnection()) {
                    replaceMembers(connection, regionId, members == null ? Map.of() : members);
                }
            });
        } catch (SQLException exception) {
            plugin.getLogger().warning("No se pudieron guardar miembros de " + regionId + ": " + exception.getMessage());
        }
    }

    @Override
    public Map<ProtectionFlag, Boolean> loadFlags(UUID regionId) {
        if (regionId == null) {
            return Map.of();
        }
        try (Connection connection = dataSource.getConnection()) {
            return loadFlags(connection, regionId);
        } catch (SQLException exception) {
            plugin.getLogger().warning("No se pudieron cargar flags de " + regionId + ": " + exception.getMessage());
            return Map.of();
        }
    }

    @Override
    public void saveFlags(UUID regionId, Map<ProtectionFlag, Boolean> flags) {
        try {
            executeWrite(() -> {
                try (Connection connection = dataSource.getConnection()) {
                    replaceFlags(connection, regionId, flags == null ? Map.of() : flags);
                }
            });
        } catch (SQLException exception) {
            plugin.getLogger().warning("No se pudieron guardar flags de " + regionId + ": " + exception.getMessage());
        }
    }

    @Override
    public RegionLocation loadHome(UUID regionId) {
        if (regionId == null) {
            return null;
        }
        try (Connection connection = dataSource.getConnection()) {
            return loadHome(connection, regionId);
        } catch (SQLException exception) {
            plugin.getLogger().warning("No se pudo cargar home de " + regionId + ": " + exception.getMessage());
            return null;
        }
    }

    @Override
    public void saveHome(UUID regionId, RegionLocation homeLocation) {
        try {
            executeWrite(() -> {
                try (Connection connection = dataSource.getConnection()) {
                    replaceHome(connection, regionId, homeLocation);
                }
            });
        } catch (SQLException exception) {
            plugin.getLogger().warning("No se pudo guardar home de " + regionId + ": " + exception.getMessage());
        }
    }

    @Override
    public String storageName() {
        // Display label used in the startup log message and by callers of the storage interface.
        return databaseType == DatabaseType.SQLITE ? "SQLite" : "MySQL/MariaDB";
    }

    @Override
    public void close() {
        // Closes the pool and all of its connections; the storage cannot be used afterwards.
        dataSource.close();
        plugin.getLogger().info("Pool SQL cerrado.");
    }

    private HikariConfig hikariConfig() {
        HikariConfig hikariConfig = new HikariConfig();
        // Gives a pool name such as "AxoProtectionBlock-sqlite" or "AxoProtectionBlock-mysql".
        hikariConfig.setPoolName("AxoProtectionBlock-" + databaseType.name().toLowerCase(java.util.Locale.ROOT));
        // The three pool timeouts are taken from the configuration for both database types.
        hikariConfig.setConnectionTimeout(configManager.sqlConnectionTimeoutMs());
        hikariConfig.setIdleTimeout(configManager.sqlIdleTimeoutMs());
        hikariConfig.setMaxLifetime(configManager.sqlMaxLifetimeMs());

        if (databaseType == DatabaseType.SQLITE) {
            // SQLite gets exactly one pooled connection, kept open by a minimum idle count of 1.
            // All SQLite access therefore shares that one connection.
            hikariConfig.setMaximumPoolSize(1);
            hikariConfig.setMinimumIdle(1);
            File folder = new File(plugin.getDataFolder(), "storage");
            // A failure to create the folder is only logged, and the JDBC URL is still built from
            // that path.
            if (!folder.exists() && !folder.mkdirs()) {
                plugin.getLogger().warning("No se pudo crear la carpeta storage.");
            }
            File databaseFile = new File(folder, "protections.db");
            hikariConfig.setJdbcUrl("jdbc:sqlite:" + databaseFile.getAbsolutePath());
            hikariConfig.setDriverClassName("org.sqlite.JDBC");
            hikariConfig.setConnectionInitSql("PRAGMA foreign_keys = ON");
            // These are passed to the SQLite driver as data-source properties: write-ahead
            // logging, NORMAL sync, and up to 10000 ms of waiting on a locked database before
            // failing.
            hikariConfig.addDataSourceProperty("journal_mode", "WAL");
            hikariConfig.addDataSourceProperty("synchronous", "NORMAL");
            hikariConfig.addDataSourceProperty("busy_timeout", "10000");
            return hikariConfig;
        }

        hikariConfig.setMaximumPoolSize(configManager.sqlMaximumPoolSize());
        // Minimum idle is capped at the maximum pool size; for example, min 10 with max 4 gives 4.
        hikariConfig.setMinimumIdle(Math.min(configManager.sqlMinimumIdle(), configManager.sqlMaximumPoolSize()));
        // The URL is built from the configured host, port and database name, with a fixed UTC
        // server timezone and UTF-8 character encoding.
        hikariConfig.setJdbcUrl("jdbc:mysql://" + configManager.sqlHost() + ":" + configManager.sqlPort() + "/"
            + configManager.sqlDatabase() + "?serverTimezone=UTC&characterEncoding=utf8");
        hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
        hikariConfig.setUsername(configManager.sqlUsername());
        hikariConfig.setPassword(configManager.sqlPassword());
        // MySQL driver settings that cache prepared statements: up to 250 of them, each with SQL
        // up to 2048 characters.
        hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
        hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
        hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        return hikariConfig;
    }

    /**
     * Every DDL statement runs through one Statement on one connection. Tables are created with IF
     * NOT EXISTS, so running this at each startup leaves existing data alone.
     */
    private void initializeSchema() {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            // The main table holds the full current column list. In the radius columns, radius is
            // required, while x_radius, y_radius and z_radius may be NULL; readRegion fills them
            // from fallbacks.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS apb_protections (\n"
                + "    id VARCHAR(36) PRIMARY KEY,\n"
                + "    owner_uuid VARCHAR(36) NOT NULL,\n"
                + "    owner_name VARCHAR(64) NOT NULL,\n"
                + "    name VARCHAR(64) NOT NULL,\n"
                + "    world VARCHAR(128) NOT NULL,\n"
                + "    protector_x INT NOT NULL,\n"
                + "    protector_y INT NOT NULL,\n"
                + "    protector_z INT NOT NULL,\n"
                + "    min_x INT NOT NULL,\n"
                + "    min_y INT NOT NULL,\n"
                + "    min_z INT NOT NULL,\n"
                + "    max_x INT NOT NULL,\n"
                + "    max_y INT NOT NULL,\n"
                + "    max_z INT NOT NULL,\n"
                + "    radius INT NOT NULL,\n"
                + "    x_radius INT,\n"
                + "    y_radius INT,\n"
                + "    z_radius INT,\n"
                + "    protection_block_material VARCHAR(64) NOT NULL,\n"
                + "    protection_block_type VARCHAR(128),\n"
                + "    created_at BIGINT NOT NULL,\n"
                + "    last_activity BIGINT NOT NULL,\n"
                + "    active BOOLEAN NOT NULL DEFAULT 1,\n"
                + "    hidden BOOLEAN NOT NULL DEFAULT 0,\n"
                + "    flight_enabled BOOLEAN NOT NULL DEFAULT 0,\n"
                + "    enter_message TEXT,\n"
                + "    leave_message TEXT,\n"
                + "    enter_message_enabled BOOLEAN NOT NULL DEFAULT 1,\n"
                + "    leave_message_enabled BOOLEAN NOT NULL DEFAULT 1,\n"
                + "    extra_data TEXT\n"
                + ")\n");
            // Each ALTER adds a column to a table that lacks it. On a table just created above,
            // every one of them fails with a duplicate or exists error that addColumnIfMissing
            // swallows.
            addColumnIfMissing(statement, TABLE_REGIONS, "hidden BOOLEAN NOT NULL DEFAULT 0");
            addColumnIfMissing(statement, TABLE_REGIONS, "flight_enabled BOOLEAN NOT NULL DEFAULT 0");
            addColumnIfMissing(statement, TABLE_REGIONS, "x_radius INT");
            addColumnIfMissing(statement, TABLE_REGIONS, "y_radius INT");
            addColumnIfMissing(statement, TABLE_REGIONS, "z_radius INT");
            addColumnIfMissing(statement, TABLE_REGIONS, "enter_message_enabled BOOLEAN NOT NULL DEFAULT 1");
            addColumnIfMissing(statement, TABLE_REGIONS, "leave_message_enabled BOOLEAN NOT NULL DEFAULT 1");
            addColumnIfMissing(statement, TABLE_REGIONS, "extra_data TEXT");
            // Each player table has a composite primary key of region id and player UUID, so a
            // player appears at most once per region in each list.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS apb_protection_coowners (\n"
                + "    protection_id VARCHAR(36) NOT NULL,\n"
                + "    coowner_uuid VARCHAR(36) NOT NULL,\n"
                + "    coowner_name VARCHAR(64) NOT NULL,\n"
                + "    PRIMARY KEY (protection_id, coowner_uuid),\n"
                + "    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE\n"
                + ")\n");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS apb_protection_members (\n"
                + "    protection_id VARCHAR(36) NOT NULL,\n"
                + "    member_uuid VARCHAR(36) NOT NULL,\n"
                + "    member_name VARCHAR(64) NOT NULL,\n"
                + "    PRIMARY KEY (protection_id, member_uuid),\n"
                + "    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE\n"
                + ")\n");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS apb_protection_guests (\n"
                + "    protection_id VARCHAR(36) NOT NULL,\n"
                + "    guest_uuid VARCHAR(36) NOT NULL,\n"
                + "    guest_name VARCHAR(64) NOT NULL,\n"
                + "    PRIMARY KEY (protection_id, guest_uuid),\n"
                + "    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE\n"
                + ")\n");
            // Guest flags have one row per region, guest and flag, and the flag is stored by its
            // enum name.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS apb_protection_guest_flags (\n"
                + "    protection_id VARCHAR(36) NOT NULL,\n"
                + "    guest_uuid VARCHAR(36) NOT NULL,\n"
                + "    flag VARCHAR(64) NOT NULL,\n"
                + "    allowed BOOLEAN NOT NULL,\n"
                + "    PRIMARY KEY (protection_id, guest_uuid, flag),\n"
                + "    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE\n"
                + ")\n");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS apb_protection_guest_flight (\n"
                + "    protection_id VARCHAR(36) NOT NULL,\n"
                + "    guest_uuid VARCHAR(36) NOT NULL,\n"
                + "    allowed BOOLEAN NOT NULL,\n"
                + "    PRIMARY KEY (protection_id, guest_uuid),\n"
                + "    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE\n"
                + ")\n");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS apb_protection_bans (\n"
                + "    protection_id VARCHAR(36) NOT NULL,\n"
                + "    banned_uuid VARCHAR(36) NOT NULL,\n"
                + "    banned_name VARCHAR(64) NOT NULL,\n"
                + "    PRIMARY KEY (protection_id, banned_uuid),\n"
                + "    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE\n"
                + ")\n");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS apb_protection_flags (\n"
                + "    protection_id VARCHAR(36) NOT NULL,\n"
                + "    flag VARCHAR(64) NOT NULL,\n"
                + "    allowed BOOLEAN NOT NULL,\n"
                + "    PRIMARY KEY (protection_id, flag),\n"
                + "    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE\n"
                + ")\n");
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS apb_protection_unlocked_flags (\n"
                + "    protection_id VARCHAR(36) NOT NULL,\n"
                + "    flag VARCHAR(64) NOT NULL,\n"
                + "    PRIMARY KEY (protection_id, flag),\n"
                + "    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE\n"
                + ")\n");
            // The home table uses the region id as its primary key, so each region has at most one
            // home.
            statement.executeUpdate("CREATE TABLE IF NOT EXISTS apb_protection_homes (\n"
                + "    protection_id VARCHAR(36) PRIMARY KEY,\n"
                + "    world VARCHAR(128) NOT NULL,\n"
                + "    x DOUBLE NOT NULL,\n"
                + "    y DOUBLE NOT NULL,\n"
                + "    z DOUBLE NOT NULL,\n"
                + "    yaw FLOAT NOT NULL,\n"
                + "    pitch FLOAT NOT NULL,\n"
                + "    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE\n"
                + ")\n");
            // One index speeds lookups by owner, and the other by world and protection-block
            // coordinates.
            createIndex(statement, "idx_apb_protections_owner", TABLE_REGIONS, "owner_uuid");
            createIndex(statement, "idx_apb_protections_world_block", TABLE_REGIONS, "world, protector_x, protector_y, protector_z");
            plugin.getLogger().info("Tablas SQL de protecciones verificadas.");
        } catch (SQLException exception) {
            // Schema failure is fatal: construction stops instead of leaving a storage without
            // tables.
            throw new IllegalStateException("No se pudieron crear las tablas SQL: " + exception.getMessage(), exception);
        }
    }

    /**
     * Never throws. SQLite supports IF NOT EXISTS, while the MySQL branch issues a plain CREATE
     * INDEX at every startup; once the index exists, that fails with a duplicate-key-name message,
     * which is ignored. Other failures are logged only at fine level.
     */
    private void createIndex(Statement statement, String indexName, String table, String columns) {
        try {
            if (databaseType == DatabaseType.SQLITE) {
                statement.executeUpdate("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table + " (" + columns + ")");
            } else {
                statement.executeUpdate("CREATE INDEX " + indexName + " ON " + table + " (" + columns + ")");
            }
        } catch (SQLException exception) {
            if (!exception.getMessage().toLowerCase(java.util.Locale.ROOT).contains("duplicate")) {
                plugin.getLogger().fine("Índice SQL no creado (" + indexName + "): " + exception.getMessage());
            }
        }
    }

    /**
     * Used as an idempotent migration step. Errors whose message contains "duplicate" or "exists"
     * mean the column is already there and are ignored; anything else is logged at fine level and
     * never thrown.
     */
    private void addColumnIfMissing(Statement statement, String table, String columnDefinition) {
        try {
            statement.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + columnDefinition);
        } catch (SQLException exception) {
            // A null exception message is treated as empty, so it is logged rather than ignored.
            String message = exception.getMessage() == null ? "" : exception.getMessage().toLowerCase(java.util.Locale.ROOT);
            if (!message.contains("duplicate") && !message.contains("exists")) {
                plugin.getLogger().fine("Columna SQL no agregada (" + table + "." + columnDefinition + "): " + exception.getMessage());
            }
        }
    }

    /**
     * Builds one region from the current result-set row plus child collections grouped beforehand
     * by load. It must be called while the cursor is on a row.
     */
    private ProtectionRegion readRegion(
        ResultSet resultSet,
        Map<UUID, String> coOwners,
        Map<UUID, String> members,
        Map<UUID, String> guests,
        Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags,
        Map<UUID, Boolean> guestFlight,
        Map<UUID, String> bannedPlayers,
        Set<ProtectionFlag> unlockedFlagUpgrades,
        Map<ProtectionFlag, Boolean> flags,
        RegionLocation homeLocation
    ) throws SQLException {
        // A stored material name that is unknown or not a block is replaced with the configured
        // default protection block material.
        Material material = Material.matchMaterial(resultSet.getString("protection_block_material"));
        if (material == null || !material.isBlock()) {
            material = configManager.protectionBlockMaterial();
        }
        // Radius fallbacks when columns are NULL: x_radius falls back to the radius column,
        // y_radius to -1, and z_radius to the resolved x radius. For example, radius=10 with all
        // three NULL gives 10, -1, 10, while x_radius=5 with z_radius NULL gives a z radius of 5.
        int legacyRadius = resultSet.getInt("radius");
        int xRadius = nullableInt(resultSet, "x_radius", legacyRadius);
        int yRadius = nullableInt(resultSet, "y_radius", -1);
        int zRadius = nullableInt(resultSet, "z_radius", xRadius);
        // The extra_data JSON is read twice below, once for the refunded flag and once for the
        // claimed chunks.
        String extraData = resultSet.getString("extra_data");

        // The arguments are positional and must follow ProtectionRegion's constructor parameter
        // order exactly. The radius column itself is not passed here, only the three resolved axis
        // radii.
        ProtectionRegion region = new ProtectionRegion(
            UUID.fromString(resultSet.getString("id")),
            UUID.fromString(resultSet.getString("owner_uuid")),
            resultSet.getString("owner_name"),
            resultSet.getString("world"),
            resultSet.getInt("protector_x"),
            resultSet.getInt("protector_y"),
            resultSet.getInt("protector_z"),
            resultSet.getInt("min_x"),
            resultSet.getInt("min_y"),
            resultSet.getInt("min_z"),
            resultSet.getInt("max_x"),
            resultSet.getInt("max_y"),
            resultSet.getInt("max_z"),
            xRadius,
            yRadius,
            zRadius,
            resultSet.getLong("created_at"),
            resultSet.getLong("last_activity"),
            resultSet.getBoolean("active"),
            resultSet.getBoolean("hidden"),
            resultSet.getBoolean("flight_enabled"),
            coOwners,
            members,
            guests,
            guestFlags,
            guestFlight,
            bannedPlayers,
            unlockedFlagUpgrades,
            flags,
            resultSet.getString("name"),
            homeLocation,
            material,
            resultSet.getString("protection_block_type"),
            resultSet.getString("enter_message"),
            resultSet.getString("leave_message")
        );
        // The enter and leave message toggles are not constructor parameters and are applied right
        // after construction.
        region.loadMessageSettings(
            resultSet.getBoolean("enter_message_enabled"),
            resultSet.getBoolean("leave_message_enabled")
        );
        // Blank or unparseable extra_data yields false.
        region.setRefunded(readRefunded(extraData));
        Set<ProtectionChunk> claimedChunks = readClaimedChunks(extraData);
        // Chunks are applied only when extra_data lists some. The world is looked up by name on
        // the server and is null when no world of that name is loaded.
        if (!claimedChunks.isEmpty()) {
            region.loadClaimedChunks(
                claimedChunks,
                plugin.getServer().getWorld(region.getWorldName())
            );
        }
        return region;
    }

    /**
     * Prepares the dialect-specific upsert and binds all region columns. In a full save it is
     * prepared again for every region.
     */
    private void upsertRegion(Connection connection, ProtectionRegion region) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(upsertRegionSql())) {
            bindRegion(statement, region);
            statement.executeUpdate();
        }
    }

    /**
     * The column list is flattened to one line and reused by both dialects. It names thirty
     * columns, which must match the thirty placeholders, the thirty bind calls in bindRegion, the
     * SELECT in load and the DDL.
     */
    private String upsertRegionSql() {
        String columns = ("id, owner_uuid, owner_name, name, world, protector_x, protector_y, protector_z,\n"
            + "min_x, min_y, min_z, max_x, max_y, max_z, radius, x_radius, y_radius, z_radius, protection_block_material,\n"
            + "protection_block_type, created_at, last_activity, active, hidden, flight_enabled,\n"
            + "enter_message, leave_message, enter_message_enabled, leave_message_enabled, extra_data\n")
            .replace("\n", " ").trim();
        String placeholders = "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
        // SQLite uses ON CONFLICT(id) with the excluded pseudo-row, and MySQL uses ON DUPLICATE
        // KEY UPDATE with VALUES(). Both update every column except id, so a new column has to be
        // added to both SET lists.
        if (databaseType == DatabaseType.SQLITE) {
            return "INSERT INTO " + TABLE_REGIONS + " (" + columns + ") VALUES (" + placeholders + ")\n"
                + "ON CONFLICT(id) DO UPDATE SET owner_uuid=excluded.owner_uuid, owner_name=excluded.owner_name,\n"
                + "name=excluded.name, world=excluded.world, protector_x=excluded.protector_x, protector_y=excluded.protector_y,\n"
                + "protector_z=excluded.protector_z, min_x=excluded.min_x, min_y=excluded.min_y, min_z=excluded.min_z,\n"
                + "max_x=excluded.max_x, max_y=excluded.max_y, max_z=excluded.max_z, radius=excluded.radius, x_radius=excluded.x_radius, y_radius=excluded.y_radius, z_radius=excluded.z_radius,\n"
                + "protection_block_material=excluded.protection_block_material, protection_block_type=excluded.protection_block_type,\n"
                + "created_at=excluded.created_at, last_activity=excluded.last_activity, active=excluded.active, hidden=excluded.hidden,\n"
                + "flight_enabled=excluded.flight_enabled, enter_message=excluded.enter_message, leave_message=excluded.leave_message, enter_message_enabled=excluded.enter_message_enabled, leave_message_enabled=excluded.leave_message_enabled, extra_data=excluded.extra_data";
        }
        return "INSERT INTO " + TABLE_REGIONS + " (" + columns + ") VALUES (" + placeholders + ")\n"
            + "ON DUPLICATE KEY UPDATE owner_uuid=VALUES(owner_uuid), owner_name=VALUES(owner_name),\n"
            + "name=VALUES(name), world=VALUES(world), protector_x=VALUES(protector_x), protector_y=VALUES(protector_y),\n"
            + "protector_z=VALUES(protector_z), min_x=VALUES(min_x), min_y=VALUES(min_y), min_z=VALUES(min_z),\n"
            + "max_x=VALUES(max_x), max_y=VALUES(max_y), max_z=VALUES(max_z), radius=VALUES(radius), x_radius=VALUES(x_radius), y_radius=VALUES(y_radius), z_radius=VALUES(z_radius),\n"
            + "protection_block_material=VALUES(protection_block_material), protection_block_type=VALUES(protection_block_type),\n"
            + "created_at=VALUES(created_at), last_activity=VALUES(last_activity), active=VALUES(active), hidden=VALUES(hidden),\n"
            + "flight_enabled=VALUES(flight_enabled), enter_message=VALUES(enter_message), leave_message=VALUES(leave_message), enter_message_enabled=VALUES(enter_message_enabled), leave_message_enabled=VALUES(leave_message_enabled), extra_data=VALUES(extra_data)";
    }

    /**
     * Binds parameters by a running index, so the order of these calls must mirror the column
     * order in upsertRegionSql exactly.
     */
    private void bindRegion(PreparedStatement statement, ProtectionRegion region) throws SQLException {
        int index = 1;
        statement.setString(index++, region.getId().toString());
        statement.setString(index++, region.getOwnerUuid().toString());
        statement.setString(index++, region.getOwnerName());
        statement.setString(index++, region.getName());
        statement.setString(index++, region.getWorldName());
        statement.setInt(index++, region.getProtectorX());
        statement.setInt(index++, region.getProtectorY());
        statement.setInt(index++, region.getProtectorZ());
        statement.setInt(index++, region.getMinX());
        statement.setInt(index++, region.getMinY());
        statement.setInt(index++, region.getMinZ());
        statement.setInt(index++, region.getMaxX());
        statement.setInt(index++, region.getMaxY());
        statement.setInt(index++, region.getMaxZ());
        // The legacy radius column is written alongside the per-axis radii.
        statement.setInt(index++, region.getRadius());
        statement.setInt(index++, region.getXRadius());
        statement.setInt(index++, region.getYRadius());
        statement.setInt(index++, region.getZRadius());
        statement.setString(index++, region.getProtectionBlockMaterial().name());
        // A blank block type id is stored as SQL NULL rather than as an empty string.
        statement.setString(index++, region.getProtectionBlockTypeId().isBlank() ? null : region.getProtectionBlockTypeId());
        statement.setLong(index++, region.getCreatedAt());
        statement.setLong(index++, region.getLastActivity());
        statement.setBoolean(index++, region.isActive());
        statement.setBoolean(index++, region.isHidden());
        statement.setBoolean(index++, region.isFlightEnabled());
        statement.setString(index++, region.getEnterMessage());
        statement.setString(index++, region.getLeaveMessage());
        statement.setBoolean(index++, region.isEnterMessageEnabled());
        statement.setBoolean(index++, region.isLeaveMessageEnabled());
        // The last parameter, index 30, is set without incrementing the index.
        statement.setString(index, extraData(region));
    }

    /**
     * Returns true only when extra_data is a JSON object whose "refunded" member is non-null and
     * reads as true; for example, {"refunded":true} gives true, and "{}" or "[1]" give false. Any
     * parse or conversion exception also gives false.
     */
    private boolean readRefunded(String extraData) {
        if (extraData == null || extraData.isBlank()) {
            return false;
        }
        try {
            com.google.gson.JsonElement element = com.google.gson.JsonParser.parseString(extraData);
            if (!element.isJsonObject()) {
                return false;
            }
            com.google.gson.JsonElement refundedElement = element.getAsJsonObject().get("refunded");
            return refundedElement != null && !refundedElement.isJsonNull() && refundedElement.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Always returns a JSON object and never null. A plain region produces "{}", while a refunded
     * chunk claim produces {"refunded":true,"chunkClaim":{"chunks":[...]}}, with each chunk stored
     * through ProtectionChunk.asString.
     */
    private String extraData(ProtectionRegion region) {
        com.google.gson.JsonObject object = new com.google.gson.JsonObject();
        if (region.isRefunded()) {
            object.addProperty("refunded", true);
        }
        if (region.isChunkClaim()) {
            com.google.gson.JsonObject chunkClaim = new com.google.gson.JsonObject();
            com.google.gson.JsonArray chunks = new com.google.gson.JsonArray();
            for (ProtectionChunk chunk : region.getClaimedChunks()) {
                chunks.add(chunk.asString());
            }
            chunkClaim.add("chunks", chunks);
            object.add("chunkClaim", chunkClaim);
        }
        return object.toString();
    }

    /**
     * Accepts chunk entries in two forms: strings parsed by ProtectionChunk.parse, and objects
     * with "x" and "z" members. Null entries and strings that fail to parse are skipped one at a
     * time. Any exception, such as a non-numeric "x", discards the whole set and returns empty.
     */
    private Set<ProtectionChunk> readClaimedChunks(String extraData) {
        if (extraData == null || extraData.isBlank()) {
            return Set.of();
        }
        try {
            com.google.gson.JsonElement element = com.google.gson.JsonParser.parseString(extraData);
            if (!element.isJsonObject()) {
                return Set.of();
            }
            com.google.gson.JsonObject object = element.getAsJsonObject();
            com.google.gson.JsonObject chunkClaim = object.has("chunkClaim") && object.get("chunkClaim").isJsonObject()
                ? object.getAsJsonObject("chunkClaim")
                : null;
            if (chunkClaim == null || !chunkClaim.has("chunks") || !chunkClaim.get("chunks").isJsonArray()) {
                return Set.of();
            }
            // A TreeSet keeps the chunks in natural order and drops duplicates that appear in both
            // forms.
            Set<ProtectionChunk> chunks = new TreeSet<>();
            for (com.google.gson.JsonElement chunkElement : chunkClaim.getAsJsonArray("chunks")) {
                if (chunkElement == null || chunkElement.isJsonNull()) {
                    continue;
                }
                if (chunkElement.isJsonPrimitive()) {
                    ProtectionChunk.parse(chunkElement.getAsString()).ifPresent(chunks::add);
                } else if (chunkElement.isJsonObject()) {
                    com.google.gson.JsonObject chunkObject = chunkElement.getAsJsonObject();
                    if (chunkObject.has("x") && chunkObject.has("z")) {
                        chunks.add(new ProtectionChunk(chunkObject.get("x").getAsInt(), chunkObject.get("z").getAsInt()));
                    }
                }
            }
            return chunks;
        } catch (RuntimeException ignored) {
            return Set.of();
        }
    }

    /**
     * Same grouping as loadAllNamedPlayers, with the member table and its column names fixed.
     */
    private Map<UUID, Map<UUID, String>> loadAllMembers(Connection connection) throws SQLException {
        Map<UUID, Map<UUID, String>> members = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT protection_id, member_uuid, member_name FROM " + TABLE_MEMBERS);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                UUID regionId = UUID.fromString(resultSet.getString("protection_id"));
                UUID memberId = UUID.fromString(resultSet.getString("member_uuid"));
                members.computeIfAbsent(regionId, ignored -> new LinkedHashMap<>()).put(memberId, resultSet.getString("member_name"));
            }
        }
        return members;
    }

    /**
     * The table and column names are concatenated into the SQL, so only the class's constant names
     * are passed here. Rows are grouped by region id and keep the order the database returned them
     * in.
     */
    private Map<UUID, Map<UUID, String>> loadAllNamedPlayers(Connection connection, String table, String uuidColumn, String nameColumn) throws SQLException {
        Map<UUID, Map<UUID, String>> players = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT protection_id, " + uuidColumn + ", " + nameColumn + " FROM " + table);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                UUID regionId = UUID.fromString(resultSet.getString("protection_id"));
                UUID playerId = UUID.fromString(resultSet.getString(uuidColumn));
                players.computeIfAbsent(regionId, ignored -> new LinkedHashMap<>()).put(playerId, resultSet.getString(nameColumn));
            }
        }
        return players;
    }

    /**
     * Single-region variant that uses the caller's connection. A malformed UUID throws
     * IllegalArgumentException out of this method.
     */
    private Map<UUID, String> loadMembers(Connection connection, UUID regionId) throws SQLException {
        Map<UUID, String> members = new LinkedHashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT member_uuid, member_name FROM " + TABLE_MEMBERS + " WHERE protection_id = ?")) {
            statement.setString(1, regionId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    members.put(UUID.fromString(resultSet.getString("member_uuid")), resultSet.getString("member_name"));
                }
            }
        }
        return members;
    }

    /**
     * Delete-then-insert rewrites the region's member list to match the map exactly. A null or
     * blank name is stored as "Unknown" because member_name is NOT NULL.
     */
    private void replaceMembers(Connection connection, UUID regionId, Map<UUID, String> members) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + TABLE_MEMBERS + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        // All rows go out in one batch; an empty map deletes every member and inserts nothing.
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + TABLE_MEMBERS + " (protection_id, member_uuid, member_name) VALUES (?, ?, ?)")) {
            for (Map.Entry<UUID, String> entry : members.entrySet()) {
                insert.setString(1, regionId.toString());
                insert.setString(2, entry.getKey().toString());
                insert.setString(3, entry.getValue() == null || entry.getValue().isBlank() ? "Unknown" : entry.getValue());
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * Generic delete-then-insert used for co-owners, guests and bans, with the same "Unknown"
     * substitution for missing names.
     */
    private void replaceNamedPlayers(Connection connection, String table, String uuidColumn, String nameColumn, UUID regionId, Map<UUID, String> players) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + table + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + table + " (protection_id, " + uuidColumn + ", " + nameColumn + ") VALUES (?, ?, ?)")) {
            for (Map.Entry<UUID, String> entry : players.entrySet()) {
                insert.setString(1, regionId.toString());
                insert.setString(2, entry.getKey().toString());
                insert.setString(3, entry.getValue() == null || entry.getValue().isBlank() ? "Unknown" : entry.getValue());
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * Builds a map from region to guest to flag. Rows whose flag name is not recognized are
     * skipped before their UUIDs are parsed.
     */
    private Map<UUID, Map<UUID, Map<ProtectionFlag, Boolean>>> loadAllGuestFlags(Connection connection) throws SQLException {
        Map<UUID, Map<UUID, Map<ProtectionFlag, Boolean>>> guestFlags = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT protection_id, guest_uuid, flag, allowed FROM " + TABLE_GUEST_FLAGS);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                // ResultSet getters throw the checked SQLException, which a lambda cannot
                // propagate, so the lambda wraps it in IllegalStateException.
                ProtectionFlag.fromName(resultSet.getString("flag")).ifPresent(flag -> {
                    try {
                        UUID regionId = UUID.fromString(resultSet.getString("protection_id"));
                        UUID guestId = UUID.fromString(resultSet.getString("guest_uuid"));
                        // Guests keep row order, and each guest's flags go into an EnumMap ordered
                        // by the flag enum.
                        guestFlags.computeIfAbsent(regionId, ignored -> new LinkedHashMap<>())
                            .computeIfAbsent(guestId, ignored -> new EnumMap<>(ProtectionFlag.class))
                            .put(flag, resultSet.getBoolean("allowed"));
                    } catch (SQLException exception) {
                        throw new IllegalStateException(exception);
                    }
                });
            }
        } catch (IllegalStateException exception) {
            // SQL errors raised inside the lambda are wrapped; unwrap them here
            if (exception.getCause() instanceof SQLException sqlException) {
                throw sqlException;
            }
            throw exception;
        }
        return guestFlags;
    }

    /**
     * Groups guest flight permissions by region and then by guest UUID.
     */
    private Map<UUID, Map<UUID, Boolean>> loadAllGuestFlight(Connection connection) throws SQLException {
        Map<UUID, Map<UUID, Boolean>> guestFlight = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT protection_id, guest_uuid, allowed FROM " + TABLE_GUEST_FLIGHT);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                UUID regionId = UUID.fromString(resultSet.getString("protection_id"));
                UUID guestId = UUID.fromString(resultSet.getString("guest_uuid"));
                guestFlight.computeIfAbsent(regionId, ignored -> new LinkedHashMap<>()).put(guestId, resultSet.getBoolean("allowed"));
            }
        }
        return guestFlight;
    }

    /**
     * A guest whose inner flag map is empty produces no rows, so after a reload that guest is
     * absent from the guest-flag map. A null Boolean value is stored as false.
     */
    private void replaceGuestFlags(Connection connection, UUID regionId, Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + TABLE_GUEST_FLAGS + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + TABLE_GUEST_FLAGS + " (protection_id, guest_uuid, flag, allowed) VALUES (?, ?, ?, ?)")) {
            for (Map.Entry<UUID, Map<ProtectionFlag, Boolean>> guestEntry : guestFlags.entrySet()) {
                for (Map.Entry<ProtectionFlag, Boolean> flagEntry : guestEntry.getValue().entrySet()) {
                    insert.setString(1, regionId.toString());
                    insert.setString(2, guestEntry.getKey().toString());
                    insert.setString(3, flagEntry.getKey().name());
                    insert.setBoolean(4, Boolean.TRUE.equals(flagEntry.getValue()));
                    insert.addBatch();
                }
            }
            insert.executeBatch();
        }
    }

    /**
     * Stores one flight row per guest, writing a null value as false.
     */
    private void replaceGuestFlight(Connection connection, UUID regionId, Map<UUID, Boolean> guestFlight) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + TABLE_GUEST_FLIGHT + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + TABLE_GUEST_FLIGHT + " (protection_id, guest_uuid, allowed) VALUES (?, ?, ?)")) {
            for (Map.Entry<UUID, Boolean> entry : guestFlight.entrySet()) {
                insert.setString(1, regionId.toString());
                insert.setString(2, entry.getKey().toString());
                insert.setBoolean(3, Boolean.TRUE.equals(entry.getValue()));
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * Same wrapping pattern as loadAllGuestFlags. Each region's flags go into an EnumMap, and
     * unknown flag names are dropped.
     */
    private Map<UUID, Map<ProtectionFlag, Boolean>> loadAllFlags(Connection connection) throws SQLException {
        Map<UUID, Map<ProtectionFlag, Boolean>> flags = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT protection_id, flag, allowed FROM " + TABLE_FLAGS);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                ProtectionFlag.fromName(resultSet.getString("flag")).ifPresent(flag -> {
                    try {
                        UUID regionId = UUID.fromString(resultSet.getString("protection_id"));
                        flags.computeIfAbsent(regionId, ignored -> new EnumMap<>(ProtectionFlag.class)).put(flag, resultSet.getBoolean("allowed"));
                    } catch (SQLException exception) {
                        throw new IllegalStateException(exception);
                    }
                });
            }
        } catch (IllegalStateException exception) {
            if (exception.getCause() instanceof SQLException sqlException) {
                throw sqlException;
            }
            throw exception;
        }
        return flags;
    }

    /**
     * Flags for one region on the caller's connection. The lambda wraps SQLException, and the
     * catch below unwraps it again.
     */
    private Map<ProtectionFlag, Boolean> loadFlags(Connection connection, UUID regionId) throws SQLException {
        Map<ProtectionFlag, Boolean> flags = new EnumMap<>(ProtectionFlag.class);
        try (PreparedStatement statement = connection.prepareStatement("SELECT flag, allowed FROM " + TABLE_FLAGS + " WHERE protection_id = ?")) {
            statement.setString(1, regionId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    ProtectionFlag.fromName(resultSet.getString("flag")).ifPresent(flag -> {
                        try {
                            flags.put(flag, resultSet.getBoolean("allowed"));
                        } catch (SQLException exception) {
                            throw new IllegalStateException(exception);
                        }
                    });
                }
            }
        } catch (IllegalStateException exception) {
            if (exception.getCause() instanceof SQLException sqlException) {
                throw sqlException;
            }
            throw exception;
        }
        return flags;
    }

    /**
     * Delete-then-insert of the region's flag rows. Flags are stored by enum name, with a null
     * value written as false.
     */
    private void replaceFlags(Connection connection, UUID regionId, Map<ProtectionFlag, Boolean> flags) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + TABLE_FLAGS + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + TABLE_FLAGS + " (protection_id, flag, allowed) VALUES (?, ?, ?)")) {
            for (Map.Entry<ProtectionFlag, Boolean> entry : flags.entrySet()) {
                insert.setString(1, regionId.toString());
                insert.setString(2, entry.getKey().name());
                insert.setBoolean(3, Boolean.TRUE.equals(entry.getValue()));
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * Unknown flag names are dropped. The sets are HashSets, so they have no defined order.
     */
    private Map<UUID, Set<ProtectionFlag>> loadAllUnlockedFlagUpgrades(Connection connection) throws SQLException {
        Map<UUID, Set<ProtectionFlag>> flags = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT protection_id, flag FROM " + TABLE_UNLOCKED_FLAGS);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                ProtectionFlag.fromName(resultSet.getString("flag")).ifPresent(flag -> {
                    try {
                        UUID regionId = UUID.fromString(resultSet.getString("protection_id"));
                        flags.computeIfAbsent(regionId, ignored -> new java.util.HashSet<>()).add(flag);
                    } catch (SQLException exception) {
                        throw new IllegalStateException(exception);
                    }
                });
            }
        } catch (IllegalStateException exception) {
            if (exception.getCause() instanceof SQLException sqlException) {
                throw sqlException;
            }
            throw exception;
        }
        return flags;
    }

    /**
     * A null set is treated as empty, and null entries are skipped rather than written.
     */
    private void replaceUnlockedFlagUpgrades(Connection connection, UUID regionId, Set<ProtectionFlag> flags) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + TABLE_UNLOCKED_FLAGS + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + TABLE_UNLOCKED_FLAGS + " (protection_id, flag) VALUES (?, ?)")) {
            for (ProtectionFlag flag : flags == null ? Set.<ProtectionFlag>of() : flags) {
                if (flag == null) {
                    continue;
                }
                insert.setString(1, regionId.toString());
                insert.setString(2, flag.name());
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    /**
     * The primary key allows at most one home row per region, so put never overwrites an entry.
     */
    private Map<UUID, RegionLocation> loadAllHomes(Connection connection) throws SQLException {
        Map<UUID, RegionLocation> homes = new HashMap<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT protection_id, world, x, y, z, yaw, pitch FROM " + TABLE_HOMES);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                homes.put(UUID.fromString(resultSet.getString("protection_id")), readHome(resultSet));
            }
        }
        return homes;
    }

    private RegionLocation loadHome(Connection connection, UUID regionId) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement("SELECT world, x, y, z, yaw, pitch FROM " + TABLE_HOMES + " WHERE protection_id = ?")) {
            statement.setString(1, regionId.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                // Only the first row is read, and null means the region has no home.
                return resultSet.next() ? readHome(resultSet) : null;
            }
        }
    }

    /**
     * Shared by both home loaders, so both of their SELECTs must include these six column names.
     */
    private RegionLocation readHome(ResultSet resultSet) throws SQLException {
        return new RegionLocation(
            resultSet.getString("world"),
            resultSet.getDouble("x"),
            resultSet.getDouble("y"),
            resultSet.getDouble("z"),
            resultSet.getFloat("yaw"),
            resultSet.getFloat("pitch")
        );
    }

    /**
     * The existing home is always deleted first, which lets a null location mean "remove the
     * home".
     */
    private void replaceHome(Connection connection, UUID regionId, RegionLocation homeLocation) throws SQLException {
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + TABLE_HOMES + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        if (homeLocation == null) {
            return;
        }
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO " + TABLE_HOMES + " (protection_id, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
            insert.setString(1, regionId.toString());
            insert.setString(2, homeLocation.getWorld());
            insert.setDouble(3, homeLocation.getX());
            insert.setDouble(4, homeLocation.getY());
            insert.setDouble(5, homeLocation.getZ());
            insert.setFloat(6, homeLocation.getYaw());
            insert.setFloat(7, homeLocation.getPitch());
            insert.executeUpdate();
        }
    }

    /**
     * Only active rows are candidates, so inactive rows missing from the save are kept. For
     * example, active rows {A,B,C} with expected ids {A,C} batch-delete B, and its children
     * cascade with it.
     */
    private void deleteMissingRegions(Connection connection, Set<UUID> expectedIds) throws SQLException {
        Set<UUID> currentIds = new HashSet<>();
        try (PreparedStatement statement = connection.prepareStatement("SELECT id FROM " + TABLE_REGIONS + " WHERE active = ?")) {
            statement.setBoolean(1, true);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    currentIds.add(UUID.fromString(resultSet.getString("id")));
                }
            }
        }
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM " + TABLE_REGIONS + " WHERE id = ?")) {
            for (UUID currentId : currentIds) {
                if (!expectedIds.contains(currentId)) {
                    delete.setString(1, currentId.toString());
                    delete.addBatch();
                }
            }
            delete.executeBatch();
        }
    }

    /**
     * Requirements for a region to be written: ids, world and a block material must be present,
     * and the radii must be non-negative. The y radius may also be -1, the same value readRegion
     * uses when y_radius is NULL, so -1 passes and -2 fails.
     */
    private boolean isValid(ProtectionRegion region) {
        return region != null
            && region.getId() != null
            && region.getOwnerUuid() != null
            && region.getWorldName() != null
            && !region.getWorldName().isBlank()
            && region.getProtectionBlockMaterial() != null
            && region.getProtectionBlockMaterial().isBlock()
            && region.getRadius() >= 0
            && region.getXRadius() >= 0
            && region.getYRadius() >= -1
            && region.getZRadius() >= 0;
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull, checked immediately after, is what tells a stored
     * 0 apart from a missing value.
     */
    private int nullableInt(ResultSet resultSet, String column, int fallback) throws SQLException {
        int value = resultSet.getInt(column);
        return resultSet.wasNull() ? fallback : value;
    }

    /**
     * Rollback failures are only logged, so the caller goes on to rethrow the original exception
     * rather than this one.
     */
    private void rollback(Connection connection) {
        try {
            connection.rollback();
        } catch (SQLException rollbackException) {
            plugin.getLogger().warning("No se pudo revertir la transacción SQL: " + rollbackException.getMessage());
        }
    }

    /**
     * On SQLite every write runs through SqliteWriteCoordinator.run; on MySQL it runs directly on
     * the calling thread. Reads do not go through this path.
     */
    private void executeWrite(SqliteWriteCoordinator.SqlRunnable runnable) throws SQLException {
        if (databaseType == DatabaseType.SQLITE) {
            SqliteWriteCoordinator.run(runnable);
            return;
        }
        runnable.run();
    }

    /**
     * The two supported backends.
     */
    private enum DatabaseType {
        SQLITE,
        MYSQL;

        /**
         * For example, "MySQL" gives MYSQL, while "sqlite", null or any other string gives SQLITE.
         */
        private static DatabaseType from(String value) {
            if (value != null && value.equalsIgnoreCase("mysql")) {
                return MYSQL;
            }
            return SQLITE;
        }
    }
}
