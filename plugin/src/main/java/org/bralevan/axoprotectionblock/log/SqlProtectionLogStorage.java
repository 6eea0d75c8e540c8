/*
 * Stores protection log entries in their own SQL table, on either a local SQLite file or a MySQL
 * server chosen from configuration, through a Hikari connection pool. The constructor picks the
 * database type, builds the pool, then creates the table and indexes, so a schema failure aborts
 * construction. Each append inserts one row and then prunes that region's oldest rows on the same
 * connection. SQLite writes go through the shared SqliteWriteCoordinator. Reads build a filtered,
 * newest-first, paged query whose placeholders are bound in the same order the query builder added
 * them.
 */
package org.bralevan.axoprotectionblock.log;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.bralevan.axoprotectionblock.config.ConfigManager;
import org.bralevan.axoprotectionblock.util.SqliteWriteCoordinator;
import org.bralevan.libs.hikari.HikariConfig;
import org.bralevan.libs.hikari.HikariDataSource;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Persistencia de logs basada en SQL. Usa una tabla separada y poda los
 * registros más antiguos de cada protección.
 */
public final class SqlProtectionLogStorage implements ProtectionLogStorage {

    /**
     * Logs live in a table apart from other plugin data; every statement here formats this name
     * into its SQL.
     */
    private static final String TABLE_LOGS = "apb_protection_logs";

    private final JavaPlugin plugin;
    private final ConfigManager configManager;
    private final DatabaseType databaseType;
    /**
     * Owned by this storage and shut down only by close(); each operation borrows a connection and
     * returns it through try-with-resources.
     */
    private final HikariDataSource dataSource;

    /**
     * The field order matters: databaseType must be set before hikariConfig() reads it, and the
     * pool must exist before initializeSchema() asks it for a connection.
     */
    public SqlProtectionLogStorage(JavaPlugin plugin, ConfigManager configManager) {
        this.plugin = plugin;
        this.configManager = configManager;
        this.databaseType = DatabaseType.from(configManager.sqlType());
        this.dataSource = new HikariDataSource(hikariConfig());
        initializeSchema();
    }

    @Override
    public void append(ProtectionLogEntry entry, int maxLogsPerProtection) {
        // Entries without a region are dropped silently, because pruning and every query are keyed
        // by region id.
        if (entry == null || entry.regionId() == null) {
            return;
        }

        try {
            // Insert and prune run as one write unit, so on SQLite both go through the coordinator
            // together rather than as two separate writes.
            executeWrite(() -> {
                try (Connection connection = dataSource.getConnection();
                     PreparedStatement statement = connection.prepareStatement("""
                         INSERT INTO %s
                         (id, region_id, region_name, player_uuid, player_name, action, created_at, world, x, y, z, material, amount, details)
                         VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                         """.formatted(TABLE_LOGS))) {
                    statement.setString(1, entry.id().toString());
                    statement.setString(2, entry.regionId().toString());
                    statement.setString(3, entry.regionName());
                    // A missing player is stored as SQL NULL; read() maps NULL or blank back to
                    // null.
                    statement.setString(4, entry.playerUuid() == null ? null : entry.playerUuid().toString());
                    statement.setString(5, entry.playerName());
                    statement.setString(6, entry.action().name());
                    statement.setLong(7, entry.createdAt());
                    statement.setString(8, entry.world());
                    statement.setInt(9, entry.x());
                    statement.setInt(10, entry.y());
                    statement.setInt(11, entry.z());
                    statement.setString(12, entry.material());
                    statement.setInt(13, entry.amount());
                    statement.setString(14, entry.details());
                    statement.executeUpdate();
                    // Pruning right after each insert keeps every region near its cap without a
                    // separate cleanup task.
                    trim(connection, entry.regionId(), maxLogsPerProtection);
                }
            });
        } catch (SQLException exception) {
            // Failures are logged and swallowed, so a failed insert or prune never reaches the
            // caller.
            plugin.getLogger().warning("No se pudo guardar log de protección: " + exception.getMessage());
        }
    }

    @Override
    public List<ProtectionLogEntry> loadRecent(UUID regionId, int limit, int offset) {
        return loadRecent(regionId, ProtectionLogFilter.empty(), limit, offset);
    }

