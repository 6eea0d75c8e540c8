/*
 * Persists protection regions in a relational database reached through a HikariCP pool, using
 * SQLite or MySQL/MariaDB statements chosen from one engine setting. Each region is one row in the
 * main table, and its co-owners, members, guests, guest flags, guest flight permissions, bans,
 * flags, unlocked flag upgrades and home live in child tables keyed by the region id with
 * cascading deletes. Options such as refund, hologram, subzones, merge and chunk claims travel as
 * a small JSON object in extra_data. Reads load whole child tables into maps keyed by region id
 * and assemble each main row through readRegion. Writes upsert the main row first and then delete
 * and reinsert each child set inside one transaction. The constructor builds the pool and creates
 * or migrates the schema before any other call, and the loadFailed flag set by load decides
 * whether a later full save may delete regions absent from its list.
 */
package org.bralevan.axoprotectionblock.region;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.flag.ProtectionFlag;
import org.bralevan.axoprotectionblock.subzone.SubzoneData;
import org.bralevan.axoprotectionblock.util.SqliteWriteCoordinator;
import org.bralevan.libs.hikari.HikariConfig;
import org.bralevan.libs.hikari.HikariDataSource;
import org.bukkit.Material;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Implementación SQL usando HikariCP.
 *
 * <p>Soporta SQLite y MySQL/MariaDB sin que el resto del plugin conozca el motor.
 * Cada región se guarda por-fila; los miembros, co-owners, guests, flags,
 * vuelo de invitados, bans, upgrades y homes se persisten en tablas relacionadas.</p>
 *
 * <p>En modo SQLite, las escrituras pasan por {@link SqliteWriteCoordinator}.</p>
 */
public final class SqlProtectionStorage implements ProtectionStorage {

    // -- Nombres de tabla
    private static final String TABLE_REGIONS = "apb_protections";
    /**
     * Every child table below keys its rows by protection_id, a foreign key to apb_protections(id)
     * declared ON DELETE CASCADE, so deleting a region row also removes its rows in these tables
     * once foreign keys are enforced on the connection.
     */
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
    private final DatabaseType databaseType;
    /**
     * The one pool shared by every read and write; each operation borrows a connection in
     * try-with-resources, so the connection goes back to the pool even when a statement throws.
     * For SQLite the pool holds exactly one connection.
     */
    private final HikariDataSource dataSource;
    /**
     * Set by load: true when the last full load failed, false after a successful one, and false by
     * default before any load has run. save checks it and skips deleting regions missing from its
     * list, so a save that follows a failed load cannot remove rows that were never read. volatile
     * makes a write from one thread visible to reads on another.
     */
    private volatile boolean loadFailed;

    /**
     * Takes the engine name from the configuration and delegates to the three-argument
     * constructor.
     */
    public SqlProtectionStorage(final JavaPlugin plugin, final ConfigManager configManager) {
        this(plugin, configManager, configManager.sqlType());
    }