    @Override
    public List<ProtectionLogEntry> loadRecent(UUID regionId, ProtectionLogFilter filter, int limit, int offset) {
        // A non-positive limit or a null region returns an empty list without touching the
        // database.
        if (regionId == null || limit <= 0) {
            return List.of();
        }

        ProtectionLogFilter resolvedFilter = filter == null ? ProtectionLogFilter.empty() : filter;
        QueryParts queryParts = buildLoadQuery(resolvedFilter);

        try (Connection connection = dataSource.getConnection();
             PreparedStatement statement = connection.prepareStatement(queryParts.sql())) {
            // Placeholder order is region id, then the filter values in the order buildLoadQuery
            // added them, then limit, then offset.
            int parameter = 1;
            statement.setString(parameter++, regionId.toString());

            for (Object value : queryParts.parameters()) {
                // Strings and Longs get typed setters; the epoch bounds arrive as boxed Longs, so
                // they take the setLong branch.
                switch (value) {
                    case String stringValue -> statement.setString(parameter++, stringValue);
                    case Long longValue -> statement.setLong(parameter++, longValue);
                    default -> statement.setObject(parameter++, value);
                }
            }

            statement.setInt(parameter++, Math.max(1, limit));
            // A negative offset is clamped to 0, so it starts at the newest row.
            statement.setInt(parameter, Math.max(0, offset));

            try (ResultSet resultSet = statement.executeQuery()) {
                List<ProtectionLogEntry> entries = new ArrayList<>();
                while (resultSet.next()) {
                    entries.add(read(resultSet));
                }
                return entries;
            }
        } catch (SQLException | IllegalArgumentException exception) {
            plugin.getLogger().warning("No se pudieron cargar logs de " + regionId + ": " + exception.getMessage());
            return List.of();
        }
    }

    /**
     * Builds only the WHERE clauses the filter needs, and keeps the values in placeholder order
     * for loadRecent to bind.
     */
    private QueryParts buildLoadQuery(ProtectionLogFilter filter) {
        StringBuilder sql = new StringBuilder("""
            SELECT id, region_id, region_name, player_uuid, player_name, action, created_at, world, x, y, z, material, amount, details
              FROM %s
             WHERE region_id = ?
            """.formatted(TABLE_LOGS));
        List<Object> parameters = new ArrayList<>();

        // A player UUID takes precedence; the name filter is used only when no UUID is set.
        if (filter.playerUuid() != null) {
            sql.append(" AND player_uuid = ?");
            parameters.add(filter.playerUuid().toString());
        } else if (!filter.playerName().isBlank()) {
            // Case-insensitive substring match: a filter name of "Steve" binds "%steve%" and
            // matches "xSteve99".
            sql.append(" AND LOWER(player_name) LIKE ?");
            parameters.add("%" + filter.playerName().toLowerCase(Locale.ROOT) + "%");
        }

        if (filter.type() != ProtectionLogFilterType.ALL) {
            Set<ProtectionLogAction> actions = filter.type().actions();
            // Adds one placeholder per action, so a type covering three actions yields "action IN
            // (?, ?, ?)".
            sql.append(" AND action IN (");
            int index = 0;
            for (ProtectionLogAction action : actions) {
                if (index++ > 0) {
                    sql.append(", ");
                }
                sql.append("?");
                parameters.add(action.name());
            }
            sql.append(")");
        }

        // Both time bounds are inclusive, and either can be left open.
        if (filter.fromEpochMillis() != null) {
            sql.append(" AND created_at >= ?");
            parameters.add(filter.fromEpochMillis());
        }

        if (filter.toEpochMillis() != null) {
            sql.append(" AND created_at <= ?");
            parameters.add(filter.toEpochMillis());
        }

        // The id tie-breaker gives rows with equal timestamps a fixed order, so OFFSET pages stay
        // consistent between calls.
        sql.append(" ORDER BY created_at DESC, id DESC LIMIT ? OFFSET ?");
        return new QueryParts(sql.toString(), parameters);
    }

    @Override
    public String storageName() {
        return databaseType == DatabaseType.SQLITE ? "SQLite" : "MySQL/MariaDB";
    }

    @Override
    public void close() {
        // After this the pool refuses new connections, so later appends or loads fail and are
        // logged.
        dataSource.close();
    }

    /**
     * Rebuilds an entry from one row by column name; malformed ids or actions throw
     * IllegalArgumentException up to loadRecent.
     */
    private ProtectionLogEntry read(ResultSet resultSet) throws SQLException {
        String playerUuid = resultSet.getString("player_uuid");
        return new ProtectionLogEntry(
            UUID.fromString(resultSet.getString("id")),
            UUID.fromString(resultSet.getString("region_id")),
            resultSet.getString("region_name"),
            playerUuid == null || playerUuid.isBlank() ? null : UUID.fromString(playerUuid),
            resultSet.getString("player_name"),
            ProtectionLogAction.valueOf(resultSet.getString("action")),
            resultSet.getLong("created_at"),
            resultSet.getString("world"),
            resultSet.getInt("x"),
            resultSet.getInt("y"),
            resultSet.getInt("z"),
            resultSet.getString("material"),
            resultSet.getInt("amount"),
            resultSet.getString("details")
        );
    }

    private void trim(Connection connection, UUID regionId, int maxLogsPerProtection) throws SQLException {
        // At least one log per region is always kept, even when the configured cap is zero or
        // negative.
        int maxLogs = Math.max(1, maxLogsPerProtection);
        List<String> staleIds = new ArrayList<>();
        // Skipping the newest maxLogs rows leaves only the surplus. With a cap of 100 and 103
        // rows, this returns the 3 oldest ids. At most 500 ids are fetched per call, so a larger
        // surplus shrinks over later appends.
        try (PreparedStatement statement = connection.prepareStatement("""
            SELECT id FROM %s
             WHERE region_id = ?
             ORDER BY created_at DESC, id DESC
             LIMIT 500 OFFSET ?
            """.formatted(TABLE_LOGS))) {
            statement.setString(1, regionId.toString());
            statement.setInt(2, maxLogs);
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    staleIds.add(resultSet.getString("id"));
                }
            }
        }

        if (staleIds.isEmpty()) {
            return;
        }

        // Deletes by primary key in a single batch on the caller's connection, so it shares the
        // insert's write unit.
        try (PreparedStatement delete = connection.prepareStatement("DELETE FROM %s WHERE id = ?".formatted(TABLE_LOGS))) {
            for (String staleId : staleIds) {
                delete.setString(1, staleId);
                delete.addBatch();
            }
            delete.executeBatch();
        }
    }

    /**
     * Pool timeouts come from configuration for both database types; the remaining settings depend
     * on the type.
     */
    private HikariConfig hikariConfig() {
        HikariConfig hikariConfig = new HikariConfig();
        hikariConfig.setPoolName("AxoProtectionBlock-logs-" + databaseType.name().toLowerCase(Locale.ROOT));
        hikariConfig.setConnectionTimeout(configManager.sqlConnectionTimeoutMs());
        hikariConfig.setIdleTimeout(configManager.sqlIdleTimeoutMs());
        hikariConfig.setMaxLifetime(configManager.sqlMaxLifetimeMs());

        if (databaseType == DatabaseType.SQLITE) {
            // A single pooled connection means all SQLite access on this pool is serialized.
            hikariConfig.setMaximumPoolSize(1);
            hikariConfig.setMinimumIdle(1);

            File folder = new File(plugin.getDataFolder(), "storage");
            // A failed mkdirs is only warned about; the driver then fails to open the file, and
            // the constructor's schema step throws.
            if (!folder.exists() && !folder.mkdirs()) {
                plugin.getLogger().warning("No se pudo crear la carpeta storage.");
            }

            File databaseFile = new File(folder, "protections.db");
            hikariConfig.setJdbcUrl("jdbc:sqlite:" + databaseFile.getAbsolutePath());
            hikariConfig.setDriverClassName("org.sqlite.JDBC");
            hikariConfig.setConnectionInitSql("PRAGMA foreign_keys = ON");
            // These three properties are handed to the SQLite driver to set WAL journaling, NORMAL
            // sync and a 10-second busy wait on the connection.
            hikariConfig.addDataSourceProperty("journal_mode", "WAL");
            hikariConfig.addDataSourceProperty("synchronous", "NORMAL");
            hikariConfig.addDataSourceProperty("busy_timeout", "10000");
            return hikariConfig;
        }

        hikariConfig.setMaximumPoolSize(configManager.sqlMaximumPoolSize());
        // Minimum idle is capped at the pool size: a configured 10 idle with a pool of 5 becomes
        // 5.
        hikariConfig.setMinimumIdle(Math.min(configManager.sqlMinimumIdle(), configManager.sqlMaximumPoolSize()));
        hikariConfig.setJdbcUrl("jdbc:mysql://"
            + configManager.sqlHost()
            + ":"
            + configManager.sqlPort()
            + "/"
            + configManager.sqlDatabase()
            + "?serverTimezone=UTC&characterEncoding=utf8");
        hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");
        hikariConfig.setUsername(configManager.sqlUsername());
        hikariConfig.setPassword(configManager.sqlPassword());
        hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
        hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
        hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        return hikariConfig;
    }

    /**
     * Runs once from the constructor; a failure becomes an IllegalStateException, so the storage
     * is never built without its table.
     */
    private void initializeSchema() {
        try (Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {
            statement.executeUpdate("""
                CREATE TABLE IF NOT EXISTS %s (
                    id VARCHAR(36) PRIMARY KEY,
                    region_id VARCHAR(36) NOT NULL,
                    region_name VARCHAR(64) NOT NULL,
                    player_uuid VARCHAR(36),
                    player_name VARCHAR(64) NOT NULL,
                    action VARCHAR(64) NOT NULL,
                    created_at BIGINT NOT NULL,
                    world VARCHAR(128) NOT NULL,
                    x INT NOT NULL,
                    y INT NOT NULL,
                    z INT NOT NULL,
                    material VARCHAR(64),
                    amount INT NOT NULL DEFAULT 0,
                    details TEXT
                )
                """.formatted(TABLE_LOGS));
            // Each index starts with region_id to match the region-scoped queries: time ordering,
            // the player filter and the action filter respectively.
            createIndex(statement, "idx_apb_logs_region_time", TABLE_LOGS, "region_id, created_at");
            createIndex(statement, "idx_apb_logs_region_player_time", TABLE_LOGS, "region_id, player_uuid, created_at");
            createIndex(statement, "idx_apb_logs_region_action_time", TABLE_LOGS, "region_id, action, created_at");
        } catch (SQLException exception) {
            throw new IllegalStateException("No se pudo crear la tabla de logs: " + exception.getMessage(), exception);
        }
    }

    /**
     * Index creation never fails startup; a missing index only slows queries.
     */
    private void createIndex(Statement statement, String indexName, String table, String columns) {
        try {
            if (databaseType == DatabaseType.SQLITE) {
                statement.executeUpdate("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table + " (" + columns + ")");
            } else {
                // This branch has no IF NOT EXISTS, so on every restart after the first it raises
                // an error that the catch below absorbs.
                statement.executeUpdate("CREATE INDEX " + indexName + " ON " + table + " (" + columns + ")");
            }
        } catch (SQLException exception) {
            String message = exception.getMessage() == null ? "" : exception.getMessage().toLowerCase(Locale.ROOT);
            // Errors that mention "duplicate" or "exists" mean the index is already there and are
            // ignored; other errors are logged only at fine level.
            if (!message.contains("duplicate") && !message.contains("exists")) {
                plugin.getLogger().fine("Índice SQL no creado (" + indexName + "): " + exception.getMessage());
            }
        }
    }

    private enum DatabaseType {
        SQLITE,
        MYSQL;

        /**
         * Only "mysql", in any case, selects MYSQL; null or any other value, such as "MariaDB",
         * falls back to SQLITE.
         */
        private static DatabaseType from(String value) {
            if (value != null && value.equalsIgnoreCase("mysql")) {
                return MYSQL;
            }
            return SQLITE;
        }
    }

    /**
     * On SQLite the work goes through the shared coordinator; on MySQL it runs directly on the
     * calling thread.
     */
    private void executeWrite(SqliteWriteCoordinator.SqlRunnable runnable) throws SQLException {
        if (databaseType == DatabaseType.SQLITE) {
            SqliteWriteCoordinator.run(runnable);
            return;
        }
        runnable.run();
    }

    /**
     * The parameters list excludes the region id, limit and offset, which loadRecent binds around
     * it.
     */
    private record QueryParts(String sql, List<Object> parameters) {
    }
}