    /**
     * Order matters here: the engine type must be known before hikariConfig builds the pool
     * settings, and the pool must exist before initializeSchema borrows a connection. If the
     * tables cannot be created, initializeSchema throws IllegalStateException and construction
     * fails, so no instance exists without a verified schema.
     */
    public SqlProtectionStorage(final JavaPlugin plugin, final ConfigManager configManager, final String sqlType) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.databaseType = DatabaseType.from(sqlType);
        this.dataSource = new HikariDataSource(hikariConfig());
        initializeSchema();
        plugin.getLogger().info("Almacenamiento SQL inicializado con " + storageName() + ".");
    }

    // ------------------------------------------------------------------
    // ProtectionStorage API
    // ------------------------------------------------------------------

    @Override
    public List<ProtectionRegion> load() {
        // Runs every read on one borrowed connection. First each child table is read whole into a
        // map keyed by region id, then the active main rows are read and each one is matched to
        // its children by id. Children of inactive regions or of other servers are read too and
        // are simply never looked up. A region with no rows in a child table gets an empty map or
        // set, and one with no home row gets null.
        try (final Connection connection = dataSource.getConnection()) {
            final Map<UUID, Map<UUID, String>> coOwnersByRegion = loadAllNamedPlayers(connection, TABLE_COOWNERS, "coowner_uuid", "coowner_name");
            final Map<UUID, Map<UUID, String>> membersByRegion = loadAllMembers(connection);
            final Map<UUID, Map<UUID, String>> guestsByRegion = loadAllNamedPlayers(connection, TABLE_GUESTS, "guest_uuid", "guest_name");
            final Map<UUID, Map<UUID, Map<ProtectionFlag, Boolean>>> guestFlagsByRegion = loadAllGuestFlags(connection);
            final Map<UUID, Map<UUID, Boolean>> guestFlightByRegion = loadAllGuestFlight(connection);
            final Map<UUID, Map<UUID, String>> bannedByRegion = loadAllNamedPlayers(connection, TABLE_BANS, "banned_uuid", "banned_name");
            final Map<UUID, Map<ProtectionFlag, Boolean>> flagsByRegion = loadAllFlags(connection);
            final Map<UUID, Set<ProtectionFlag>> unlockedByRegion = loadAllUnlockedFlagUpgrades(connection);
            final Map<UUID, RegionLocation> homesByRegion = loadAllHomes(connection);

            // With network.enabled true, only rows stamped with this server's id or with no server
            // id are loaded; with it false every active row is loaded whatever its server_id
            // holds.
            final boolean multiServerEnabled = configManager.config().getBoolean("network.enabled", false);
            final String currentServerId = currentServerId();
            // The two query texts differ only in the server_id condition, which is why the second
            // parameter is bound only in multi-server mode. Both column lists must keep every name
            // that readRegion reads by label.
            final String query = multiServerEnabled
                ? """
                    SELECT id, owner_uuid, owner_name, name, world, protector_x, protector_y, protector_z,
                           min_x, min_y, min_z, max_x, max_y, max_z, radius, x_radius, y_radius, z_radius, protection_block_material,
                           protection_block_type, created_at, last_activity, active, hidden, flight_enabled,
                           enter_message, leave_message, enter_message_enabled, leave_message_enabled, server_id, extra_data
                      FROM %s
                     WHERE active = ? AND (server_id = ? OR server_id IS NULL)
                    """.formatted(TABLE_REGIONS)
                : """
                    SELECT id, owner_uuid, owner_name, name, world, protector_x, protector_y, protector_z,
                           min_x, min_y, min_z, max_x, max_y, max_z, radius, x_radius, y_radius, z_radius, protection_block_material,
                           protection_block_type, created_at, last_activity, active, hidden, flight_enabled,
                           enter_message, leave_message, enter_message_enabled, leave_message_enabled, server_id, extra_data
                      FROM %s
                     WHERE active = ?
                    """.formatted(TABLE_REGIONS);

            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                // Only rows whose active column is true are returned; inactive rows stay in the
                // table but are never turned into regions by this method.
                statement.setBoolean(1, true);
                if (multiServerEnabled) {
                    statement.setString(2, currentServerId);
                }
                try (final ResultSet resultSet = statement.executeQuery()) {
                    final List<ProtectionRegion> regions = new ArrayList<>();
                    while (resultSet.next()) {
                        // A malformed id makes UUID.fromString throw IllegalArgumentException,
                        // which the outer catch handles like an SQL failure, so a single bad row
                        // makes the whole load return an empty list and mark loadFailed.
                        final UUID id = UUID.fromString(resultSet.getString("id"));
                        final ProtectionRegion region = readRegion(resultSet,
                            coOwnersByRegion.getOrDefault(id, Map.of()),
                            membersByRegion.getOrDefault(id, Map.of()),
                            guestsByRegion.getOrDefault(id, Map.of()),
                            guestFlagsByRegion.getOrDefault(id, Map.of()),
                            guestFlightByRegion.getOrDefault(id, Map.of()),
                            bannedByRegion.getOrDefault(id, Map.of()),
                            unlockedByRegion.getOrDefault(id, Set.of()),
                            flagsByRegion.getOrDefault(id, Map.of()),
                            homesByRegion.get(id));
                        regions.add(region);
                    }
                    // A successful load clears loadFailed, which allows later full saves to delete
                    // regions that are no longer in memory.
                    loadFailed = false;
                    plugin.getLogger().info("Protecciones cargadas desde SQL: " + regions.size());
                    return regions;
                }
            }
        } catch (final SQLException | IllegalArgumentException exception) {
            // Failure returns an empty list instead of throwing; setting loadFailed stops a
            // following save of that empty list from deleting every stored region.
            loadFailed = true;
            plugin.getLogger().severe("No se pudieron cargar las protecciones desde SQL: " + exception.getMessage());
            return List.of();
        }
    }

    @Override
    public void save(final List<ProtectionRegion> regions) {
        // A null list is treated as empty; with loadFailed false, the deletion step then finds no
        // id to keep and removes every active region in scope.
        final List<ProtectionRegion> safeRegions = regions == null ? List.of() : regions;
        try {
            // The whole batch runs on one connection with auto-commit off, so every upsert, child
            // replacement and deletion either commits together or is rolled back together.
            executeWrite(() -> {
                try (final Connection connection = dataSource.getConnection()) {
                    connection.setAutoCommit(false);
                    try {
                        final Set<UUID> ids = new HashSet<>();
                        // 1. Upsert main regions first and collect their IDs
                        for (final ProtectionRegion region : safeRegions) {
                            // An invalid region is not written, but its id is still added to ids
                            // so the deletion step leaves its existing row alone. A null region,
                            // or one without an id, cannot be kept this way.
                            if (!isValid(region)) {
                                plugin.getLogger().warning("Protección ignorada al guardar en SQL por datos inválidos.");
                                if (region != null && region.getId() != null) ids.add(region.getId());
                                continue;
                            }
                            ids.add(region.getId());
                            // The main row must be written before its children because every child
                            // table's foreign key requires the region id to exist already.
                            upsertRegion(connection, region);

                            // 2. Upsert all sub-tables while protections exist (Foreign Key OK)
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
                        
                        // 3. Delete removed protections (cascades to their child sub-tables)
                        if (!loadFailed) {
                            deleteMissingRegions(connection, ids);
                        }

                        // None of the writes above become visible to other connections until this
                        // commit succeeds.
                        connection.commit();
                    } catch (final SQLException exception) {
                        // A failed rollback is only logged, so the SQLException that is rethrown
                        // is always the original write error.
                        rollback(connection);
                        throw exception;
                    } finally {
                        // Runs whether the transaction committed or failed, so the connection is
                        // handed back with auto-commit on, which single-statement writers such as
                        // saveMembers expect.
                        connection.setAutoCommit(true);
                    }
                }
            });
            // Logged at fine level; the count is the size of the list passed in, including regions
            // skipped as invalid.
            plugin.getLogger().fine("Protecciones guardadas en SQL: " + safeRegions.size());
        } catch (final SQLException exception) {
            // Write failures are logged and not rethrown, so a caller of save cannot tell from the
            // method whether the data reached the database.
            plugin.getLogger().severe("No se pudieron guardar las protecciones en SQL: " + exception.getMessage());
        }
    }

    @Override
    public void saveRegion(final ProtectionRegion region) {
        // Saving and updating share one path because the main-row write is an upsert: a new id is
        // inserted and an existing id is overwritten.
        updateRegion(region);
    }

    @Override
    public void updateRegion(final ProtectionRegion region) {
        try {
            // Calls the strict variant and turns both its IllegalArgumentException for invalid
            // data and its IllegalStateException for a failed write into one severe log entry.
            saveRegionStrict(region);
        } catch (final RuntimeException exception) {
            plugin.getLogger().severe("No se pudo actualizar la protección " + (region == null ? "null" : region.getId()) + " en SQL: " + exception.getMessage());
        }
    }

    /**
     * Versión {@code strict} de {@link #updateRegion(ProtectionRegion)}: si la
     * escritura falla, lanza {@link IllegalStateException} en lugar de tragarse
     * el error.
     *
     * @param region la región a persistir
     * @throws IllegalArgumentException si la región no es válida
     * @throws IllegalStateException si la escritura SQL no se completó
     */
    public void saveRegionStrict(final ProtectionRegion region) {
        // Validation happens before any connection is borrowed, so invalid input never opens a
        // transaction or touches the pool.
        if (!isValid(region)) {
            throw new IllegalArgumentException("datos inválidos");
        }
        try {
            // Same per-region steps as save, in the same order and inside one transaction, but
            // without the deletion step, so no other region's rows are touched.
            executeWrite(() -> {
                try (final Connection connection = dataSource.getConnection()) {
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
                    } catch (final SQLException exception) {
                        rollback(connection);
                        throw exception;
                    } finally {
                        connection.setAutoCommit(true);
                    }
                }
            });
        } catch (final SQLException exception) {
            // The checked SQLException is wrapped so callers that must react to a failed write get
            // an unchecked exception with the original as its cause.
            throw new IllegalStateException(exception.getMessage(), exception);
        }
    }

    @Override
    public void deleteRegion(final UUID regionId) {
        // A null id is ignored without borrowing a connection.
        if (regionId == null) return;
        try {
            executeWrite(() -> {
                // A single DELETE in auto-commit mode; the ON DELETE CASCADE clauses remove the
                // region's child rows, and an id with no row simply deletes nothing.
                try (final Connection connection = dataSource.getConnection();
                     final PreparedStatement statement = connection.prepareStatement(
                         "DELETE FROM " + TABLE_REGIONS + " WHERE id = ?")) {
                    statement.setString(1, regionId.toString());
                    statement.executeUpdate();
                }
            });
        } catch (final SQLException exception) {
            plugin.getLogger().severe("No se pudo eliminar la protección " + regionId + " de SQL: " + exception.getMessage());
        }
    }

    @Override
    public Set<UUID> regionIds() {
        final Set<UUID> ids = new HashSet<>();
        // Returns every stored id regardless of the active flag or server_id, unlike load. If
        // reading fails part way, the ids read before the failure are still returned and the error
        // is logged only as a warning.
        try (final Connection connection = dataSource.getConnection();
             final PreparedStatement statement = connection.prepareStatement("SELECT id FROM " + TABLE_REGIONS);
             final ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                ids.add(UUID.fromString(resultSet.getString("id")));
            }
        } catch (final SQLException | IllegalArgumentException exception) {
            plugin.getLogger().warning("No se pudieron leer los IDs de protecciones SQL: " + exception.getMessage());
        }
        return ids;
    }

    @Override
    public Map<UUID, String> loadMembers(final UUID regionId) {
        // Reads only the members table for one region, in the order the engine returns rows,
        // without checking that the region row itself exists.
        if (regionId == null) return Map.of();
        try (final Connection connection = dataSource.getConnection()) {
            return loadMembers(connection, regionId);
        } catch (final SQLException exception) {
            plugin.getLogger().warning("No se pudieron cargar miembros de " + regionId + ": " + exception.getMessage());
            return Map.of();
        }
    }

    @Override
    public void saveMembers(final UUID regionId, final Map<UUID, String> members) {
        try {
            executeWrite(() -> {
                try (final Connection connection = dataSource.getConnection()) {
                    // Unlike save, this runs without an explicit transaction, so the delete and
                    // the batch insert inside replaceMembers are committed separately. A null map
                    // clears every member of the region.
                    replaceMembers(connection, regionId, members == null ? Map.of() : members);
                }
            });
        } catch (final SQLException exception) {
            plugin.getLogger().warning("No se pudieron guardar miembros de " + regionId + ": " + exception.getMessage());
        }
    }

    @Override
    public Map<ProtectionFlag, Boolean> loadFlags(final UUID regionId) {
        // Reads one region's configured flags; rows whose flag name is not recognised are skipped
        // by the helper.
        if (regionId == null) return Map.of();
        try (final Connection connection = dataSource.getConnection()) {
            return loadFlags(connection, regionId);
        } catch (final SQLException exception) {
            plugin.getLogger().warning("No se pudieron cargar flags de " + regionId + ": " + exception.getMessage());
            return Map.of();
        }
    }

    @Override
    public void saveFlags(final UUID regionId, final Map<ProtectionFlag, Boolean> flags) {
        try {
            executeWrite(() -> {
                try (final Connection connection = dataSource.getConnection()) {
                    // Same auto-commit pattern as saveMembers; a null map removes every flag row
                    // of the region, and inserting needs the region row to exist because of the
                    // foreign key.
                    replaceFlags(connection, regionId, flags == null ? Map.of() : flags);
                }
            });
        } catch (final SQLException exception) {
            plugin.getLogger().warning("No se pudieron guardar flags de " + regionId + ": " + exception.getMessage());
        }
    }

    @Override
    public RegionLocation loadHome(final UUID regionId) {
        // null is returned for a null id, for a region without a home row and for a read error
        // alike, so callers cannot tell these cases apart.
        if (regionId == null) return null;
        try (final Connection connection = dataSource.getConnection()) {
            return loadHome(connection, regionId);
        } catch (final SQLException exception) {
            plugin.getLogger().warning("No se pudo cargar home de " + regionId + ": " + exception.getMessage());
            return null;
        }
    }

    @Override
    public void saveHome(final UUID regionId, final RegionLocation homeLocation) {
        try {
            executeWrite(() -> {
                try (final Connection connection = dataSource.getConnection()) {
                    // A null location deletes the stored home and inserts nothing in its place.
                    replaceHome(connection, regionId, homeLocation);
                }
            });
        } catch (final SQLException exception) {
            plugin.getLogger().warning("No se pudo guardar home de " + regionId + ": " + exception.getMessage());
        }
    }

    @Override
    public String storageName() {
        // Only SQLITE is named explicitly; every other engine type reports MySQL/MariaDB.
        return databaseType == DatabaseType.SQLITE ? "SQLite" : "MySQL/MariaDB";
    }

    @Override
    public void close() {
        // Closes the pool and all its connections; every other method borrows from this pool, so
        // none of them can be used afterwards.
        dataSource.close();
        plugin.getLogger().info("Pool SQL cerrado.");
    }

    // ------------------------------------------------------------------
    // HikariCP config
    // ------------------------------------------------------------------

    private HikariConfig hikariConfig() {
        // Builds the pool settings from the configuration: the three timeouts apply to both
        // engines, while pool size, URL, driver and driver properties depend on databaseType. The
        // pool name becomes AxoProtectionBlock-sqlite or AxoProtectionBlock-mysql.
        final HikariConfig hikari = new HikariConfig();
        hikari.setPoolName("AxoProtectionBlock-" + databaseType.name().toLowerCase(Locale.ROOT));
        hikari.setConnectionTimeout(configManager.sqlConnectionTimeoutMs());
        hikari.setIdleTimeout(configManager.sqlIdleTimeoutMs());
        hikari.setMaxLifetime(configManager.sqlMaxLifetimeMs());

        if (databaseType == DatabaseType.SQLITE) {
            // SQLite: 1 conexión (escrituras serializadas) + WAL + busy_timeout
            hikari.setMaximumPoolSize(1);
            // With one connection and one idle, every SQLite read and write uses that same
            // connection; while one operation holds it, any other getConnection call waits, up to
            // the configured connection timeout.
            hikari.setMinimumIdle(1);
            final File folder = new File(plugin.getDataFolder(), "storage");
            // Failing to create the folder only logs a warning, and pool setup continues with the
            // path below.
            if (!folder.exists() && !folder.mkdirs()) {
                plugin.getLogger().warning("No se pudo crear la carpeta storage.");
            }
            final File file = new File(folder, "protections.db");
            // The database file is storage/protections.db inside the plugin data folder, passed to
            // the driver as an absolute path.
            hikari.setJdbcUrl("jdbc:sqlite:" + file.getAbsolutePath());
            hikari.setDriverClassName("org.sqlite.JDBC");
            // Pragmas de la conexión SQLite
            hikari.setConnectionInitSql("PRAGMA foreign_keys = ON");
            // SQLite leaves foreign keys off on each new connection, so the init SQL above, run
            // for every connection the pool opens, is what makes the ON DELETE CASCADE clauses
            // work. The driver properties here select WAL journaling, which lets reads proceed
            // while a write is in progress, NORMAL synchronous mode, and a busy_timeout that waits
            // up to 10000 milliseconds for a lock before failing.
            hikari.addDataSourceProperty("journal_mode", "WAL");
            hikari.addDataSourceProperty("synchronous", "NORMAL");
            hikari.addDataSourceProperty("busy_timeout", "10000");
        } else {
            hikari.setMaximumPoolSize(configManager.sqlMaximumPoolSize());
            // Minimum idle is capped at the pool size; for example minimum idle 10 with a maximum
            // pool size of 4 gives 4.
            hikari.setMinimumIdle(Math.min(configManager.sqlMinimumIdle(), configManager.sqlMaximumPoolSize()));
            // The URL is built from configured host, port and database and fixes the session time
            // zone to UTC and the character encoding to UTF-8.
            hikari.setJdbcUrl("jdbc:mysql://" + configManager.sqlHost() + ":" + configManager.sqlPort()
                + "/" + configManager.sqlDatabase()
                + "?serverTimezone=UTC&characterEncoding=utf8");
            hikari.setDriverClassName("com.mysql.cj.jdbc.Driver");
            hikari.setUsername(configManager.sqlUsername());
            hikari.setPassword(configManager.sqlPassword());
            // Caché de sentencias preparadas en MySQL
            hikari.addDataSourceProperty("cachePrepStmts", "true");
            // Enables the MySQL driver's client-side prepared statement cache, holding up to 250
            // statements of at most 2048 characters each; the statement texts built in this class
            // repeat on every save.
            hikari.addDataSourceProperty("prepStmtCacheSize", "250");
            hikari.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        }
        return hikari;
    }

    private void initializeSchema() {
        // Compatible with SQLite and MySQL/MariaDB only (no PostgreSQL types).
        try (final Connection connection = dataSource.getConnection();
             final Statement statement = connection.createStatement()) {
            // Creates the main table first because every child table's foreign key references it.
            // radius is NOT NULL while the per-axis radii are nullable, which readRegion relies on
            // to fill in values for older rows. This definition has no server_id column; that
            // column only appears through the migration below, so a fresh table gains it by ALTER
            // TABLE.
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS apb_protections (
                    id VARCHAR(36) PRIMARY KEY,
                    owner_uuid VARCHAR(36) NOT NULL,
                    owner_name VARCHAR(64) NOT NULL,
                    name VARCHAR(64) NOT NULL,
                    world VARCHAR(128) NOT NULL,
                    protector_x INT NOT NULL,
                    protector_y INT NOT NULL,
                    protector_z INT NOT NULL,
                    min_x INT NOT NULL,
                    min_y INT NOT NULL,
                    min_z INT NOT NULL,
                    max_x INT NOT NULL,
                    max_y INT NOT NULL,
                    max_z INT NOT NULL,
                    radius INT NOT NULL,
                    x_radius INT,
                    y_radius INT,
                    z_radius INT,
                    protection_block_material VARCHAR(64) NOT NULL,
                    protection_block_type VARCHAR(128),
                    created_at BIGINT NOT NULL,
                    last_activity BIGINT NOT NULL,
                    active BOOLEAN NOT NULL DEFAULT 1,
                    hidden BOOLEAN NOT NULL DEFAULT 0,
                    flight_enabled BOOLEAN NOT NULL DEFAULT 0,
                    enter_message TEXT,
                    leave_message TEXT,
                    enter_message_enabled BOOLEAN NOT NULL DEFAULT 1,
                    leave_message_enabled BOOLEAN NOT NULL DEFAULT 1,
                    extra_data TEXT
                )
                """);
            // Migraciones idempotentes: añade columnas si no existen
            addColumnIfMissing(statement, TABLE_REGIONS, "hidden BOOLEAN NOT NULL DEFAULT 0");
            // Each ALTER fails harmlessly when its column already exists, which on a freshly
            // created table is every column here except server_id.
            addColumnIfMissing(statement, TABLE_REGIONS, "flight_enabled BOOLEAN NOT NULL DEFAULT 0");
            addColumnIfMissing(statement, TABLE_REGIONS, "x_radius INT");
            addColumnIfMissing(statement, TABLE_REGIONS, "y_radius INT");
            addColumnIfMissing(statement, TABLE_REGIONS, "z_radius INT");
            addColumnIfMissing(statement, TABLE_REGIONS, "enter_message_enabled BOOLEAN NOT NULL DEFAULT 1");
            addColumnIfMissing(statement, TABLE_REGIONS, "leave_message_enabled BOOLEAN NOT NULL DEFAULT 1");
            // Rows written before this column existed keep NULL, which load and
            // deleteMissingRegions treat as belonging to the current server.
            addColumnIfMissing(statement, TABLE_REGIONS, "server_id VARCHAR(64) DEFAULT NULL");
            addColumnIfMissing(statement, TABLE_REGIONS, "extra_data TEXT");

            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS apb_protection_coowners (
                    protection_id VARCHAR(36) NOT NULL,
                    coowner_uuid VARCHAR(36) NOT NULL,
                    coowner_name VARCHAR(64) NOT NULL,
                    PRIMARY KEY (protection_id, coowner_uuid),
                    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE
                )
                """);
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS apb_protection_members (
                    protection_id VARCHAR(36) NOT NULL,
                    member_uuid VARCHAR(36) NOT NULL,
                    member_name VARCHAR(64) NOT NULL,
                    PRIMARY KEY (protection_id, member_uuid),
                    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE
                )
                """);
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS apb_protection_guests (
                    protection_id VARCHAR(36) NOT NULL,
                    guest_uuid VARCHAR(36) NOT NULL,
                    guest_name VARCHAR(64) NOT NULL,
                    PRIMARY KEY (protection_id, guest_uuid),
                    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE
                )
                """);
            // The three-part key allows exactly one allowed value per region, guest and flag.
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS apb_protection_guest_flags (
                    protection_id VARCHAR(36) NOT NULL,
                    guest_uuid VARCHAR(36) NOT NULL,
                    flag VARCHAR(64) NOT NULL,
                    allowed BOOLEAN NOT NULL,
                    PRIMARY KEY (protection_id, guest_uuid, flag),
                    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE
                )
                """);
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS apb_protection_guest_flight (
                    protection_id VARCHAR(36) NOT NULL,
                    guest_uuid VARCHAR(36) NOT NULL,
                    allowed BOOLEAN NOT NULL,
                    PRIMARY KEY (protection_id, guest_uuid),
                    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE
                )
                """);
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS apb_protection_bans (
                    protection_id VARCHAR(36) NOT NULL,
                    banned_uuid VARCHAR(36) NOT NULL,
                    banned_name VARCHAR(64) NOT NULL,
                    PRIMARY KEY (protection_id, banned_uuid),
                    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE
                )
                """);
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS apb_protection_flags (
                    protection_id VARCHAR(36) NOT NULL,
                    flag VARCHAR(64) NOT NULL,
                    allowed BOOLEAN NOT NULL,
                    PRIMARY KEY (protection_id, flag),
                    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE
                )
                """);
            // Holds only flag names; the presence of a row is what marks that flag upgrade as
            // unlocked for the region.
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS apb_protection_unlocked_flags (
                    protection_id VARCHAR(36) NOT NULL,
                    flag VARCHAR(64) NOT NULL,
                    PRIMARY KEY (protection_id, flag),
                    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE
                )
                """);
            // protection_id is the primary key here, so a region has at most one home, which is
            // why replaceHome deletes before inserting.
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS apb_protection_homes (
                    protection_id VARCHAR(36) PRIMARY KEY,
                    world VARCHAR(128) NOT NULL,
                    x DOUBLE NOT NULL,
                    y DOUBLE NOT NULL,
                    z DOUBLE NOT NULL,
                    yaw FLOAT NOT NULL,
                    pitch FLOAT NOT NULL,
                    FOREIGN KEY (protection_id) REFERENCES apb_protections(id) ON DELETE CASCADE
                )
                """);

            // Índices útiles (idempotentes con IF NOT EXISTS cuando es posible)
            createIndex(statement, "idx_apb_protections_owner",
                "apb_protections", "owner_uuid");
            // Composite index over the world and the protection block coordinates, alongside the
            // owner index above.
            createIndex(statement, "idx_apb_protections_world_block",
                "apb_protections", "world, protector_x, protector_y, protector_z");
            // Index on server_id, the column filtered in the multi-server branches of load and
            // deleteMissingRegions.
            createIndex(statement, "idx_apb_protections_server",
                "apb_protections", "server_id");

            plugin.getLogger().info("Tablas SQL de protecciones verificadas.");
        } catch (final SQLException exception) {
            // Schema failure is rethrown unchecked, so the constructor cannot complete and no
            // instance is created.
            throw new IllegalStateException("No se pudieron crear las tablas SQL: " + exception.getMessage(), exception);
        }
    }

    private void createIndex(final Statement statement, final String indexName, final String table, final String columns) {
        try {
            // SQLite accepts IF NOT EXISTS for indexes, so repeated startups are no-ops; the MySQL
            // branch issues a plain CREATE INDEX and relies on the catch below, since an existing
            // index makes MySQL report a duplicate key name.
            if (databaseType == DatabaseType.SQLITE) {
                statement.executeUpdate("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table + " (" + columns + ")");
            } else {
                // MySQL: usamos CREATE INDEX y silenciamos errores duplicados
                statement.executeUpdate("CREATE INDEX " + indexName + " ON " + table + " (" + columns + ")");
            }
        } catch (final SQLException exception) {
            // Si el índice ya existe, ignoramos
            if (!exception.getMessage().toLowerCase(Locale.ROOT).contains("duplicate")) {
                // Any other failure is logged only at fine level and schema setup continues
                // without that index.
                plugin.getLogger().fine("Índice SQL no creado (" + indexName + "): " + exception.getMessage());
            }
        }
    }

    private void addColumnIfMissing(final Statement statement, final String table, final String columnDefinition) {
        try {
            // Detection relies on the error text rather than a catalog query: SQLite and MySQL
            // both report an existing column with a message containing duplicate, so those errors
            // stay silent.
            statement.executeUpdate("ALTER TABLE " + table + " ADD COLUMN " + columnDefinition);
        } catch (final SQLException exception) {
            // Columna ya existe (o tabla recién creada con la columna incluida)
            final String message = exception.getMessage() == null ? "" : exception.getMessage().toLowerCase(Locale.ROOT);
            if (!message.contains("duplicate") && !message.contains("exists")) {
                // Other errors are logged at fine level and not rethrown, so schema setup
                // continues with the remaining steps.
                plugin.getLogger().fine("Columna SQL no agregada (" + table + "." + columnDefinition + "): " + exception.getMessage());
            }
        }
    }

    // ------------------------------------------------------------------
    // Read helpers
    // ------------------------------------------------------------------

    private ProtectionRegion readRegion(final ResultSet resultSet,
                                        final Map<UUID, String> coOwners,
                                        final Map<UUID, String> members,
                                        final Map<UUID, String> guests,
                                        final Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags,
                                        final Map<UUID, Boolean> guestFlight,
                                        final Map<UUID, String> bannedPlayers,
                                        final Set<ProtectionFlag> unlockedFlagUpgrades,
                                        final Map<ProtectionFlag, Boolean> flags,
                                        final RegionLocation homeLocation) throws SQLException {
        // Unknown names and non-block materials fall back to the configured protection block
        // material, so such a row still loads with a block material that isValid accepts.
        Material protectionBlockMaterial = Material.matchMaterial(resultSet.getString("protection_block_material"));
        if (protectionBlockMaterial == null || !protectionBlockMaterial.isBlock()) {
            protectionBlockMaterial = configManager.protectionBlockMaterial();
        }

        // Per-axis radii fall back step by step for rows stored before those columns had values: x
        // takes the legacy radius, y takes -1, and z takes the resolved x. For radius 12 with all
        // three NULL the region gets 12, -1, 12; with x_radius 5 and the other two NULL it gets 5,
        // -1, 5. The legacy radius itself is not passed on.
        final int legacyRadius = resultSet.getInt("radius");
        final int xRadius = nullableInt(resultSet, "x_radius", legacyRadius);
        final int yRadius = nullableInt(resultSet, "y_radius", -1);
        final int zRadius = nullableInt(resultSet, "z_radius", xRadius);

        // The same extra_data text is parsed separately by each reader below; null or blank text
        // gives every reader its default.
        final String extraData = resultSet.getString("extra_data");

        // Arguments follow the main table's columns, with the child collections the caller looked
        // up for this id placed between the flags and the name.
        final ProtectionRegion region = new ProtectionRegion(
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
            protectionBlockMaterial,
            resultSet.getString("protection_block_type"),
            resultSet.getString("enter_message"),
            resultSet.getString("leave_message")
        );
        // Applied after construction because the constructor takes the message texts but not their
        // enabled switches.
        region.loadMessageSettings(
            resultSet.getBoolean("enter_message_enabled"),
            resultSet.getBoolean("leave_message_enabled")
        );
        // Flag de reembolso persistido en extra_data (JSON ligero)
        region.setRefunded(readRefunded(extraData));
        // Defaults when a key is absent: not refunded, hologram enabled, no subzones, and merge
        // settings left as the constructor set them.
        region.setHologramEnabled(readHologramEnabled(extraData));
        region.setSubzones(readSubzones(extraData));
        readMerge(region, extraData);
        // Cargar server_id si está presente (multi-server)
        try {
            // A NULL or blank server_id keeps the region's own default value instead of
            // overwriting it with an empty string.
            final String sId = resultSet.getString("server_id");
            if (sId != null && !sId.isBlank()) {
                region.setServerId(sId);
            }
        } catch (final SQLException ignored) {
            // Columna no disponible; se conserva el server_id por defecto de la región
        }
        // Chunks are loaded only when some were stored, together with the Bukkit world looked up
        // by the region's world name, which is null when no world with that name is loaded.
        final Set<ProtectionChunk> claimedChunks = readClaimedChunks(extraData);
        if (!claimedChunks.isEmpty()) {
            region.loadClaimedChunks(claimedChunks, plugin.getServer().getWorld(region.getWorldName()));
        }
        return region;
    }

    /**
     * The upsert text depends only on the engine, so the same statement text is prepared for every
     * region.
     */
    private void upsertRegion(final Connection connection, final ProtectionRegion region) throws SQLException {
        try (final PreparedStatement statement = connection.prepareStatement(upsertRegionSql())) {
            bindRegion(statement, region);
            statement.executeUpdate();
        }
    }

    private String upsertRegionSql() {
        // The column list, the 31 placeholders and the bind order in bindRegion must match one to
        // one; adding a column means changing all three plus both update clauses. Newlines are
        // replaced by spaces so the list fits inside a single-line statement.
        final String columns = """
            id, owner_uuid, owner_name, name, world, protector_x, protector_y, protector_z,
            min_x, min_y, min_z, max_x, max_y, max_z, radius, x_radius, y_radius, z_radius, protection_block_material,
            protection_block_type, created_at, last_activity, active, hidden, flight_enabled,
            enter_message, leave_message, enter_message_enabled, leave_message_enabled, server_id, extra_data
            """.replace("\n", " ").trim();
        final String placeholders = "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?";
        // SQLite form: ON CONFLICT(id) DO UPDATE refers to the proposed row as excluded. The
        // existing row is updated in place rather than deleted, so no cascade removes its
        // children.
        if (databaseType == DatabaseType.SQLITE) {
            return "INSERT INTO " + TABLE_REGIONS + " (" + columns + ") VALUES (" + placeholders + ") "
                + "ON CONFLICT(id) DO UPDATE SET "
                + "owner_uuid=excluded.owner_uuid, owner_name=excluded.owner_name, name=excluded.name, world=excluded.world, "
                + "protector_x=excluded.protector_x, protector_y=excluded.protector_y, protector_z=excluded.protector_z, "
                + "min_x=excluded.min_x, min_y=excluded.min_y, min_z=excluded.min_z, "
                + "max_x=excluded.max_x, max_y=excluded.max_y, max_z=excluded.max_z, radius=excluded.radius, "
                + "x_radius=excluded.x_radius, y_radius=excluded.y_radius, z_radius=excluded.z_radius, protection_block_material=excluded.protection_block_material, "
                + "protection_block_type=excluded.protection_block_type, created_at=excluded.created_at, last_activity=excluded.last_activity, "
                + "active=excluded.active, hidden=excluded.hidden, flight_enabled=excluded.flight_enabled, "
                + "enter_message=excluded.enter_message, leave_message=excluded.leave_message, "
                + "enter_message_enabled=excluded.enter_message_enabled, leave_message_enabled=excluded.leave_message_enabled, server_id=excluded.server_id, extra_data=excluded.extra_data";
        }
        // MySQL/MariaDB form of the same upsert, reading the new values with VALUES(column) when
        // the primary key id already exists. Every column except id is overwritten, created_at
        // included.
        return "INSERT INTO " + TABLE_REGIONS + " (" + columns + ") VALUES (" + placeholders + ") "
            + "ON DUPLICATE KEY UPDATE "
            + "owner_uuid=VALUES(owner_uuid), owner_name=VALUES(owner_name), name=VALUES(name), world=VALUES(world), "
            + "protector_x=VALUES(protector_x), protector_y=VALUES(protector_y), protector_z=VALUES(protector_z), "
            + "min_x=VALUES(min_x), min_y=VALUES(min_y), min_z=VALUES(min_z), "
            + "max_x=VALUES(max_x), max_y=VALUES(max_y), max_z=VALUES(max_z), radius=VALUES(radius), "
            + "x_radius=VALUES(x_radius), y_radius=VALUES(y_radius), z_radius=VALUES(z_radius), protection_block_material=VALUES(protection_block_material), "
            + "protection_block_type=VALUES(protection_block_type), created_at=VALUES(created_at), last_activity=VALUES(last_activity), "
            + "active=VALUES(active), hidden=VALUES(hidden), flight_enabled=VALUES(flight_enabled), "
            + "enter_message=VALUES(enter_message), leave_message=VALUES(leave_message), "
            + "enter_message_enabled=VALUES(enter_message_enabled), leave_message_enabled=VALUES(leave_message_enabled), server_id=VALUES(server_id), extra_data=VALUES(extra_data)";
    }

    private void bindRegion(final PreparedStatement statement, final ProtectionRegion region) throws SQLException {
        // Binds in exactly the order of upsertRegionSql's columns, so i reaches 31 at extra_data;
        // reordering any line shifts every later value into the wrong column.
        int i = 1;
        statement.setString(i++, region.getId().toString());
        statement.setString(i++, region.getOwnerUuid().toString());
        statement.setString(i++, region.getOwnerName());
        statement.setString(i++, region.getName());
        statement.setString(i++, region.getWorldName());
        statement.setInt(i++, region.getProtectorX());
        statement.setInt(i++, region.getProtectorY());
        statement.setInt(i++, region.getProtectorZ());
        statement.setInt(i++, region.getMinX());
        statement.setInt(i++, region.getMinY());
        statement.setInt(i++, region.getMinZ());
        statement.setInt(i++, region.getMaxX());
        statement.setInt(i++, region.getMaxY());
        statement.setInt(i++, region.getMaxZ());
        statement.setInt(i++, region.getRadius());
        statement.setInt(i++, region.getXRadius());
        statement.setInt(i++, region.getYRadius());
        statement.setInt(i++, region.getZRadius());
        statement.setString(i++, region.getProtectionBlockMaterial().name());
        // A blank block type id is stored as NULL; the getter must return non-null text because
        // isBlank is called on it.
        statement.setString(i++, region.getProtectionBlockTypeId().isBlank() ? null : region.getProtectionBlockTypeId());
        statement.setLong(i++, region.getCreatedAt());
        statement.setLong(i++, region.getLastActivity());
        statement.setBoolean(i++, region.isActive());
        statement.setBoolean(i++, region.isHidden());
        statement.setBoolean(i++, region.isFlightEnabled());
        statement.setString(i++, region.getEnterMessage());
        statement.setString(i++, region.getLeaveMessage());
        statement.setBoolean(i++, region.isEnterMessageEnabled());
        statement.setBoolean(i++, region.isLeaveMessageEnabled());
        // server_id: configuración del servidor actual si la región no tiene uno asignado
        final String sId = region.getServerId();
        // A region without a server id is stamped with this server's id, for example local when
        // network.server-id is unset, so multi-server loads on this server find it again.
        statement.setString(i++, (sId == null || sId.isBlank()) ? currentServerId() : sId);
        // Options that have no column of their own are serialized by extraData into one JSON
        // string.
        statement.setString(i, extraData(region));
    }

    private boolean readRefunded(final String extraData) {
        // Missing, blank, non-object or unparsable text all mean not refunded; a present non-null
        // value is read with Gson's getAsBoolean, and a value that cannot be read as boolean also
        // yields false through the catch.
        if (extraData == null || extraData.isBlank()) return false;
        try {
            final JsonElement parsed = JsonParser.parseString(extraData);
            if (!parsed.isJsonObject()) return false;
            final JsonElement refunded = parsed.getAsJsonObject().get("refunded");
            return refunded != null && !refunded.isJsonNull() && refunded.getAsBoolean();
        } catch (final RuntimeException ignored) {
            return false;
        }
    }

    private String extraData(final ProtectionRegion region) {
        // Writes only values that differ from the defaults the readers assume, so a region with no
        // refund, hologram on, no subzones, no merge group, auto-merge on and no chunk claim is
        // stored as {}. A refunded region with hologram off becomes
        // {"refunded":true,"hologram_enabled":false}.
        final JsonObject root = new JsonObject();
        if (region.isRefunded()) root.addProperty("refunded", true);
        if (!region.isHologramEnabled()) root.addProperty("hologram_enabled", false);
        // Subzones are stored as a JSON string inside the object rather than as a nested object,
        // which is why readSubzones reads the value with getAsString.
        if (!region.getSubzones().equals(SubzoneData.EMPTY)) root.addProperty("subzones", region.getSubzones().toJson());
        if (region.getMergeGroupId() != null) root.addProperty("merge_group", region.getMergeGroupId().toString());
        if (!region.isAutoMergeEnabled()) root.addProperty("auto_merge", false);
        // Chunk claims go under chunkClaim.chunks as an array of the strings produced by asString,
        // one of the two entry forms readClaimedChunks accepts.
        if (region.isChunkClaim()) {
            final JsonObject chunkClaim = new JsonObject();
            final JsonArray chunks = new JsonArray();
            for (final ProtectionChunk chunk : region.getClaimedChunks()) {
                chunks.add(chunk.asString());
            }
            chunkClaim.add("chunks", chunks);
            root.add("chunkClaim", chunkClaim);
        }
        return root.toString();
    }

    /**
     * Lee el flag {@code hologram_enabled} desde el extra_data JSON.
     * Devuelve true por defecto (la región tiene hologram activo si no se especifica).
     */
    private boolean readHologramEnabled(final String extraData) {
        // A non-object JSON value, an explicit JSON null, or text that fails to parse also keeps
        // the default of true.
        if (extraData == null || extraData.isBlank()) return true;
        try {
            final JsonElement parsed = JsonParser.parseString(extraData);
            if (!parsed.isJsonObject()) return true;
            final JsonElement hologramEnabled = parsed.getAsJsonObject().get("hologram_enabled");
            if (hologramEnabled == null || hologramEnabled.isJsonNull()) return true;
            return hologramEnabled.getAsBoolean();
        } catch (final RuntimeException ignored) {
            return true;
        }
    }

    /** Lee el grupo de merge ({@code merge_group}) y el merge automático ({@code auto_merge}) desde el extra_data JSON. */
    private void readMerge(final ProtectionRegion region, final String extraData) {
        // Each key is applied only when present and non-null, so absent keys keep whatever the
        // region already holds. merge_group must be a UUID string, because UUID.fromString throws
        // IllegalArgumentException for anything else.
        if (extraData == null || extraData.isBlank()) return;
        final JsonElement parsed = JsonParser.parseString(extraData);
        if (!parsed.isJsonObject()) return;
        final JsonElement group = parsed.getAsJsonObject().get("merge_group");
        final JsonElement auto = parsed.getAsJsonObject().get("auto_merge");
        if (group != null && !group.isJsonNull()) region.setMergeGroupId(UUID.fromString(group.getAsString()));
        if (auto != null && !auto.isJsonNull()) region.setAutoMergeEnabled(auto.getAsBoolean());
    }

    private SubzoneData readSubzones(final String extraData) {
        // A missing key, a JSON null or a non-object root gives SubzoneData.EMPTY; otherwise the
        // nested string is handed to SubzoneData.fromJson.
        if (extraData == null || extraData.isBlank()) return SubzoneData.EMPTY;
        final JsonElement parsed = JsonParser.parseString(extraData);
        final JsonElement subzones = parsed.isJsonObject() ? parsed.getAsJsonObject().get("subzones") : null;
        return subzones == null || subzones.isJsonNull() ? SubzoneData.EMPTY : SubzoneData.fromJson(subzones.getAsString());
    }

    private Set<ProtectionChunk> readClaimedChunks(final String extraData) {
        // Accepts two entry forms: a string understood by ProtectionChunk.parse, skipped when
        // parse returns empty, and an object with numeric x and z. Nulls, other shapes and objects
        // lacking a coordinate are skipped one at a time, but any exception while parsing discards
        // the whole list and returns an empty set.
        if (extraData == null || extraData.isBlank()) return Set.of();
        try {
            final JsonElement parsed = JsonParser.parseString(extraData);
            if (!parsed.isJsonObject()) return Set.of();
            final JsonObject root = parsed.getAsJsonObject();
            final JsonObject chunkClaim = root.has("chunkClaim") && root.get("chunkClaim").isJsonObject()
                ? root.getAsJsonObject("chunkClaim") : null;
            if (chunkClaim == null || !chunkClaim.has("chunks") || !chunkClaim.get("chunks").isJsonArray()) return Set.of();
            // A TreeSet keeps chunks in their natural order and drops entries that compare equal,
            // so a chunk listed twice, even in both forms, is kept once.
            final Set<ProtectionChunk> chunks = new TreeSet<>();
            for (final JsonElement element : chunkClaim.getAsJsonArray("chunks")) {
                if (element == null || element.isJsonNull()) continue;
                if (element.isJsonPrimitive()) {
                    ProtectionChunk.parse(element.getAsString()).ifPresent(chunks::add);
                } else if (element.isJsonObject()) {
                    final JsonObject object = element.getAsJsonObject();
                    if (object.has("x") && object.has("z")) {
                        chunks.add(new ProtectionChunk(object.get("x").getAsInt(), object.get("z").getAsInt()));
                    }
                }
            }
            return chunks;
        } catch (final RuntimeException ignored) {
            return Set.of();
        }
    }

    private Map<UUID, Map<UUID, String>> loadAllMembers(final Connection connection) throws SQLException {
        // Groups every member row by region id; the inner LinkedHashMap keeps rows in the order
        // the engine returns them, since no ORDER BY is given. A malformed UUID in any row throws
        // IllegalArgumentException and aborts the caller's whole load.
        final Map<UUID, Map<UUID, String>> result = new HashMap<>();
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT protection_id, member_uuid, member_name FROM " + TABLE_MEMBERS);
             final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                final UUID id = UUID.fromString(rs.getString("protection_id"));
                final UUID player = UUID.fromString(rs.getString("member_uuid"));
                result.computeIfAbsent(id, unused -> new LinkedHashMap<>()).put(player, rs.getString("member_name"));
            }
        }
        return result;
    }

    private Map<UUID, Map<UUID, String>> loadAllNamedPlayers(final Connection connection, final String table,
                                                            final String uuidColumn, final String nameColumn) throws SQLException {
        // Same grouping as loadAllMembers for any table shaped as protection_id plus a player UUID
        // column and a name column. Table and column names are concatenated into the SQL, so
        // callers pass only the constant names defined in this class.
        final Map<UUID, Map<UUID, String>> result = new HashMap<>();
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT protection_id, " + uuidColumn + ", " + nameColumn + " FROM " + table);
             final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                final UUID id = UUID.fromString(rs.getString("protection_id"));
                final UUID player = UUID.fromString(rs.getString(uuidColumn));
                result.computeIfAbsent(id, unused -> new LinkedHashMap<>()).put(player, rs.getString(nameColumn));
            }
        }
        return result;
    }

    private Map<UUID, String> loadMembers(final Connection connection, final UUID regionId) throws SQLException {
        // Per-region variant used by loadMembers and loadRegionById; an id with no rows gives an
        // empty map.
        final Map<UUID, String> members = new LinkedHashMap<>();
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT member_uuid, member_name FROM " + TABLE_MEMBERS + " WHERE protection_id = ?")) {
            ps.setString(1, regionId.toString());
            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    members.put(UUID.fromString(rs.getString("member_uuid")), rs.getString("member_name"));
                }
            }
        }
        return members;
    }

    private void replaceMembers(final Connection connection, final UUID regionId, final Map<UUID, String> members) throws SQLException {
        // Delete then insert: the region's rows are removed first so dropped members disappear,
        // then all current entries go in one batch. Map keys are unique, so the batch never
        // repeats a (protection_id, member_uuid) key. An empty map leaves no rows, and
        // executeBatch with nothing added runs no inserts.
        try (final PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM " + TABLE_MEMBERS + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        try (final PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO " + TABLE_MEMBERS + " (protection_id, member_uuid, member_name) VALUES (?, ?, ?)")) {
            for (final Map.Entry<UUID, String> entry : members.entrySet()) {
                insert.setString(1, regionId.toString());
                insert.setString(2, entry.getKey().toString());
                // The name column is NOT NULL, so a null or blank name is stored as Unknown and is
                // read back as Unknown, not as the original blank value.
                insert.setString(3, entry.getValue() == null || entry.getValue().isBlank() ? "Unknown" : entry.getValue());
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    private void replaceNamedPlayers(final Connection connection, final String table, final String uuidColumn,
                                     final String nameColumn, final UUID regionId,
                                     final Map<UUID, String> players) throws SQLException {
        // Same delete-then-insert pattern for co-owners, guests and bans; the players map must not
        // be null, and callers pass the region's getters directly.
        try (final PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM " + table + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        try (final PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO " + table + " (protection_id, " + uuidColumn + ", " + nameColumn + ") VALUES (?, ?, ?)")) {
            for (final Map.Entry<UUID, String> entry : players.entrySet()) {
                insert.setString(1, regionId.toString());
                insert.setString(2, entry.getKey().toString());
                insert.setString(3, entry.getValue() == null || entry.getValue().isBlank() ? "Unknown" : entry.getValue());
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    private Map<UUID, Map<UUID, Map<ProtectionFlag, Boolean>>> loadAllGuestFlags(final Connection connection) throws SQLException {
        // Builds region id, then guest id, then flag to allowed value. Rows whose flag name
        // ProtectionFlag.fromName does not recognise are skipped, and because the next save
        // rewrites the table from memory, those rows are then removed.
        final Map<UUID, Map<UUID, Map<ProtectionFlag, Boolean>>> result = new HashMap<>();
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT protection_id, guest_uuid, flag, allowed FROM " + TABLE_GUEST_FLAGS);
             final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                final Optional<ProtectionFlag> flag = ProtectionFlag.fromName(rs.getString("flag"));
                flag.ifPresent(f -> {
                    try {
                        final UUID id = UUID.fromString(rs.getString("protection_id"));
                        final UUID guest = UUID.fromString(rs.getString("guest_uuid"));
                        result.computeIfAbsent(id, unused -> new LinkedHashMap<>())
                            .computeIfAbsent(guest, unused -> new EnumMap<>(ProtectionFlag.class))
                            .put(f, rs.getBoolean("allowed"));
                    } catch (final SQLException exception) {
                        // The lambda cannot throw the checked SQLException, so it wraps it in
                        // IllegalStateException for the catch below to unwrap.
                        throw new IllegalStateException(exception);
                    }
                });
            }
        } catch (final IllegalStateException wrapped) {
            // Only an IllegalStateException caused by an SQLException is unwrapped and rethrown as
            // that SQLException; any other IllegalStateException passes through unchanged.
            if (wrapped.getCause() instanceof SQLException sql) throw sql;
            throw wrapped;
        }
        return result;
    }

    private Map<UUID, Map<UUID, Boolean>> loadAllGuestFlight(final Connection connection) throws SQLException {
        // Groups guest flight permissions by region id, keeping each guest's allowed value.
        final Map<UUID, Map<UUID, Boolean>> result = new HashMap<>();
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT protection_id, guest_uuid, allowed FROM " + TABLE_GUEST_FLIGHT);
             final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                final UUID id = UUID.fromString(rs.getString("protection_id"));
                final UUID guest = UUID.fromString(rs.getString("guest_uuid"));
                result.computeIfAbsent(id, unused -> new LinkedHashMap<>()).put(guest, rs.getBoolean("allowed"));
            }
        }
        return result;
    }

    private void replaceGuestFlags(final Connection connection, final UUID regionId,
                                   final Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags) throws SQLException {
        // Writes one row per guest and flag; a guest whose inner map is empty produces no rows, so
        // that guest has no stored flags after the next load.
        try (final PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM " + TABLE_GUEST_FLAGS + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        try (final PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO " + TABLE_GUEST_FLAGS + " (protection_id, guest_uuid, flag, allowed) VALUES (?, ?, ?, ?)")) {
            for (final Map.Entry<UUID, Map<ProtectionFlag, Boolean>> guestEntry : guestFlags.entrySet()) {
                for (final Map.Entry<ProtectionFlag, Boolean> flagEntry : guestEntry.getValue().entrySet()) {
                    insert.setString(1, regionId.toString());
                    insert.setString(2, guestEntry.getKey().toString());
                    insert.setString(3, flagEntry.getKey().name());
                    // Boolean.TRUE.equals turns a null value into false instead of failing on
                    // unboxing, since the allowed column is NOT NULL.
                    insert.setBoolean(4, Boolean.TRUE.equals(flagEntry.getValue()));
                    insert.addBatch();
                }
            }
            insert.executeBatch();
        }
    }

    private void replaceGuestFlight(final Connection connection, final UUID regionId,
                                    final Map<UUID, Boolean> guestFlight) throws SQLException {
        // Same delete-then-insert replacement for the per-guest flight permissions.
        try (final PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM " + TABLE_GUEST_FLIGHT + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        try (final PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO " + TABLE_GUEST_FLIGHT + " (protection_id, guest_uuid, allowed) VALUES (?, ?, ?)")) {
            for (final Map.Entry<UUID, Boolean> entry : guestFlight.entrySet()) {
                insert.setString(1, regionId.toString());
                insert.setString(2, entry.getKey().toString());
                // A guest mapped to null is stored as not allowed.
                insert.setBoolean(3, Boolean.TRUE.equals(entry.getValue()));
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    private Map<UUID, Map<ProtectionFlag, Boolean>> loadAllFlags(final Connection connection) throws SQLException {
        // One EnumMap per region, which iterates flags in enum declaration order; unrecognised
        // flag names are skipped as in loadAllGuestFlags.
        final Map<UUID, Map<ProtectionFlag, Boolean>> result = new HashMap<>();
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT protection_id, flag, allowed FROM " + TABLE_FLAGS);
             final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                final Optional<ProtectionFlag> flag = ProtectionFlag.fromName(rs.getString("flag"));
                flag.ifPresent(f -> {
                    try {
                        final UUID id = UUID.fromString(rs.getString("protection_id"));
                        result.computeIfAbsent(id, unused -> new EnumMap<>(ProtectionFlag.class)).put(f, rs.getBoolean("allowed"));
                    } catch (final SQLException exception) {
                        throw new IllegalStateException(exception);
                    }
                });
            }
        } catch (final IllegalStateException wrapped) {
            if (wrapped.getCause() instanceof SQLException sql) throw sql;
            throw wrapped;
        }
        return result;
    }

    private Map<ProtectionFlag, Boolean> loadFlags(final Connection connection, final UUID regionId) throws SQLException {
        // Per-region flag read used by loadFlags and loadRegionById, with the same skipping of
        // unknown names and the same SQLException unwrapping as the bulk reader.
        final Map<ProtectionFlag, Boolean> flags = new EnumMap<>(ProtectionFlag.class);
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT flag, allowed FROM " + TABLE_FLAGS + " WHERE protection_id = ?")) {
            ps.setString(1, regionId.toString());
            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    final Optional<ProtectionFlag> flag = ProtectionFlag.fromName(rs.getString("flag"));
                    flag.ifPresent(f -> {
                        try {
                            flags.put(f, rs.getBoolean("allowed"));
                        } catch (final SQLException exception) {
                            throw new IllegalStateException(exception);
                        }
                    });
                }
            }
        } catch (final IllegalStateException wrapped) {
            if (wrapped.getCause() instanceof SQLException sql) throw sql;
            throw wrapped;
        }
        return flags;
    }

    private void replaceFlags(final Connection connection, final UUID regionId,
                              final Map<ProtectionFlag, Boolean> flags) throws SQLException {
        // Replaces the region's configured flags with the given map; an empty map leaves the
        // region with no flag rows.
        try (final PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM " + TABLE_FLAGS + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        try (final PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO " + TABLE_FLAGS + " (protection_id, flag, allowed) VALUES (?, ?, ?)")) {
            for (final Map.Entry<ProtectionFlag, Boolean> entry : flags.entrySet()) {
                insert.setString(1, regionId.toString());
                insert.setString(2, entry.getKey().name());
                // An entry mapped to null is stored as allowed false, so it loads back as false
                // rather than as absent.
                insert.setBoolean(3, Boolean.TRUE.equals(entry.getValue()));
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    private Map<UUID, Set<ProtectionFlag>> loadAllUnlockedFlagUpgrades(final Connection connection) throws SQLException {
        // Collects unlocked flag upgrades per region in a HashSet, skipping unrecognised names.
        final Map<UUID, Set<ProtectionFlag>> result = new HashMap<>();
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT protection_id, flag FROM " + TABLE_UNLOCKED_FLAGS);
             final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                final Optional<ProtectionFlag> flag = ProtectionFlag.fromName(rs.getString("flag"));
                flag.ifPresent(f -> {
                    try {
                        final UUID id = UUID.fromString(rs.getString("protection_id"));
                        result.computeIfAbsent(id, unused -> new HashSet<>()).add(f);
                    } catch (final SQLException exception) {
                        throw new IllegalStateException(exception);
                    }
                });
            }
        } catch (final IllegalStateException wrapped) {
            if (wrapped.getCause() instanceof SQLException sql) throw sql;
            throw wrapped;
        }
        return result;
    }

    private void replaceUnlockedFlagUpgrades(final Connection connection, final UUID regionId,
                                             final Set<ProtectionFlag> flags) throws SQLException {
        // Clears the region's unlocked upgrades before writing the current set.
        try (final PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM " + TABLE_UNLOCKED_FLAGS + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        try (final PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO " + TABLE_UNLOCKED_FLAGS + " (protection_id, flag) VALUES (?, ?)")) {
            // Unlike the other replace helpers, this one tolerates a null set and null elements
            // and writes nothing for them.
            for (final ProtectionFlag flag : flags == null ? Set.<ProtectionFlag>of() : flags) {
                if (flag == null) continue;
                insert.setString(1, regionId.toString());
                insert.setString(2, flag.name());
                insert.addBatch();
            }
            insert.executeBatch();
        }
    }

    private Map<UUID, RegionLocation> loadAllHomes(final Connection connection) throws SQLException {
        // The table's primary key allows one home per region, so each put adds a new key and none
        // is overwritten.
        final Map<UUID, RegionLocation> result = new HashMap<>();
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT protection_id, world, x, y, z, yaw, pitch FROM " + TABLE_HOMES);
             final ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.put(UUID.fromString(rs.getString("protection_id")), readHome(rs));
            }
        }
        return result;
    }

    private RegionLocation loadHome(final Connection connection, final UUID regionId) throws SQLException {
        // Returns null when the region has no home row.
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT world, x, y, z, yaw, pitch FROM " + TABLE_HOMES + " WHERE protection_id = ?")) {
            ps.setString(1, regionId.toString());
            try (final ResultSet rs = ps.executeQuery()) {
                return rs.next() ? readHome(rs) : null;
            }
        }
    }

    private RegionLocation readHome(final ResultSet resultSet) throws SQLException {
        // Reads by column label, so it works for both the bulk and the per-region query, which
        // select the same names.
        return new RegionLocation(
            resultSet.getString("world"),
            resultSet.getDouble("x"),
            resultSet.getDouble("y"),
            resultSet.getDouble("z"),
            resultSet.getFloat("yaw"),
            resultSet.getFloat("pitch")
        );
    }

    private void replaceHome(final Connection connection, final UUID regionId, final RegionLocation homeLocation) throws SQLException {
        // Always deletes first, so a null location clears the home; with a location, exactly one
        // row is inserted.
        try (final PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM " + TABLE_HOMES + " WHERE protection_id = ?")) {
            delete.setString(1, regionId.toString());
            delete.executeUpdate();
        }
        // Nothing more to write when the home was removed.
        if (homeLocation == null) return;
        try (final PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO " + TABLE_HOMES + " (protection_id, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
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

    private void deleteMissingRegions(final Connection connection, final Set<UUID> ids) throws SQLException {
        // Reads the active ids in the same scope as load, then batch-deletes each one not in ids.
        // For stored active rows A, B and C and ids {A, C}, only B is deleted, and the cascade
        // removes B's children. Inactive rows, and in multi-server mode rows stamped with another
        // server id, are never candidates, so they survive any saved list.
        final boolean multiServerEnabled = configManager.config().getBoolean("network.enabled", false);
        final String currentServerId = currentServerId();
        final Set<UUID> existing = new HashSet<>();
        final String selectQuery = multiServerEnabled
            ? "SELECT id FROM " + TABLE_REGIONS + " WHERE active = ? AND (server_id = ? OR server_id IS NULL)"
            : "SELECT id FROM " + TABLE_REGIONS + " WHERE active = ?";
        try (final PreparedStatement select = connection.prepareStatement(selectQuery)) {
            select.setBoolean(1, true);
            if (multiServerEnabled) {
                select.setString(2, currentServerId);
            }
            try (final ResultSet resultSet = select.executeQuery()) {
                while (resultSet.next()) {
                    existing.add(UUID.fromString(resultSet.getString("id")));
                }
            }
        }
        // All deletes share one prepared statement and run in one batch inside the caller's
        // transaction, so they commit or roll back together with the upserts.
        try (final PreparedStatement delete = connection.prepareStatement(
            "DELETE FROM " + TABLE_REGIONS + " WHERE id = ?")) {
            for (final UUID existingId : existing) {
                if (ids.contains(existingId)) continue;
                delete.setString(1, existingId.toString());
                delete.addBatch();
            }
            delete.executeBatch();
        }
    }

    @Override
    public List<ProtectionRegion> loadPlayerAccessibleRegions(final UUID playerUuid) {
        // Returns active regions where the player is owner, co-owner or member; guest and ban
        // lists are not consulted, and unlike load no server_id filter is applied. Every child
        // table is still read in full first, so the work grows with the whole database rather than
        // with the number of matching regions.
        if (playerUuid == null) return List.of();
        try (final Connection connection = dataSource.getConnection()) {
            // Cargamos todas las tablas relacionadas en caché (necesario para mapeo de readRegion)
            final Map<UUID, Map<UUID, String>> coOwnersByRegion = loadAllNamedPlayers(connection, TABLE_COOWNERS, "coowner_uuid", "coowner_name");
            final Map<UUID, Map<UUID, String>> membersByRegion = loadAllMembers(connection);
            final Map<UUID, Map<UUID, String>> guestsByRegion = loadAllNamedPlayers(connection, TABLE_GUESTS, "guest_uuid", "guest_name");
            final Map<UUID, Map<UUID, Map<ProtectionFlag, Boolean>>> guestFlagsByRegion = loadAllGuestFlags(connection);
            final Map<UUID, Map<UUID, Boolean>> guestFlightByRegion = loadAllGuestFlight(connection);
            final Map<UUID, Map<UUID, String>> bannedByRegion = loadAllNamedPlayers(connection, TABLE_BANS, "banned_uuid", "banned_name");
            final Map<UUID, Map<ProtectionFlag, Boolean>> flagsByRegion = loadAllFlags(connection);
            final Map<UUID, Set<ProtectionFlag>> unlockedByRegion = loadAllUnlockedFlagUpgrades(connection);
            final Map<UUID, RegionLocation> homesByRegion = loadAllHomes(connection);

            // LEFT JOINs keep regions without co-owners or members so the owner condition can
            // still match, and DISTINCT collapses the repeated rows the joins produce. A region
            // with 2 co-owners and 3 members yields 2 × 3 = 6 joined rows, reduced to one.
            final String query =
                """
                    SELECT DISTINCT p.id, p.owner_uuid, p.owner_name, p.name, p.world, p.protector_x, p.protector_y, p.protector_z,
                           p.min_x, p.min_y, p.min_z, p.max_x, p.max_y, p.max_z, p.radius, p.x_radius, p.y_radius, p.z_radius,
                           p.protection_block_material, p.protection_block_type, p.created_at, p.last_activity, p.active, p.hidden,
                           p.flight_enabled, p.enter_message, p.leave_message, p.enter_message_enabled, p.leave_message_enabled,
                           p.server_id, p.extra_data
                      FROM %s p
                      LEFT JOIN %s co ON p.id = co.protection_id
                      LEFT JOIN %s m ON p.id = m.protection_id
                     WHERE p.active = ?
                       AND (p.owner_uuid = ? OR co.coowner_uuid = ? OR m.member_uuid = ?)
                    """.formatted(TABLE_REGIONS, TABLE_COOWNERS, TABLE_MEMBERS);

            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                // The same player id is bound three times, once for each alternative of the OR
                // condition.
                statement.setBoolean(1, true);
                statement.setString(2, playerUuid.toString());
                statement.setString(3, playerUuid.toString());
                statement.setString(4, playerUuid.toString());
                try (final ResultSet resultSet = statement.executeQuery()) {
                    final List<ProtectionRegion> regions = new ArrayList<>();
                    while (resultSet.next()) {
                        final UUID id = UUID.fromString(resultSet.getString("id"));
                        final ProtectionRegion region = readRegion(resultSet,
                            coOwnersByRegion.getOrDefault(id, Map.of()),
                            membersByRegion.getOrDefault(id, Map.of()),
                            guestsByRegion.getOrDefault(id, Map.of()),
                            guestFlagsByRegion.getOrDefault(id, Map.of()),
                            guestFlightByRegion.getOrDefault(id, Map.of()),
                            bannedByRegion.getOrDefault(id, Map.of()),
                            unlockedByRegion.getOrDefault(id, Set.of()),
                            flagsByRegion.getOrDefault(id, Map.of()),
                            homesByRegion.get(id));
                        regions.add(region);
                    }
                    return regions;
                }
            }
        } catch (final SQLException exception) {
            plugin.getLogger().warning("No se pudieron cargar las regiones del jugador desde SQL: " + exception.getMessage());
            return List.of();
        }
    }

    @Override
    public Optional<ProtectionRegion> loadRegionById(final UUID regionId) {
        // Reads this region's child rows with per-region queries before the main row, then returns
        // the region only when a row with that id exists and is active; server_id is not checked
        // here.
        if (regionId == null) return Optional.empty();
        try (final Connection connection = dataSource.getConnection()) {
            // Cargamos todos los datos secundarios de esta región específica desde SQL
            final Map<UUID, String> coOwners = loadNamedPlayersForRegion(connection, TABLE_COOWNERS, "coowner_uuid", "coowner_name", regionId);
            final Map<UUID, String> members = loadMembers(connection, regionId);
            final Map<UUID, String> guests = loadNamedPlayersForRegion(connection, TABLE_GUESTS, "guest_uuid", "guest_name", regionId);
            final Map<UUID, Map<ProtectionFlag, Boolean>> guestFlags = loadGuestFlagsForRegion(connection, regionId);
            final Map<UUID, Boolean> guestFlight = loadGuestFlightForRegion(connection, regionId);
            final Map<UUID, String> bannedPlayers = loadNamedPlayersForRegion(connection, TABLE_BANS, "banned_uuid", "banned_name", regionId);
            final Map<ProtectionFlag, Boolean> flags = loadFlags(connection, regionId);
            final Set<ProtectionFlag> unlocked = loadUnlockedFlagUpgradesForRegion(connection, regionId);
            final RegionLocation home = loadHome(connection, regionId);

            final String query =
                """
                    SELECT id, owner_uuid, owner_name, name, world, protector_x, protector_y, protector_z,
                           min_x, min_y, min_z, max_x, max_y, max_z, radius, x_radius, y_radius, z_radius,
                           protection_block_material, protection_block_type, created_at, last_activity, active, hidden,
                           flight_enabled, enter_message, leave_message, enter_message_enabled, leave_message_enabled,
                           server_id, extra_data
                      FROM %s
                     WHERE id = ? AND active = ?
                    """.formatted(TABLE_REGIONS);

            try (final PreparedStatement statement = connection.prepareStatement(query)) {
                statement.setString(1, regionId.toString());
                statement.setBoolean(2, true);
                try (final ResultSet rs = statement.executeQuery()) {
                    if (rs.next()) {
                        return Optional.of(readRegion(rs, coOwners, members, guests, guestFlags, guestFlight,
                            bannedPlayers, unlocked, flags, home));
                    }
                }
            }
        } catch (final Exception ignored) {
            // Cualquier error se trata como región no encontrada
        }
        // Missing, inactive and failed lookups all end here as an empty Optional, because the
        // catch above takes every Exception without logging it.
        return Optional.empty();
    }

    private Map<UUID, String> loadNamedPlayersForRegion(final Connection connection, final String table, final String uuidColumn, final String nameColumn, final UUID regionId) throws SQLException {
        // Uses a HashMap, so unlike the bulk readers the player order of the rows is not kept.
        final Map<UUID, String> result = new HashMap<>();
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT " + uuidColumn + ", " + nameColumn + " FROM " + table + " WHERE protection_id = ?")) {
            ps.setString(1, regionId.toString());
            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(UUID.fromString(rs.getString(uuidColumn)), rs.getString(nameColumn));
                }
            }
        }
        return result;
    }

    private Map<UUID, Map<ProtectionFlag, Boolean>> loadGuestFlagsForRegion(final Connection connection, final UUID regionId) throws SQLException {
        // An SQLException inside the lambda is ignored, so that row is skipped and the loop
        // continues; unrecognised flag names are skipped as in the bulk reader.
        final Map<UUID, Map<ProtectionFlag, Boolean>> result = new HashMap<>();
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT guest_uuid, flag, allowed FROM " + TABLE_GUEST_FLAGS + " WHERE protection_id = ?")) {
            ps.setString(1, regionId.toString());
            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Optional<ProtectionFlag> flagOpt = ProtectionFlag.fromName(rs.getString("flag"));
                    flagOpt.ifPresent(flag -> {
                        try {
                            UUID guest = UUID.fromString(rs.getString("guest_uuid"));
                            result.computeIfAbsent(guest, unused -> new EnumMap<>(ProtectionFlag.class)).put(flag, rs.getBoolean("allowed"));
                        } catch (SQLException ignored) {}
                    });
                }
            }
        }
        return result;
    }

    private Map<UUID, Boolean> loadGuestFlightForRegion(final Connection connection, final UUID regionId) throws SQLException {
        // Per-region guest flight read; a malformed guest UUID throws IllegalArgumentException out
        // of this method.
        final Map<UUID, Boolean> result = new HashMap<>();
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT guest_uuid, allowed FROM " + TABLE_GUEST_FLIGHT + " WHERE protection_id = ?")) {
            ps.setString(1, regionId.toString());
            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(UUID.fromString(rs.getString("guest_uuid")), rs.getBoolean("allowed"));
                }
            }
        }
        return result;
    }

    private Set<ProtectionFlag> loadUnlockedFlagUpgradesForRegion(final Connection connection, final UUID regionId) throws SQLException {
        // An EnumSet keeps the flags in enum declaration order and stores each at most once.
        final Set<ProtectionFlag> result = EnumSet.noneOf(ProtectionFlag.class);
        try (final PreparedStatement ps = connection.prepareStatement(
            "SELECT flag FROM " + TABLE_UNLOCKED_FLAGS + " WHERE protection_id = ?")) {
            ps.setString(1, regionId.toString());
            try (final ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ProtectionFlag.fromName(rs.getString("flag")).ifPresent(result::add);
                }
            }
        }
        return result;
    }

    private boolean isValid(final ProtectionRegion region) {
        // Checks id, owner, a non-blank world, a block material and the radii: radius, x and z
        // must be zero or more, and y may also be -1, the same value readRegion substitutes for a
        // NULL y_radius. For example radii 5, -1, 5 pass while 5, -2, 5 fail.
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

    private int nullableInt(final ResultSet resultSet, final String column, final int fallback) throws SQLException {
        // getInt returns 0 for SQL NULL, so wasNull must be checked right after it to tell a
        // stored 0, which is kept, from a missing value, which gives the fallback.
        final int value = resultSet.getInt(column);
        return resultSet.wasNull() ? fallback : value;
    }

    private void rollback(final Connection connection) {
        // Rollback errors are only logged, so callers keep the original exception instead of the
        // rollback failure.
        try {
            connection.rollback();
        } catch (final SQLException rollbackException) {
            plugin.getLogger().warning("No se pudo revertir la transacción SQL: " + rollbackException.getMessage());
        }
    }

    private void executeWrite(final SqliteWriteCoordinator.SqlRunnable runnable) throws SQLException {
        // SQLite writes are handed to SqliteWriteCoordinator.run, while MySQL writes run directly
        // on the calling thread.
        if (databaseType == DatabaseType.SQLITE) {
            SqliteWriteCoordinator.run(runnable);
        } else {
            // On MySQL an SQLException from the work goes straight to the caller through this
            // method's throws clause.
            runnable.run();
        }
    }

    /**
     * ID de servidor actual para filtrado de interservidor.
     * Lee {@code network.server-id} del config.yml; defaults a "local".
     */
    private String currentServerId() {
        // Read from the configuration on every call, so a changed setting applies to the next
        // load, save or deletion pass.
        return configManager.config().getString("network.server-id", "local");
    }

    // ------------------------------------------------------------------
    // Nested types
    // ------------------------------------------------------------------

    private enum DatabaseType {
        /**
         * The two engines this class builds statements for; only the SQLite and MySQL dialects are
         * distinguished.
         */
        SQLITE, MYSQL;

        private static DatabaseType from(final String value) {
            // The comparison ignores case, so mysql, MySQL and MYSQL all select MYSQL; null or any
            // other text falls back to SQLite.
            if (value != null && value.equalsIgnoreCase("mysql")) return MYSQL;
            return SQLITE;
        }
    }
}
